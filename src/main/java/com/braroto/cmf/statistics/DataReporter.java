/*
 * Turns maps of statistics fields into query-string payloads and hands them to a background
 * ReportEngine for delivery. One process-wide instance is built by init with the package name; it
 * reads the four report URLs from DomainHelper once at construction. getInstance returns that
 * instance and throws if init has not run. Each report method writes the package name into the
 * caller's map and picks an ordered field list, chosen by the "act" value for action reports. It
 * then formats the non-empty fields and submits the text with the map's task id. close stops the
 * engine's worker thread once queued reports are done.
 */
package com.braroto.cmf.statistics;

import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.StringUtils;

import java.util.HashMap;

public class DataReporter {

    /**
     * Joins name=value pairs in the output of format, as in "act=load&pkg=x".
     */
    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";

    /**
     * Each list fixes both which map entries are sent and their order in the payload; entries
     * missing from the map or empty are skipped, and map keys not listed here are never sent.
     */
    private static final String[] sCmfLoadReportFields = {
            "act", "time", "appid", "pkg",
            "cmfid", "did", "mac", "nt", "dt",
            "cmfv", "plv", "cdev", "lsbv", "um", "romv",
            "result"
    };
    private static final String[] sCmfInitReportFields = {
            "act", "time", "appid", "pkg",
            "cmfid", "did", "mac", "nt", "dt",
            "des", "dis", "dms", "dosv", "dsr", "ddpi", "dct", "dcr", "dccn",
            "cmfv", "plv", "cdev", "lsbv"
    };
    private static final String[] sCmfUpgradeDetectReportFields = {
            "act", "time", "appid", "pkg",
            "cmfid", "did", "mac", "nt", "dt",
            "cmfv", "plv", "cdev", "lsbv",
            "scmfv", "scv", "romv", "result"
    };
    private static final String[] sCmfUpgradeResultReportFields = {
            "act", "time", "appid", "pkg",
            "cmfid", "did", "mac", "nt", "dt",
            "cmfv", "plv", "cdev", "lsbv", "um",
            "scmfv", "scv", "romv", "result"
    };
    /**
     * Unlike the action lists, the error and heartbeat lists have no "act", so an action value in
     * the map is not sent for these reports.
     */
    private static final String[] sCmfErrorReportFields = {
            "time", "appid", "pkg",
            "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "gid", "cid", "pid", "vid", "lid", "sid",
            "st", "type", "vt", "dur", "cmfv", "plv", "cdev", "lsbv",
            "cdeid", "uuid", "err", "pos", "r", "sn", "det", "termid", "p2p", "qos"
    };
    private static final String[] sCmfHeartbeatReportFields = {
            "time", "appid", "pkg", "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "iipl", "dso", "dam","dco", "aco", "dmo", "amo",
            "dap", "dsb", "dv", "gid", "cid", "pid",
            "vid", "lid", "sid", "st", "zid", "type", "vt", "pay",
            "dur", "vf", "cmfv", "plv", "cdev", "lsbv",
            "cdeid", "uuid", "pos",
            "vdl", "vds", "r", "sn", "pt",
            "bcnt", "blen", "bpos", "pcnt", "plen", "ppos",
            "vacnt", "fscnt", "fps",
            "vfn", "termid", "p2p", "qos",
            "p-cde", "p-rtc", "p-rtmfp", "bul", "cabl", "errcnt",
            "httpinfo", "csize", "dsize", "tsize", "msize", "bsize", "dnode", "lnode",
            "up-rtmfp", "up-rtc", "up-cde", "dsize-rtc", "tsize-rtc", "msize-rtc",
            "bsize-rtc", "dsize-cde", "tsize-cde", "msize-cde", "bsize-cde", "lsize-cde",
            "lcsize", "lpsize", "dnode-rtc", "lnode-rtc", "dnode-cde", "lnode-cde",
            "chk0", "chk1", "chk2", "chk3", "chk4", "chk5"
    };
    private static final String[] sPlayerInitReportFields = {
            "act", "time", "appid", "pkg", "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "prel", "gid", "lid", "sid", "st", "type", "vt",
            "cmfv", "plv", "cdev", "lsbv", "cdeid", "uuid",
            "plid", "err", "vdl", "vds", "r", "sn", "termid", "qos"
    };
    private static final String[] sPlayerPlayReportFields = {
            "act", "time", "appid", "pkg", "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "gid", "lid", "sid", "st", "type", "vt", "dur",
            "cmfv", "plv", "cdev", "lsbv", "cdeid", "uuid",
            "err", "utime", "pos", "vdl", "vds", "r", "adur", "sn",
            "vpt", "vct", "det", "vr", "vc", "ac", "termid", "qos"
    };
    /**
     * Block and seek use identical but separate arrays, so editing one does not change the other.
     */
    private static final String[] sPlayerBlockReportFields = {
            "act", "time", "appid", "pkg", "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "gid", "lid", "sid", "st", "type", "vt", "dur",
            "cmfv", "plv", "cdev", "lsbv", "cdeid", "uuid",
            "err", "utime", "pos", "vdl", "vds", "r", "sn", "termid", "qos"
    };
    private static final String[] sPlayerSeekReportFields = {
            "act", "time", "appid", "pkg", "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "gid", "lid", "sid", "st", "type", "vt", "dur",
            "cmfv", "plv", "cdev", "lsbv", "cdeid", "uuid",
            "err", "utime", "pos", "vdl", "vds", "r", "sn", "termid", "qos"
    };
    /**
     * Selected when "act" equals ActionType.TG's name.
     */
    private static final String[] sPlayerSwitchSourceReportFields = {
            "act", "time", "appid", "pkg", "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "gid", "lid", "sid", "st", "type", "vt", "dur",
            "cmfv", "plv", "cdev", "lsbv", "cdeid", "uuid",
            "err", "pos", "vdl", "vds", "r", "sn", "termid", "qos"
    };
    private static final String[] sPlayerEndReportFields = {
            "act", "time", "appid", "pkg", "p1", "p2", "platid", "splatid", "ch", "custid", "token",
            "nt", "geo", "gid", "lid", "sid", "st", "type", "vt", "dur",
            "cmfv", "plv", "cdev", "lsbv", "cdeid", "uuid",
            "err", "pos", "vdl", "vds", "r", "sn", "termid", "qos"
    };

