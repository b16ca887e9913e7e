package com.braroto.cmf;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.view.TextureView;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;

import dalvik.system.DexClassLoader;

import java.util.Map;

/**
 * 使用 {@link TextureView} 作为底层显示的 VideoView。
 *
 * @hide
 */
@TargetApi(14)
public abstract class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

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
     * The implementation is looked up by this name through the plugin class loader, so renaming or
     * moving it makes create return null.
     */
    private static final String FULL_CLASS_NAME_VIDEO_VIEW =
            "com.braroto.cmf.core.widget.TextureVideoViewImpl";

    /**
     * This is set only after loadClass succeeds, so a missing loader or a failed load leaves it
     * null and the next create tries again.
     */
    private static Class<?> sClassVideoView;

    public TextureVideoView(Context context) {
        super(context);
    }

    /**
     * 传入Context.getApplicationContext()
     */
    public static TextureVideoView create(Context context) {
        return create(context, MediaPlayer.DECODER_TYPE_LEC_AUTO, DISPLAY_MODE_SMART_PARENT);
    }

    /**
     * 传入Context.getApplicationContext()
     */
    @SuppressLint("NewApi")
    public static TextureVideoView create(
            Context context, int decoderType, int displayMode) {
        // A null context throws instead of returning null, which keeps caller mistakes apart from
        // plugin loading failures.
        if (context == null) {
            throw new IllegalArgumentException("Illegal context argument.");
        }
        try {
            // The plugin loader is consulted only until the class has loaded once. After that each
            // call only builds a new instance by reflection.
            if (sClassVideoView == null) {
                final DexClassLoader dexClassLoader = PluginManager
                        .getDexClassLoader(null);
                if (dexClassLoader == null) {
                    Logger.e("DexClassLoader is null.");
                    return null;
                }
                sClassVideoView = dexClassLoader
                        .loadClass(FULL_CLASS_NAME_VIDEO_VIEW);
            }
            // The implementation needs a public (Context, int, int) constructor, because
            // getConstructor finds only public ones. It must also extend this class, or the cast
            // fails.
            return (TextureVideoView) sClassVideoView
                    .getConstructor(Context.class, int.class, int.class)
                    .newInstance(context, decoderType, displayMode);
        } catch (Exception e) {
            // A class not found, a missing constructor, a constructor that throws or a failed cast
            // all end up logged and return null, so callers must check for null.
            Logger.e(e, null);
            return null;
        }
    }

    /**
     * 获取底部默认控制栏
     *
     * @param toAdd 是否添加到当前容器中
     */
    public abstract void useDefaultControlView(boolean toAdd);

    /**
     * 设置音量.
     *
     * @param left  左声道以指定的value乘以当前的音量
     * @param right 右声道以指定的value乘以当前的音量
     */
    public abstract void setVolume(float left, float right);

    /**
     * 设置循环播放.
     *
     * @param looping 如果为ture,则循环播放，否则为单次播放.
     */
    public abstract void setLooping(boolean looping);

    /**
     * 配置视频源: 视频路径和播放器标题.
     */
    public abstract void setVideoSource(MediaSource videoSource,
                                        Map<String, String> headers);

    /**
     * 配置视频源: 视频路径和播放器标题.
     */
    public abstract void setVideoSource(MediaSource videoSource);

    /**
     * 切换视频源: 视频路径和播放器标题.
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
     * 暂停缓存(不直接暂停播放，除非缓冲接近当前播放位置)
     */
    public abstract void pauseCache();

    /**
     * 恢复缓存(不直接恢复播放，除非缓冲接近当前播放位置)
     */
    public abstract void resumeCache();

    /**
     * 恢复播放(从当前位置播放)
     */
    public abstract void resume();

    /**
     * 中止播放(播放位置变化为0)
     */
    public abstract void suspend();

    /**
     * 跳到指定位置播放. 尽可能的跳到最近的 "key frame" , 可能会花几秒钟，因为还需要随机访问文件.
     *
     * @param millis 毫秒
     */
    public abstract void seekTo(int millis);

    /**
     * 得到视频时长
     *
     * @return 毫秒
     */
    public abstract int getDuration();

    /**
     * 得当前缓存时长
     *
     * @return 毫秒
     */
    public abstract int getCacheDuration();

    /**
     * 得当前播放位置
     *
     * @return 毫秒
     */
    public abstract int getCurrentPosition();

    /**
     * 得当前缓存比率
     *
     * @return 缓存百分比[0-100]
     */
    public abstract int getBufferPercentage();

    /**
     * Get the audio session id for the player used by this VideoView. This can
     * be used to apply audio effects to the audio track of a video.
     *
     * @return The audio session, or 0 if there was an error.
     */
    public abstract int getAudioSessionId();

    /**
     * 得到视频分辨率的宽度
     *
     * @return 宽度
     */
    public abstract int getVideoWidth();

    /**
     * 得到视频分辨率的高度
     *
     * @return 高度
     */
    public abstract int getVideoHeight();

    /**
     * 得到每秒帧率
     */
    public abstract int getFramesPerSecond();

    /**
     * 得到当前显示模式
     */
    public abstract int getDisplayMode();

    /**
     * 得到当前使用的解码器
     */
    public abstract int getDecoderType();

    /**
     * 调整宽高通过当前显示模式.
     *
     * @return 当前显示模式的宽或高.
     */
    public abstract int resolveAdjustedSize(int desiredSize, int measureSpec);

    /**
     * 获取当前速度, 单位：字节/秒
     * <p>
     * 如果超过了1一秒钟没调用这个方法，下次获取的速度可能会不准确
     *
     * @return byte/s
     */
    public abstract long getDownloadSpeed();

    /**
     * 改变播放时的显示模式
     *
     * @param displayMode 模式
     * @return 如果切换成功或者没改变返回true，失败返回false
     */
    public abstract boolean changeDisplay(int displayMode);

    /**
     * 切换解码器
     */
    public abstract boolean switchDecoder(int decoderType);

    public abstract boolean isPlaying();

    public abstract boolean isLooping();

    /**
     * 进入正常播放过程 (包括播放,暂停)时的监听(加载视频，缓存等)，
     * 暂停后缓存时不触发
     */
    public abstract void setOnLoadingStartListener(
            MediaPlayer.OnLoadingStartListener listener);

    /**
     * 异步加载后的监听（缓存前）
     */
    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    /**
     * setOnBufferingUpdateListener
     */
    public abstract void setOnBufferingUpdateListener(
            MediaPlayer.OnBufferingUpdateListener listener);

    /**
     * seek完成后的监听
     * <p>
     * 不能跨线程调用seekTo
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
     * 当前的视频缓存完成时回调.
     */
    public abstract void setOnDownloadFinishedListener(
            MediaPlayer.OnDownloadFinishedListener listener);

    /**
     * 过载保护回调
     */
    public abstract void setOnOverloadProtectedListener(
            MediaPlayer.OnOverloadProtectedListener listener);

}
