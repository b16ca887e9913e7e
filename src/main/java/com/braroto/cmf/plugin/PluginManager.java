/*
 * Resolves and caches the directories the plugin system uses. The APK store and native libs live
 * under the app's private files dir, and a test-libs dir sits on app-specific external storage.
 * Play-log and dump-log dirs prefer external storage but fall back to private storage. Each getter
 * builds its path once, creates the dir through initFile and stores it in a volatile static, so
 * later calls skip the context. initApk picks the plugin APK and must run before
 * getDexClassLoader, which builds one class loader from it and keeps it.
 */
package com.braroto.cmf.plugin;

import android.content.Context;

import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.PermissionsChecker;
import com.braroto.cmf.utils.StringUtils;

import dalvik.system.DexClassLoader;

import java.io.File;

public class PluginManager {

    /**
     * Each relative dir constant starts and ends with a separator. Passed as the child in new
     * File(parent, child), the path is normalized, so filesDir plus DIE_NAME_APKS gives
     * .../files/cmf_plugins/apks, and the getters re-append the trailing separator. DIR_NAME_CMF
     * is instead joined as a plain string in getExternalRootPath.
     */
    private static final String DIR_NAME_CMF = File.separator + "leeco" + File.separator + "cmf" + File.separator;
    private static final String DIE_NAME_APKS = File.separator + "cmf_plugins" + File.separator + "apks" + File.separator;
    private static final String DIR_NAME_LIBS = File.separator + "cmf_plugins" + File.separator + "libs" + File.separator;
    private static final String DIR_NAME_TEST_LIBS = File.separator + "cmf_plugins" + File.separator + "testLibs" + File.separator;
    private static final String DIR_NAME_PLAY_LOGS = File.separator + "cmf_plugins" + File.separator + "playLogs" + File.separator;
    private static final String DIR_NAME_CDE_DMP_LOGS = File.separator + "cmf_plugins" + File.separator + "dmpLogs" + File.separator + "cde" + File.separator;
    private static final String DIR_NAME_LECPLAYER_DMP_LOGS = File.separator + "cmf_plugins" + File.separator + "dmpLogs" + File.separator + "lecplayer" + File.separator;

    public static final String APK_NAME_CMF_ASSETS = "cmf.plugin";
    public static final String APK_NAME_CMF_NATIVE = "cmf-native.apk";
    public static final String APK_NAME_CMF_UPGRADE = "cmf-upgrade.apk";
    public static final String APK_NAME_CMF_DOWNLOAD = "cmf-download.apk";

    /**
     * Cached getter results, where empty or null means not yet resolved. A null result is never
     * cached, so a failed lookup is retried on the next call.
     */
    private static volatile String sApkPath;
    private static volatile String sApkRootPath;
    private static volatile String sLibRootPath;
    private static volatile String sExternalLibRootPath;
    private static volatile String sPlayLogRootPath;
    private static volatile String sCdeDmpLogRootPath;
    private static volatile String sLecPlayerDmpLogRootPath;

    /**
     * Built once by getDexClassLoader and then returned unchanged, even if sApkPath or the parent
     * loader change later.
     */
    private static volatile DexClassLoader sDexClassLoader;

    /**
     * Optional parent for the plugin loader, read only when that loader is first built. When it is
     * null, the context's own class loader is used.
     */
    private static volatile ClassLoader mParentClassLoader;

    private PluginManager() {
    }

    public static String getExternalRootPath() {
        return FileHelper.getExternalStoragePath() + DIR_NAME_CMF;
    }

    /**
     * Once a path is cached, the context is ignored and may be null. Before that, a null context
     * gives null without caching. The result always ends with a separator, e.g.
     * <filesDir>/cmf_plugins/apks/.
     */
    public static String getApkRootPath(Context context) {
        if (!StringUtils.isEmpty(sApkRootPath)) {
            return sApkRootPath;
        }

        if (context == null) {
            return null;
        }

        File cmfApksDir = new File(context.getFilesDir(), DIE_NAME_APKS);
        initFile(cmfApksDir);
        return sApkRootPath = cmfApksDir.getAbsolutePath() + File.separator;
    }

    public static String getLibRootPath(Context context) {
        if (!StringUtils.isEmpty(sLibRootPath)) {
            return sLibRootPath;
        }

        if (context == null) {
            return null;
        }

        File libDir = new File(context.getFilesDir(), DIR_NAME_LIBS);
        initFile(libDir);
        return sLibRootPath = libDir.getAbsolutePath() + File.separator;
    }

