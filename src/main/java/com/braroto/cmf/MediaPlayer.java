package com.braroto.cmf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.util.Map;

/**
 * The MediaPlayer class is used to control playback of audio/video files and streams.<br>
 * <br>
 * Playing media stream from an URL is illustrated below
 *
 * <pre>
 * MediaPlayer mediaPlayer = MediaPlayer.create();
 * mediaPlayer.setDisplay(surfaceHolder);
 * mediaPlayer.setDataSource(context, source);
 * mediaPlayer.prepare();
 * mediaPlayer.start();
 * </pre>
 *
 */
public abstract class MediaPlayer {

    /**
     * LetvPlayer decoding, decoder chosen automatically.
     */
    public static final int DECODER_TYPE_LEC_AUTO = 0;

    /**
     * LetvPlayer software decoding.
     */
    public static final int DECODER_TYPE_LEC_SOFT = 1;

    /**
     * System hard decoding.
     */
    public static final int DECODER_TYPE_SYS_HARD = 2;

    /**
     * getPlayerState() returns one of these values. ERROR is the only negative one; the rest run
     * from IDLE = 0 to SUSPEND = 7.
     */
    public static final int PLAYER_STATE_ERROR = -1;
    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PREPARING = 1;
    public static final int PLAYER_STATE_PREPARED = 2;
    public static final int PLAYER_STATE_PLAYING = 3;
    public static final int PLAYER_STATE_PAUSED = 4;
    public static final int PLAYER_STATE_STOPED = 5;
    public static final int PLAYER_STATE_PLAYBACK_COMPLETED = 6;
    public static final int PLAYER_STATE_SUSPEND = 7;

    public static final int PARAMETER_LECPLAYER_USE_AUDIO_TRACK = 11;

    /**
     * Levels are distinct powers of two, doubling from DEBUG = 1 to FATAL = 16.
     */
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARNING = 4;
    public static final int LOG_LEVEL_ERROR = 8;
    public static final int LOG_LEVEL_FATAL = 16;

    /**
     * Must name the implementation class inside the plugin exactly. If it does not match,
     * loadClass throws and create() returns null.
     */
    private static final String FULL_CLASS_NAME_MEDIA_PLAYER = "com.braroto.cmf.core.media.MediaPlayerImpl";
    /**
     * Null until the first successful load in create(). Once set, it keeps the loaded class for
     * the life of the process and is never cleared.
     */
    private static Class<?> sClassMediaPlayer = null;

    /**
     * Unknown info.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    /**
     * Video rendering has started.
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * Called to indicate the video is freezing(video track lagging).
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /**
     * Buffering has started.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    /**
     * Called to indicate the video is playing(buffering complete).
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /**
     * Called to indicate the playing network speed.
     */
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    /**
     * Called to indicate the buffering percent.
     */
    public static final int MEDIA_INFO_BUFFERING_PERCENT = 704;

    /**
     * The media is badly interleaved.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * the player observe the input mediaSource cann't seek.
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /**
     * the observe the mediaSource metadata update finished.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * the player observer the unsupported subtitle.
     */
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;

    /**
     * the player observe subtitle timedout.
     */
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

    /**
     * Unspecified error.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * Media server died.
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;

    /**
     * The media is not valid for progressive playback.
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * LetvPlayer inner unknown error.
     */
    public static final int MEDIA_ERROR_LECPLAYER_UNKNOWN = 200;

    /**
     * LetvPlayer prepare error.
     */
    public static final int MEDIA_ERROR_LECPLAYER_PREPARE = 201;

    /**
     * LetvPlayer decoder error.
     */
    public static final int MEDIA_ERROR_LECPLAYER_DECODER = 202;

    /**
     * LetvPlayer render error.
     */
    public static final int MEDIA_ERROR_LECPLAYER_OUTPUT = 203;

    /**
     * Some operation timed out.
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    /**
     * File or network related operation errors.
     */
    public static final int MEDIA_ERROR_IO = -1004;

    /**
     * Bitstream is not conforming to the related coding standard or file
     * spec.
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;

    /**
     * Bitstream is conforming to the related coding standard or file spec,
     * but the media framework does not support the feature.
     */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * System error
     */
    public static final int MEDIA_ERROR_SYSTEM = 0x80000000;

    public static final int EXPAND_EVENT_LETV_PRIVATE = 12;

    /**
     * Constructs a MediaPlayer object.
     *
     * @param decoderType The decoderType the player using.
     */
    public MediaPlayer(int decoderType) {
    }

    /**
     * eventData is typed Object, so a handler must check its runtime type before casting it for a
     * given eventCode. Registered with setPlayerExpandEventCallback.
     */
    public interface PlayerExpandEventCallback {

