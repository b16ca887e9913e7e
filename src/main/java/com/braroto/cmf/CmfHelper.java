/*
 * Loads a core plugin class through a DexClassLoader, sets it up, and passes its start status on
 * to the app, as one object per process. init builds the singleton: it parses the start
 * parameters, sets up log files, rewrites the parameter string for the plugin and reads the
 * bundled cmf.json. start and stop only post messages to a private HandlerThread. There,
 * handleStartMsg picks the plugin version, pulls or upgrades the plugin through DownloadEngine
 * when needed, and calls initPlugin. Status from the plugin passes through doCoreInitComplete,
 * doLinkShellAuthComplete and doCdeStartComplete, which set volatile flags and failure reasons,
 * send local broadcasts, post listener calls to the main thread and start a one-time init report.
 * init must run before getInstance and start.
 */
package com.braroto.cmf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lecloud.uploadservice.UploadStatusListener;
import com.braroto.cmf.log.LogReporter;
import com.braroto.cmf.plugin.PluginHelper;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.statistics.ActionType;
import com.braroto.cmf.statistics.CrashLogReporter;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.update.DownloadEngine;
import com.braroto.cmf.utils.AppIdKeyUtils;
import com.braroto.cmf.utils.CpuUtils;
import com.braroto.cmf.utils.DataUtils;
import com.braroto.cmf.utils.DecoderUtils;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.LocalBroadcastManager;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 提供cmf库的主要功能接口。
 *
 */
public class CmfHelper {

    /**
     * 核心功能初始化成功通知Action
     */
    public static final String ACTION_CORE_INIT_SUCCESS = "com.lecloud.cmf.CORE_INIT_SUCCESS";

    /**
     * 核心功能初始化失败通知Action
     */
    public static final String ACTION_CORE_INIT_FAILED = "com.lecloud.cmf.CORE_INIT_FAILED";

    /**
     * 本地播放服务启动成功通知Action
     */
    public static final String ACTION_CDE_START_SUCCESS = "com.lecloud.cmf.CDE_START_SUCCESS";

    /**
     * 本地播放服务启动失败通知Action
     */
    public static final String ACTION_CDE_START_FAILED = "com.lecloud.cmf.CDE_START_FAILED";

    /**
     * 网络调度服务授权成功通知Action
     */
    public static final String ACTION_LINKSHELL_AUTH_SUCCESS = "com.lecloud.cmf.LINKSHELL_AUTH_SUCCESS";

    /**
     * 网络调度服务授权失败通知Action
     */
    public static final String ACTION_LINKSHELL_AUTH_FAILED = "com.lecloud.cmf.LINKSHELL_AUTH_FAILED";

    /**
     * 本地播放服务连接断开通知Action
     */
    public static final String ACTION_MEDIASERVICE_DISCONNECTED = "com.lecloud.cmf.MEDIASERVICE_DISCONNECTED";

    /**
     * 失败通知中的出错原因。
     */
    public static final String KEY_FAILED_REASON = "failed_reason";

    /**
     * Reason texts that go into the KEY_FAILED_REASON extra of failure broadcasts and are returned
     * by the *FailedReason getters. The do*Complete methods choose one from a status code.
     */
    private static final String FAILED_REASON_CONFIG_FILE_ABNORMAL = "config file abnormal";
    private static final String FAILED_REASON_PLUGIN_PULL_FAILED = "plugin pull failed";
    private static final String FAILED_REASON_PLUGIN_INIT_FAILED = "plugin init failed";
    private static final String FAILED_REASON_DEXCLASSLOADER_INIT_FAILED = "DexClassLoader init failed";
    private static final String FAILED_REASON_LIBRARY_LOAD_FAILED = "library load failed";
    private static final String FAILED_REASON_MEDIASERVICE_BIND_FAILED = "MediaService bind failed";
    private static final String FAILED_REASON_AIDL_RETURN_NULL = "AIDL return null";
    private static final String FAILED_REASON_NATIVE_METHOD_ERROR = "native method error";
    private static final String FAILED_REASON_SERVER_PORT_INVALID = "server port invalid";
    private static final String FAILED_REASON_APP_NOT_CERTIFIED = "app not certified";

    /**
     * Start-parameter keys that initLog and initParam read by name. forbid_write_log and
     * resource_file_path are also kept out of the parameter string built for the plugin.
     */
    private static final String KEY_FORBID_WRITE_LOG = "forbid_write_log";
    private static final String KEY_RESOURCE_FILE_PATH = "resource_file_path";
    private static final String KEY_START_AFTER_UPGRADE = "start_after_upgrade";
    private static final String KEY_MANUAL_START_UPGRADE_DETECT = "manual_start_upgrade_detect";

    /**
     * Keys read from cmf.json in initConfigFile. For a bundled build md5 is read as is. For a
     * remote build it is read under the CPU ABI string followed by md5, so each ABI has its own
     * checksum.
     */
    private static final String KEY_NAME_MD5 = "md5";
    private static final String KEY_NAME_VERSION = "version";
    private static final String KEY_NAME_SERIAL_NUMBER = "serialnumber";
    private static final String KEY_NAME_SDK_TYPE = "sdktype";

    private static final String JSON_FILE_NAME_CMF = "cmf.json";
    /**
     * initPlugin loads this class from the plugin's DexClassLoader. It must have static
     * init(Context, String) and getInstance(), and getInstance's result must cast to PluginHelper.
     */
    private static final String FULL_CLASS_NAME_CMF_HELPER = "com.braroto.cmf.core.utils.CmfHelperImpl";

    /**
     * 启动传递参数接口。
     * <p>
     * 在调用{@link #start}之前调用。
     * {@code startParams}参数构成规则为key=value，并用“&”符号分隔，可传递任意参数，但几个参数比较特殊：
     * <ul>
     * <li>app_id - (String)应用id，默认“0”。
     * <li>app_channel - (String)应用市场标识，默认空。
     * <li>resource_file_path - (String)资源所在文件路径，默认空。
     * <li>start_after_upgrade - (String)是否升级完毕之后再启动cmf，"1"表示是，其他值表示否。
     * <li>manual_start_upgrade_detect - (String)是否需要手动启动升级检测功能，"1"表示是，其他值表示否。
     * <li>forbid_write_log - (String)是否禁用日志功能，"1"表示禁用，其他值表示启用，默认启用。
     * <li>log_level - (int)日志等级。
     * <li>log_file - (String)日志文件名或目录。
     * <li>log_dir - (String)日志存放目录。
     * <li>log_size_capacity - (int)日志容量，默认2097152(2M)。
     * <li>log_type - (int)日志类型，默认255。
     * <li>use_strengthen_version - (String)不会追加到插件启动参数中。
     * </ul>
     *
     * @param context     当前进程中运行的{@code Context}
     * @param startParams 启动传递参数
     * @throws IllegalArgumentException 当{@code context}为null时
     * @see #getInstance()
     */
    public static void init(Context context, String startParams) {
        // The check runs before the singleton check, so a null context throws even when an
        // instance already exists.
        if (context == null) {
            throw new IllegalArgumentException("Illegal Context argument.");
        }

        // Double-checked creation: after the first successful call, later calls do nothing, and
        // any different startParams they pass are ignored.
        if (sSingleton == null) {
            synchronized (CmfHelper.class) {
                if (sSingleton == null) {
                    // Construction is timed because it does file and preference I/O on the
                    // caller's thread.
                    final long startTime = System.nanoTime();
                    sSingleton = new CmfHelper(context, startParams);

                    Logger.i("spend time(%s)", StringUtils.formatTime(System.nanoTime() - startTime));
                }
            }
        }
    }

    /**
     * 设置父类ClassLoader的接口。
     *
     * @param parent 父类ClassLoader
     */
    public static void setParentClassLoader(ClassLoader parent) {
        // Only logs the loader and passes it to PluginManager; this class keeps no reference to
        // it.
        Logger.i("ClassLoader(%s)", parent == null ? "null" : parent.toString());

        PluginManager.setParentClassLoader(parent);
    }

    /**
     * 获取已经初始化好的实例对象。
     * <p>
     * <b>注意：</b>
     * <blockquote>调用此方法之前必须要保证已经调用{@link #init}进行了初始化操作，否则将引发{@code IllegalStateException}异常。
     * </blockquote>
     *
     * @return 已经初始化好的实例对象
     */
    public static CmfHelper getInstance() {
        // Throws instead of creating the object lazily, because construction needs a Context and
        // start parameters that only init receives.
        if (sSingleton == null) {
            throw new IllegalStateException("Not initialized");
        }

        return sSingleton;
    }

