/*
 * Gathers log-upload requests behind one process-wide instance, runs each as a task on the shared
 * task engine, and passes upload status back to callers. init parses a parameter map once. Only
 * when client reporting is off and at least one log directory is found does it create the request
 * map, initialise UploadService and build a main-looper handler, which is why every public upload
 * method checks those flags first. Each upload is stored in a concurrent map under a generated id.
 * Internal uploads report to a listener that only logs and drops the entry, while external ones
 * are relayed as messages to the main thread, which calls the caller's listener and removes
 * finished entries. A broadcast receiver can start an internal upload on request.
 */
package com.braroto.cmf.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lecloud.uploadservice.UploadService;
import com.lecloud.uploadservice.UploadStatusListener;
import com.lecloud.uploadservice.consts.Consts;
import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.common.TaskEngine;
import com.braroto.cmf.task.LogReportTask;
import com.braroto.cmf.utils.AppIdKeyUtils;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LogReporter {

    private static final String UID = "uid";

    private static final String APP_ID = "app_id";

    private static final String APP_CHANNEL = "app_channel";

    /**
     * parseParams splits this value on commas and places the pieces after the stored log
     * directory, so "b,c" adds two entries.
     */
    public static final String OTHER_LOG_DIRS = "other_log_dirs"; // 以逗号分隔

    /**
     * A value of exactly "1" turns the instance inert: no map, service or handler is created, and
     * every upload method returns early.
     */
    public static final String CLIENT_REPORT_LOG = "client_report_log";

    private static final String KEY_ERR_MSG = "err_msg";

    private static final String KEY_ERR_CODE = "err_code";

    private static final String KEY_HELP_NUMBER = "help_number";

    /**
     * What-codes for MainHandle messages; every message carries the upload id as obj, with extra
     * data in a Bundle or in arg1.
     */
    private static final int MSG_ON_GET_HELP_NUMBER = 1;

    private static final int MSG_ON_PROGRESS = 2;

    private static final int MSG_ON_ERROR = 3;

    private static final int MSG_ON_COMPLETED = 4;

    private static final int MSG_ON_CANCELLED = 5;

    /**
     * Set once by init and never replaced or cleared.
     */
    private static LogReporter sSingleton;

    private LogTaskBroadcastReceiver mLogTaskBroadcastReceiver;

    private String mUid;

    private String mAppId;

    private String mAppChannel;

    private String[] mLogDirs;

    /**
     * True only when parseParams found at least one directory; it also means the map and handler
     * exist if client reporting is off.
     */
    private boolean mLogDirsValid;

    /**
     * Keyed by upload id and created only in the valid, non-client mode, so it stays null
     * otherwise. It must be concurrent because upload callbacks and the main-thread handler both
     * remove entries.
     */
    private Map<String, LogReportRequest> mReportRequestMap;

    private MainHandle mMainHandle;

    private boolean mClientReport;

    /**
     * Used for internal uploads: it only logs, and it drops the entry on error, completion or
     * cancel; any listener stored in the request is never called.
     */
    private final UploadStatusListener mInternalUploadStatusListener = new UploadStatusListener() {

        @Override
        public void onGetHelpNumber(final String uploadId, final String helpNumber) {
            Logger.i("internal uploadId(%s), helpNumber(%s)", uploadId, helpNumber);
        }

        @Override
        public void onProgress(final String uploadId, final int progress) {
            Logger.i("internal uploadId(%s), progress(%s)", uploadId, progress);
        }

        @Override
        public void onError(final String uploadId, final int errCode, final String errMsg) {
            Logger.i("internal uploadId(%s), errCode(%s), errMsg(%s)", uploadId, errCode, errMsg);
            // Ids unknown to the map are ignored, so a repeated terminal callback is harmless.
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            mReportRequestMap.remove(uploadId);
        }

        @Override
        public void onCompleted(final String uploadId) {
            Logger.i("internal uploadId(%s)", uploadId);
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            mReportRequestMap.remove(uploadId);
        }

        @Override
        public void onCancelled(final String uploadId) {
            Logger.i("internal uploadId(%s)", uploadId);
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            mReportRequestMap.remove(uploadId);
        }
    };

    /**
     * Used for external uploads: each event is posted to MainHandle so the caller's listener
     * always runs on the main looper.
     */
    private final UploadStatusListener mExternalUploadStatusListener = new UploadStatusListener() {

        @Override
        public void onGetHelpNumber(final String uploadId, final String helpNumber) {
            Logger.i("external uploadId(%s), helpNumber(%s)", uploadId, helpNumber);
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            LogReportRequest reportRequest = mReportRequestMap.get(uploadId);
            if (reportRequest.listener == null) {
                return;
            }
            // The upload id goes in obj because the handler uses it to find the request and its
            // listener again.
            Message msg = mMainHandle.obtainMessage(MSG_ON_GET_HELP_NUMBER, uploadId);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_HELP_NUMBER, helpNumber);
            msg.setData(bundle);
            mMainHandle.sendMessage(msg);
        }

        @Override
        public void onProgress(final String uploadId, final int progress) {
            Logger.i("external uploadId(%s), progress(%s)", uploadId, progress);
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            LogReportRequest reportRequest = mReportRequestMap.get(uploadId);
            if (reportRequest.listener == null) {
                return;
            }
            Message msg = mMainHandle.obtainMessage(MSG_ON_PROGRESS, uploadId);
            msg.arg1 = progress;
            mMainHandle.sendMessage(msg);
        }

        @Override
        public void onError(final String uploadId, final int errCode, final String errMsg) {
            Logger.i("external uploadId(%s), errCode(%s), errMsg(%s)", uploadId, errCode, errMsg);
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            LogReportRequest reportRequest = mReportRequestMap.get(uploadId);
            // No message is posted when there is no listener, so the entry has to be removed here;
            // otherwise it would stay in the map.
            if (reportRequest.listener == null) {
                mReportRequestMap.remove(uploadId);
                return;
            }
            Message msg = mMainHandle.obtainMessage(MSG_ON_ERROR, uploadId);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_ERR_CODE, errCode);
            bundle.putString(KEY_ERR_MSG, errMsg);
            msg.setData(bundle);
            mMainHandle.sendMessage(msg);
        }

        @Override
        public void onCompleted(final String uploadId) {
            Logger.i("external uploadId(%s)", uploadId);
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            LogReportRequest reportRequest = mReportRequestMap.get(uploadId);
            if (reportRequest.listener == null) {
                mReportRequestMap.remove(uploadId);
                return;
            }
            Message msg = mMainHandle.obtainMessage(MSG_ON_COMPLETED, uploadId);
            mMainHandle.sendMessage(msg);
        }

        @Override
        public void onCancelled(final String uploadId) {
            Logger.i("external uploadId(%s)", uploadId);
            if (!mReportRequestMap.containsKey(uploadId)) {
                return;
            }
            LogReportRequest reportRequest = mReportRequestMap.get(uploadId);
            if (reportRequest.listener == null) {
                mReportRequestMap.remove(uploadId);
                return;
            }
            Message msg = mMainHandle.obtainMessage(MSG_ON_CANCELLED, uploadId);
            mMainHandle.sendMessage(msg);
        }
    };

    /**
     * Runs once, through init.
     */
    private LogReporter(final Context context, final HashMap<String, String> paramMap) {
        parseParams(context, paramMap);
        // In client mode, or with no valid directory, the map and handler stay null; the flag
        // checks in the upload methods prevent them from being used.
        if (!mClientReport && mLogDirsValid) {
            mReportRequestMap = new ConcurrentHashMap<String, LogReportRequest>();
            UploadService.doInit(context, null);
            mMainHandle = new MainHandle(Looper.getMainLooper(), this);
        }
    }

    /**
     * Example: stored dir "/a" and other dirs "b,c" give ["/a","b","c"]. Only "/a" gives ["/a"].
     * Only "b,c" gives ["b","c"]. With neither, or with a null map, mLogDirsValid stays false.
     */
    private void parseParams(final Context context, final HashMap<String, String> paramMap) {
        if (paramMap == null) {
            mLogDirsValid = false;
            return;
        }
        String clientReport = paramMap.get(CLIENT_REPORT_LOG);
        // Returns before uid, app id and channel are read, so in client mode those getters return
        // null.
        if ("1".equals(clientReport)) {
            mClientReport = true;
            return;
        }
        mUid = paramMap.get(UID);
        mAppId = paramMap.get(APP_ID);
        mAppChannel = paramMap.get(APP_CHANNEL);
        // An empty or missing app id falls back to the default from AppIdKeyUtils.
        if (StringUtils.isEmpty(mAppId)) {
            mAppId = AppIdKeyUtils.APP_ID_DEFAULT;
        }
        // The stored directory is read through SPHelper under "log_dir" and always goes first when
        // both sources are present.
        String cmfLogDir = SPHelper.getInstance(context).getString("log_dir");
        String otherLogDirs = paramMap.get(OTHER_LOG_DIRS);
        String[] logDirs = null;
        if (!StringUtils.isEmpty(otherLogDirs)) {
            logDirs = otherLogDirs.split(",");
        }
        if (!StringUtils.isEmpty(cmfLogDir) && (logDirs == null || logDirs.length == 0)) {
            mLogDirs = new String[] {
                cmfLogDir
            };
            mLogDirsValid = true;
        } else if (StringUtils.isEmpty(cmfLogDir) && logDirs != null && logDirs.length > 0) {
            mLogDirs = logDirs;
            mLogDirsValid = true;
        } else if (!StringUtils.isEmpty(cmfLogDir) && logDirs != null && logDirs.length > 0) {
            mLogDirs = new String[logDirs.length + 1];
            mLogDirs[0] = cmfLogDir;
            for (int i = 0; i < logDirs.length; i++) {
                mLogDirs[i + 1] = logDirs[i];
            }
            mLogDirsValid = true;
        }
    }

    /**
     * Guarded by a class lock so only the first call builds the instance; later calls with
     * different parameters are ignored.
     */
    public static void init(final Context context, final HashMap<String, String> paramMap) {
        if (sSingleton == null) {
            synchronized (LogReporter.class) {
                if (sSingleton == null) {
                    sSingleton = new LogReporter(context, paramMap);
                }
            }
        }
    }

    /**
     * Callers must run init first, or this throws.
     */
    public static LogReporter getInstance() {
        if (sSingleton == null) {
            throw new IllegalStateException("Not initialized");
        }
        return sSingleton;
    }

    public void setUid(final String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public String getAppid() {
        return mAppId;
    }

    public String getAppChannel() {
        return mAppChannel;
    }

    public String[] getLogDirs() {
        return mLogDirs;
    }

    /**
     * Does nothing if a receiver is already held. CmfHelper must already supply a context, and
     * registration failures are only logged.
     */
    public void registerLogTaskReceiver() {
        if (mLogTaskBroadcastReceiver != null) {
            return;
        }
        try {
            mLogTaskBroadcastReceiver = new LogTaskBroadcastReceiver();
            CmfHelper.getInstance().getContext()
                    .registerReceiver(mLogTaskBroadcastReceiver,
                            new IntentFilter(LogTaskBroadcastReceiver.ACTION_QUERY_LOG_TASK));
        } catch (Exception e) {
            Logger.e(e, null);
        }
    }

    /**
     * The field is cleared only after a successful unregister, so a failed attempt can be retried.
     */
    public void unregisterLogTaskReceiver() {
        if (mLogTaskBroadcastReceiver == null) {
            return;
        }
        try {
            CmfHelper.getInstance().getContext().unregisterReceiver(mLogTaskBroadcastReceiver);
            mLogTaskBroadcastReceiver = null;
        } catch (Exception e) {
            Logger.e(e, null);
        }
    }

    /**
     * Returns null in client mode without telling the listener. With no valid directory, it calls
     * onError synchronously on the caller's thread with a null upload id before returning null.
     */
    public synchronized String startUpload(final boolean internal, final String contact, final String remarks, final UploadStatusListener listener) {
        if (mClientReport) {
            return null;
        }

        if (!mLogDirsValid) {
            String errMsg = "log directory is invalid, do not support the upload log.";
            Logger.i(errMsg);
            if (listener != null) {
                listener.onError(null, Consts.ErrorCode.EMPTY_SOURCE_DIR, Consts.ErrorMessage.EMPTY_SOURCE_DIR);
            }
            return null;
        }

        // The id is a random UUID with its dashes stripped, leaving 32 hex characters.
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        LogReportRequest reportRequest = new LogReportRequest(internal, contact, remarks, uploadId, listener);
        // The entry is stored before the task is submitted, so callbacks from the running task
        // always find it.
        mReportRequestMap.put(uploadId, reportRequest);
        // The internal flag decides which listener receives status; the caller's listener is
        // reached only through the external path.
        TaskEngine.getInstance().submit(new LogReportTask(reportRequest, internal ? mInternalUploadStatusListener : mExternalUploadStatusListener));
        return uploadId;
    }

    /**
     * Unknown ids are ignored. The entry stays in the map until the upload's cancel or error
     * callback removes it.
     */
    public synchronized void stopUpload(final String uploadId) {
        if (mClientReport) {
            return;
        }
        if (!mLogDirsValid) {
            return;
        }
        if (!mReportRequestMap.containsKey(uploadId)) {
            return;
        }

        LogReportRequest reportRequest = mReportRequestMap.get(uploadId);
        reportRequest.cancel();
        UploadService.stopUpload(uploadId);
    }

    /**
     * Marks only external requests as cancelled, but then asks UploadService to stop every upload,
     * internal ones included.
     */
    public synchronized void stopAllUploads() {
        if (mClientReport) {
            return;
        }
        if (!mLogDirsValid) {
            return;
        }
        if (mReportRequestMap.isEmpty()) {
            return;
        }

        // Iterating a ConcurrentHashMap key set stays valid while callbacks remove entries at the
        // same time.
        Iterator<String> it = mReportRequestMap.keySet().iterator();
        while (it.hasNext()) {
            LogReportRequest reportRequest = mReportRequestMap.get(it.next());
            if (!reportRequest.internal) {
                reportRequest.cancel();
            }
        }
        UploadService.stopAllUploads();
    }

    /**
     * Runs on the main looper and delivers relayed events to the caller's listener. Messages are
     * only posted for requests that have a listener, so the listener read here is expected to be
     * non-null.
     */
    private class MainHandle extends Handler {

        private final LogReporter mLogReporter;

        public MainHandle(final Looper looper, final LogReporter logReporter) {
            super(looper);
            mLogReporter = logReporter;
        }

        @Override
        public void handleMessage(Message msg) {
            String uploadId = (String) msg.obj;
            // Looks the request up again by id; for terminal events the entry is removed only
            // after the listener has been called.
            LogReportRequest reportRequest = mLogReporter.mReportRequestMap.get(uploadId);
            UploadStatusListener listener = reportRequest.listener;
            switch (msg.what) {
            case MSG_ON_GET_HELP_NUMBER: {
                Bundle data = msg.getData();
                String helpNumber = data.getString(KEY_HELP_NUMBER);
                listener.onGetHelpNumber(uploadId, helpNumber);
                break;
            }
            case MSG_ON_PROGRESS: {
                listener.onProgress(uploadId, msg.arg1);
                break;
            }
            case MSG_ON_ERROR: {
                Bundle data = msg.getData();
                int errCode = data.getInt(KEY_ERR_CODE);
                String errMsg = data.getString(KEY_ERR_MSG);
                listener.onError(uploadId, errCode, errMsg);
                mLogReporter.mReportRequestMap.remove(uploadId);
                break;
            }
            case MSG_ON_COMPLETED: {
                listener.onCompleted(uploadId);
                mLogReporter.mReportRequestMap.remove(uploadId);
                break;
            }
            case MSG_ON_CANCELLED: {
                listener.onCancelled(uploadId);
                mLogReporter.mReportRequestMap.remove(uploadId);
                break;
            }
            }
        }
    }

    /**
     * Lets another component trigger a background log upload through a broadcast.
     */
    public class LogTaskBroadcastReceiver extends BroadcastReceiver {

        public static final String KEY_BROADCAST_FLAG = "broadcast_flag";
        public static final String ACTION_QUERY_LOG_TASK = "com.letv.pp.action.QUERY_LOG_TASK";

        private String mAction;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                // Only broadcasts whose flag extra equals this app's package name are acted on;
                // all others are dropped silently.
                if (intent == null || !context.getPackageName().equals(intent.getStringExtra(KEY_BROADCAST_FLAG))) {
                    return;
                }
                mAction = intent.getAction();
                Logger.i("action(%s)", mAction);
                if (!ACTION_QUERY_LOG_TASK.equals(mAction)) {
                    return;
                }
                // Starts an internal upload with no contact and no listener, so its outcome is
                // only logged by the internal listener.
                LogReporter.getInstance().startUpload(true, null, "日志上报任务定时自动上报", null);
            } catch (Exception e) {
                Logger.e(e, null);
            }
        }
    }
}