    /**
     * Set once by init and never replaced; a later init with a different package name keeps the
     * first one.
     */
    private static DataReporter sSingleton;

    private final String mPackageName;
    private final String mCmfErrorReportUrl;
    private final String mCmfActionReportUrl;
    private final String mCmfHeartbeatReportUrl;
    private final String mPlayerActionReportUrl;

    private final ReportEngine mReportEngine;

    /**
     * URLs are copied into final fields here, so later changes inside DomainHelper are not seen by
     * this instance. Creating the ReportEngine starts its worker thread and waits for its looper.
     */
    private DataReporter(String packageName) {
        mPackageName = packageName;
        final DomainHelper domainHelper = DomainHelper.getInstance();
        mCmfErrorReportUrl = domainHelper.getCmfErrorReportUrl();
        mCmfActionReportUrl = domainHelper.getCmfActionReportUrl();
        mCmfHeartbeatReportUrl = domainHelper.getCmfHeartbeatReportUrl();
        mPlayerActionReportUrl = domainHelper.getPlayerActionReportUrl();
        mReportEngine = new ReportEngine();
    }

    /**
     * Double-checked locking so only the first call constructs the instance; repeat calls do
     * nothing.
     */
    public static void init(final String packageName) {
        if (sSingleton == null) {
            synchronized (DataReporter.class) {
                if (sSingleton == null) {
                    sSingleton = new DataReporter(packageName);
                }
            }
        }
    }

    /**
     * Callers must run init first, otherwise this throws IllegalStateException.
     */
    public static DataReporter getInstance() {
        if (sSingleton == null) {
            throw new IllegalStateException("Not initialized");
        }
        return sSingleton;
    }

    /**
     * Delegates to ReportEngine.quit, which lets already queued reports finish before the worker's
     * looper stops.
     */
    public void close() {
        mReportEngine.quit();
    }

