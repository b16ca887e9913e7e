/*
 * Implements in-process publish-subscribe. registerReceiver stores a receiver and its filter at
 * the same index of two parallel lists, and sendBroadcast posts every action match to the main
 * looper. All list access is synchronized on the instance. Delivery happens later on the main
 * thread, so a sender on any thread never runs receiver code itself.
 */
package com.braroto.cmf.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers intents to receivers registered in this process only. Receivers run on the main
 * thread.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager sSingleton;

    /**
     * The application context from the first getInstance call, passed to every receiver.
     */
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private final List<IntentFilter> mFilters = new ArrayList<IntentFilter>();

    private LocalBroadcastManager(Context context) {
        mContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sSingleton;
    }

    /**
     * Registering the same receiver twice adds two entries, so it gets each matching broadcast
     * twice.
     */
    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(receiver);
        mFilters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        // Walks backwards so that removing index i does not shift entries not yet visited; it
        // removes every entry of that receiver and keeps both lists aligned.
        for (int i = mReceivers.size() - 1; i >= 0; i--) {
            if (mReceivers.get(i) == receiver) {
                mReceivers.remove(i);
                mFilters.remove(i);
            }
        }
    }

    /**
     * Returns whether any receiver matched the intent's action.
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (int i = 0; i < mReceivers.size(); i++) {
            // Only the action is compared; categories and data in the filter are ignored.
            if (mFilters.get(i).hasAction(intent.getAction())) {
                final BroadcastReceiver receiver = mReceivers.get(i);
                // Posting means onReceive runs after this method returns and the lock is released,
                // with the same Intent object for every receiver.
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        receiver.onReceive(mContext, intent);
                    }
                });
                matched = true;
            }
        }
        return matched;
    }
}
