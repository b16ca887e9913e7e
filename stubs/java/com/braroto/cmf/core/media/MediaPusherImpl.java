/*
 * Stand-in for the media core plug-in's stream pusher (not rebuilt here). It keeps its state and
 * calls its listeners; it captures and sends nothing.
 */
package com.braroto.cmf.core.media;

import com.braroto.cmf.MediaPusher;
import com.braroto.cmf.MediaSource;

public class MediaPusherImpl extends MediaPusher {

    private MediaSource mSource;
    private boolean mPrepared;
    private boolean mPushing;
    private OnPushPreparedListener mOnPushPreparedListener;
    private OnPushingStartListener mOnPushingStartListener;
    private OnPushErrorListener mOnPushErrorListener;

    public MediaPusherImpl() {
    }

    @Override
    public void setDataSource(MediaSource source) {
        if (source == null) {
            throw new IllegalArgumentException("no source");
        }
        mSource = source;
    }

    @Override
    public void prepareAsync() {
        if (mSource == null) {
            throw new IllegalStateException("no data source");
        }
        mPrepared = true;
        if (mOnPushPreparedListener != null) {
            mOnPushPreparedListener.onPushPrepared(this);
        }
    }

    @Override
    public void start() {
        if (!mPrepared) {
            throw new IllegalStateException("not prepared");
        }
        mPushing = true;
        if (mOnPushingStartListener != null) {
            mOnPushingStartListener.onPushingStart(this);
        }
    }

    @Override
    public void stop() {
        mPushing = false;
    }

    @Override
    public void release() {
        mPushing = false;
        mPrepared = false;
        mSource = null;
    }

    @Override public void setOnPushPreparedListener(OnPushPreparedListener listener) { mOnPushPreparedListener = listener; }
    @Override public void setOnPushingStartListener(OnPushingStartListener listener) { mOnPushingStartListener = listener; }
    @Override public void setOnPushErrorListener(OnPushErrorListener listener) { mOnPushErrorListener = listener; }
}
