/*
 * Works out the CPU ABI, a model string and a bitmask of ARM, x86 and MIPS features once at class
 * load, and offers on-demand readers for core count, frequencies and a raw info dump. The static
 * block runs initCpuAbi, then initCpuInfo, and the Hardware value that initCpuInfo returns from
 * /proc/cpuinfo feeds initCpuModel. initCpuModel also reads the DecoderUtils vendor flags, so
 * loading this class starts DecoderUtils' own static initialisation. initCpuInfo leaves a text
 * dump in sStringBuilder, which the first getCpuInfo call hands out.
 */
package com.braroto.cmf.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class CpuUtils {

    private static final String FILE_PATH_CPU_INFO = "/proc/cpuinfo";
    private static final String FILE_DIR_CPU = "/sys/devices/system/cpu/";
    private static final String FILE_PATH_CPU_MAX_FREQ = FILE_DIR_CPU + "cpu0/cpufreq/cpuinfo_max_freq";
    private static final String FILE_PATH_CPU_MIN_FREQ = FILE_DIR_CPU + "cpu0/cpufreq/cpuinfo_min_freq";
    private static final String FILE_PATH_CPU_CUR_FREQ = FILE_DIR_CPU + "cpu0/cpufreq/scaling_cur_freq";
    private static final String CMD_CAT = "/system/bin/cat";
    
    /**
     * Joins the max and min frequency as "max*min"; see getCpuFreq.
     */
    private static final String FORMAT_NUMBER = "%s*%s";
    
    public static final String CPU_ABI_ARM32 = "arm";
    public static final String CPU_ABI_ARM64 = "arm64";
    public static final String CPU_ABI_X86_32 = "x86";
    public static final String CPU_ABI_X86_64 = "x86_64";
    public static final String CPU_ABI_MIPS32 = "mips";
    public static final String CPU_ABI_MIPS64 = "mips64";
    
    public static final String HARDWARE_PLATFORM_MTK = "mtk";
    public static final String HARDWARE_PLATFORM_MSTAR = "mstar";
    public static final String HARDWARE_PLATFORM_EXYNOS = "exynos";
    public static final String HARDWARE_PLATFORM_AMLOGIC = "amlogic";
    public static final String HARDWARE_PLATFORM_QUALCOMM = "qualcomm";
    
    /**
     * Each feature is its own bit, so callers test with &: V5TE=1, V6=2, V7A=4, V8A=8, VFP=16,
     * VFPV3=32, VFPV4=64, NEON=128, X86=256, MIPS=512.
     */
    public static final int FEATURE_ARM_V5TE = 1;
    public static final int FEATURE_ARM_V6 = FEATURE_ARM_V5TE << 1;
    public static final int FEATURE_ARM_V7A = FEATURE_ARM_V6 << 1;
    public static final int FEATURE_ARM_V8A = FEATURE_ARM_V7A << 1;
    
    public static final int FEATURE_ARM_VFP = FEATURE_ARM_V8A << 1;
    public static final int FEATURE_ARM_VFPV3 = FEATURE_ARM_VFP << 1;
    public static final int FEATURE_ARM_VFPV4 = FEATURE_ARM_VFPV3 << 1;
    public static final int FEATURE_ARM_NEON = FEATURE_ARM_VFPV4 << 1;
    
    public static final int FEATURE_X86 = FEATURE_ARM_NEON << 1;
    public static final int FEATURE_MIPS = FEATURE_X86 << 1;
    
    private static String sCpuAbi;
    private static String sCpuModel;
    /**
     * Starts at -1, with all bits set, but initCpuInfo overwrites it during class init, so once
     * the class is loaded it always includes FEATURE_ARM_V5TE.
     */
    private static int sFeatures = -1;
    
    static {
        
        // Order matters: initCpuInfo must run before initCpuModel, because its return value, the
        // cpuinfo Hardware line, is initCpuModel's fallback model text.
        initCpuAbi();
        initCpuModel(initCpuInfo());
    }
    
    //是否是不支持lec解码的CPU
    public static boolean isLecDefectiveCpu() {
        
        // True for an ARMv7 CPU whose Features line lacks NEON. For example, architecture 7 with
        // "vfp vfpv3" gives 1|4|16|32 = 53; bit 128 is clear, so the result is true.
        return ((sFeatures & FEATURE_ARM_V7A) != 0) && ((sFeatures & FEATURE_ARM_NEON) == 0);
    }
    
    //Amlogic平台或MT6589
    public static boolean isLecHardDefectiveCpu() {
        
        // The lowercase "amlogic" match is case-sensitive and hits the model string set by either
        // Amlogic branch of initCpuModel; the decoder flag is checked as well.
        if (sCpuModel.contains(HARDWARE_PLATFORM_AMLOGIC) 
                || DecoderUtils.isAmlogic()) return true;
        
        // Upper-casing lets a model such as "mtk mt6589" match.
        if (sCpuModel.toUpperCase().contains("MT6589")) return true;
        
        return false;
    }
    
    public static boolean isSysDefectiveCpu() {
        // Matches only on API level 16 with an MSM7627A model, for example a model of "qualcomm
        // msm7627a".
        return (Build.VERSION.SDK_INT == 16) 
                && sCpuModel.toUpperCase().contains("MSM7627A");
    }
    
    public static String getCpuAbi() {
        
        return sCpuAbi;
    }
    
    //获取CPU名称
    public static String getCpuModel() {
        
        return sCpuModel;
    }
    
    //CPU特征值，见FEATURE_XXX
    public static int getFeatures() {
        
        return sFeatures;
    }
    
    public static String getCpuInfo() {
        
        String info = null;
        // The first call returns the dump built during class init and clears it. Every later call
        // rebuilds the dump from the system properties and /proc/cpuinfo, and each call leaves
        // sStringBuilder null.
        if (sStringBuilder != null) {
            info = sStringBuilder.toString();
            sStringBuilder = null;
            return info;
        }
        
        BufferedReader reader = null;
        sStringBuilder = new StringBuilder();
        sStringBuilder.append("\r\n                   ").append("ro.hardware : ")
            .append(SystemProperties.get("ro.hardware", ""));
        sStringBuilder.append("\r\n                   ").append("ro.boot.hardware : ")
            .append(SystemProperties.get("ro.boot.hardware", ""));
        sStringBuilder.append("\r\n                   ").append("ro.board.platform : ")
            .append(SystemProperties.get("ro.board.platform", ""));
        try {
            // A read failure is only logged, so the result then holds just the three property
            // lines.
            reader = new BufferedReader(new FileReader(FILE_PATH_CPU_INFO));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sStringBuilder.append("\r\n                   ").append(line);
            }
        } catch (Throwable e) {
            Logger.e(e.toString());
        } finally {
            IOUtils.closeSilently(reader);
        }
        
        info = sStringBuilder.toString();
        sStringBuilder = null;
        
        return info;
    }
    
    //获取CPU核心数
    public static long getCpuCoreNumber() {
        
        // On API levels up to GINGERBREAD_MR1 the count is fixed at 1 without touching sysfs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return 1;
        }
        
        long coreNumber = 0;
        try {
            // Counts the entries that CPU_FILTER accepts. If listFiles returns null, the
            // NullPointerException is caught and 0 is returned.
            coreNumber = new File(FILE_DIR_CPU).listFiles(CPU_FILTER).length;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        
        return coreNumber;
    }
    
    //获取CPU最大和最小频率
    public static String getCpuFreq() {
        
        // Both values are divided by 1000, so 1800000 and 300000 give "1800*300"; a failed read
        // contributes 0, giving for example "1800*0".
        return String.format(FORMAT_NUMBER, 
                getCpuMaxFreq() / 1000, getCpuMinFreq() / 1000);
    }
    
    public static long getCpuCurFreq() {
        
        Process process = null;
        BufferedReader reader = null;

        long curFreq = 0;
        try {
            // The sysfs value is read through a cat child process, and the finally block closes
            // the reader and destroys the process on every path.
            process = new ProcessBuilder(CMD_CAT, FILE_PATH_CPU_CUR_FREQ).start();
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            
            // Divides by 1000 twice, so 1512000 becomes 1 and any value under 1000000 becomes 0.
            // Empty output makes readLine return null, and the resulting NullPointerException is
            // caught, leaving 0.
            curFreq = Long.parseLong(reader.readLine().trim()) / 1000 / 1000;
        } catch (Throwable e) {
            Logger.e(e.toString());
        } finally {
            IOUtils.closeSilently(reader);
            if (process != null) {
                try {process.destroy();} catch (Throwable e) {Logger.e(e.toString());}
            }
        }

        return curFreq;
    }
    
    public static long getCpuMaxFreq() {
        Process process = null;
        BufferedReader reader = null;

        long maxFreq = 0;
        try {
            process = new ProcessBuilder(CMD_CAT, FILE_PATH_CPU_MAX_FREQ).start();
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            
            // Returned unscaled, since getCpuFreq does the division; empty or non-numeric output
            // leaves 0.
            maxFreq = Long.parseLong(reader.readLine().trim());

        } catch (Throwable e) {
            Logger.e(e.toString());
        } finally {
            IOUtils.closeSilently(reader);
            if (process != null) {
                try {process.destroy();} catch (Throwable e) {Logger.e(e.toString());}
            }
        }
        
        return maxFreq;
    }
    
    public static long getCpuMinFreq() {
        Process process = null;
        BufferedReader reader = null;

        long minFreq = 0;
        try {
            process = new ProcessBuilder(CMD_CAT, FILE_PATH_CPU_MIN_FREQ).start();
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            
            // Same read as the max frequency: unscaled, and 0 on any failure.
            minFreq = Long.parseLong(reader.readLine().trim());

        } catch (Throwable e) {
            Logger.e(e.toString());
        } finally {
            IOUtils.closeSilently(reader);
            if (process != null) {
                try {process.destroy();} catch (Throwable e) {Logger.e(e.toString());}
            }
        }
        
        return minFreq;
    }

    /**
     * Declared after the static block but with no initializer, so the dump that initCpuInfo stores
     * during class init is not reset. Adding "= null" here would erase it before getCpuInfo runs.
     */
    private static StringBuilder sStringBuilder;
    /**
     * Initialized after the static block, so it is still null while initCpuAbi, initCpuInfo and
     * initCpuModel run and must not be used from them.
     */
    private static final FileFilter CPU_FILTER = new FileFilter() {
        
        @Override
        public boolean accept(File file) {
            
            String path = file.getName();
            if (StringUtils.isEmpty(path) || !path.startsWith("cpu")) {
                return false;
            }
            
            // Accepts "cpu" followed only by digits, so cpu0 and cpu12 count while cpufreq and
            // cpuidle do not; a bare "cpu" also passes because the loop body never runs.
            for (int i = 3; i < path.length(); i++) {
                if ((path.charAt(i) < '0') || (path.charAt(i) > '9')) {
                    return false;
                }
            }
            
            return true;     
        }
    };
    private static void initCpuAbi() {
        
        String cpuAbi = Build.CPU_ABI;
        String cpuAbi2 = Build.CPU_ABI2;
        Logger.i("CPU_ABI(%s), CPU_ABI2(%s)", cpuAbi, cpuAbi2);
        
        // An empty ABI defaults to arm.
        if (StringUtils.isEmpty(cpuAbi)) {
            sCpuAbi = CPU_ABI_ARM32;
        } else if (cpuAbi.startsWith(CPU_ABI_MIPS32)) {
            sCpuAbi = cpuAbi.contains("64") ? CPU_ABI_MIPS64 : CPU_ABI_MIPS32;
        } else if (cpuAbi.startsWith(CPU_ABI_X86_32)) {
            // An x86 ABI whose second ABI starts with "arm" is reported as ARM, so CPU_ABI "x86"
            // with CPU_ABI2 "armeabi-v7a" gives arm; with an empty CPU_ABI2 it stays x86.
            if (StringUtils.isEmpty(cpuAbi2) 
                    || !cpuAbi2.startsWith(CPU_ABI_ARM32)) {
                sCpuAbi = cpuAbi.contains("64") ? CPU_ABI_X86_64 : CPU_ABI_X86_32;
            } else {
                sCpuAbi = cpuAbi.contains("64") ? CPU_ABI_ARM64 : CPU_ABI_ARM32;
            }
            
        } else {
            // Anything else counts as ARM and is split only on "64": "arm64-v8a" gives arm64,
            // "armeabi-v7a" gives arm.
            sCpuAbi = cpuAbi.contains("64") ? CPU_ABI_ARM64 : CPU_ABI_ARM32;
        }
    }
    
    private static void initCpuModel(String cpuinfo) {
        
        String hardware = SystemProperties.get(
                "ro.hardware", "unknown");
        String platform = SystemProperties.get(
                "ro.board.platform", "unknown");
        
        // System-property prefixes are checked before the DecoderUtils codec flags, and the first
        // match wins. For example, ro.hardware "mt6589" with platform "mt6589" gives "mtk mt6589".
        if (hardware.toUpperCase().startsWith("MT")) {//MTK
            
            sCpuModel = HARDWARE_PLATFORM_MTK + " " + platform;
        } else if (hardware.toUpperCase().startsWith("NAPOLI")) {//MSTAR
            
            sCpuModel = HARDWARE_PLATFORM_MSTAR + " " + hardware;
        } else if (hardware.toUpperCase().startsWith("CLIPPERS")) {//MSTAR
            sCpuModel = HARDWARE_PLATFORM_MSTAR + " " + hardware;
        } else if (platform.toUpperCase().startsWith("EXYNOS")) {//EXYNOS
            sCpuModel = platform + " " + hardware;
        } else if (hardware.toUpperCase().startsWith("AMLOGIC")) {//AMLOGIC
            sCpuModel = HARDWARE_PLATFORM_AMLOGIC;
        } else if (hardware.toUpperCase().startsWith("QCOM")) {//QUALCOMM
            sCpuModel = HARDWARE_PLATFORM_QUALCOMM + " " + platform;
        } else if (DecoderUtils.isMtk()) {
            sCpuModel = HARDWARE_PLATFORM_MTK + " " + platform;
        } else if (DecoderUtils.isMstar()) {
            sCpuModel = HARDWARE_PLATFORM_MSTAR + " " 
                    + (StringUtils.isEmpty(cpuinfo) ? hardware : cpuinfo);
        } else if (DecoderUtils.isExynos()) {
            sCpuModel = HARDWARE_PLATFORM_EXYNOS + " " + hardware;
        } else if (DecoderUtils.isAmlogic()) {
            sCpuModel = HARDWARE_PLATFORM_AMLOGIC;
        } else if (DecoderUtils.isQualcomm()) {
            sCpuModel = HARDWARE_PLATFORM_QUALCOMM + " " + platform;
        } else {
            // Falls back to the cpuinfo Hardware value, or to ro.hardware (default "unknown") when
            // that value is null or empty.
            sCpuModel = StringUtils.isEmpty(cpuinfo) ? hardware : cpuinfo;
        }
    }
    
    @SuppressLint("DefaultLocale")
    private static String initCpuInfo() {
        
        String cpuinfoHardware = null;

        BufferedReader reader = null;
        Map<String, String> cpuinfo = new HashMap<String, String>();
        
        // Builds the same dump as getCpuInfo while parsing, so the first getCpuInfo call can
        // return it without rereading the file.
        sStringBuilder = new StringBuilder();
        sStringBuilder.append("\r\n                   ").append("ro.hardware : ")
            .append(SystemProperties.get("ro.hardware", ""));
        sStringBuilder.append("\r\n                   ").append("ro.boot.hardware : ")
            .append(SystemProperties.get("ro.boot.hardware", ""));
        sStringBuilder.append("\r\n                   ").append("ro.board.platform : ")
            .append(SystemProperties.get("ro.board.platform", "")).append("\r\n");
        try {
            reader = new BufferedReader(new FileReader(FILE_PATH_CPU_INFO));
            String line = null;
            String[] array = null;
            String key = null;
            String value = null;
            
            while ((line = reader.readLine()) != null) {
                sStringBuilder.append("\r\n                   ").append(line);
                
                if (line.trim().equals("")) continue;
                    
                // Only the text between the first and second colon is kept as the value. Keys are
                // case-sensitive and later lines overwrite earlier ones, so on multi-core output
                // the last core's block wins, and lowercase "processor" lines stay separate from
                // "Processor".
                array = line.split(":");
                if (array.length > 1) {
                    key = array[0].trim();
                    value = array[1].trim();
                    cpuinfo.put(key, value);
                    
                    // Hardware is matched ignoring case, and the last such line is the value the
                    // method returns.
                    if ("Hardware".equalsIgnoreCase(key)) cpuinfoHardware = value;
                }
            }
            
        } catch (Throwable e) {
            Logger.e(e.toString());
        } finally {
            IOUtils.closeSilently(reader);
        }
        
        // Set before any check, so even an unreadable /proc/cpuinfo leaves FEATURE_ARM_V5TE.
        sFeatures = FEATURE_ARM_V5TE;
        if (cpuinfo.isEmpty()) return cpuinfoHardware;
        
        String cpuinfoKey = null, cpuinfoValue = null;
        
        //ARM v6 v7 v8, x86, mips
        cpuinfoKey = "CPU architecture";
        cpuinfoValue = cpuinfo.get(cpuinfoKey);
        // Without a CPU architecture line the CPU is treated as non-ARM. A GenuineIntel vendor_id
        // adds FEATURE_X86, otherwise a MIPS cpu model adds FEATURE_MIPS, and the ARM checks below
        // are skipped.
        if (StringUtils.isEmpty(cpuinfoValue)) {
            String vendorId = cpuinfo.get("vendor_id");
            String cpuModel = cpuinfo.get("cpu model");
            
            if (!StringUtils.isEmpty(vendorId)
                    && vendorId.toUpperCase().contains("GENUINEINTEL")) {
                sFeatures |= FEATURE_X86;// X86
            } else if (!StringUtils.isEmpty(cpuModel)
                    && cpuModel.toUpperCase().contains("MIPS")) {
                sFeatures |= FEATURE_MIPS;// MIPS
            }
            
            return cpuinfoHardware;
        }

        // ARM v6, v7, v8
        int architecture = 0;
        boolean hasARMv6 = false;
        boolean hasARMv7 = false;
        boolean hasARMv8 = false;
        try {
            // If convertToInt throws, the empty catch leaves all three flags false, and only the
            // Processor check below can set them.
            architecture = StringUtils.convertToInt(cpuinfoValue);
            
            // A value of 64 marks ARMv8; values other than 64, 7 and 6 set no flag.
            if (architecture == 64) {// V8

                hasARMv8 = true;
            } else if (architecture == 7) {// V7

                hasARMv7 = true;
            } else if (architecture == 6) {// V6

                hasARMv6 = true;
            }

        } catch (Exception e) {
        }

        // The name line can add a version flag too: "ARMv7 Processor rev 10 (v7l)" upper-cased
        // contains "(V7L)" and sets v7. Because lookups are exact-case, "model name" is tried when
        // "Processor" is absent.
        cpuinfoKey = "Processor";
        cpuinfoValue = cpuinfo.get(cpuinfoKey);
        
        if (StringUtils.isEmpty(cpuinfoValue)) {
            cpuinfoKey = "model name";
            cpuinfoValue = cpuinfo.get(cpuinfoKey);
        }
        
        if (!StringUtils.isEmpty(cpuinfoValue)) {
            cpuinfoValue = cpuinfoValue.toUpperCase();

            if (cpuinfoValue.contains("(AARCH64)") 
                    || cpuinfoValue.contains("AARCH64")) {// V8
                hasARMv8 = true;
            } else if (cpuinfoValue.contains("(V7L)")
                    || cpuinfoValue.contains("ARMV7")) {// V7
                hasARMv7 = true;
            } else if (cpuinfoValue.contains("(V6L)")
                    || cpuinfoValue.contains("ARMV6")) {// V6
                hasARMv6 = true;
            }
        }

        // Flags from both sources combine, so architecture 7 with an AArch64 name sets both V7A
        // and V8A.
        if (hasARMv6) sFeatures |= FEATURE_ARM_V6;
        if (hasARMv7) sFeatures |= FEATURE_ARM_V7A;
        if (hasARMv8) sFeatures |= FEATURE_ARM_V8A;

        // ARM features: VFP, NEON
        cpuinfoKey = "Features";
        cpuinfoValue = cpuinfo.get(cpuinfoKey);
        if (StringUtils.isEmpty(cpuinfoValue)) {
          
            return cpuinfoHardware;
        }

        cpuinfoValue = cpuinfoValue.toUpperCase();

        // Each check is an independent substring test, so "VFPV3" also sets the plain VFP bit. For
        // example, "vfp vfpv4 neon" sets 16|64|128, and "vfpv4" does not set VFPV3.
        if (cpuinfoValue.contains("VFP"))   sFeatures |= FEATURE_ARM_VFP;
        if (cpuinfoValue.contains("VFPV3")) sFeatures |= FEATURE_ARM_VFPV3;
        if (cpuinfoValue.contains("VFPV4")) sFeatures |= FEATURE_ARM_VFPV4;
        if (cpuinfoValue.contains("NEON"))  sFeatures |= FEATURE_ARM_NEON;
        
        return cpuinfoHardware;
    }
}
