package com.braroto.cmf;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.plugin.PluginService;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import dalvik.system.DexClassLoader;

/**
 * A proxy service which loads MediaService plugin to offer functions.
 *
 */
public class MediaService extends Service {

    private static final String FULL_CLASS_NAME_MEDIA_SERVICE = "com.letv.pp.service.CdeService";

    private static Class<?> sClassMediaService = null;

    /**
     * Null whenever the plugin failed to load. Every lifecycle callback checks it and then falls
     * back to the base Service behaviour only.
     */
    private PluginService mMediaService;

    /**
     * Set in onCreate when CmfHelper.getInstance() throws. When true, onCreate sets up the plugin
     * and logging itself and onDestroy closes the log writer.
     */
    private boolean mIndependentProcess;

    /**
     * Construct a MediaService object.
     */
    public MediaService() {

    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        // Catches Throwable, so an Error from getInstance() selects the independent path just as
        // an exception does.
        try {
            CmfHelper.getInstance();
            mIndependentProcess = false;
        } catch (Throwable e) {
            mIndependentProcess = true;
        }

        try {
            // The plugin and logging setup below runs only while the class is not cached. The
            // cache is static, so a later MediaService in the same process skips that setup and
            // only builds a new plugin instance.
            if (sClassMediaService == null) {

                if (mIndependentProcess) {
                    PluginManager.initApk(this, true);

                    SPHelper spHelper = SPHelper.getInstance(this);

                    String gitId = spHelper.getString("gitid");
                    if (!StringUtils.isEmpty(gitId)) {
                        Logger.setGitId(gitId);
                    }

                    // -1 is the fallback for a missing key, and any negative value leaves the
                    // logger's level as it is. 0 and above are applied.
                    int level = spHelper.getInt("log_level", -1);
                    if (level >= 0) {
                        Logger.setLogLevel(level);
                    }

                    String logDir = spHelper.getString("log_dir");
                    if (!StringUtils.isEmpty(logDir)) {
                        // The file name is appended with no separator, so the stored directory
                        // must end with one: "dir/" gives "dir/cmfbg.log". 524288 is 512 * 1024.
                        Logger.LogWriter.init(
                                logDir + Logger.LogWriter.BG_LOG_NAME, 524288);
                    }
                }

                // Unlike MediaPlayer.create(), this passes the application context.
                DexClassLoader dexClassLoader = PluginManager.getDexClassLoader(
                        getApplicationContext());
                if (null == dexClassLoader) {
                    Logger.e("DexClassLoader is null.");
                    return;
                }

                sClassMediaService = dexClassLoader.loadClass(
                        FULL_CLASS_NAME_MEDIA_SERVICE);
            }

            // The plugin class needs a public no-argument constructor and must implement
            // PluginService. A failure in either is caught below and leaves mMediaService null.
            this.mMediaService = (PluginService) sClassMediaService.newInstance();

            // The context is handed over first so the plugin already has it when its onCreate
            // runs.
            this.mMediaService.setContext(this);
            this.mMediaService.onCreate();

        } catch (Exception e) {
            Logger.e(e, null);
        }

        Logger.d(null);

        super.onCreate();
    }

