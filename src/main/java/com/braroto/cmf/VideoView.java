package com.braroto.cmf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.SurfaceView;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;

import dalvik.system.DexClassLoader;

import java.util.Map;

/**
 * 使用{@link SurfaceView}作为底层显示的VideoView。
 *
 * @hide
 */
public abstract class VideoView extends SurfaceView {

    /**
     * Display mode values 0 to 5, passed to create and changeDisplay; create(Context) uses 0,
     * which is SMART_PARENT.
     */
    public static final int DISPLAY_MODE_SMART_PARENT = 0;

    public static final int DISPLAY_MODE_SCALE_ZOOM = 1;

    public static final int DISPLAY_MODE_MATCH_PARENT = 2;

    public static final int DISPLAY_MODE_ORIGIN_SIZE = 3;

    public static final int DISPLAY_MODE_16_9 = 4;

    public static final int DISPLAY_MODE_4_3 = 5;

    /**
     * The SurfaceView implementation is resolved by this name at runtime, so renaming or moving
     * that class makes create return null.
     */
    private static final String FULL_CLASS_NAME_VIDEO_VIEW =
            "com.braroto.cmf.core.widget.VideoViewImpl";

    /**
     * This cache is separate from TextureVideoView's and is filled only after a successful
     * loadClass; failures leave it null so that a later call retries.
     */
    private static Class<?> sClassVideoView;

    public VideoView(Context context) {
        super(context);
    }

    /**
     * 传入Context.getApplicationContext()
     */
    public static VideoView create(Context context) {
        return create(context, MediaPlayer.DECODER_TYPE_LEC_AUTO, DISPLAY_MODE_SMART_PARENT);
    }

    /**
     * 传入Context.getApplicationContext()
     */
    @SuppressLint("NewApi")
    public static VideoView create(
            Context context, int decoderType, int displayMode) {
        // A null context throws instead of returning null, which keeps caller mistakes apart from
        // plugin loading failures.
        if (context == null) {
            throw new IllegalArgumentException("Illegal context argument.");
        }
        try {
            // Once the class is cached, the plugin loader is no longer consulted; only the
            // reflective construction runs on each call.
            if (sClassVideoView == null) {
                final DexClassLoader dexClassLoader = PluginManager
                        .getDexClassLoader(null);
                // Nothing is cached when the loader is missing, so the next call asks
                // PluginManager again.
                if (dexClassLoader == null) {
                    Logger.e("DexClassLoader is null.");
                    return null;
                }
                sClassVideoView = dexClassLoader
                        .loadClass(FULL_CLASS_NAME_VIDEO_VIEW);
            }
            // The implementation needs a public (Context, int, int) constructor and must extend
            // VideoView. Otherwise the lookup or the cast throws and is caught below.
            return (VideoView) sClassVideoView
                    .getConstructor(Context.class, int.class, int.class)
                    .newInstance(context, decoderType, displayMode);
        } catch (Exception e) {
            // Every reflection or construction failure is logged and turned into null, so callers
            // must check the result for null.
            Logger.e(e, null);
            return null;
        }
    }

    /**
     * 获取底部默认控制栏
     *
     * @param addView 是否添加到当前容器中
     */
    public abstract void useDefaultControlView(boolean addView);

    /**
     * 设置音量 .
     *
     * @param left  以指定的value乘以当前的左声道音量
     * @param right 以指定的value乘以当前的右声道音量
     */
    public abstract void setVolume(float left, float right);

    /**
     * 设置是否循环播放.
     *
     * @param looping 如果为ture,则循环播放，否则单次播放.
     */
    public abstract void setLooping(boolean looping);

    /**
     * 配置视频源：视频路径和播放器标题.
     */
    public abstract void setVideoSource(MediaSource videoSource,
                                        Map<String, String> headers);

    /**
     * 配置视频源：视频路径和播放器标题.
     */
    public abstract void setVideoSource(MediaSource videoSource);

    /**
     * 切换视频源：视频路径和播放器标题.
     */
    public abstract void switchVideoSource(MediaSource videoSource);

    /**
     * 停止播放
     */
    public abstract void stopPlayback();

    /**
     * 开始播放
     */
    public abstract void start();

    /**
     * 暂停播放
     */
    public abstract void pause();

