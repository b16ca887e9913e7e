/*
 * Runs the SDK end to end inside a Robolectric test. It initialises CmfHelper with a query-style
 * parameter string and listens for core and link-shell broadcasts. It then starts the helper and
 * polls until both startup steps report completion, prepares a MediaPlayer and stops the helper.
 * Broadcasts and other main-thread work run only when the test idles the main looper, so every
 * wait pairs a poll with ShadowLooper.idleMainLooper.
 */
package com.braroto.cmf.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.utils.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example: an app starts the SDK, waits for the core and plays a source. Run it with
 * mvn -B test -Dtest=CmfExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CmfExample {

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        CmfHelper.init(context, "app_id=600&log_dir=" + context.getCacheDir() + "/cmf-example");

        final IntentFilter filter = new IntentFilter(CmfHelper.ACTION_CORE_INIT_SUCCESS);
        filter.addAction(CmfHelper.ACTION_CORE_INIT_FAILED);
        filter.addAction(CmfHelper.ACTION_CDE_START_SUCCESS);
        filter.addAction(CmfHelper.ACTION_LINKSHELL_AUTH_FAILED);
        // Registered before start() because sendBroadcast only reaches receivers present at send
        // time, so an earlier startup broadcast would be lost.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getAction() + " " + intent.getStringExtra(CmfHelper.KEY_FAILED_REASON));
            }
        }, filter);

        final CmfHelper helper = CmfHelper.getInstance();
        helper.start();
        while (!helper.cdeStartComplete() || !helper.linkShellAuthComplete()) {
            // Queued receivers and posted work run here, and the sleep yields to the background
            // threads doing the startup.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle delivers broadcasts posted just before both flags turned true.
        ShadowLooper.idleMainLooper();
        System.out.println("versions: " + helper.getAllVersion());

        final MediaPlayer player = MediaPlayer.create();
        player.setOnPreparedListener(mp -> {
            mp.start();
            System.out.println("playing: " + mp.isPlaying());
        });
        player.setDataSource(context, new MediaSource().setSource("http://media.example/video.m3u8"));
        player.prepareAsync();
        // Idling runs any prepared callback posted to the main looper before the helper stops.
        ShadowLooper.idleMainLooper();
        helper.stop(true);
    }
}
