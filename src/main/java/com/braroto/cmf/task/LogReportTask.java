/*
 * Runs one support log report in the background. It looks up the device's geo data, asks the
 * server for a log task when the request is internal, opens a support session to get a session id,
 * tells the local CDE service on loopback, and then uploads the log directories. runInBackground
 * runs these steps in order and checks for cancellation between the network calls, so a cancelled
 * run reports onCancelled once and stops. mRedirectToUrl is shared state: parseLogConnectionData
 * writes it and runInBackground reads it right after each connection post. The same
 * UploadStatusListener gets the errors, completion and help number, and is also passed to the
 * upload request.
 */
package com.braroto.cmf.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.lecloud.uploadservice.LogUploadRequest;
import com.lecloud.uploadservice.UploadStatusListener;
import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.common.SilentTask;
import com.braroto.cmf.log.LogReportRequest;
import com.braroto.cmf.log.LogReporter;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

public class LogReportTask extends SilentTask {

    /**
     * notifyCdeReportLog fills this in order: port, duration, frequency, taskid, sessionId,
     * contact, remarks. Only contact and remarks are URL-encoded here.
     */
    private static final String FORMAT_SUPPORT_OPEN_URL = "http://127.0.0.1:%s/support/open?duration=%s&frequency=%s&taskid=%s&sessionId=%s&contact=%s&remarks=%s";

    private final LogReportRequest mRequest;
    private final UploadStatusListener mListener;

    /**
     * parseLogConnectionData resets this to null on every call, then sets it from the "redirectTo"
     * field. When it is not empty after the first post, the post is repeated once to that address.
     */
    private String mRedirectToUrl;

    public LogReportTask(LogReportRequest request, UploadStatusListener listener) {
        mRequest = request;
        mListener = listener;
    }