    private CmfHelper(Context context, String startParams) {
        // The singleton is static and lives as long as the process, so it keeps the application
        // context rather than the context the caller passed in.
        mContext = context.getApplicationContext();
        mStartParams = startParams;

        // The process name is used only to name the worker thread (for example
        // "[com.example.app]") and in log lines.
        mProcessName = DeviceUtils.getProcessName(mContext, android.os.Process.myPid());

        // Every start and stop request runs one at a time on this thread. Its looper is kept so
        // handleStopMsg can quit it on exit.
        HandlerThread handlerThread = new HandlerThread("[" + mProcessName + "]");
        handlerThread.start();
        mThreadLooper = handlerThread.getLooper();
        mThreadHandler = new ThreadHandler(mThreadLooper);
        // MainHandler delivers OnStartStatusChangeListener calls on the main thread, whatever
        // thread the plugin reports from.
        mMainHandler = new MainHandler(Looper.getMainLooper());

        // parseParams may give null. initLog and initParam each take a separate branch for null,
        // meaning no parameters were passed.
        final HashMap<String, String> paramMap = StringUtils.parseParams(mStartParams);

        // Order matters here. initLog writes log_dir, cde_log_name and log_size_capacity to
        // preferences, and initParam reads them back to build the plugin start parameters.
        // initConfigFile runs last: it needs the resource file path from initParam and appends
        // to the start parameters that initParam builds.
        initLog(paramMap);
        initParam(paramMap);
        initConfigFile();

        // These receive the raw parsed map, not the rewritten mStartParams string.
        DomainHelper.init(paramMap);
        DataReporter.init(mContext.getPackageName());

        LogReporter.init(mContext, paramMap);
    }

    /**
     * Picks the log directory in this order: log_dir, then log_file, then
     * PluginManager.getPlayLogRootPath. It saves the result as log_dir, cde_log_name and
     * log_size_capacity preferences, which initParam reads back. If the path is an existing file,
     * the file's name becomes the CDE log name and its parent becomes the directory. The main log
     * is always logDir plus MAIN_LOG_NAME.
     */
    private void initLog(HashMap<String, String> paramMap) {
        final SPHelper sp = SPHelper.getInstance(mContext);

        // Old values from an earlier run are removed first. On the forbid-log path none are
        // written again, so initParam finds no log_dir and leaves out every log parameter.
        sp.remove("log_dir");
        sp.remove("log_level");
        sp.remove("log_size_capacity");
        sp.remove("cde_log_name");

        String logDir = null;
        int maxFileSize = Logger.LogWriter.FILE_SIZE_DEFAULT;
        String logFileName = Logger.LogWriter.CDE_LOG_NAME;

        // 如果外部没有指定启动参数
        if (paramMap == null) {
            // No parameters: the default directory, size and CDE log name are used.
            logDir = PluginManager.getPlayLogRootPath(mContext);

            sp.putInt("log_size_capacity", maxFileSize);
            sp.putString("cde_log_name", logFileName);
            sp.putStringAndCommit("log_dir", logDir);
            Logger.LogWriter.init(logDir + Logger.LogWriter.MAIN_LOG_NAME, maxFileSize);

            return;
        }

        // 是否禁用日志功能
        if ("1".equalsIgnoreCase(paramMap.get(KEY_FORBID_WRITE_LOG))) {
            // Only the removals above are saved, and LogWriter is never set up, so the main log
            // file is not written.
            sp.commit();

            return;
        }

        // 日志等级
        int level = -1;
        // level starts at -1 and is assigned inside the condition. Only a numeric value of 0 or
        // more is applied: "3" sets level 3, while "abc" or a missing value leaves the logger
        // level and the removed preference as they were.
        String strLevel = paramMap.get("log_level");
        if (StringUtils.isNumeric(strLevel) && (level = Integer.parseInt(strLevel)) >= 0) {
            Logger.setLogLevel(level);

            sp.putInt("log_level", level);
        }

        // 日志最大尺寸
        String strMaxSize = paramMap.get("log_size_capacity");
        // A missing or non-numeric value keeps FILE_SIZE_DEFAULT. Either way the value is saved,
        // and initParam later replaces anything not above 0 with the default.
        if (StringUtils.isNumeric(strMaxSize)) {
            maxFileSize = Integer.parseInt(strMaxSize);
        }
        sp.putInt("log_size_capacity", maxFileSize);

        // log_dir wins over log_file when both are given. A log_file value goes through the same
        // file-or-directory check below.
        logDir = paramMap.get("log_dir");

        // 如果没有指定日志目录，则尝试log_file参数，都没有时使用CMF的日志地址
        if (StringUtils.isEmpty(logDir)) {
            logDir = paramMap.get("log_file");

            if (StringUtils.isEmpty(logDir)) {
                logDir = PluginManager.getPlayLogRootPath(mContext);

                sp.putString("cde_log_name", logFileName);
                sp.putStringAndCommit("log_dir", logDir);
                Logger.LogWriter.init(logDir + Logger.LogWriter.MAIN_LOG_NAME, maxFileSize);

                return;
            }
        }

        // Example: "/sdcard/app/cde.log", if it exists as a file, gives cde_log_name "cde.log" and
        // directory "/sdcard/app". A path that does not exist yet fails isFile and is treated as a
        // directory.
        File file = new File(logDir);
        if (file.isFile()) {
            logFileName = file.getName();
            file = file.getParentFile();

            // 如果引擎父日志地址为空，则使用CMF的日志地址
            if (file == null) {
                // Only the directory falls back; the file name taken from the given path is still
                // saved as cde_log_name.
                logDir = PluginManager.getPlayLogRootPath(mContext);

                sp.putString("cde_log_name", logFileName);
                sp.putStringAndCommit("log_dir", logDir);
                Logger.LogWriter.init(logDir + Logger.LogWriter.MAIN_LOG_NAME, maxFileSize);

                return;
            }
        }

        // The name is saved before the permission check, so the fallback below still uses a name
        // taken from the caller's path.
        sp.putString("cde_log_name", logFileName);
        file.setExecutable(true);
        try {
            // A failed mkdirs is not checked here; the canRead/canWrite test below decides whether
            // the directory can be used.
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Throwable e) {
            Logger.e(e.toString());
        }
        file.setReadable(true);
        file.setWritable(true);
        // A trailing separator is added so plain concatenation with a file name forms a path:
        // "/sdcard/app" becomes "/sdcard/app/".
        logDir = file.getAbsolutePath() + File.separator;

        Logger.i("log dir(%s), can read(%s), can write(%s)", logDir, file.canRead(), file.canWrite());

        // 如果引擎日志地址没有读写权限，则使用CMF的日志地址
        if (!file.canWrite() || !file.canRead()) {
            // The cde_log_name already saved is kept with the fallback directory.
            logDir = PluginManager.getPlayLogRootPath(mContext);

            sp.putStringAndCommit("log_dir", logDir);
            Logger.LogWriter.init(logDir + Logger.LogWriter.MAIN_LOG_NAME, maxFileSize);

            return;
        }

        sp.putStringAndCommit("log_dir", logDir);
        Logger.LogWriter.init(logDir + Logger.LogWriter.MAIN_LOG_NAME, maxFileSize);
    }