        /**
         * player event callback.
         * 
         * @param player
         *            The event is associated with the player
         * @param eventCode
         *            player event code
         * @param eventData
         *            player event data
         * @return event is intercepted;true,intercept;false,return;
         */
        public boolean expandEventCallback(MediaPlayer player, int eventCode, Object eventData);
    }

    /**
     * get an MediaPlayer object.
     * 
     * @return return a MediaPlayer
     */
    public static MediaPlayer create() {
        // Same as create(DECODER_TYPE_LEC_AUTO).
        return create(DECODER_TYPE_LEC_AUTO);
    }

    /**
     * get an MediaPlayer object.
     *
     * @param decoderType The decoderType the player using.
     * @return a MediaPlayer
     */
    @SuppressLint("NewApi")
    public static MediaPlayer create(int decoderType) {
        // Every failure here ends in a null return instead of an exception: no class loader, class
        // not found, no matching constructor, a throwing constructor or a bad cast. Callers must
        // check the result for null.
        try {
            // The class is looked up once per process and then reused, so only the first
            // successful call goes through the plugin loader. Each call still builds a new
            // instance.
            if (sClassMediaPlayer == null) {
                // Unlike MediaService, which passes its application context, this call passes
                // null.
                DexClassLoader dexClassLoader = PluginManager.getDexClassLoader(null);
                if (null == dexClassLoader) {
                    Logger.e("DexClassLoader is null.");
                    // Nothing is cached on this path either, so a later call repeats the class
                    // loader lookup.
                    return null;
                }
                // The cache is written only after loadClass succeeds, so a failed load leaves it
                // null and the next create() tries again.
                sClassMediaPlayer = dexClassLoader.loadClass(FULL_CLASS_NAME_MEDIA_PLAYER);
            }

            // The loaded class needs a public constructor taking exactly one int, since
            // getConstructor only finds public ones. The decoder type passed to create goes
            // straight to it. If the class does not extend this MediaPlayer, the cast throws
            // ClassCastException, which the catch below also turns into null.
            return (MediaPlayer) sClassMediaPlayer.getConstructor(
                    int.class).newInstance(decoderType);

        } catch (Exception e) {
            Logger.e(e, null);
            return null;
        }
    }

    /**
     * 
     * @return Returns the current state of the MediaPlayer in the integer
     *         format.
     */
    public abstract int getPlayerState();

    public abstract void setSurface(Surface surface);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract String getCdeUrl(MediaSource source)
            throws IllegalArgumentException;

    public abstract void setDataSource(Context context, MediaSource source,
            Map<String, String> headers) throws IllegalStateException,
            IOException, IllegalArgumentException, SecurityException;

    public abstract void setDataSource(Context context, MediaSource source)
            throws IllegalStateException, IOException,
            IllegalArgumentException, SecurityException;

    /**
     * Prepares the player for playback, synchronously.
     * <P>
     * After setting the datasource and the display surface, you need to either
     * call prepare() or prepareAsync(). For streams, you should call
     * prepareAsync(), which returns immediately, rather than blocking until
     * enough data has been buffered.<br>
     */
    public abstract void prepare() throws IllegalStateException, IOException;

    /**
     * Prepares the player for playback, asynchronously.
     * <P>
     * After setting the datasource and the display surface, you need to either
     * call prepare() or prepareAsync(). For streams, you should call
     * prepareAsync(), which returns immediately, rather than blocking until
     * enough data has been buffered.
     */
    public abstract void prepareAsync() throws IllegalStateException;

    /**
     * Starts or resumes playback.
     */
    public abstract void start() throws IllegalStateException;

    /**
     * Stops playback.
     */
    public abstract void stop() throws IllegalStateException;

    /**
     * Pauses playback.
     * <P>
     * Call {@link #start()} to resume.
     */
    public abstract void pause() throws IllegalStateException;

    /**
     * Pauses download cache of the playback.
     */
    public abstract void pauseCache();

    /**
     * Resumes download of the playback.
     */
    public abstract void resumeCache();

    /**
     * @param context The Context for playback which includes the life cycle of
     *            activity.
     * @param mode the mode
     */
    public abstract void setWakeMode(Context context, int mode);

    /**
     * Control screen dimmer.
     *
     * @param screenOn true - The screen will turns on when playing the video.
     *            false - The screen will not turn on.
     */
    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * Returns the width of the video.
     *
     * @return the width of the video, or 0 if there is no video,no display, or
     *         the width has not been determined yet. The
     *         OnVideoSizeChangedListener can be registered via
     *         setOnVideoSizeChangedListener(OnVideoSizeChangedListener) to
     *         provide a notification when the width is available.
     */
    public abstract int getVideoWidth();

