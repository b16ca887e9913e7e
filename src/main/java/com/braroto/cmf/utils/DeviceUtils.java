/*
 * Collects device facts for logs and reports: process name, build strings, storage and memory
 * sizes, screen metrics, telephony id and a ROM property. Each getter is independent and keeps no
 * state. Failures from missing services, permissions or files are swallowed and turned into "", 0
 * or a fallback name, so callers need no try block.
 */
package com.braroto.cmf.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device facts for logs and reports. Each getter returns a plain value, never throwing when the
 * device hides the information.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Scans the running processes for pid; if the list is unavailable or holds no match, it falls
     * back to Application.getProcessName and then to the package name.
     */
    public static String getProcessName(Context context, int pid) {
        try {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        } catch (Exception e) {
        }
        final String name = Application.getProcessName();
        return StringUtils.isEmpty(name) ? context.getPackageName() : name;
    }

    public static String getBuildInfo() {
        return "MODEL(" + Build.MODEL + "), MANUFACTURER(" + Build.MANUFACTURER + "), BRAND(" + Build.BRAND
                + "), HARDWARE(" + Build.HARDWARE + "), RELEASE(" + Build.VERSION.RELEASE + "), SDK_INT("
                + Build.VERSION.SDK_INT + "), FINGERPRINT(" + Build.FINGERPRINT + ")";
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * The device id, or "" without permission or telephony.
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without the phone-state permission and returns
            // null on devices without telephony; both cases become "".
            final String imei = manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Total size of the external storage in megabytes, 0 when unknown.
     */
    public static long getExternalStorageSize(Context context) {
        try {
            // Integer division by 1024*1024, so 64,000,000,000 bytes gives 61035 MB.
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes() / (1024L * 1024L);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Total size of the internal storage in megabytes, 0 when unknown.
     */
    public static long getInternalStorageSize(Context context) {
        try {
            return new StatFs(context.getFilesDir().getPath()).getTotalBytes() / (1024L * 1024L);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Total memory in kilobytes from /proc/meminfo, 0 when unknown.
     */
    public static long getMemorySize() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            // Reads line by line and returns at the first MemTotal line; a file without one gives
            // 0.
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit, so "MemTotal:        3951232 kB" gives 3951232 and
                    // the kB unit is dropped.
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early return, and tolerates a reader that was
            // never opened.
            IOUtils.closeSilently(reader);
        }
        return 0;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "WIDTHxHEIGHT" in pixels, "" when unknown.
     */
    public static String getScreenResolution(Context context) {
        try {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels + "x" + metrics.heightPixels;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getDensityDpi(Context context) {
        try {
            // 0 comes back when resources are unavailable, and callers must not take it as a real
            // density.
            return context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The ROM version from the system property ro.le.rom.version, "" when absent.
     */
    public static String getLeRomVersion() {
        try {
            // Catching Throwable keeps a missing class or method on this hidden platform API from
            // escaping.
            return SystemProperties.get("ro.le.rom.version", "");
        } catch (Throwable e) {
            return "";
        }
    }
}