    /**
     * Rebuilds mStartParams into the string passed to the plugin's init. Example:
     * "app_id=7&log_dir=/x&foo=bar", with /x usable, gives
     * "app_id=7&log_file=/x/<CDE_LOG_NAME>&log_size_capacity=<size>&log_type=255&foo=bar&cmfid=<id>".
     * Pass-through keys come in HashMap iteration order, not input order.
     */
    private void initParam(HashMap<String, String> paramMap) {
        Logger.i("original params(%s)", mStartParams);

        final SPHelper sp = SPHelper.getInstance(mContext);

        // These are the values initLog just saved. A null log_dir (forbid_write_log=1) means no
        // log_file, log_size_capacity or log_type is added.
        final String logDir = sp.getString("log_dir");
        final String logFileName = sp.getString("cde_log_name", Logger.LogWriter.CDE_LOG_NAME);
        final int maxFileSize = sp.getInt("log_size_capacity", Logger.LogWriter.FILE_SIZE_DEFAULT);

        final StringBuilder builder = new StringBuilder();

        // 如果外部没有指定启动参数
        if (paramMap == null) {
            // With no parameters there is no resource file, mAppChannel stays null and the default
            // app id is used.
            mResourceFilePath = null;
            mAppId = AppIdKeyUtils.APP_ID_DEFAULT;

            builder.append("app_id=").append(mAppId);
            if (!StringUtils.isEmpty(logDir)) {
                builder.append("&log_file=").append(logDir + logFileName);
                // A saved size of 0 or less, for example from log_size_capacity=0, is replaced by
                // FILE_SIZE_DEFAULT.
                builder.append("&log_size_capacity=").append((maxFileSize > 0 ? maxFileSize : Logger.LogWriter.FILE_SIZE_DEFAULT));
                builder.append("&log_type=255");// 日志类型
            }
        } else {
            mAppChannel = paramMap.get("app_channel");
            // The resource path must be an existing, readable regular file. Otherwise it is set to
            // null, and that null is what the asset reads in initConfigFile and detectVersion get.
            mResourceFilePath = paramMap.get(KEY_RESOURCE_FILE_PATH);
            if (!StringUtils.isEmpty(mResourceFilePath)) {
                final File file = new File(mResourceFilePath);
                if (!file.exists()) {
                    Logger.i("resource file does not exist(%s)", mResourceFilePath);
                    mResourceFilePath = null;
                } else if (file.isDirectory()) {
                    Logger.i("resource file is not a file(%s)", mResourceFilePath);
                    mResourceFilePath = null;
                } else if (!file.canRead()) {
                    Logger.i("resource file cannot be read(%s)", mResourceFilePath);
                    mResourceFilePath = null;
                }
            }

            // Only the exact string "1" turns these on; "true" or "yes" leave them off.
            mStartAfterUpgrade = "1".equals(paramMap.get(KEY_START_AFTER_UPGRADE));
            mManualStartUpgradeDetect = "1".equals(paramMap.get(KEY_MANUAL_START_UPGRADE_DETECT));

            // A missing or empty app_id becomes AppIdKeyUtils.APP_ID_DEFAULT. The result is used
            // in the parameters, crash reports, DownloadEngine.init and the init report.
            mAppId = (StringUtils.isEmpty(paramMap.get("app_id")) ? AppIdKeyUtils.APP_ID_DEFAULT : paramMap.get("app_id"));

            builder.append("app_id=").append(mAppId);
            if (!StringUtils.isEmpty(logDir)) {
                builder.append("&log_file=").append(logDir + logFileName);
                builder.append("&log_size_capacity=").append((maxFileSize > 0 ? maxFileSize : Logger.LogWriter.FILE_SIZE_DEFAULT));

                // 未指定日志类型时使用默认值
                if (!StringUtils.isNumeric(paramMap.get("log_type"))) {
                    builder.append("&log_type=255");
                } else {
                    // A numeric log_type is passed through as given.
                    builder.append("&log_type=").append(paramMap.get("log_type"));
                }
            }

            // 追加外部非绑定启动参数
            Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();
            // Keys already handled above or in initLog are skipped. Every other pair is passed to
            // the plugin, including log_level, app_channel, start_after_upgrade and
            // manual_start_upgrade_detect.
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();

                if ("app_id".equals(entry.getKey())) {
                    continue;
                }

                if ("log_file".equals(entry.getKey())) {
                    continue;
                }

                if ("log_type".equals(entry.getKey())) {
                    continue;
                }

                if ("log_dir".equals(entry.getKey())) {
                    continue;
                }

                if ("log_size_capacity".equals(entry.getKey())) {
                    continue;
                }

                if (KEY_FORBID_WRITE_LOG.equals(entry.getKey())) {
                    continue;
                }

                if (KEY_RESOURCE_FILE_PATH.equals(entry.getKey())) {
                    continue;
                }

                if ("use_strengthen_version".equals(entry.getKey())) {
                    continue;
                }

                // Keys and values are appended exactly as parsed, with no re-encoding.
                builder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }

        // The id is the 32 hex characters of a random UUID with its dashes removed, followed by
        // the current time in milliseconds (13 digits today), so 45 characters in all. It is
        // created once per instance and used in reports and DownloadEngine.init.
        mCmfId = UUID.randomUUID().toString().replaceAll("-", "") + System.currentTimeMillis();
        builder.append("&cmfid=").append(mCmfId);

        // From here on mStartParams holds the rewritten form; the original string is only logged.
        mStartParams = builder.toString();
    }