    /**
     * Returns null, uncached, when the context is null, read permission is missing, external
     * storage is unavailable, or the created dir cannot be read.
     */
    public static String getExternalLibRootPath(Context context) {
        if (!StringUtils.isEmpty(sExternalLibRootPath)) {
            return sExternalLibRootPath;
        }

        if (context == null) {
            return null;
        }

        if (PermissionsChecker.lacksPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            return null;
        }

        File externalDir = context.getExternalFilesDir("cmf_plugins");
        if (externalDir == null) {
            return null;
        }

        // externalDir is <external files>/cmf_plugins, so its parent plus the constant resolves
        // back inside that same cmf_plugins dir, at cmf_plugins/testLibs.
        File testLibDir = new File(externalDir.getParentFile(), DIR_NAME_TEST_LIBS);
        initFile(testLibDir);

        if (!testLibDir.canRead()) {
            return null;
        }

        return sExternalLibRootPath = testLibDir.getAbsolutePath() + File.separator;
    }

    /**
     * Never returns null for a non-null context. Missing permissions, no external storage, or an
     * external dir without read and write access all fall back to
     * <filesDir>/cmf_plugins/playLogs/, and that fallback gets no access check of its own.
     */
    public static String getPlayLogRootPath(Context context) {
        if (!StringUtils.isEmpty(sPlayLogRootPath)) {
            return sPlayLogRootPath;
        }

        if (context == null) {
            return null;
        }

        File playLogDir = null;
        if (PermissionsChecker.lacksPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            // If lack permission, use app's internal private filesDir as playlog root dir
            playLogDir = new File(context.getFilesDir(), DIR_NAME_PLAY_LOGS);
            initFile(playLogDir);
            return sPlayLogRootPath = playLogDir.getAbsolutePath() + File.separator;
        }

        File externalDir = context.getExternalFilesDir("cmf_plugins");
        if (externalDir == null) {
            playLogDir = new File(context.getFilesDir(), DIR_NAME_PLAY_LOGS);
            initFile(playLogDir);
            return sPlayLogRootPath = playLogDir.getAbsolutePath() + File.separator;
        }

        playLogDir = new File(externalDir.getParentFile(), DIR_NAME_PLAY_LOGS);
        initFile(playLogDir);
        // initFile ignores failures, so access is tested here after creation. A dir that could not
        // be made reports canWrite false and triggers the fallback.
        if (!playLogDir.canWrite() || !playLogDir.canRead()) {
            playLogDir = new File(context.getFilesDir(), DIR_NAME_PLAY_LOGS);
            initFile(playLogDir);
        }

        return sPlayLogRootPath = playLogDir.getAbsolutePath() + File.separator;
    }

    /**
     * Same three-step fallback as getPlayLogRootPath, for the cmf_plugins/dmpLogs/cde/ dir.
     */
    public static String getCdeDmpLogPath(Context context) {
        if (!StringUtils.isEmpty(sCdeDmpLogRootPath)) {
            return sCdeDmpLogRootPath;
        }

        if (context == null) {
            return null;
        }

        File cdeDmpLogsDir = null;
        if (PermissionsChecker.lacksPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            // If lack permission, use app's internal private filesDir as cde dmp log dir
            cdeDmpLogsDir = new File(context.getFilesDir(), DIR_NAME_CDE_DMP_LOGS);
            initFile(cdeDmpLogsDir);
            return sCdeDmpLogRootPath = cdeDmpLogsDir.getAbsolutePath() + File.separator;
        }

        File externalDir = context.getExternalFilesDir("cmf_plugins");
        if (externalDir == null) {
            cdeDmpLogsDir = new File(context.getFilesDir(),  DIR_NAME_CDE_DMP_LOGS);
            initFile(cdeDmpLogsDir);
            return sCdeDmpLogRootPath = cdeDmpLogsDir.getAbsolutePath() + File.separator;
        }

        cdeDmpLogsDir = new File(externalDir.getParentFile(), DIR_NAME_CDE_DMP_LOGS);
        initFile(cdeDmpLogsDir);
        if (!cdeDmpLogsDir.canWrite() || !cdeDmpLogsDir.canRead()) {
            cdeDmpLogsDir = new File(context.getFilesDir(), DIR_NAME_CDE_DMP_LOGS);
            initFile(cdeDmpLogsDir);
        }

        return sCdeDmpLogRootPath = cdeDmpLogsDir.getAbsolutePath() + File.separator;
    }