    /**
     * 上报cmf行为数据(load, init, upgrade, result)
     *
     * @param dataMap cmf行为数据
     */
    public synchronized void reportCmfAction(final HashMap<String, String> dataMap) {
        // A null or empty map returns without touching the map or submitting anything.
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        String data = null;
        final String action = dataMap.get(FieldType.ACT.getName());
        // Mutates the caller's map: any "pkg" value it held is replaced by the package name given
        // to init.
        dataMap.put(FieldType.PKG.getName(), mPackageName);
        // Only four action names have a payload format; for any other or missing "act", data stays
        // null and is passed to submitData, whose isEmpty check on data decides whether it is
        // queued.
        if (ActionType.LOAD.getName().equals(action)) {
            data = format(sCmfLoadReportFields, dataMap);
        } else if (ActionType.INIT.getName().equals(action)) {
            data = format(sCmfInitReportFields, dataMap);
        } else if (ActionType.UPGRADE.getName().equals(action)) {
            data = format(sCmfUpgradeDetectReportFields, dataMap);
        } else if (ActionType.RESULT.getName().equals(action)) {
            data = format(sCmfUpgradeResultReportFields, dataMap);
        }
        // The task id is taken from the map as is and may be null; the engine only logs it and
        // never sends it.
        mReportEngine.submitData(dataMap.get(FieldType.TASKID.getName()), mCmfActionReportUrl, data);
    }

    /**
     * 上报心跳数据
     *
     * @param dataMap 心跳数据
     */
    public synchronized void reportCmfHeartbeat(final HashMap<String, String> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        dataMap.put(FieldType.PKG.getName(), mPackageName);
        // Heartbeats have no per-action variant, so one field list covers every call.
        mReportEngine.submitData(dataMap.get(FieldType.TASKID.getName()), mCmfHeartbeatReportUrl,
                format(sCmfHeartbeatReportFields, dataMap));
    }

    /**
     * 上报cmf错误数据
     *
     * @param dataMap cmf错误数据
     */
    public synchronized void reportCmfError(final HashMap<String, String> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        dataMap.put(FieldType.PKG.getName(), mPackageName);
        mReportEngine.submitData(dataMap.get(FieldType.TASKID.getName()), mCmfErrorReportUrl,
                format(sCmfErrorReportFields, dataMap));
    }

    /**
     * 上报播放器行为数据(init, play, block, seek, switch_source, end)
     *
     * @param dataMap 播放器行为数据
     */
    public synchronized void reportPlayerAction(final HashMap<String, String> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        String data = null;
        final String action = dataMap.get(FieldType.ACT.getName());
        dataMap.put(FieldType.PKG.getName(), mPackageName);
        // ActionType.INIT is shared with reportCmfAction, but here it selects the player init
        // list, and the payload goes to the player URL.
        if (ActionType.INIT.getName().equals(action)) {
            data = format(sPlayerInitReportFields, dataMap);
        } else if (ActionType.PLAY.getName().equals(action)) {
            data = format(sPlayerPlayReportFields, dataMap);
        } else if (ActionType.BLOCK.getName().equals(action)) {
            data = format(sPlayerBlockReportFields, dataMap);
        } else if (ActionType.SEEK.getName().equals(action)) {
            data = format(sPlayerSeekReportFields, dataMap);
        } else if (ActionType.TG.getName().equals(action)) {
            data = format(sPlayerSwitchSourceReportFields, dataMap);
        } else if (ActionType.END.getName().equals(action)) {
            data = format(sPlayerEndReportFields, dataMap);
        }
        mReportEngine.submitData(dataMap.get(FieldType.TASKID.getName()), mPlayerActionReportUrl, data);
    }

    /**
     * Walks the field list in order and appends "name=value" for each field whose map value is
     * non-empty, adding "&" only once something has been written, so there is never a leading or
     * doubled separator. Example: fields {"act","time","pkg"} with act=load, time empty, pkg=a.b
     * gives "act=load&pkg=a.b". Values are appended unchanged. If no field has a value, the result
     * is an empty string.
     */
    private String format(final String[] fields, final HashMap<String, String> dataMap) {
        final StringBuilder data = new StringBuilder();
        String value = null;
        for (String field : fields) {
            // value is reassigned for every field inside the condition, so it always holds the
            // current field's value.
            if (!StringUtils.isEmpty(value = dataMap.get(field))) {
                if (data.length() > 0) {
                    data.append(PARAMETER_SEPARATOR);
                }
                data.append(field).append(NAME_VALUE_SEPARATOR).append(value);
            }
        }
        return data.toString();
    }
}
