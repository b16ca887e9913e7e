/*
 * Declares the contract for a plugin backend. It covers start and stop, upgrade detection with a
 * progress percentage and a force-upgrade listener, and version, port and readiness queries for
 * Cde, LecPlayer and LinkShell. It also covers URL building from video and preview addresses,
 * preloading a MediaSource, free-flow mode, start-status listeners, network-change notification
 * and a battery percentage string.
 */
package com.braroto.cmf.plugin;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaSource;

public interface PluginHelper {

    void start();

    void stop();

    void startUpgradeDetect();

    long getCdePort();

    String getCdeVersion();

    String getCdeReportVersion();

    String getLecPlayerVersion();

    String getLinkShellVersion();

    String getLinkShellUrl(String videoUrl, boolean preClear);

    String getCacheUrlWithData(String previewUrl, String rateType, String webVideoAddr, String params);

    String getSupportNumber(String data);

    boolean preload(MediaSource mediaSource);

    void stopPreload();

    boolean openFreeFlowMode();

    void stopFreeFlowMode();

    boolean cdeReady();

    boolean linkShellReady();

    int getUpgradePercentage();

    void setOnForceUpgradeListener(CmfHelper.OnForceUpgradeListener listener);

    void setOnStartStatusChangeListener(CmfHelper.OnStartStatusChangeListener listener);

    void notifyNetworkChanged();

    String getBatteryPercentage();
}