    @Override
    public void runInBackground() {
        if (isRequestCanceled()) {
            return;
        }

        //request g3cn r
        String json = NetworkUtils.doHttpGet(DomainHelper.getInstance().getG3CnRUrl(), true, 5, 5, 20);
        Logger.d("json request g3cn r(%s)", json);

        // geo and desc stay null when the lookup returns nothing or the JSON can't be parsed. The
        // empty catch means a failed lookup never stops the report.
        String geo = null;
        String desc = null;
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                geo = jsonObject.optString("geo");
                desc = jsonObject.optString("desc");
            } catch (Exception e) {
            }
        }

        if (isRequestCanceled()) {
            return;
        }

        //request log task
        LogTask task = null;
        // Only internal requests ask for a log task. Otherwise task stays null, and zeros are sent
        // for taskid, frequency and duration.
        if (mRequest.internal) {
            json = NetworkUtils.doHttpGet(getLogTaskUrl(geo), true, 5, 5, 30);
            Logger.i("json request log task(%s)", json);
            if (StringUtils.isEmpty(json)) {
                mListener.onError(mRequest.uploadId, 19, "请求查询日志上报任务失败");
                return;
            }

            task = parseLogTaskData(json);
            // A missing or non-zero errorcode leaves -1 or the server's code. The run then ends
            // through onCompleted, not onError, and no upload happens.
            if (task == null || task.errorcode != 0) {
                mListener.onCompleted(mRequest.uploadId);
                return;
            }

            if (isRequestCanceled()) {
                return;
            }
        }

        //request log connection
        json = NetworkUtils.doHttpPost(DomainHelper.getInstance().getLogConnectionUrl(), getLogConnectionData(task, geo, desc), false);
        Logger.i("json request log connection(%s)", json);
        // Besides returning the session id, this call sets mRedirectToUrl, which the next block
        // checks.
        String sessionId = parseLogConnectionData(json);

        if (isRequestCanceled()) {
            return;
        }

        // Only one redirect is followed: the second parse resets mRedirectToUrl, and nothing reads
        // it again.
        if (!StringUtils.isEmpty(mRedirectToUrl)) {
            mRedirectToUrl = DomainHelper.getInstance().replaceG3Domain(mRedirectToUrl);
            json = NetworkUtils.doHttpPost(mRedirectToUrl, getLogConnectionData(task, geo, desc), false);
            Logger.i("json redirect request log connection(%s)", json);
            sessionId = parseLogConnectionData(json);

            if (isRequestCanceled()) {
                return;
            }
        }

        // optString gives an empty string for a missing "sessionId", so a reply without one, or
        // with an empty or invalid body, ends with error 20.
        if (StringUtils.isEmpty(sessionId)) {
            mListener.onError(mRequest.uploadId, 20, "请求获取服务码失败");
            return;
        }

        // The session id is sent to the listener before the CDE notice and the upload start.
        mListener.onGetHelpNumber(mRequest.uploadId, sessionId);

        //notify cde
        notifyCdeReportLog(sessionId, task);

        //start upload log
        startUploadLog(sessionId, task, geo);
    }

    /**
     * Calls onCancelled each time it returns true, so callers return at once to avoid reporting
     * the cancellation twice.
     */
    public boolean isRequestCanceled() {
        if (!mRequest.isCanceled()) {
            return false;
        }

        mListener.onCancelled(mRequest.uploadId);
        return true;
    }

    /**
     * appid is always appended; every other parameter is added only when it is not empty. The
     * wired and wireless MACs are joined with a comma, so "aa" and "bb" become "aa,bb", and a
     * missing wired MAC leaves just the wireless one.
     */
    private String getLogTaskUrl(final String geo) {
        StringBuilder stringBuilder = new StringBuilder(DomainHelper.getInstance().getLogTaskUrl());

        LogReporter logReporter = LogReporter.getInstance();
        stringBuilder.append("appid=").append(URLEncoder.encode(logReporter.getAppid()));

        String mac = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_LINE);
        String wlanMac = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_LINE);
        if (StringUtils.isEmpty(mac)) {
            mac = wlanMac;
        } else if (!StringUtils.isEmpty(wlanMac)) {
            mac += "," + wlanMac;
        }
        if (!StringUtils.isEmpty(mac)) {
            stringBuilder.append("&mac=").append(URLEncoder.encode(mac));
        }

        String ip = NetworkUtils.getIP();
        if (!StringUtils.isEmpty(ip)) {
            stringBuilder.append("&ip=").append(URLEncoder.encode(ip));
        }

        String imei = DeviceUtils.getIMEI(CmfHelper.getInstance().getContext());
        if (!StringUtils.isEmpty(imei)) {
            stringBuilder.append("&imei=").append(URLEncoder.encode(imei));
        }

        if (!StringUtils.isEmpty(logReporter.getUid())) {
            stringBuilder.append("&uid=").append(URLEncoder.encode(logReporter.getUid()));
        }

        String cdever = CmfHelper.getInstance().getCdeVersion();
        if (!StringUtils.isEmpty(cdever)) {
            stringBuilder.append("&cdever=").append(URLEncoder.encode(cdever));
        }

        if (!StringUtils.isEmpty(geo)) {
            stringBuilder.append("&geo=").append(URLEncoder.encode(geo));
        }

        return stringBuilder.toString();
    }

    /**
     * Returns null only when the text is not valid JSON. Otherwise a LogTask comes back, with
     * errorcode left at -1 if that field is missing.
     */
    private LogTask parseLogTaskData(String json) {
        LogTask task = null;

        try {
            JSONObject jsonObject = new JSONObject(json);

            task = new LogTask();
            long rit = jsonObject.optLong("rit");
            // rit is handled before errorcode is read, so the next query alarm is set or cleared
            // even when the task reply carries an error.
            startLogTaskAlarm(rit);

            task.errorcode = jsonObject.getInt("errorcode");
            if (task.errorcode == 0) {
                jsonObject = jsonObject.getJSONObject("data");
                // These three use get, so a success reply missing any of them throws. The task
                // keeps errorcode 0, with the fields before the missing one set and the rest left
                // at 0.
                task.taskid = jsonObject.getLong("taskid");
                task.frequency = jsonObject.getLong("frequency");
                task.duration = jsonObject.getLong("duration");
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        return task;
    }

    /**
     * rit is in seconds. A value of zero or less unregisters the task receiver and sets no alarm.
     * For example, rit 3600 sets a wakeup alarm 3,600,000 ms after the current elapsedRealtime.
     */
    private void startLogTaskAlarm(long rit) {
        if (rit <= 0) {
            LogReporter.getInstance().unregisterLogTaskReceiver();
            return;
        }

        LogReporter.getInstance().registerLogTaskReceiver();

        try {
            Logger.i("request interval time(%s)", StringUtils.formatTime2(rit * 1000));
            Intent intent = new Intent(LogReporter.LogTaskBroadcastReceiver.ACTION_QUERY_LOG_TASK);
            Context context = CmfHelper.getInstance().getContext();
            intent.putExtra(LogReporter.LogTaskBroadcastReceiver.KEY_BROADCAST_FLAG, context.getPackageName());
            // FLAG_ONE_SHOT lets the pending broadcast fire only once. The package name is put in
            // the extra so the receiver can match it.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + rit * 1000, sender);
        } catch (Exception e) {
            Logger.e(e.toString());
        }
    }

    /**
     * Called again for a redirect, so the body is rebuilt and clientTime differs between the two
     * posts. Unlike the task URL, the MAC here is the wired one, falling back to wireless, not
     * both.
     */
    private String getLogConnectionData(LogTask task, String geo, String desc) {
        JSONStringer jsonStringer = new JSONStringer();

        try {
            jsonStringer.object();

            if (task != null) {
                jsonStringer.key("taskid").value(task.taskid);
                jsonStringer.key("frequency").value(task.frequency);
                jsonStringer.key("duration").value(task.duration);
            } else {
                jsonStringer.key("taskid").value(0L);
                jsonStringer.key("frequency").value(0L);
                jsonStringer.key("duration").value(0L);
            }

            jsonStringer.key("action").value("createSessionRequest");

            String mac = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_LINE);
            if (StringUtils.isEmpty(mac)) {
                mac = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_LINE);
            }
            // Null values become empty strings here and for ip, version, channel and geo, so these
            // keys are always present.
            jsonStringer.key("deviceMac").value(mac == null ? "" : mac);

            String ip = NetworkUtils.getIP();
            jsonStringer.key("deviceIp").value(ip == null ? "" : ip);
            jsonStringer.key("clientTime").value(System.currentTimeMillis());

            String cdeVersion = CmfHelper.getInstance().getCdeVersion();
            jsonStringer.key("clientVersion").value(cdeVersion == null ? "" : cdeVersion);

            LogReporter logReporter = LogReporter.getInstance();
            jsonStringer.key("appId").value(logReporter.getAppid());

            Context context = CmfHelper.getInstance().getContext();
            String appVersionName = "";
            try {
                // If the package lookup fails, appVersion is sent as an empty string.
                appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(e.toString());
            }
            jsonStringer.key("appVersion").value(appVersionName);

            String appChannel = logReporter.getAppChannel();
            jsonStringer.key("appChannel").value(appChannel == null ? "" : appChannel);
            jsonStringer.key("appPackageName").value(context.getPackageName());
            jsonStringer.key("hardwareType").value(DeviceUtils.getDeviceName());
            jsonStringer.key("softwareType").value(DeviceUtils.getOsVersion());
            jsonStringer.key("geo").value(geo == null ? "" : geo);
            jsonStringer.key("geoName").value(desc == null ? "" : desc);
            jsonStringer.key("contact").value(mRequest.contact);
            jsonStringer.key("remarks").value(mRequest.remarks);
            jsonStringer.endObject();
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        return jsonStringer.toString();
    }

    private String parseLogConnectionData(String json) {
        mRedirectToUrl = null;

        // Because mRedirectToUrl was already cleared, an empty reply can never reuse an old
        // redirect.
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        String sessionId = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            mRedirectToUrl = jsonObject.optString("redirectTo");
            sessionId = jsonObject.optString("sessionId");
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        return sessionId;
    }

    /**
     * Sends a fire-and-forget GET to the CDE port on 127.0.0.1. A port of zero or less skips the
     * notice, and a null task sends zeros.
     */
    private void notifyCdeReportLog(String sessionId, LogTask task) {
        long servicePort = CmfHelper.getInstance().getCdePort();
        if (servicePort <= 0) {
            Logger.i("CDE port is invalid(%s)", servicePort);
            return;
        }

        long taskid = 0;
        long frequency = 0;
        long duration = 0;
        if (task != null) {
            taskid = task.taskid;
            duration = task.duration;
            frequency = task.frequency;
        }

        if (StringUtils.isEmpty(sessionId)) {
            // An empty session id is sent as "0", so the URL never has an empty sessionId value.
            sessionId = "0";
        }

        String supportOpenUrl = String.format(FORMAT_SUPPORT_OPEN_URL, servicePort, duration, frequency, taskid, sessionId,
                URLEncoder.encode(mRequest.contact), URLEncoder.encode(mRequest.remarks));
        // The response is ignored, so a failed notice does not stop the upload.
        NetworkUtils.doHttpGet(supportOpenUrl, false, 5, 30, 0);
    }

    private String startUploadLog(String sessionId, LogTask task, String geo) {
        // Progress and the final result reach mListener through this request, under the same
        // uploadId.
        LogUploadRequest request = new LogUploadRequest(mRequest.uploadId, DomainHelper.getInstance().getLogUploadUrl());
        request.setUploadStatusListener(mListener);
        request.setAutoDeleteFilesAfterSuccessfulUpload(true);

        // The name is a timestamp to the millisecond, then "_" and the session id, then "_" and
        // the taskid when a task exists.
        String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        if (!StringUtils.isEmpty(sessionId)) {
            fileName += "_" + sessionId;
        }
        if (task != null) {
            fileName += "_" + task.taskid;
        }

        // runInBackground ignores the returned value.
        return request.startUpload(LogReporter.getInstance().getLogDirs(), getUploadParams(sessionId, task, geo), fileName);
    }

    /**
     * Values may be null when a lookup finds nothing, since HashMap takes null values. The MAC is
     * the wired one, falling back to wireless.
     */
    private Map<String, String> getUploadParams(String sessionId, LogTask task, String geo) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("type", "player");
        paramMap.put("sessionid", sessionId);

        String mac = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_LINE);
        if (StringUtils.isEmpty(mac)) {
            mac = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_LINE);
        }
        paramMap.put("mac", mac);

        paramMap.put("ip", NetworkUtils.getIP());
        paramMap.put("imei", DeviceUtils.getIMEI(CmfHelper.getInstance().getContext()));

        LogReporter logReporter = LogReporter.getInstance();
        paramMap.put("uid", logReporter.getUid());
        paramMap.put("appid", logReporter.getAppid());

        paramMap.put("cdever", CmfHelper.getInstance().getCdeVersion());
        paramMap.put("geo", geo);

        return paramMap;
    }

    /**
     * errorcode starts at -1 so a reply without that field is never read as success; 0 means the
     * other fields were filled.
     */
    public class LogTask {
        public int errorcode = -1;
        public long taskid;
        public long frequency;
        public long duration;
    }
}