    /**
     * Returns the height of the video.
     *
     * @return the height of the video, or 0 if there is no video,no display, or
     *         the height has not been determined yet. The
     *         OnVideoSizeChangedListener can be registered via
     *         setOnVideoSizeChangedListener(OnVideoSizeChangedListener) to
     *         provide a notification when the height is available.
     */
    public abstract int getVideoHeight();

    /**
     * Checks whether the MediaPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    public abstract boolean isPlaying() throws IllegalStateException;

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    public abstract void seekTo(int msec) throws IllegalStateException;

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    public abstract int getCurrentPosition();

    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds
     */
    public abstract int getDuration();

    public abstract int getCacheDuration();

    /**
     * Releases resources associated with this MediaPlayer object.
     */
    public abstract void release();

    /**
     * Resets the MediaPlayer to its uninitialized state. After calling this
     * method, you will have to initialize it again by setting the data source
     * and calling prepare().
     */
    public abstract void reset();

    /**
     * Suspend player, the system may release resources,recommend when the app
     * is in the background call.
     * 
     * @return whether has been successfully suspended
     */
    public abstract boolean suspend();

    /**
     * Resume player,rebuild/rebind the hardware resources; then call start to
     * resume play.
     *
     * @return Whether has been successfully resumed
     */
    public abstract boolean resume();

    /**
     * Sets the audio stream type for this MediaPlayer.
     * 
     * @see android.media.AudioManager
     * @param streamtype the audio stream type
     */
    public abstract void setAudioStreamType(int streamtype);

    /**
     * Sets the player to be looping or non-looping.
     *
     * @param looping whether to loop or not
     */
    public abstract void setLooping(boolean looping);

    /**
     * Checks whether the MediaPlayer is looping or non-looping.
     *
     * @return true if the MediaPlayer is currently looping, false otherwise
     */
    public abstract boolean isLooping();

    /**
     * Sets the volume of the playback.
     *
     * @param leftVolume left volume value (0.0 to 1.0)
     * @param rightVolume right volume value (0.0 to 1.0)
     */
    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract void setAudioSessionId(int sessionId)
            throws IllegalStateException, IllegalArgumentException;

    public abstract int getAudioSessionId();

    public abstract int getFramesPerSecond();

    /**
     * get the network download speed
     * 
     * @return the download speed
     */
    public abstract long getDownloadSpeed();

    /**
     * notify surface has changed
     */
     public abstract void notifySurfaceChanged();

    public abstract void setRtspPreferTcp();

    public abstract void setParameter(int key, int type, int param);

    public abstract void setComponent(int network, long server,
            long messageQueue, int logSender);

    public abstract void setLogLevel(int logLevel);

    /**
     * set decoder type.
     * @param decoderType The decoderType the player using
     */
    public abstract void setDecoderType(int decoderType);

    /**
     * get decoder type.
     * @return The decoderType the player using
     */
    public abstract int getDecoderType();

    /**
     * bind view for video rendering.
     * 
     * @param view view for video rendering
     */
    public abstract void bindView(View view);

    /**
     * Called to indicate an info or a warning.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         * @param mediaPlayer the MediaPlayer the info pertains to.
         * @param what Type of info or warning.
         * @param extra An extra code, specific to the info. Typically implementation dependant.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(MediaPlayer mediaPlayer, int what, long extra);
    }

    /**
     * decoder type changed callback listener.
     *
     */
    public interface OnDecoderChangedListener {
        /**
         * the decoder has changed, callback to the user.
         * @param type The new decoder type
         *
         * <pre>
         * value can be
         *  {@link #DECODER_TYPE_LEC_AUTO},
         *  {@link #DECODER_TYPE_LEC_SOFT},
         *  {@link #DECODER_TYPE_SYS_HARD}
         * </pre>
         */
        void onDecoderChanged(int type);
    }

    public interface OnBufferingUpdateListener {
        /**
         * notify that the buffer information
         * @param mp MediaPlayer which has buffered
         * @param percent the buffer percent of all
         */
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /**
     * media download finished callback.
     */
    public interface OnDownloadFinishedListener {
        /**
         * the media has download finish,recommend change to MediaPlayer.
         */
        void onDownloadFinished();
    }

    /**
     * openHardwareDecoderFailures counts the failed attempts to open the hardware decoder.
     * Registered with setOnTrySoftDecoderListener.
     */
    public interface OnTrySoftDecoderListener {
        /**
         * try to open hardware decoder failed,so notify user
         * @param openHardwareDecoderFailures the number of the hardware decoder failures
         */
        void onTrySoftDecoder(int openHardwareDecoderFailures);
    }

