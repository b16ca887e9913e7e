/*
 * Declares a plug-in's service as a set of callbacks mirroring Android's Service lifecycle, so a
 * host service can pass each system call straight through, with the Context supplied separately by
 * setContext.
 */
package com.braroto.cmf.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * The plug-in's service. MediaService hands it its context and forwards each lifecycle call.
 */
public interface PluginService {

    void setContext(Context context);

    void onCreate();

    void onStart(Intent intent, int startId);

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);

    void onRebind(Intent intent);

    boolean onUnbind(Intent intent);

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTrimMemory(int level);

    void onTaskRemoved(Intent rootIntent);
}
