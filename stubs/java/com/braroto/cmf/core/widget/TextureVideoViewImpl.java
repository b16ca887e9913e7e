/*
 * Stand-in for the media core plug-in's TextureVideoView (a renderer, not rebuilt here). It drives a
 * stand-in player with the source set on it and keeps its display state; it draws nothing.
 */
package com.braroto.cmf.core.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.TextureVideoView;
import com.braroto.cmf.core.media.MediaPlayerImpl;

import java.util.Map;

public class TextureVideoViewImpl extends TextureVideoView {

    private final MediaPlayerImpl mPlayer;
    private int mDisplayMode;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    public TextureVideoViewImpl(Context context, int decoderType, int displayMode) {
        super(context);
        mPlayer = new MediaPlayerImpl(decoderType);
        mDisplayMode = displayMode;
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                mp.start();
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The stub player only stores this surface and draws nothing into it, unlike the plug-in's
        // renderer, which shows the video there.
        mPlayer.setSurface(new Surface(surface));
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mPlayer.setSurface(null);
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    @Override public void useDefaultControlView(boolean addView) { }
    @Override public void setVolume(float left, float right) { mPlayer.setVolume(left, right); }
    @Override public void setLooping(boolean looping) { mPlayer.setLooping(looping); }
    @Override public void setVideoSource(MediaSource videoSource, Map<String, String> headers) { setVideoSource(videoSource); }

    /**
     * Prepares the source; playback starts once it is prepared.
     */
    @Override
    public void setVideoSource(MediaSource videoSource) {
        mPlayer.reset();
        mPlayer.setDataSource(getContext(), videoSource);
        mPlayer.prepareAsync();
    }

    @Override public void switchVideoSource(MediaSource videoSource) { setVideoSource(videoSource); }
    @Override public void stopPlayback() { mPlayer.release(); }
    @Override public void start() { mPlayer.start(); }
    @Override public void pause() { mPlayer.pause(); }
    @Override public void pauseCache() { mPlayer.pauseCache(); }
    @Override public void resumeCache() { mPlayer.resumeCache(); }
    @Override public void resume() { mPlayer.resume(); }
    @Override public void suspend() { mPlayer.suspend(); }
    @Override public void seekTo(int millis) { mPlayer.seekTo(millis); }
    @Override public int getDuration() { return mPlayer.getDuration(); }
    @Override public int getCacheDuration() { return mPlayer.getCacheDuration(); }
    @Override public int getCurrentPosition() { return mPlayer.getCurrentPosition(); }
    /**
     * Always 0 here because nothing is loaded; the plug-in's view reports how much of the stream
     * it has buffered.
     */
    @Override public int getBufferPercentage() { return 0; }
    @Override public int getAudioSessionId() { return mPlayer.getAudioSessionId(); }
    @Override public int getVideoWidth() { return mPlayer.getVideoWidth(); }
    @Override public int getVideoHeight() { return mPlayer.getVideoHeight(); }
    @Override public int getFramesPerSecond() { return mPlayer.getFramesPerSecond(); }
    @Override public int getDisplayMode() { return mDisplayMode; }
    @Override public int getDecoderType() { return mPlayer.getDecoderType(); }
    @Override public int resolveAdjustedSize(int desiredSize, int measureSpec) { return getDefaultSize(desiredSize, measureSpec); }
    @Override public long getDownloadSpeed() { return mPlayer.getDownloadSpeed(); }

    @Override
    public boolean changeDisplay(int mode) {
        mDisplayMode = mode;
        return true;
    }

    @Override
    public boolean switchDecoder(int decoderType) {
        mPlayer.setDecoderType(decoderType);
        return true;
    }

    @Override public boolean isPlaying() { return mPlayer.isPlaying(); }
    @Override public boolean isLooping() { return mPlayer.isLooping(); }
    @Override public void setOnLoadingStartListener(MediaPlayer.OnLoadingStartListener listener) { mPlayer.setOnLoadingStartListener(listener); }
    @Override public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { mOnPreparedListener = listener; }
    @Override public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) { mPlayer.setOnBufferingUpdateListener(listener); }
    @Override public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) { mPlayer.setOnSeekCompleteListener(listener); }
    @Override public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) { mPlayer.setOnCompletionListener(listener); }
    @Override public void setOnInfoListener(MediaPlayer.OnInfoListener listener) { mPlayer.setOnInfoListener(listener); }
    @Override public void setOnErrorListener(MediaPlayer.OnErrorListener listener) { mPlayer.setOnErrorListener(listener); }
    @Override public void setOnDecoderChangedListener(MediaPlayer.OnDecoderChangedListener listener) { mPlayer.setOnDecoderChangedListener(listener); }
    @Override public void setOnTrySoftDecoderListener(MediaPlayer.OnTrySoftDecoderListener listener) { mPlayer.setOnTrySoftDecoderListener(listener); }
    @Override public void setOnDownloadFinishedListener(MediaPlayer.OnDownloadFinishedListener listener) { mPlayer.setOnDownloadFinishedListener(listener); }
    @Override public void setOnOverloadProtectedListener(MediaPlayer.OnOverloadProtectedListener listener) { mPlayer.setOnOverloadProtectedListener(listener); }
}
