/*
 * Stand-in for the media core plug-in's entry point (a local cache server and a link service,
 * not rebuilt here). Its cache server "starts" at once on a fixed port and reports success; the
 * link service's authorisation is a licence check of the app, which this stand-in always refuses.
 */
package com.braroto.cmf.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.plugin.PluginHelper;

import java.net.URLEncoder;

public class CmfHelperImpl implements PluginHelper {

    private static final long CDE_PORT = 6990L;

    private static CmfHelperImpl sInstance;

    private final Context mContext;
    private final String mStartParams;

    private volatile boolean mCdeReady;
    private volatile MediaSource mPreloadSource;
    private volatile boolean mFreeFlowMode;
    private volatile boolean mUpgradeDetect;
    private CmfHelper.OnForceUpgradeListener mOnForceUpgradeListener;
    private CmfHelper.OnStartStatusChangeListener mOnStartStatusChangeListener;

    private CmfHelperImpl(Context context, String startParams) {
        mContext = context;
        mStartParams = startParams;
    }

    public static synchronized void init(Context context, String startParams) {
        sInstance = new CmfHelperImpl(context, startParams);
    }

    public static synchronized CmfHelperImpl getInstance() {
        return sInstance;
    }

    @Override
    public void start() {
        mCdeReady = true;
        final CmfHelper.OnStartStatusChangeListener listener = mOnStartStatusChangeListener;
        if (listener != null) {
            listener.onCdeStartComplete(CmfHelper.OnStartStatusChangeListener.STATUS_CODE_CDE_START_SUCCESS);
            listener.onLinkShellStartComplete(CmfHelper.OnStartStatusChangeListener.STATUS_CODE_LINKSHELL_START_FAILED);
        }
    }

    @Override
    public void stop() {
        mCdeReady = false;
        mPreloadSource = null;
        mFreeFlowMode = false;
    }

    @Override public void startUpgradeDetect() { mUpgradeDetect = true; }
    @Override public long getCdePort() { return mCdeReady ? CDE_PORT : 0L; }
    @Override public String getCdeVersion() { return "0.1.0-stand-in"; }
    @Override public String getCdeReportVersion() { return "0.1.0"; }
    @Override public String getLecPlayerVersion() { return "0.1.0.0-stand-in"; }
    @Override public String getLinkShellVersion() { return "0.1.0-stand-in"; }

    /**
     * The link service is never authorised here, so it has no address to give.
     */
    @Override
    public String getLinkShellUrl(String videoUrl, boolean preClear) {
        return linkShellReady() ? videoUrl : null;
    }

    @Override
    public String getCacheUrlWithData(String previewUrl, String rateType, String webVideoAddr, String params) {
        if (!mCdeReady || webVideoAddr == null) {
            return null;
        }
        // Nothing listens on this port in this stub, so the address built here serves no data. The
        // plug-in's local cache server answers it with the video.
        return "http://127.0.0.1:" + CDE_PORT + "/play?url=" + URLEncoder.encode(webVideoAddr)
                + (rateType == null ? "" : "&ext=" + URLEncoder.encode(rateType));
    }

    @Override
    public String getSupportNumber(String data) {
        return linkShellReady() ? data : null;
    }

    @Override
    public boolean preload(MediaSource mediaSource) {
        if (!mCdeReady || mediaSource == null) {
            return false;
        }
        mPreloadSource = mediaSource;
        return true;
    }

    @Override public void stopPreload() { mPreloadSource = null; }

    @Override
    public boolean openFreeFlowMode() {
        mFreeFlowMode = mCdeReady;
        return mFreeFlowMode;
    }

    @Override public void stopFreeFlowMode() { mFreeFlowMode = false; }
    @Override public boolean cdeReady() { return mCdeReady; }
    @Override public boolean linkShellReady() { return false; }
    @Override public int getUpgradePercentage() { return 0; }
    @Override public void setOnForceUpgradeListener(CmfHelper.OnForceUpgradeListener listener) { mOnForceUpgradeListener = listener; }
    @Override public void setOnStartStatusChangeListener(CmfHelper.OnStartStatusChangeListener listener) { mOnStartStatusChangeListener = listener; }
    @Override public void notifyNetworkChanged() { }

    /**
     * The battery level from the sticky battery broadcast, null when there is none.
     */
    @Override
    public String getBatteryPercentage() {
        final Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100));
    }
}