    /**
     * Called by the system every time a client explicitly starts the service by
     * calling Context.startService(Intent), providing the arguments it supplied
     * and a unique integer token representing the start request.
     *
     * @param intent The Intent supplied to Context.startService(Intent),
     *            as given. This may be null if the service is being
     *            restarted after its process has gone away, and it had
     *            previously returned something other than
     *            Service.START_STICKY_COMPATIBILITY.
     * @param startId A unique integer representing this specific request to
     *            start. Use with stopSelfResult(int).
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Logger.d(null);

        if (this.mMediaService != null) {
            this.mMediaService.onStart(intent, startId);
        }

        super.onStart(intent, startId);
    }

    /**
     * Called by the system every time a client explicitly starts the service by
     * calling Context.startService(Intent), providing the arguments it supplied
     * and a unique integer token representing the start request.
     *
     * @param intent The Intent supplied to Context.startService(Intent),
     *            as given. This may be null if the service is being
     *            restarted after its process has gone away, and it had
     *            previously returned something other than
     *            Service.START_STICKY_COMPATIBILITY.
     * @param flags Additional data about this start request. Currently either 
     *            0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to
     *            start. Use with stopSelfResult(int).
     * @return Return START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(null);

        if (this.mMediaService != null) {
            this.mMediaService.onStartCommand(intent, flags, startId);
        }

        // Whatever the plugin's onStartCommand returns is ignored and the system always gets
        // START_STICKY. After the process is killed, the system may restart the service and call
        // this with a null intent.
        return Service.START_STICKY;
    }

    /**
     * Return the communication channel to the service. May return null if
     * clients can not bind to the service. The returned IBinder is usually for
     * a complex interface that has been described using aidl.
     *
     * @param intent The Intent that was used to bind to this service, as given
     *            to Context.bindService. Note that any extras that were included
     *            with the Intent at that point will not be seen here.
     * @return Return the communication channel to the service. May return null
     *            if clients can not bind to the service. The returned IBinder is
     *            usually for a complex interface that has been described using
     *            aidl.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(null);

        if (this.mMediaService != null) {
            return this.mMediaService.onBind(intent);
        }

        // With no plugin loaded, binding clients receive no channel.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(null);

        if (this.mMediaService != null) {
            this.mMediaService.onRebind(intent);
        }

        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(null);

        boolean rebindAble = false;

        if (this.mMediaService != null) {
            rebindAble = this.mMediaService.onUnbind(intent);
        }

        if (!rebindAble) {
            // The plugin's onUnbind result asks for onRebind; without it the base Service answers.
            rebindAble = super.onUnbind(intent);
        }

        return rebindAble;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is
     * being removed.
     */
    @Override
    public void onDestroy() {
        Logger.d(null);

        if (this.mMediaService != null) {
            this.mMediaService.onDestroy();
        }

        // Only the independent path may have opened the log writer in onCreate, so only it closes
        // it here. Any exception from close is swallowed so that super.onDestroy() still runs.
        if (mIndependentProcess) {
            try {
                Logger.LogWriter.getInstance().close();
            } catch (Exception e) {
            }
        }

        super.onDestroy();
    }


    /**
     * Called by the system when the device configuration changes while your
     * component is running. Note that, unlike activities, other components are
     * never restarted when the configuration changes: they must always deal with
     * the results of the change, by checking the current configuration values
     * in effect and reading them with the resources and other types of objects
     * in your context. As a related point, note that UI elements need to be
     * managed separately through interactions with the containing activity.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each forwarded callback calls the plugin first and the base Service after it.
        if (this.mMediaService != null) {
            this.mMediaService.onConfigurationChanged(newConfig);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called by the system when the device is running low on memory
     */
    @Override
    public void onLowMemory() {
        if (this.mMediaService != null) {
            this.mMediaService.onLowMemory();
        }

        super.onLowMemory();
    }

    /**
     * Called by the system when it asks the process to trim memory.
     *
     * @param level The context of the trim, giving a hint of the amount of
     *            trimming the application may like to perform.
     */
    @TargetApi(14)
    @Override
    public void onTrimMemory(int level) {
        // onTrimMemory exists from API level 14, hence the TargetApi annotation.
        if (this.mMediaService != null) {
            this.mMediaService.onTrimMemory(level);
        }

        super.onTrimMemory(level);
    }

    /**
     * This is called if the service is currently running and the user has
     * removed a task that comes from the service's application.
     *
     * @param rootIntent The original root Intent that was used to launch the
     *            task that is being removed.
     */
    @TargetApi(14)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (this.mMediaService != null) {
            this.mMediaService.onTaskRemoved(rootIntent);
        }

        super.onTaskRemoved(rootIntent);
    }
}