    /**
     * Reads cmf.json from assets or from the resource file. A missing version leaves
     * mNativeVersion empty, and handleStartMsg then fails with "config file abnormal". Also
     * decides mRemoteVersion, the checksums, only-player mode and the saved gitid.
     */
    private void initConfigFile() {
        final SPHelper sp = SPHelper.getInstance(mContext);

        // The build counts as remote when the plugin APK is not among the assets, so it must be
        // downloaded by pullPlugin.
        mRemoteVersion = !FileHelper.existFileInAssets(mContext, PluginManager.APK_NAME_CMF_ASSETS, mResourceFilePath);

        final String json = DataUtils.getAssetsContent(mContext, JSON_FILE_NAME_CMF, mResourceFilePath);

        // With no config, mNativeVersion stays null and any saved gitid is removed so it does not
        // outlive the config that set it.
        if (StringUtils.isEmpty(json)) {
            if (sp.contains("gitid")) {
                sp.remove("gitid");
                sp.apply();
            }

            return;
        }

        try {
            final JSONObject jsonObject = new JSONObject(json);

            // version is read before the other fields, so it stays set even if a later read
            // throws.
            mNativeVersion = jsonObject.optString(KEY_NAME_VERSION);
            if (mRemoteVersion) {
                mSerialNumber = jsonObject.optString(KEY_NAME_SERIAL_NUMBER);
                mRemotePluginMd5 = jsonObject.optString(CpuUtils.getCpuAbi() + KEY_NAME_MD5);
            } else {
                mNativePluginMd5 = jsonObject.optString(KEY_NAME_MD5);
            }

            // optInt gives 0 when sdktype is absent, so only a value of 1 turns on only-player
            // mode. The flag is added after cmfid.
            int type = jsonObject.optInt(KEY_NAME_SDK_TYPE);
            mOnlyLecPlayer = type == 1;
            if (mOnlyLecPlayer) {
                mStartParams += "&only_lecplayer=1";
            }

            final String gitId = jsonObject.optString("gitid");
            // A non-empty gitid is saved and returns early. An empty gitid or a parse exception
            // falls through to the removal below.
            if (!StringUtils.isEmpty(gitId)) {
                Logger.setGitId(gitId);

                sp.putString("gitid", gitId);
                sp.apply();

                return;
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        if (sp.contains("gitid")) {
            sp.remove("gitid");
            sp.apply();
        }
    }

    /*---------------------------*
     | Interface for outer class |
     *---------------------------*/

    /**
     * 启动接口。
     * <p>
     * 调用方法之前，需要调用{@link #init}方法进行初始化操作，{@code start()}方法作用：
     * <ul>
     * <li>启动插件
     * <li>检测资源版本号
     * <li>如果核心插件已经初始化完成，再次调用此方法时，会重新进行启动操作
     * </ul>
     * </p>
     */
    public void start() {
        // Returns at once; the work runs in handleStartMsg on the worker thread, and repeated
        // calls queue one message each.
        Logger.i("the process name(%s)", mProcessName);

        mThreadHandler.sendEmptyMessage(MSG_START);
    }

    /**
     * 关闭接口。
     *
     * @param exit 退出标志，true：完全退出，false：退出但未关闭
     * @see #start
     */
    public void stop(boolean exit) {
        Logger.i("the process name(%s), exit(%s)", mProcessName, exit);

        // exit travels boxed in msg.obj and is unboxed in ThreadHandler.
        mThreadHandler.sendMessage(mThreadHandler.obtainMessage(MSG_STOP, exit));
    }

    /**
     * 设置启动状态回调，回调在主线程执行。
     *
     * @param listener 启动状态回调
     */
    public void setOnStartStatusChangeListener(OnStartStatusChangeListener listener) {
        // Read on the main thread when each queued message is handled, so events handled before a
        // listener is set are dropped.
        mOnStartStatusChangeListener = listener;
    }

    /**
     * 设置强制升级回调，在插件加载时交给插件。
     *
     * @param listener 强制升级回调
     */
    public void setOnForceUpgradeListener(OnForceUpgradeListener listener) {
        // Passed to the plugin only inside initPlugin; setting it after the plugin is loaded does
        // not reach the plugin.
        mOnForceUpgradeListener = listener;
    }

    /**
     * 使用lec播放
     *
     * @return true则使用lec播放
     */
    public boolean isOnlyPlayer() {
        // True only when cmf.json had sdktype 1.
        return mOnlyLecPlayer;
    }

    /**
     * 检测升级接口。
     * <p>
     * 手动启动检测cde插件是否需要升级。
     */
    public void startUpgradeDetect() {
        // Works only in manual mode and only once per instance. If the plugin is not loaded yet,
        // the flag is left set so initPlugin starts detection after loading.
        if (!mManualStartUpgradeDetect || mStartUpgradeDetectFlag) {
            return;
        }

        mStartUpgradeDetectFlag = true;

        if (mPluginHelper == null) {
            Logger.i("after the completion of the plugin initialization start upgrade detect.");

            return;
        }

        Logger.i("manual start the upgrade detect.");

        mPluginHelper.startUpgradeDetect();
    }

    /**
     * 获取cde服务端口对应的接口。
     *
     * @return 核心插件未就绪时返回0
     * @see #cdeReady
     */
    public long getCdePort() {
        // mPluginHelper is null until initPlugin succeeds and is set back to null if initPlugin
        // throws, so callers get 0 in both cases.
        return mPluginHelper == null ? 0L : mPluginHelper.getCdePort();
    }

    /**
     * 获取cde版本号接口。
     *
     * @return cde版本号，核心插件未就绪时返回null
     * @see #coreReady
     */
    public String getCdeVersion() {
        return mPluginHelper == null ? null : mPluginHelper.getCdeVersion();
    }

    /**
     * 获取lecplayer版本号接口。
     *
     * @return lecplayer版本号，核心插件未就绪时返回null
     * @see #coreReady
     */
    public String getLecPlayerVersion() {
        return mPluginHelper == null ? null : mPluginHelper.getLecPlayerVersion();
    }

    /**
     * 获取上报用的cde版本号接口。
     *
     * @return cde版本号，核心插件未就绪时返回null
     * @see #coreReady
     */
    private String getCdeReportVersion() {
        // Unlike getCdeVersion, this value is used only as the CDEV field of the init report.
        return mPluginHelper == null ? null : mPluginHelper.getCdeReportVersion();
    }

    /**
     * 获取link版本号接口。
     *
     * @return link版本号，核心插件未就绪时返回null
     * @see #coreReady
     */
    private String getLinkShellVersion() {
        return mPluginHelper == null ? null : mPluginHelper.getLinkShellVersion();
    }

    /**
     * 获取手机电量百分比接口。
     *
     * @return 手机电量百分比，核心插件未就绪时返回null
     * @see #coreReady
     */
    private String getBatteryPercentage() {
        return mPluginHelper == null ? null : mPluginHelper.getBatteryPercentage();
    }

    /**
     * 获取CmfHelper版本号接口。
     *
     * @return CmfHelper版本号
     */
    public String getVersion() {
        // detectVersion writes use_version on the first start. It is null before that, or when
        // cmf.json had no version.
        return SPHelper.getInstance(mContext).getString("use_version", null);
    }

    /**
     * 获取CmfHelper内置版本号接口。
     *
     * @return CmfHelper内置版本号
     */
    public String getSdkVersion() {
        return mNativeVersion;
    }

    /**
     * 获取整体版本号接口。
     * <p>
     * 格式：1.0.0(CDE: 1.0.0-10000 / LEC: 0.0.0.0)。
     *
     * @return 整体版本号
     */
    public String getAllVersion() {
        // Before the plugin is loaded the result looks like "1.0.0(CDE: null-0 / LEC: null)".
        return String.format("%s(CDE: %s-%s / LEC: %s)", getVersion(), getCdeVersion(), getCdePort(), getLecPlayerVersion());
    }

    /**
     * 获取网络调度服务生成的播放地址接口。
     *
     * @param originalUrl 未处理的播放地址
     * @param complete    传递给插件的标志
     * @return 播放地址，核心插件未就绪时返回null
     * @see #linkShellReady
     */
    public String getLinkShellUrl(String originalUrl, boolean complete) {
        // complete is passed to the plugin without change.
        return mPluginHelper == null ? null : mPluginHelper.getLinkShellUrl(originalUrl, complete);
    }

    /**
     * 获取内置缓存服务生成的播放地址接口。
     *
     * @param data  播放数据
     * @param ext   扩展参数
     * @param g3Url 播放视频地址
     * @param other 其他参数
     * @return 播放地址，核心插件未就绪时返回null
     * @see #cdeReady
     */
    public String getCacheUrlWithData(String data, String ext, String g3Url, String other) {
        return mPluginHelper == null ? null : mPluginHelper.getCacheUrlWithData(data, ext, g3Url, other);
    }

    /**
     * 获取支持的号码接口。
     *
     * @param phoneNumber 号码
     * @return 支持的号码，核心插件未就绪时返回null
     * @see #linkShellReady
     */
    public String getSupportNumber(String phoneNumber) {
        return mPluginHelper == null ? null : mPluginHelper.getSupportNumber(phoneNumber);
    }

    /**
     * 添加预载任务接口。
     *
     * @param source MediaSource对象
     * @return 成功，返回true，失败，返回false
     * @see #cdeReady
     * @see MediaSource
     */
    public boolean preload(MediaSource source) {
        // Returns false rather than queueing the task when the plugin is not loaded.
        return mPluginHelper == null ? false : mPluginHelper.preload(source);
    }

    /**
     * 停止预载接口。
     *
     * @see #cdeReady
     */
    public void stopPreload() {
        if (mPluginHelper != null) {
            mPluginHelper.stopPreload();
        }
    }

    /**
     * 停止流量模式接口。
     *
     * @see #cdeReady
     */
    public void stopFreeFlowMode() {
        if (mPluginHelper != null) {
            mPluginHelper.stopFreeFlowMode();
        }
    }

    /**
     * 开启流量模式接口。
     *
     * @return 成功，返回true，失败，返回false
     * @see #cdeReady
     */
    public boolean openFreeFlowMode() {
        return mPluginHelper == null ? false : mPluginHelper.openFreeFlowMode();
    }

    /*----------------------------------------*
     | Interface for determine engine service |
     *----------------------------------------*/

    /**
     * 核心插件是否初始化完成
     *
     * @return true初始化完成，false没有初始化
     */
    public boolean coreInitComplete() {
        // Set true by doCoreInitComplete for success and for failure, and never set back to false,
        // so it means "a result was reported".
        return mCoreInitCompleted;
    }

    /**
     * 本地播放服务是否启动完毕
     *
     * @return true表示启动完毕
     */
    public boolean cdeStartComplete() {
        // Also set true when core init fails (outside only-player mode), and cleared by
        // doMediaServiceDisconnected.
        return mCdeStartCompleted;
    }

    /**
     * 网络调度服务是否授权完毕
     *
     * @return true表示授权完毕
     */
    public boolean linkShellAuthComplete() {
        // Also set true when core init fails outside only-player mode, so true does not by itself
        // mean the authorization succeeded.
        return mLinkShellAuthCompleted;
    }

    /**
     * 核心插件初始化失败原因，可缺省。
     *
     * @return 失败原因，为空表示成功或者没有尝试启动
     */
    public String coreInitFailedReason() {
        // Stays null after success; only the four core failure codes set it.
        return mCoreInitFailedReason;
    }

    /**
     * 网络调度服务授权失败原因，可缺省。
     *
     * @return 失败原因，为空表示成功或者没有尝试授权
     */
    public String linkShellAuthFailedReason() {
        return mLinkShellAuthFailedReason;
    }

    /**
     * 本地播放服务启动失败原因，可缺省。
     *
     * @return 失败原因，为空表示成功或者没有尝试启动
     */
    public String cdeStartFailedReason() {
        return mCdeStartFailedReason;
    }

    /**
     * 核心插件是否准备完毕
     *
     * @return true表示准备完毕
     */
    public boolean coreReady() {
        // True from the cast in initPlugin until a later exception there clears mPluginHelper.
        return mPluginHelper != null;
    }

    /**
     * 本地播放服务是否准备完毕
     *
     * @return true表示准备完毕
     */
    public boolean cdeReady() {
        return mPluginHelper == null ? false : mPluginHelper.cdeReady();
    }

    /**
     * 网络调度服务是否准备完毕
     *
     * @return true表示准备完毕
     */
    public boolean linkShellReady() {
        return mPluginHelper == null ? false : mPluginHelper.linkShellReady();
    }

    /**
     * 获取升级下载百分比
     *
     * @return 下载百分比值
     */
    public int getUpgradePercentage() {
        // Before initPlugin runs, progress comes from the pull or upgrade download. After it runs,
        // progress comes from the plugin. Either source missing gives 0.
        if (!mPluginInitialized) {
            return mDownloadEngine == null ? 0 : mDownloadEngine.getDownloadPercentage();
        }

        return mPluginHelper == null ? 0 : mPluginHelper.getUpgradePercentage();
    }

    /**
     * 获取新生成的id号码
     *
     * @return 唯一id
     */
    public String getCmfId() {
        return mCmfId;
    }

    /**
     * 获取appId
     *
     * @return appId
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * 获取运行时上下文。
     *
     * @return 运行时的{@code Context}
     */
    public Context getContext() {
        return mContext;
    }

    /*----------------------*
     | Singleton and fields |
     *----------------------*/

    private final String mProcessName;

    /**
     * Passed to the plugin in initPlugin; this class never calls it.
     */
    public static interface OnForceUpgradeListener {
        public void onUpgradeStart();

        public void onUpgradeEnd(boolean success);
    }

    /**
     * Both success codes are 0, and LINKSHELL_START_FAILED and CDE_START_FAILED are both -6, so
     * the callback that receives a code tells which service it is about. Codes -1 to -4 are set in
     * this class; the others arrive from the plugin.
     */
    public static interface OnStartStatusChangeListener {
        public static final int STATUS_CODE_LINKSHELL_START_SUCCESS = 0;
        public static final int STATUS_CODE_CDE_START_SUCCESS = 0;
        public static final int STATUS_CODE_CONFIG_FILE_ABNORMAL = -1;
        public static final int STATUS_CODE_PLUGIN_PULL_FAILED = -2;
        public static final int STATUS_CODE_PLUGIN_INIT_FAILED = -3;
        public static final int STATUS_CODE_CLASS_LOAD_FAILED = -4;
        public static final int STATUS_CODE_LIBRARY_LOAD_FAILED = -5;
        public static final int STATUS_CODE_LINKSHELL_START_FAILED = -6;
        public static final int STATUS_CODE_CDE_START_FAILED = -6;
        public static final int STATUS_CODE_MEDIASERVICE_BIND_FAILED = -7;
        public static final int STATUS_CODE_AIDL_RETURN_NULL = -8;
        public static final int STATUS_CODE_NATIVE_METHOD_ERROR = -9;

        public void onLinkShellStartComplete(int statusCode);

        public void onCdeStartComplete(int statusCode);

        public void onMediaServiceDisconnected();
    }

    /**
     * START and STOP go to ThreadHandler; the other three go to MainHandler.
     */
    private static final int MSG_START = 0x01;
    private static final int MSG_STOP = 0x02;
    private static final int MSG_CDE_START_COMPLETE = 0x03;
    private static final int MSG_LINKSHELL_START_COMPLETE = 0x04;
    private static final int MSG_MEDIASERVICE_DISCONNECTED = 0x05;

    private final Context mContext;

    private String mStartParams;
    private String mAppId;
    private String mCmfId;
    private String mAppChannel;
    private String mResourceFilePath;
    private String mNativeVersion;
    private String mSerialNumber;

    private String mNativePluginMd5;
    private String mRemotePluginMd5;

    /**
     * mCmfInitialized guards first-start work. mAlreadyStarted marks that the load path has been
     * tried and is set back to false only when a pull fails, so the next start retries.
     */
    private boolean mCmfInitialized;
    private boolean mFirstTimeStart;
    private boolean mAlreadyStarted;
    private boolean mStartAfterUpgrade;
    private boolean mManualStartUpgradeDetect;
    /**
     * Volatile because public getters and the network receiver read these from threads other than
     * the worker thread.
     */
    private volatile boolean mStartUpgradeDetectFlag;
    private boolean mRemoteVersion;

    /**
     * Set when a pull was needed but there was no network; doNetworkChange starts the pull once a
     * connection appears.
     */
    private volatile boolean mNeedStartPull;
    private volatile boolean mPluginInitialized;

    private volatile boolean mCoreInitCompleted;
    private volatile boolean mCdeStartCompleted;
    private volatile boolean mLinkShellAuthCompleted;

    private volatile String mCoreInitFailedReason;
    private volatile String mLinkShellAuthFailedReason;
    private volatile String mCdeStartFailedReason;

    /**
     * Base time (nanoTime) for the "spend time" logs; set again on each restart.
     */
    private long mStartTime;
    /**
     * Holds the result of the step that just ended so doCoreInitComplete can act on it.
     */
    private int mCoreStartStatusCode;
    private boolean mOnlyLecPlayer;
    /**
     * Makes reportCmfInit run at most once per instance, even though several completion paths call
     * it.
     */
    private boolean mCmfInitReported;

    private volatile ThreadHandler mThreadHandler;
    private volatile MainHandler mMainHandler;
    private NetworkBroadcastReceive mNetworkBroadcastReceive;

    private volatile Looper mThreadLooper;
    private OnForceUpgradeListener mOnForceUpgradeListener;
    private OnStartStatusChangeListener mOnStartStatusChangeListener;
    private volatile PluginHelper mPluginHelper;
    private volatile DownloadEngine mDownloadEngine;

    private static CmfHelper sSingleton;

    /*----------------------------*
     | Handle message and handler |
     *----------------------------*/

    private final class ThreadHandler extends Handler {

        public ThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // STOP messages always carry a Boolean from stop, so the cast holds.
            switch (msg.what) {
                case MSG_START:
                    handleStartMsg();
                    break;

                case MSG_STOP:
                    handleStopMsg((Boolean) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

    private final class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Senders box an int status code into obj, so the Integer casts hold.
            switch (msg.what) {
                case MSG_LINKSHELL_START_COMPLETE:
                    if (mOnStartStatusChangeListener != null) {
                        mOnStartStatusChangeListener.onLinkShellStartComplete((Integer) msg.obj);
                    }
                    break;

                case MSG_CDE_START_COMPLETE:
                    if (mOnStartStatusChangeListener != null) {
                        mOnStartStatusChangeListener.onCdeStartComplete((Integer) msg.obj);
                    }
                    break;

                case MSG_MEDIASERVICE_DISCONNECTED:
                    if (mOnStartStatusChangeListener != null) {
                        mOnStartStatusChangeListener.onMediaServiceDisconnected();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs on the worker thread. The first call does the one-time work (version selection, network
     * check, device info logging). A call after a completed start reports the earlier core result
     * again and restarts the plugin. A call while a pull or upgrade is still running returns
     * without doing anything.
     */
    private void handleStartMsg() {
        if (!mCmfInitialized) {
            mCmfInitialized = true;
            mFirstTimeStart = true;

            // On the first start the timer also covers detectVersion.
            mStartTime = System.nanoTime();

            detectVersion();
            NetworkUtils.detectNetwork(mContext);

            final String cpuInfo = CpuUtils.getCpuInfo();
            final String buildInfo = DeviceUtils.getBuildInfo();
            final String mediaCodecInfo = DecoderUtils.getMediaCodecInfo();

            if (!StringUtils.isEmpty(cpuInfo)) {
                Logger.i(">>>>>>>>CpuInfo<<<<<<<<" + cpuInfo);
            }
            if (!StringUtils.isEmpty(buildInfo)) {
                Logger.i(">>>>>>>BuildInfo<<<<<<<" + buildInfo);
            }
            if (!StringUtils.isEmpty(mediaCodecInfo)) {
                Logger.i(">>>>>MediaCodecInfo<<<<<" + mediaCodecInfo);
            }
        } else {
            mFirstTimeStart = false;
        }

        // Called on every start but registers only once; handleStopMsg unregisters it.
        registerReceiver();

        if (mAlreadyStarted) {
            // Core init has not finished, meaning a pull or upgrade callback is still pending, so
            // nothing more is started.
            if (!coreInitComplete()) {
                return;
            }

            // The timer is reset so the logged time measures this restart only.
            mStartTime = System.nanoTime();

            doCoreInitComplete();

            if (mPluginHelper != null) {
                mPluginHelper.start();
            }

            return;
        }

        mAlreadyStarted = true;
        if (!mFirstTimeStart) {
            mStartTime = System.nanoTime();
        }

        // mAlreadyStarted is already true here, so later starts just report this failure again.
        if (StringUtils.isEmpty(mNativeVersion)) {
            Logger.e(FAILED_REASON_CONFIG_FILE_ABNORMAL.concat("."));

            mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_CONFIG_FILE_ABNORMAL;
            doCoreInitComplete();

            return;
        }

        // 插件正在拉取或升级时，由完成回调继续初始化
        if (pullPlugin() || upgradePlugin()) {
            return;
        }

        // upgradePlugin may have created an engine and then returned false because upgrade was
        // disabled; it is closed here before loading.
        if (mDownloadEngine != null) {
            mDownloadEngine.close();
            mDownloadEngine = null;
        }

        // The plugin is started only when initPlugin managed to load it.
        initPlugin();

        if (mPluginHelper != null) {
            mPluginHelper.start();
        }
    }

    private void handleStopMsg(boolean exit) {
        // The plugin is stopped but mPluginHelper is kept, so a later start can run it again.
        unregisterReceiver();

        if (mPluginHelper != null) {
            mPluginHelper.stop();
        }

        if (exit) {
            if (mDownloadEngine != null) {
                mDownloadEngine.close();
                mDownloadEngine = null;
            }

            // Failures while closing are ignored so the looper still quits. After that, messages
            // posted by later start or stop calls are not handled.
            try {
                DataReporter.getInstance().close();
            } catch (Exception e) {}
            try {
                Logger.LogWriter.getInstance().close();
            } catch (Exception e) {}

            mThreadLooper.quit();
        }
    }

    /**
     * Chooses the plugin version for this run, saves it as local_version and use_version, and
     * clears stale APK or library folders. Versions are compared as strings with String.compareTo.
     * For bundled builds it also makes sure the extracted plugin APK matches the md5 in cmf.json.
     */
    private void detectVersion() {
        final SPHelper sp = SPHelper.getInstance(mContext);

        final String localVersion = sp.getString("local_version", null);
        Logger.i("native plugin version(%s), local plugin version(%s), sdk remote version(%s)", mNativeVersion, localVersion, mRemoteVersion);

        final String rootPath = PluginManager.getApkRootPath(mContext);
        // With no version in cmf.json, both plugin folders are wiped, the bundled APK is
        // extracted, and use_version is cleared.
        if (StringUtils.isEmpty(mNativeVersion)) {
            FileHelper.deleteFileOrDir(new File(rootPath), true);
            FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
            FileHelper.extractFileFromAssets(
                mContext, PluginManager.APK_NAME_CMF_ASSETS, rootPath + PluginManager.APK_NAME_CMF_NATIVE, mResourceFilePath);

            sp.putStringAndCommit("use_version", null);

            return;
        }

        String initVersion = null;

        final File upgradeFile = new File(rootPath, PluginManager.APK_NAME_CMF_UPGRADE);
        final File downloadFile = new File(rootPath, PluginManager.APK_NAME_CMF_DOWNLOAD);

        if (StringUtils.isEmpty(localVersion) || localVersion.compareTo(mNativeVersion) < 0) { // 本地版小于内置版，以内置版为准
            // Example: on first install localVersion is null, so the bundled version is used and
            // both folders are wiped.
            initVersion = mNativeVersion;

            FileHelper.deleteFileOrDir(new File(rootPath), true);
            FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
        } else { // 本地版不小于内置版，以本地版为准
            initVersion = localVersion;

            if (localVersion.compareTo(mNativeVersion) > 0) { // 本地版大于内置版，以本地版为准
                // 如果没有升级包和downlaod包，以内置版为准
                if (!upgradeFile.exists() && !downloadFile.exists()) {
                    // Example: local "1.0.2" and bundled "1.0.1". With an upgrade or download
                    // package present, "1.0.2" is kept; with neither, "1.0.1" is used and saved as
                    // local_version.
                    initVersion = mNativeVersion;
                }

                // Libraries are always removed when the local version is newer.
                FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
            } else {
                // The versions are equal, so leftover upgrade and download packages are removed.
                if (upgradeFile.exists()) {
                    upgradeFile.delete();
                }
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
            }
        }

        sp.putString("local_version", initVersion);
        sp.putStringAndCommit("use_version", initVersion);

        if (!mRemoteVersion) {
            final File nativeFile = new File(rootPath, PluginManager.APK_NAME_CMF_NATIVE);
            // A missing file or an md5 mismatch causes a fresh extraction. The library folder is
            // cleared first so no libraries from the earlier APK remain.
            if (!nativeFile.exists() || !MD5Utils.checkFileMD5(nativeFile, mNativePluginMd5)) {
                if (nativeFile.exists()) {
                    nativeFile.delete();
                }

                FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
                FileHelper.extractFileFromAssets(
                    mContext, PluginManager.APK_NAME_CMF_ASSETS, nativeFile.getAbsolutePath(), mResourceFilePath);
            }
        }
    }

    /**
     * Fills the CrashLogReporter request and post parameters, then starts its report task. The MAC
     * string puts the MAC of the current interface type first, then "*" and the other interface's
     * MAC when that is not empty, for example "<eth>*<wlan>".
     */
    private void reportCrashLog() {
        CrashLogReporter.doInit(mContext.getApplicationContext());
        CrashLogReporter.getInstance().getRequestParams().setDeviceId(DeviceUtils.getIMEI(mContext));

        String macs = null;
        if (NetworkUtils.isEthernetNetwork()) {
            macs = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_COLON);
            String wlan = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_COLON);
            if (!StringUtils.isEmpty(wlan)) {
                macs += ("*" + wlan);
            }
        } else {
            macs = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_COLON);
            String eth = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_COLON);
            if (!StringUtils.isEmpty(eth)) {
                macs += ("*" + eth);
            }
        }

        CrashLogReporter.getInstance().getRequestParams().setMac(macs);
        CrashLogReporter.getInstance().getRequestParams().setAppId(mAppId);
        CrashLogReporter.getInstance().getRequestParams().setDeviceType(DeviceUtils.getDeviceName());
        CrashLogReporter.getInstance().getPostParams().setType("dump");
        CrashLogReporter.getInstance().getPostParams().setSessionId("76658299");
        CrashLogReporter.getInstance().getPostParams().setMac(macs);
        CrashLogReporter.getInstance().getPostParams().setIp(NetworkUtils.getIP());
        CrashLogReporter.getInstance().getPostParams().setImei(DeviceUtils.getIMEI(mContext));
        CrashLogReporter.getInstance().getPostParams().setAppId(mAppId);
        CrashLogReporter.getInstance().startReportTask();
    }

    /**
     * Returns true when loading must wait for a download. A bundled build, or a remote build whose
     * extracted APK already matches the remote md5, returns false. Otherwise the library folder is
     * cleared, the download engine is created if needed, and the pull starts now or waits for the
     * network.
     */
    private boolean pullPlugin() {
        // Cleared on every call so a deferred pull from an earlier start cannot fire by mistake.
        mNeedStartPull = false;

        // 全内置版本，直接跳过
        if (!mRemoteVersion) {
            return false;
        }

        final File nativeFile = new File(PluginManager.getApkRootPath(mContext), PluginManager.APK_NAME_CMF_NATIVE);
        if (nativeFile.exists() && MD5Utils.checkFileMD5(nativeFile, mRemotePluginMd5)) {
            return false;
        }

        FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);

        if (mDownloadEngine == null) {
            mDownloadEngine = new DownloadEngine(mContext, false);
            mDownloadEngine.init(mAppId, mCmfId, mAppChannel);
        }

        // On failure, mAlreadyStarted is set back to false so the next start retries the whole
        // path, and "plugin pull failed" is reported. On success it finishes the same way
        // handleStartMsg does: optional upgrade, close the engine, load and start the plugin.
        mDownloadEngine.setOnPullCompleteListener(new DownloadEngine.OnPullCompleteListener() {

            @Override
            public void onPullComplete(boolean success) {
                if (!success) {
                    mAlreadyStarted = false;
                    mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_PLUGIN_PULL_FAILED;

                    doCoreInitComplete();

                    return;
                }

                if (upgradePlugin()) {
                    return;
                }

                if (mDownloadEngine != null) {
                    mDownloadEngine.close();
                    mDownloadEngine = null;
                }

                initPlugin();

                if (mPluginHelper != null) {
                    mPluginHelper.start();
                }
            }
        });

        // With no network the method still returns true. Core init stays unfinished, so later
        // starts return early until doNetworkChange starts the pull and it completes.
        if (!NetworkUtils.hasNetwork()) {
            mNeedStartPull = true;

            return true;
        }

        mDownloadEngine.startPull(mNativeVersion, mRemotePluginMd5, mSerialNumber);

        return true;
    }

    private boolean upgradePlugin() {
        // Needs start_after_upgrade=1, a network and an engine that reports upgrade enabled. If
        // any is missing, startup goes on without upgrading.
        if (!mStartAfterUpgrade) {
            return false;
        }

        if (!NetworkUtils.hasNetwork()) {
            return false;
        }

        if (mDownloadEngine == null) {
            mDownloadEngine = new DownloadEngine(mContext, false);
            mDownloadEngine.init(mAppId, mCmfId, mAppChannel);
        }

        if (!mDownloadEngine.isUpgradeEnabled()) {
            return false;
        }

        mDownloadEngine.setOnUpgradeCompleteListener(new DownloadEngine.OnUpgradeCompleteListener() {

            @Override
            public void onUpgradeComplete(boolean success) {
                // The engine is closed and the plugin loaded whether or not the upgrade succeeded.
                if (mDownloadEngine != null) {
                    mDownloadEngine.close();
                    mDownloadEngine = null;
                }

                initPlugin();

                if (mPluginHelper != null) {
                    mPluginHelper.start();
                }
            }
        });
        mDownloadEngine.startUpgrade(0L);

        return true;
    }

    @SuppressLint("NewApi")
    private void initPlugin() {
        // Set first so getUpgradePercentage stops asking the download engine even if loading fails
        // below.
        mPluginInitialized = true;

        try {
            PluginManager.initApk(mContext, false);

            final DexClassLoader classLoader = PluginManager.getDexClassLoader(mContext);
            // A null loader is reported as "plugin init failed" (-3) rather than a class-load
            // failure.
            if (classLoader == null) {
                Logger.e("DexClassLoader is null.");

                mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_PLUGIN_INIT_FAILED;
                doCoreInitComplete();

                return;
            }

            final Class<?> cls = classLoader.loadClass(FULL_CLASS_NAME_CMF_HELPER);

            // The plugin's static init receives the rewritten mStartParams; the receiver argument
            // is ignored for static methods.
            cls.getMethod("init", Context.class, String.class).invoke(cls, mContext, mStartParams);
            // A class that does not implement PluginHelper throws ClassCastException here, which
            // the catch below reports as -4.
            mPluginHelper = (PluginHelper) cls.getMethod("getInstance").invoke(cls);
            mPluginHelper.setOnForceUpgradeListener(mOnForceUpgradeListener);
            // Plugin callbacks go to this class's handlers, which update flags, reasons and
            // broadcasts before posting to the app's listener.
            mPluginHelper.setOnStartStatusChangeListener(new OnStartStatusChangeListener() {

                @Override
                public void onLinkShellStartComplete(int statusCode) {
                    doLinkShellAuthComplete(statusCode);
                }

                @Override
                public void onCdeStartComplete(int statusCode) {
                    doCdeStartComplete(statusCode);
                }

                @Override
                public void onMediaServiceDisconnected() {
                    doMediaServiceDisconnected();
                }
            });

            // 0, which equals the LINKSHELL success value that doCoreInitComplete checks.
            mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_CDE_START_SUCCESS;
            doCoreInitComplete();

            // Starts the detection that startUpgradeDetect held back because the plugin was not
            // loaded then.
            if (mManualStartUpgradeDetect && mStartUpgradeDetectFlag) {
                Logger.i("manual start the upgrade detect.");

                mPluginHelper.startUpgradeDetect();
            }
        } catch (Exception e) {
            Logger.e(e, null);

            // Any exception during loading, reflection or setup leaves the plugin unloaded and is
            // reported as "DexClassLoader init failed" (-4).
            mPluginHelper = null;
            mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_CLASS_LOAD_FAILED;
            doCoreInitComplete();
        }
    }

    private void registerReceiver() {
        try {
            // The field check makes repeated starts register only one receiver.
            if (mNetworkBroadcastReceive == null) {
                mNetworkBroadcastReceive = new NetworkBroadcastReceive();
                mContext.registerReceiver(mNetworkBroadcastReceive, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            Logger.e(e, null);
        }
    }

    private void unregisterReceiver() {
        try {
            if (mNetworkBroadcastReceive != null) {
                mContext.unregisterReceiver(mNetworkBroadcastReceive);
                // The field is cleared so the next start registers again.
                mNetworkBroadcastReceive = null;
            }
        } catch (Exception e) {
            Logger.e(e, null);
        }
    }

    /**
     * Runs once per instance. It asks LogReporter to check for pending uploads, sets up crash log
     * reporting, and sends an init action with device, network and version fields. Version fields
     * are null when the plugin is not loaded.
     */
    private void reportCmfInit() {
        if (mCmfInitReported) {
            return;
        }

        mCmfInitReported = true;

        LogReporter.getInstance().startUpload(true, null, "启动完成后查询日志上报任务", null);
        reportCrashLog();

        // Collecting device information runs on a new thread so it does not block the thread that
        // finished startup.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final HashMap<String, String> dataMap = new HashMap<String, String>();

                dataMap.put(FieldType.ACT.getName(), ActionType.INIT.getName());
                dataMap.put(FieldType.TIME.getName(), String.valueOf(System.currentTimeMillis()));

                dataMap.put(FieldType.APPID.getName(), mAppId);
                dataMap.put(FieldType.CMFID.getName(), mCmfId);
                dataMap.put(FieldType.DID.getName(), DeviceUtils.getIMEI(mContext));

                String mac = null;
                if (NetworkUtils.isEthernetNetwork()) {
                    mac = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_COLON);
                    String wlan = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_COLON);
                    if (!StringUtils.isEmpty(wlan)) {
                        mac = mac + "*" + wlan;
                    }
                } else {
                    mac = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_COLON);
                    String eth = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_COLON);
                    if (!StringUtils.isEmpty(eth)) {
                        mac = mac + "*" + eth;
                    }
                }
                dataMap.put(FieldType.MAC.getName(), mac);

                dataMap.put(FieldType.NT.getName(), NetworkUtils.getNetworkName());
                dataMap.put(FieldType.DT.getName(), DeviceUtils.getDeviceName());
                dataMap.put(FieldType.DES.getName(), String.valueOf(DeviceUtils.getExternalStorageSize(mContext)));
                dataMap.put(FieldType.DIS.getName(), String.valueOf(DeviceUtils.getInternalStorageSize(mContext)));
                // getMemorySize() is divided by 1024 before being reported.
                dataMap.put(FieldType.DMS.getName(), String.valueOf(DeviceUtils.getMemorySize() / 1024L));
                dataMap.put(FieldType.DOSV.getName(), DeviceUtils.getOsVersion());
                dataMap.put(FieldType.DSR.getName(), DeviceUtils.getScreenResolution(mContext));
                dataMap.put(FieldType.DDPI.getName(), String.valueOf(DeviceUtils.getDensityDpi(mContext)));
                dataMap.put(FieldType.DCT.getName(), CpuUtils.getCpuModel());
                dataMap.put(FieldType.DCR.getName(), CpuUtils.getCpuFreq());
                dataMap.put(FieldType.DCCN.getName(), String.valueOf(CpuUtils.getCpuCoreNumber()));
                dataMap.put(FieldType.CMFV.getName(), getVersion());
                dataMap.put(FieldType.PLV.getName(), getLecPlayerVersion());
                dataMap.put(FieldType.CDEV.getName(), getCdeReportVersion());
                dataMap.put(FieldType.LSBV.getName(), getLinkShellVersion());

                DataReporter.getInstance().reportCmfAction(dataMap);
            }
        }).start();
    }

    private class NetworkBroadcastReceive extends BroadcastReceiver {

        /**
         * Registered without a Handler, so onReceive runs on the main thread; exceptions are
         * logged so they never reach the system.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (null == intent) {
                    return;
                }

                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    doNetworkChange();
                }
            } catch (Exception e) {
                Logger.e(e, null);
            }
        }
    }

    /**
     * Resets the network error counter, checks the network again, starts any pull deferred by
     * pullPlugin, and tells the plugin about the change.
     */
    private void doNetworkChange() {
        NetworkUtils.resetNetworkErrorNum();
        NetworkUtils.detectNetwork(mContext);

        if (mDownloadEngine != null && mNeedStartPull && NetworkUtils.hasNetwork()) {
            // The flag is cleared before the pull starts so later connectivity broadcasts do not
            // start it again.
            mNeedStartPull = false;
            mDownloadEngine.startPull(mNativeVersion, mRemotePluginMd5, mSerialNumber);
        }

        if (mPluginHelper != null) {
            mPluginHelper.notifyNetworkChanged();
        }
    }

    /**
     * Success sends the core success broadcast, and reports right away only in only-player mode;
     * otherwise the report waits until both services have answered. Failure, outside only-player
     * mode, also marks both services complete and posts the core code to both listener methods. It
     * then sets the reason, broadcasts the failure and reports.
     */
    private void doCoreInitComplete() {
        Logger.i("status code(%s), spend time(%s)", mCoreStartStatusCode, StringUtils.formatTime(System.nanoTime() - mStartTime));

        mCoreInitCompleted = true;

        if (mCoreStartStatusCode == OnStartStatusChangeListener.STATUS_CODE_LINKSHELL_START_SUCCESS) {
            sendLocalBroadcast(ACTION_CORE_INIT_SUCCESS, null);

            if (mOnlyLecPlayer) {
                reportCmfInit();
            }
        } else {
            // In only-player mode the link and CDE handlers ignore plugin callbacks, so the
            // service flags and listener calls are skipped here too.
            if (!mOnlyLecPlayer) {
                mLinkShellAuthCompleted = true;
                mCdeStartCompleted = true;

                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LINKSHELL_START_COMPLETE, mCoreStartStatusCode));
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_CDE_START_COMPLETE, mCoreStartStatusCode));
            }

            // Every core failure code set in this class has a case here.
            switch (mCoreStartStatusCode) {
                case OnStartStatusChangeListener.STATUS_CODE_CONFIG_FILE_ABNORMAL:
                    mCoreInitFailedReason = FAILED_REASON_CONFIG_FILE_ABNORMAL;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_PLUGIN_PULL_FAILED:
                    mCoreInitFailedReason = FAILED_REASON_PLUGIN_PULL_FAILED;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_PLUGIN_INIT_FAILED:
                    mCoreInitFailedReason = FAILED_REASON_PLUGIN_INIT_FAILED;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_CLASS_LOAD_FAILED:
                    mCoreInitFailedReason = FAILED_REASON_DEXCLASSLOADER_INIT_FAILED;
                    break;
            }

            // A null reason adds no extra to the intent.
            sendLocalBroadcast(ACTION_CORE_INIT_FAILED, mCoreInitFailedReason);

            reportCmfInit();
        }
    }

    /**
     * Ignored in only-player mode. -6 here means "app not certified", while the same -6 in
     * doCdeStartComplete means "server port invalid". Whichever of the two services reports second
     * starts the init report.
     */
    private void doLinkShellAuthComplete(int statusCode) {
        if (mOnlyLecPlayer) {
            return;
        }

        Logger.i("status code(%s), spend time(%s)", statusCode, StringUtils.formatTime(System.nanoTime() - mStartTime));

        mLinkShellAuthCompleted = true;

        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LINKSHELL_START_COMPLETE, statusCode));

        if (statusCode == OnStartStatusChangeListener.STATUS_CODE_LINKSHELL_START_SUCCESS) {
            sendLocalBroadcast(ACTION_LINKSHELL_AUTH_SUCCESS, null);
        } else {
            switch (statusCode) {
                case OnStartStatusChangeListener.STATUS_CODE_LIBRARY_LOAD_FAILED:
                    mLinkShellAuthFailedReason = FAILED_REASON_LIBRARY_LOAD_FAILED;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_LINKSHELL_START_FAILED:
                    mLinkShellAuthFailedReason = FAILED_REASON_APP_NOT_CERTIFIED;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_MEDIASERVICE_BIND_FAILED:
                    mLinkShellAuthFailedReason = FAILED_REASON_MEDIASERVICE_BIND_FAILED;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_AIDL_RETURN_NULL:
                    mLinkShellAuthFailedReason = FAILED_REASON_AIDL_RETURN_NULL;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_NATIVE_METHOD_ERROR:
                    mLinkShellAuthFailedReason = FAILED_REASON_NATIVE_METHOD_ERROR;
                    break;
            }

            sendLocalBroadcast(ACTION_LINKSHELL_AUTH_FAILED, mLinkShellAuthFailedReason);
        }

        // Example: CDE reports first and sets mCdeStartCompleted; when link authorization then
        // reports, this branch sends the report.
        if (mCdeStartCompleted) {
            reportCmfInit();
        }
    }

    /**
     * Same as doLinkShellAuthComplete for the local play service, with its own reason mapping and
     * broadcasts.
     */
    private void doCdeStartComplete(int statusCode) {
        if (mOnlyLecPlayer) {
            return;
        }

        Logger.i("status code(%s), spend time(%s)", statusCode, StringUtils.formatTime(System.nanoTime() - mStartTime));

        mCdeStartCompleted = true;

        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_CDE_START_COMPLETE, statusCode));

        if (statusCode == OnStartStatusChangeListener.STATUS_CODE_CDE_START_SUCCESS) {
            sendLocalBroadcast(ACTION_CDE_START_SUCCESS, null);
        } else {
            switch (statusCode) {
                case OnStartStatusChangeListener.STATUS_CODE_LIBRARY_LOAD_FAILED:
                    mCdeStartFailedReason = FAILED_REASON_LIBRARY_LOAD_FAILED;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_CDE_START_FAILED:
                    mCdeStartFailedReason = FAILED_REASON_SERVER_PORT_INVALID;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_MEDIASERVICE_BIND_FAILED:
                    mCdeStartFailedReason = FAILED_REASON_MEDIASERVICE_BIND_FAILED;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_AIDL_RETURN_NULL:
                    mCdeStartFailedReason = FAILED_REASON_AIDL_RETURN_NULL;
                    break;

                case OnStartStatusChangeListener.STATUS_CODE_NATIVE_METHOD_ERROR:
                    mCdeStartFailedReason = FAILED_REASON_NATIVE_METHOD_ERROR;
                    break;
            }

            sendLocalBroadcast(ACTION_CDE_START_FAILED, mCdeStartFailedReason);
        }

        if (mLinkShellAuthCompleted) {
            reportCmfInit();
        }
    }

    private void doMediaServiceDisconnected() {
        Logger.i("spend time(%s)", StringUtils.formatTime(System.nanoTime() - mStartTime));

        // Only the CDE flag is cleared, so cdeStartComplete returns false until the plugin reports
        // again; the init report is not sent again.
        mCdeStartCompleted = false;

        mMainHandler.sendEmptyMessage(MSG_MEDIASERVICE_DISCONNECTED);

        sendLocalBroadcast(ACTION_MEDIASERVICE_DISCONNECTED, null);
    }

    /**
     * Sends an in-process broadcast through the package's LocalBroadcastManager. An empty reason
     * adds no extra, and any Throwable is logged so a broadcast failure never interrupts status
     * handling.
     */
    private void sendLocalBroadcast(String action, String reason) {
        try {
            final Intent intent = new Intent(action);
            if (!StringUtils.isEmpty(reason)) {
                intent.putExtra(KEY_FAILED_REASON, reason);
            }

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            Logger.i("action(%s)%s", action, reason == null ? "" : ", reason(" + reason + ")");
        } catch (Throwable e) {
            Logger.e("action(%s)%s, %s", action, reason == null ? "" : ", reason(" + reason + ")", e.toString());
        }
    }

    /*----------------------------------------*
     | support for mobile logging & reporting |
     *----------------------------------------*/
    /**
     * 设置用户uid
     *
     * @param uid
     */
    public void setUid(String uid) {
        // Passed straight to LogReporter.
        LogReporter.getInstance().setUid(uid);
    }

    /**
     * 开启日志上传任务
     *
     * @param contact             联系方式
     * @param remarks             备注
     * @param uploadStatusListener 上传结果回调
     * @return 任务id {@linkplain LogReporter#startUpload(boolean, String, String, UploadStatusListener)}
     */
    public String startLogUpload(String contact, String remarks, UploadStatusListener uploadStatusListener) {
        // Passes false as the first argument, while reportCmfInit passes true for its automatic
        // check. The returned id is what stopLogUpload expects.
        return LogReporter.getInstance().startUpload(false, contact, remarks, uploadStatusListener);
    }

    /**
     * 停止上传服务
     *
     * @param uploadId 任务id
     */
    public void stopLogUpload(String uploadId) {
        LogReporter.getInstance().stopUpload(uploadId);
    }

    /**
     * 停止所有的上传服务
     */
    public void stopAllLogUploads() {
        LogReporter.getInstance().stopAllUploads();
    }
}
