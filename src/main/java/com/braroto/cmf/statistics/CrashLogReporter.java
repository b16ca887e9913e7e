/*
 * Uploads crash dump files from the LecPlayer dump-log dir, one request per file, and deletes each
 * file once its upload completes. doInit must run first: it stores the context, initializes
 * UploadService and creates the task map that startReportTask fills and the shared listener reads.
 * Callers fill the singleton's RequestParams and PostParams before startReportTask. RequestParams
 * becomes the URL query of every upload and PostParams its form fields. Task ids link each
 * callback back to its file, and stopReportTask clears that map while cancelling all uploads.
 */
package com.braroto.cmf.statistics;

import android.content.Context;

import com.lecloud.uploadservice.LogUploadRequest;
import com.lecloud.uploadservice.UploadService;
import com.lecloud.uploadservice.UploadStatusListener;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.HttpUtils;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CrashLogReporter {

    /**
     * Read once, when getInstance first builds the singleton.
     */
    private final String serverUrl = DomainHelper.getInstance().getCmfCrashUrl();
    private final RequestParams requestParams = new RequestParams();
    private final PostParams postParams = new PostParams();

    /**
     * Static state set by doInit. startReportTask, stopReportTask and the listener use it with no
     * null checks.
     */
    private static Context sContext;
    private static CrashLogReporter sInstance;
    /**
     * Maps an upload task id to the absolute path of the dump file it sends. Entries are removed
     * only in bulk, by stopReportTask.
     */
    private static Map<String, String> sTaskFileMap;

    public static void doInit(Context context) {
        sContext = context;
        UploadService.doInit(sContext, null);
        sTaskFileMap = new HashMap<>();
        Logger.i("CrashLogReporter init");
    }

    public static CrashLogReporter getInstance() {
        if (sInstance == null) {
            sInstance = new CrashLogReporter();
        }

        return sInstance;
    }

    private CrashLogReporter() {
    }

    /**
     * Returns false when the network is neither Ethernet nor Wi-Fi, or when the dump dir cannot be
     * resolved or does not exist. Returns true when the dir is empty or after an upload has been
     * started for each regular file, so true means uploads were queued, not finished.
     */
    public boolean startReportTask() {
        NetworkUtils.detectNetwork(sContext);
        if (!NetworkUtils.isEthernetNetwork() && !NetworkUtils.isWifiNetwork()) {
            Logger.i("Network unavailable, abandon report task");
            return false;
        }

        String lecplayerDumpLogPath = PluginManager.getLecPlayerDmpLogPath(sContext);
        if (StringUtils.isEmpty(lecplayerDumpLogPath)) {
            Logger.e("Empty lecplayer dump path");
            return false;
        }

        File lecplayerDumpDir = new File(lecplayerDumpLogPath);
        if (!lecplayerDumpDir.exists()) {
            Logger.e("Lecplayer dump log path not exist");
            return false;
        }

        if (lecplayerDumpDir.listFiles().length < 1) {
            Logger.i("Lecplayer dump log not exist, task complete");
            return true;
        }

        for (File dumpLogFile : lecplayerDumpDir.listFiles()) {
            // Subdirectories are skipped, so only top-level files are sent.
            if (dumpLogFile.isDirectory()) {
                continue;
            }

            // The same requestParams object is rewritten for each file, so each URL carries only
            // the current file's time and description. Action 1 encodes as act=pf.
            requestParams.setAction(1);
            // lastModified is in milliseconds, and dividing by 1000 gives whole seconds, e.g.
            // 1500999 ms becomes 1500.
            requestParams.setCrashTs(dumpLogFile.lastModified() / 1000);
            // The description is the text after the last dot, so core.dmp gives dmp. A name with
            // no dot gives lastIndexOf -1, and substring(0) keeps the whole name.
            requestParams.setCrashDescription(dumpLogFile.getName().substring(dumpLogFile.getName().lastIndexOf(".") + 1));
            // The encoded query is appended to serverUrl as is, with no separator added here.
            String url = serverUrl + requestParams.getEncodedParams();
            Logger.i("Server url: " + url);
            LogUploadRequest logUploadRequest = new LogUploadRequest(url);

            logUploadRequest.setUploadStatusListener(UPLOAD_STATUS_LISTENER);
            // Each upload sends two paths, the dump file and the value stored under log_dir in
            // SPHelper, plus the PostParams fields.
            String taskId = logUploadRequest.startUpload(new String[] {dumpLogFile.getAbsolutePath(),
                    SPHelper.getInstance(sContext).getString("log_dir") }, postParams.convertToMap(), null);
            // An empty task id is not recorded, so callbacks for that upload find no path and
            // never delete its file.
            if (!StringUtils.isEmpty(taskId)) {
                sTaskFileMap.put(taskId, dumpLogFile.getAbsolutePath());
            }

            Logger.i("Start upload task, dump log file: " + dumpLogFile.getAbsolutePath());
        }

        return true;
    }

    /**
     * Clearing the map means callbacks for the cancelled uploads find no path and leave their
     * files on disk, where the next startReportTask picks them up again.
     */
    public void stopReportTask() {
        sTaskFileMap.clear();
        UploadService.stopAllUploads();
        Logger.i("Crash report task stopped");
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }

    public PostParams getPostParams() {
        return postParams;
    }

    /**
     * One listener serves all uploads and finds each callback's file by task id. Only onCompleted
     * deletes the dump, so failed or cancelled files stay and are sent again on a later run.
     */
    private static final UploadStatusListener UPLOAD_STATUS_LISTENER = new UploadStatusListener() {
        @Override
        public void onProgress(String uploadId, int progress) {

        }

        @Override
        public void onError(String uploadId, int errCode, String errMsg) {
            String dumpLogFilePath = sTaskFileMap.get(uploadId);
            if (!StringUtils.isEmpty(dumpLogFilePath)) {
                Logger.i("Dump log file %s upload error due to: %s", dumpLogFilePath, errMsg);
            }
        }

        @Override
        public void onCompleted(String uploadId) {
            String dumpLogFilePath = sTaskFileMap.get(uploadId);
            if (!StringUtils.isEmpty(dumpLogFilePath)) {
                Logger.i("Dump log file %s upload success", dumpLogFilePath);
                new File(dumpLogFilePath).delete();
                Logger.i("Delete dump log file: %s", dumpLogFilePath);
            }
        }

        @Override
        public void onCancelled(String uploadId) {
            String dumpLogFilePath = sTaskFileMap.get(uploadId);
            if (!StringUtils.isEmpty(dumpLogFilePath)) {
                Logger.i("Dump log file %s upload canceled", dumpLogFilePath);
            }
        }

        @Override
        public void onGetHelpNumber(String uploadId, String data) {

        }
    };

    public static class PostParams {

        private String type;
        private String sessionId;
        private String mac;
        private String ip;
        private String imei;
        private String uid;
        private String appId;
        private String cdeVersion;
        private String geo;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getCdeVersion() {
            return cdeVersion;
        }

        public void setCdeVersion(String cdeVersion) {
            this.cdeVersion = cdeVersion;
        }

        public String getGeo() {
            return geo;
        }

        public void setGeo(String geo) {
            this.geo = geo;
        }

        /**
         * type, sessionid, mac, ip, imei and appid are always put, even when null. uid, cdever and
         * geo are added only when non-empty.
         */
        public Map<String, String> convertToMap() {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("type", type);
            paramMap.put("sessionid", sessionId);
            paramMap.put("mac", mac);
            paramMap.put("ip", ip);
            paramMap.put("imei", imei);
            if (!StringUtils.isEmpty(uid)) {
                paramMap.put("uid", uid);
            }
            paramMap.put("appid", appId);
            if (!StringUtils.isEmpty(cdeVersion)) {
                paramMap.put("cdever", cdeVersion);
            }
            if (!StringUtils.isEmpty(geo)) {
                paramMap.put("geo", geo);
            }
            return paramMap;
        }
    }
    public static class RequestParams {

        /**
         * Selects the act value in getEncodedParams: 1 gives pf, 2 gives cde and 3 gives pl.
         */
        private int action;
        private String p1;
        private String p2;
        private String platId;
        private String splatId;
        private String channel;
        private String customerId;
        private long reportTs;
        private String deviceId;
        private String mac;
        private String appId;
        private String deviceType;
        private String crashDescription;
        private long crashTs;

        /**
         * Kept across calls and never cleared, so when action is outside 1 to 3, an act value from
         * an earlier call remains.
         */
        private final Map<String, String> paramMap = new HashMap<>();

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public String getP1() {
            return p1;
        }

        public void setP1(String p1) {
            this.p1 = p1;
        }

        public String getP2() {
            return p2;
        }

        public void setP2(String p2) {
            this.p2 = p2;
        }

        public String getPlatId() {
            return platId;
        }

        public void setPlatId(String platId) {
            this.platId = platId;
        }

        public String getSplatId() {
            return splatId;
        }

        public void setSplatId(String splatId) {
            this.splatId = splatId;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getCustomerId() {
            return customerId;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public long getReportTs() {
            return reportTs;
        }

        public void setReportTs(long reportTs) {
            this.reportTs = reportTs;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getCrashDescription() {
            return crashDescription;
        }

        public void setCrashDescription(String crashDescription) {
            this.crashDescription = crashDescription;
        }

        public long getCrashTs() {
            return crashTs;
        }

        public void setCrashTs(long crashTs) {
            this.crashTs = crashTs;
        }

        /**
         * Rebuilds the query string on each call. time is the current epoch second and ctime the
         * crash second. Null values become empty, and other values go through
         * HttpUtils.getEncodedParam.
         */
        public String getEncodedParams() {
            if (action == 1) {
                paramMap.put("act", "pf");
            }else if(action == 2){
                paramMap.put("act", "cde");
            }else if(action == 3){
                paramMap.put("act", "pl");
            }
            paramMap.put("p1", p1);
            paramMap.put("p2", p2);
            paramMap.put("platid", platId);
            paramMap.put("splatid", splatId);
            paramMap.put("ch", channel);
            paramMap.put("custid", customerId);
            paramMap.put("time", System.currentTimeMillis() / 1000 + "");
            paramMap.put("did", deviceId);
            paramMap.put("mac", mac);
            paramMap.put("appid", appId);
            paramMap.put("dt", deviceType);
            paramMap.put("cdesc", crashDescription);
            paramMap.put("ctime", crashTs + "");

            // Entries are joined in HashMap iteration order, which is not fixed. An & is added
            // only while more entries follow, so the string never ends with a separator.
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = paramMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                builder.append(entry.getKey()).append("=").
                        append(entry.getValue() == null ? "" : HttpUtils.getEncodedParam(entry.getValue())).
                        append(iterator.hasNext() ? "&" : "");
            }

            return builder.toString();
        }

    }

}
