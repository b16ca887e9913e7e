/*
 * Stand-in for the media core plug-in's background service (the cache server's host, not rebuilt
 * here). It records the lifecycle calls that MediaService forwards to it and binds to a plain
 * Binder.
 */
package com.letv.pp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;

import com.braroto.cmf.plugin.PluginService;

import java.util.ArrayList;
import java.util.List;

public class CdeService implements PluginService {

    /**
     * The lifecycle calls received by every instance, in order, for the host to inspect.
     */
    public static final List<String> CALLS = new ArrayList<String>();

    private final IBinder mBinder = new Binder();
    private Context mContext;

    public CdeService() {
    }

    private void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
        }
    }

    @Override public void setContext(Context context) { mContext = context; record("setContext"); }
    @Override public void onCreate() { record("onCreate"); }
    @Override public void onStart(Intent intent, int startId) { record("onStart"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        record("onStartCommand");
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        record("onBind");
        return mBinder;
    }

    @Override public void onRebind(Intent intent) { record("onRebind"); }

    @Override
    public boolean onUnbind(Intent intent) {
        record("onUnbind");
        return false;
    }

    @Override public void onDestroy() { record("onDestroy"); }
    @Override public void onConfigurationChanged(Configuration newConfig) { record("onConfigurationChanged"); }
    @Override public void onLowMemory() { record("onLowMemory"); }
    @Override public void onTrimMemory(int level) { record("onTrimMemory"); }
    @Override public void onTaskRemoved(Intent rootIntent) { record("onTaskRemoved"); }
}