    /**
     * When the video width or height changed, the callback notify
     */
    public interface OnVideoSizeChangedListener {
        /**
         * Called to notify the client of video size change.
         * @param mp the MediaPlayer use
         * @param width video resolution width
         * @param height video resolution height
         */
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    /**
     * Called to indicate mediaPlayer are ready to play.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp the MediaPlayer that is ready for playback
         */
        void onPrepared(MediaPlayer mp);
    }

    /**
     * Called to indicate the video is rotate.
     *
     */
    public interface OnVideoRotateListener {
        /**
         * Called to notify the client video is rotate.
         * @param rotateInfo The angle at which video rotate
         */
        void onVideoRotate(int rotateInfo);
    }

    /**
     * Registered with setOnOverloadProtectedListener. The callback gets the current play time as
     * an int and answers with a boolean.
     */
    public interface OnOverloadProtectedListener {
        public boolean onOverloadProtected(
                int currentPlayTime);
    }

    /**
     * register a MediaPlayer callback to receive notification of playback started.
     * @param listener the callback that will notify
     */
    public abstract void setOnLoadingStartListener(OnLoadingStartListener listener);

    /**
     * Register a MediaPlayer callback to receive video size changes.
     * @param listener the callback that will notify
     */
    public abstract void setOnVideoSizeChangedListener(
            OnVideoSizeChangedListener listener);

    /**
     * Register a MediaPlayer callback to receive on prepared.
     * @param listener the callback that will notify
     */
    public abstract void setOnPreparedListener(OnPreparedListener listener);

    /**
     * Register a MediaPlayer callback to receive buffer changes.
     * @param listener the callback that will notify
     */
    public abstract void setOnBufferingUpdateListener(
            OnBufferingUpdateListener listener);

    /**
     * Register a MediaPlayer callback to receive seek complete changes.
     * @param listener the callback that will notify
     */
    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * Register a MediaPlayer callback to receive mediaSource end.
     * @param listener the callback that will notify
     */
    public abstract void setOnCompletionListener(OnCompletionListener listener);

    /**
     * Register a MediaPlayer callback to receive some warnings or errors.
     * @param listener the callback that will notify
     */
    public abstract void setOnInfoListener(OnInfoListener listener);

    /**
     * Register a MediaPlayer callback to receive some error.
     * @param listener the callback that will notify
     */
    public abstract void setOnErrorListener(OnErrorListener listener);

    /**
     * Register a MediaPlayer callback to receive decoder change.
     * @param listener the callback that will notify
     */
    public abstract void setOnDecoderChangedListener(
            OnDecoderChangedListener listener);

    /**
     * Register a MediaPlayer callback to receive download finished.
     * @param listener the callback that will notify
     */
    public abstract void setOnDownloadFinishedListener(
            OnDownloadFinishedListener listener);

    public abstract void setOnTrySoftDecoderListener(
            OnTrySoftDecoderListener listener);

    /**
     * Register a MediaPlayer callback to receive video rotate notification.
     * @param listener the callback that will notify
     */
    public abstract void setOnVideoRotateListener(OnVideoRotateListener listener);

    public abstract void setOnOverloadProtectedListener(
            OnOverloadProtectedListener listener);

    /**
     * Register a MediaPlayer callback to receive expand event callback notification.
     * @param callback the callback that will notify
     */
    public abstract void setPlayerExpandEventCallback(
            PlayerExpandEventCallback callback);

    public abstract void setMaxDelayTime(int maxDelayTime);

    public abstract void setCacheWatermark(int start, int resume);

    public abstract void setCacheMaxSize(int size);

    public abstract void setCachePreSize(int size);

    /**
     * Called when the end of a media source has been reached during playback.
     */
    public interface OnCompletionListener {

        /**
         * Called when the end of a media source has been reached during
         * playback.
         *
         * @param mp the MediaPlayer that reached the end of the file
         */
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Called to indicate an error approached.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate mediaPlayer have an error.
         *
         * @param mp the MediaPlayer the error pertains to
         * @param what the type of error that has occurred:
         * <ul>
         * <li> {@link MediaPlayer#MEDIA_ERROR_UNKNOWN}
         * <li> {@link MediaPlayer#MEDIA_ERROR_SERVER_DIED}
         * <li> {@link MediaPlayer#MEDIA_ERROR_TIMED_OUT}
         * <li> {@link MediaPlayer#MEDIA_ERROR_IO}
         * </ul>
         * @param extra an extra code, specific to the error.
         * Typically implementation dependant.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(MediaPlayer mp, int what, String extra);
    }

    /**
     * Interface definition of a callback to be invoked indicating the
     * completion of a seek operation.
     */
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the MediaPlayer that issued the seek operation
         */
        public void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Called when playback has just started.
     */
    public interface OnLoadingStartListener {
        /**
         * Called when just start playback.
         *
         * @param mp the MediaPlayer has been started
         */
        public void onLoadingStart(MediaPlayer mp);
    }

}