    /**
     * 暂停缓存(不直接暂停，除非缓存接近播放位置).
     */
    public abstract void pauseCache();

    /**
     * 恢复缓存 (不直接恢复，除非缓存接近播放位置).
     */
    public abstract void resumeCache();

    /**
     * 恢复播放(从当前位置开始播放).
     */
    public abstract void resume();

    /**
     * 中止播放(播放位置变为0).
     */
    public abstract void suspend();

    /**
     * 跳到指定位置进行播放.
     * <p/>
     * 需要尽量更接近 "key frame" 可能因为文件在需要随机访问所以直到几秒钟后.
     *
     * @param millis 毫秒数.
     */
    public abstract void seekTo(int millis);

    /**
     * @return 视频长度 (单位：毫秒).
     */
    public abstract int getDuration();

    /**
     * @return 当前缓存长度(单位：毫秒)
     */
    public abstract int getCacheDuration();

    /**
     * @return 当前播放位置 (单位：毫秒).
     */
    public abstract int getCurrentPosition();

    /**
     * @return 当前总缓存比(在0到100)
     */
    public abstract int getBufferPercentage();

    /**
     * Get the audio session id for the player used by this VideoView. This can
     * be used to apply audio effects to the audio track of a video.
     *
     * @return 成功返回audio session,失败 0.
     */
    public abstract int getAudioSessionId();

    /**
     * @return 视频的宽度.
     */
    public abstract int getVideoWidth();

    /**
     * @return 视频的高度.
     */
    public abstract int getVideoHeight();

    /**
     * @return 每秒显示的帧数.
     */
    public abstract int getFramesPerSecond();

    /**
     * @return 当前使用的显示模式.
     */
    public abstract int getDisplayMode();

    /**
     * @return 当前的解码器类型.
     */
    public abstract int getDecoderType();

    /**
     * Utility function to compute the size of VideoView apart from display mode
     *
     * @return 根据当前的显示模式来调整播放的宽度或高度.
     */
    public abstract int resolveAdjustedSize(int desiredSize, int measureSpec);

    /**
     * 获取当前的下载的速度 (byte/s)
     * <p/>
     * 如果超过1秒不调用这个方法, 下一次可能是不准确的.
     */
    public abstract long getDownloadSpeed();

    /**
     * 改变播放时的显示模式.
     *
     * @param mode 模式
     * @return 如果切换成功或者没有改变返回true，如果失败返回false.
     */
    public abstract boolean changeDisplay(int mode);

    /**
     * 切换解码器
     */
    public abstract boolean switchDecoder(int decoderType);

    /**
     * @return 如果正在播放返回true.
     */
    public abstract boolean isPlaying();

    /**
     * @return 如果支持循环播放返回true.
     */
    public abstract boolean isLooping();

    /**
     * 监听:进入正常播放过程 (包括播放，暂停)时的(加载视频，缓存等).
     * <p/>
     * 注意：不包括在暂停后的缓存.
     */
    public abstract void setOnLoadingStartListener(
            MediaPlayer.OnLoadingStartListener listener);

    /**
     * 异步缓存（缓存完成前）
     */
    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    /**
     * setOnBufferingUpdateListener
     */
    public abstract void setOnBufferingUpdateListener(
            MediaPlayer.OnBufferingUpdateListener listener);

    /**
     * seek完成后的监听
     * <p/>
     * To be able to use a listener like this, don't forget to seek in another thread.
     */
    public abstract void setOnSeekCompleteListener(
            MediaPlayer.OnSeekCompleteListener listener);

    /**
     * setOnCompletionListener
     */
    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    /**
     * setOnInfoListener
     */
    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    /**
     * setOnErrorListener
     */
    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    /**
     * 解码器变化时回调
     */
    public abstract void setOnDecoderChangedListener(
            MediaPlayer.OnDecoderChangedListener listener);

    /**
     * 尝试使用软解回调
     */
    public abstract void setOnTrySoftDecoderListener(
            MediaPlayer.OnTrySoftDecoderListener listener);

    /**
     * 当前的视频缓存完成时回调 .
     */
    public abstract void setOnDownloadFinishedListener(
            MediaPlayer.OnDownloadFinishedListener listener);

    /**
     * 过载保护警告回调
     */
    public abstract void setOnOverloadProtectedListener(
            MediaPlayer.OnOverloadProtectedListener listener);

}
