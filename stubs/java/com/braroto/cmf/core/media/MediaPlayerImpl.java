/*
 * Stand-in for the media core plug-in's player (a native player and renderer, not rebuilt here).
 * It keeps the state that MediaPlayer's constants describe, stores what is set on it and calls the
 * listeners set on it; it decodes and renders nothing.
 */
package com.braroto.cmf.core.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;

import java.util.Map;

public class MediaPlayerImpl extends MediaPlayer {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private int mState = PLAYER_STATE_IDLE;
    private int mDecoderType;
    private MediaSource mSource;
    private Surface mSurface;
    private SurfaceHolder mHolder;
    private View mView;
    private int mPosition;
    private boolean mLooping;
    private int mAudioSessionId;
    private int mLogLevel;

    private OnPreparedListener mOnPreparedListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnLoadingStartListener mOnLoadingStartListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnDecoderChangedListener mOnDecoderChangedListener;
    private OnDownloadFinishedListener mOnDownloadFinishedListener;
    private OnTrySoftDecoderListener mOnTrySoftDecoderListener;
    private OnVideoRotateListener mOnVideoRotateListener;
    private OnOverloadProtectedListener mOnOverloadProtectedListener;
    private PlayerExpandEventCallback mPlayerExpandEventCallback;

    public MediaPlayerImpl(int decoderType) {
        super(decoderType);
        mDecoderType = decoderType;
    }

    private void checkState(int... allowed) {
        for (int state : allowed) {
            if (mState == state) {
                return;
            }
        }
        throw new IllegalStateException("player state " + mState);
    }

    @Override public int getPlayerState() { return mState; }
    @Override public void setSurface(Surface surface) { mSurface = surface; }
    @Override public void setDisplay(SurfaceHolder holder) { mHolder = holder; }

    @Override
    public String getCdeUrl(MediaSource source) {
        if (source == null || source.getSource() == null) {
            throw new IllegalArgumentException("no source");
        }
        return source.getSource();
    }

    @Override
    public void setDataSource(Context context, MediaSource source, Map<String, String> headers) {
        setDataSource(context, source);
    }

    @Override
    public void setDataSource(Context context, MediaSource source) {
        if (source == null) {
            throw new IllegalArgumentException("no source");
        }
        checkState(PLAYER_STATE_IDLE);
        mSource = source;
        mPosition = source.getPlayPosition();
    }

    @Override
    public void prepare() {
        checkState(PLAYER_STATE_IDLE, PLAYER_STATE_STOPED);
        if (mSource == null) {
            throw new IllegalStateException("no data source");
        }
        mState = PLAYER_STATE_PREPARED;
    }

