package com.braroto.cmf;

import android.annotation.SuppressLint;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;

import dalvik.system.DexClassLoader;

/**
 * The MediaPusher class can be used to push audio/video streams from
 * an URL to a given target URL.<br><br><pre>
 * MediaPusher mediaPusher = MediaPusher.create();
 * mediaPusher.setDataSource(source);
 * mediaPusher.prepareAsync();
 * mediaPusher.start();
 * 
 * </pre>
 */
public abstract class MediaPusher {

    /**
     * Must match the pusher class name inside the plugin exactly, or create() returns null.
     */
    private static final String FULL_CLASS_NAME_MEDIA_PUSHER = "com.braroto.cmf.core.media.MediaPusherImpl";
    private static Class<?> sClassMediaPusher = null;

    /**
     * Unspecified media pusher error.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 100;

    /**
     * Media source's URL is not accessible.
     */
    public static final int MEDIA_ERROR_SOURCE = 101;

    /**
     * Server can not be contacted.
     */
    public static final int MEDIA_ERROR_SERVER = 102;

    /**
     * Bitstream is not conforming to the related coding standard or file spec,
     * but the media framework does not support the feature.
     */
    public static final int MEDIA_ERROR_UNSUPPORTED = 103;

    /**
     * Some operation takes too long to complete.
     */
    public static final int MEDIA_ERROR_TIMEDOUT = 104;

    /**
     * CDE download failed.
     */
    public static final int MEDIA_ERROR_CDE = 105;

    /**
     * Get an MediaPusher object.
     *
     * @return return an MediaPusher
     */
    @SuppressLint("NewApi")
    public static MediaPusher create() {
        // Any failure here returns null instead of throwing, so callers must check the result of
        // create().
        try {
            // Looked up once per process. This cache is separate from MediaPlayer's, so loading
            // one class does not load the other.
            if (sClassMediaPusher == null) {
                DexClassLoader dexClassLoader = PluginManager.getDexClassLoader(null);
                if (null == dexClassLoader) {
                    Logger.e("DexClassLoader is null.");
                    // Returns without caching, so a later create() tries the class loader again.
                    return null;
                }
                // Assigned only after a successful load, so a failed lookup is retried on the next
                // call.
                sClassMediaPusher = dexClassLoader.loadClass(FULL_CLASS_NAME_MEDIA_PUSHER);
            }

            // The loaded class needs a public constructor with no parameters, the only one
            // getConstructor() with no types can find. A class that does not extend this
            // MediaPusher fails the cast, and the catch turns that into null too.
            return (MediaPusher) sClassMediaPusher.getConstructor(
                    ).newInstance();

        } catch (Exception e) {
            Logger.e(e, null);
            return null;
        }
    }

    /**
     * Sets the data source object.
     *
     * @param source the MediaSource to use as the data source
     */
    public abstract void setDataSource(MediaSource source) throws
            IllegalStateException, IllegalArgumentException;


    /**
     * Prepares the pusher for pushing, asynchronously.
     * After setting the data source object, you need to call prepareAsync().
     */
    public abstract void prepareAsync() throws IllegalStateException;

    /**
     * Starts to push.
     */
    public abstract void start() throws IllegalStateException;

    /**
     * Stops the pushing.
     */
    public abstract void stop() throws IllegalStateException;

    /**
     * Releases the resources associated with this MediaPusher object.
     */
    public abstract void release();

    /**
     * Interface definition of a callback to be invoked indicating
     * media pusher are ready to push.
     */
    public interface OnPushPreparedListener {

        /**
         * Called when the media source is ready for pushing.
         *
         * @param mediaPusher the MediaPusher that is ready for pushing
         */
        void onPushPrepared(MediaPusher mediaPusher);
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * the file specified by setDataSource is started pushing.
     */
    public interface OnPushingStartListener {

        /**
         * Called when the file is started pushing.
         *
         * @param mediaPusher the MediaPusher is started pushing
         */
        void onPushingStart(MediaPusher mediaPusher);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * warnings and/or errors during push.
     */
    public interface OnPushErrorListener {

        /**
         * Called to indicate an error approached.
         *
         * @param mediaPusher the MediaPusher the error pertains to
         * @param what the type of error that has occurred
         * @param extra an extra code, specific to the error. Typically
         *            implementation dependant.
         * @return True if the method handled the error properly. 
         */
        boolean onPushError(MediaPusher mediaPusher, int what, String extra);
    }

    /**
     * Registers a callback to be invoked when the media pusher are ready
     * to push.
     *
     * @param listener the callback that will be run
     */
    public abstract void setOnPushPreparedListener(
            OnPushPreparedListener listener);

    /**
     * Registers a callback to be invoked when the specified file is started
     * pushing.
     *
     * @param listener the callback that will be run
     */
    public abstract void setOnPushingStartListener(
            OnPushingStartListener listener);

    /**
     * Registers a callback to be invoked when an error occurs during push.
     *
     * @param listener the callback that will be run
     */
    public abstract void setOnPushErrorListener(OnPushErrorListener listener);
}