    /**
     * Same fallback again, for cmf_plugins/dmpLogs/lecplayer/. CrashLogReporter scans this dir for
     * dump files to upload.
     */
    public static String getLecPlayerDmpLogPath(Context context) {
        if (!StringUtils.isEmpty(sLecPlayerDmpLogRootPath)) {
            return sLecPlayerDmpLogRootPath;
        }

        if (context == null) {
            return null;
        }

        File playerDmpLogsDir = null;
        if (PermissionsChecker.lacksPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            // If lack permission, use app's internal private filesDir as player dmp log dir
            playerDmpLogsDir = new File(context.getFilesDir(), DIR_NAME_LECPLAYER_DMP_LOGS);
            initFile(playerDmpLogsDir);
            return sLecPlayerDmpLogRootPath = playerDmpLogsDir.getAbsolutePath() + File.separator;
        }

        File externalDir = context.getExternalFilesDir("cmf_plugins");
        if (externalDir == null) {
            playerDmpLogsDir = new File(context.getFilesDir(), DIR_NAME_LECPLAYER_DMP_LOGS);
            initFile(playerDmpLogsDir);
            return sLecPlayerDmpLogRootPath = playerDmpLogsDir.getAbsolutePath() + File.separator;
        }

        playerDmpLogsDir = new File(externalDir.getParentFile(), DIR_NAME_LECPLAYER_DMP_LOGS);
        initFile(playerDmpLogsDir);
        if (!playerDmpLogsDir.canWrite() || !playerDmpLogsDir.canRead()) {
            playerDmpLogsDir = new File(context.getFilesDir(), DIR_NAME_LECPLAYER_DMP_LOGS);
            initFile(playerDmpLogsDir);
        }

        return sLecPlayerDmpLogRootPath = playerDmpLogsDir.getAbsolutePath() + File.separator;
    }

    /**
     * Creates the dir and its parents if absent, then requests owner read and write access. The
     * boolean results of mkdirs and the setters are ignored, and exceptions from mkdirs are only
     * logged, so callers must test access themselves. A null file is a no-op.
     */
    private static void initFile(File file) {
        if (file == null) {
            return;
        }

        file.setExecutable(true);
        try {
            if (!file.exists()) {
                file.mkdirs();
            }
        }catch (Exception e){
            Logger.i(e.toString());
        }
        file.setReadable(true);
        file.setWritable(true);
    }

    /**
     * Chooses the APK to load and stores its path in sApkPath. Unless onlyNative is set, a pending
     * cmf-download.apk is first renamed to cmf-upgrade.apk. An existing upgrade APK then wins over
     * cmf-native.apk, whose path is stored without checking that it exists.
     */
    public static void initApk(Context context, boolean onlyNative) {
        String apkRootPath = getApkRootPath(context);
        File upgradeFile = new File(apkRootPath, APK_NAME_CMF_UPGRADE);
        if (!onlyNative) {
            File downloadFile = new File(apkRootPath, APK_NAME_CMF_DOWNLOAD);
            if (downloadFile.exists()) {
                FileHelper.renameFile(downloadFile, upgradeFile);
            }
        }

        if (upgradeFile.exists()) {
            sApkPath = upgradeFile.getAbsolutePath();
        } else {
            sApkPath = apkRootPath + APK_NAME_CMF_NATIVE;
        }
    }

    /**
     * Null until initApk has run.
     */
    public static String getApkPath() {
        return sApkPath;
    }

    public static void setParentClassLoader(ClassLoader parentClassLoader) {
        mParentClassLoader = parentClassLoader;
    }

    /**
     * Returns null, without caching, until initApk has stored the path of an existing file. The
     * APK root dir doubles as the optimized-dex output dir, and no native library path is given.
     */
    public static DexClassLoader getDexClassLoader(Context context) {
        if (sDexClassLoader != null) {
            return sDexClassLoader;
        }

        if (StringUtils.isEmpty(sApkPath) || !new File(sApkPath).exists()) {
            return null;
        }

        return sDexClassLoader = new DexClassLoader(sApkPath, getApkRootPath(context), null,
                mParentClassLoader != null ? mParentClassLoader : context.getClassLoader());
    }

}