    /**
     * Becomes PREPARING, then PREPARED on the main thread, where onPrepared is called.
     */
    @Override
    public void prepareAsync() {
        checkState(PLAYER_STATE_IDLE, PLAYER_STATE_STOPED);
        if (mSource == null) {
            throw new IllegalStateException("no data source");
        }
        mState = PLAYER_STATE_PREPARING;
        if (mOnLoadingStartListener != null) {
            mOnLoadingStartListener.onLoadingStart(this);
        }
        // Preparing here finishes on the next main-looper pass without opening anything, so
        // onPrepared always arrives and onError never does. The native player calls onPrepared
        // only once the media is really opened.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mState != PLAYER_STATE_PREPARING) {
                    return;
                }
                mState = PLAYER_STATE_PREPARED;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(MediaPlayerImpl.this);
                }
            }
        });
    }

    @Override
    public void start() {
        checkState(PLAYER_STATE_PREPARED, PLAYER_STATE_PAUSED, PLAYER_STATE_PLAYBACK_COMPLETED, PLAYER_STATE_PLAYING);
        mState = PLAYER_STATE_PLAYING;
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    @Override
    public void stop() {
        checkState(PLAYER_STATE_PREPARED, PLAYER_STATE_PLAYING, PLAYER_STATE_PAUSED, PLAYER_STATE_PLAYBACK_COMPLETED, PLAYER_STATE_STOPED);
        mState = PLAYER_STATE_STOPED;
    }

    @Override
    public void pause() {
        checkState(PLAYER_STATE_PLAYING, PLAYER_STATE_PAUSED);
        mState = PLAYER_STATE_PAUSED;
    }

    @Override public void pauseCache() { }
    @Override public void resumeCache() { }
    @Override public void setWakeMode(Context context, int mode) { }
    @Override public void setScreenOnWhilePlaying(boolean screenOn) { }
    /**
     * Always 0 by 0 in this stub, since nothing is decoded; the native player reports the size of
     * the decoded video.
     */
    @Override public int getVideoWidth() { return 0; }
    @Override public int getVideoHeight() { return 0; }
    @Override public boolean isPlaying() { return mState == PLAYER_STATE_PLAYING; }

    @Override
    public void seekTo(int msec) {
        checkState(PLAYER_STATE_PREPARED, PLAYER_STATE_PLAYING, PLAYER_STATE_PAUSED, PLAYER_STATE_PLAYBACK_COMPLETED);
        mPosition = msec;
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete(this);
        }
    }

    @Override public int getCurrentPosition() { return mPosition; }
    /**
     * Fixed at 0 here, whereas the native player gives the length of the prepared media.
     */
    @Override public int getDuration() { return 0; }
    @Override public int getCacheDuration() { return 0; }

    @Override
    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    @Override
    public void reset() {
        mState = PLAYER_STATE_IDLE;
        mSource = null;
        mPosition = 0;
    }

    @Override
    public boolean suspend() {
        if (mState == PLAYER_STATE_IDLE) {
            return false;
        }
        mState = PLAYER_STATE_SUSPEND;
        return true;
    }

    @Override
    public boolean resume() {
        if (mState != PLAYER_STATE_SUSPEND) {
            return false;
        }
        mState = PLAYER_STATE_PAUSED;
        return true;
    }

    @Override public void setAudioStreamType(int streamtype) { }
    @Override public void setLooping(boolean looping) { mLooping = looping; }
    @Override public boolean isLooping() { return mLooping; }
    /**
     * Volume is dropped in this stub, which plays no audio; the native player applies it to its
     * output.
     */
    @Override public void setVolume(float leftVolume, float rightVolume) { }
    @Override public void setAudioSessionId(int sessionId) { mAudioSessionId = sessionId; }
    @Override public int getAudioSessionId() { return mAudioSessionId; }
    @Override public int getFramesPerSecond() { return 0; }
    @Override public long getDownloadSpeed() { return 0; }
    @Override public void notifySurfaceChanged() { }
    @Override public void setRtspPreferTcp() { }
    @Override public void setParameter(int key, int type, int param) { }
    @Override public void setComponent(int network, long server, long messageQueue, int logSender) { }
    @Override public void setLogLevel(int logLevel) { mLogLevel = logLevel; }

    @Override
    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
        if (mOnDecoderChangedListener != null) {
            mOnDecoderChangedListener.onDecoderChanged(decoderType);
        }
    }

    @Override public int getDecoderType() { return mDecoderType; }
    @Override public void bindView(View view) { mView = view; }
    @Override public void setOnLoadingStartListener(OnLoadingStartListener listener) { mOnLoadingStartListener = listener; }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { mOnVideoSizeChangedListener = listener; }
    @Override public void setOnPreparedListener(OnPreparedListener listener) { mOnPreparedListener = listener; }
    @Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { mOnBufferingUpdateListener = listener; }
    @Override public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { mOnSeekCompleteListener = listener; }
    @Override public void setOnCompletionListener(OnCompletionListener listener) { mOnCompletionListener = listener; }
    @Override public void setOnInfoListener(OnInfoListener listener) { mOnInfoListener = listener; }
    @Override public void setOnErrorListener(OnErrorListener listener) { mOnErrorListener = listener; }
    @Override public void setOnDecoderChangedListener(OnDecoderChangedListener listener) { mOnDecoderChangedListener = listener; }
    @Override public void setOnDownloadFinishedListener(OnDownloadFinishedListener listener) { mOnDownloadFinishedListener = listener; }
    @Override public void setOnTrySoftDecoderListener(OnTrySoftDecoderListener listener) { mOnTrySoftDecoderListener = listener; }
    @Override public void setOnVideoRotateListener(OnVideoRotateListener listener) { mOnVideoRotateListener = listener; }
    @Override public void setOnOverloadProtectedListener(OnOverloadProtectedListener listener) { mOnOverloadProtectedListener = listener; }
    @Override public void setPlayerExpandEventCallback(PlayerExpandEventCallback callback) { mPlayerExpandEventCallback = callback; }
    @Override public void setMaxDelayTime(int maxDelayTime) { }
    @Override public void setCacheWatermark(int start, int resume) { }
    @Override public void setCacheMaxSize(int size) { }
    @Override public void setCachePreSize(int size) { }
}
