/*
 * Robolectric tests of the CmfHelper lifecycle, run in name order because each test relies on the
 * state the previous one leaves. Test a initializes and starts, b calls the plug-in-backed methods
 * and then stops and restarts, and c drives a player, a pusher and two video views. Test d
 * round-trips a MediaSource through a Parcel, and e stops with exit. A local server started once
 * for the class receives the statistics reports, and a shared temporary directory holds the log.
 */
package com.braroto.cmf;



import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Init, start with the built-in stand-in plug-in, the plug-in-backed calls and stop, through
 * CmfHelper.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CmfHelperInitTest {

    /**
     * A local HTTP server that answers every request with an empty body and collects the
     * statistics reports for later checks.
     */
    private static TestSupport.Server sStatistics;
    private static File sLogDir;

    @BeforeClass
    public static void startServer() throws Exception {
        sStatistics = new TestSupport.Server(0, request -> new byte[0]);
        sLogDir = Files.createTempDirectory("cmflog").toFile();
    }

    /**
     * Stops the server once every test in the class has run.
     */
    @AfterClass
    public static void stopServer() {
        sStatistics.stop();
    }

    @Test
    public void a_initThenStartLoadsPluginAndReportsCompletion() throws Exception {
        // Wi-Fi is reported as connected before init runs.
        TestSupport.setWifi(true);
        // The test_statistics_report options direct the init report to the local server, and
        // log_level and log_dir make init write cmf.log into the shared directory.
        CmfHelper.init(TestSupport.context(), "app_id=600&log_dir=" + sLogDir + "&log_level=15"
                + "&test_statistics_report=1&test_statistics_report_address=" + sStatistics.address());
        final CmfHelper helper = CmfHelper.getInstance();

        assertEquals("600", helper.getAppId());
        // The generated cmf id is expected to be 45 characters long.
        assertEquals(45, helper.getCmfId().length());
        assertEquals("1.0.0", helper.getSdkVersion());
        // Before start(), every plug-in-backed value is still unset and MediaPlayer.create returns
        // null.
        assertNull(helper.getVersion());
        assertEquals(0L, helper.getCdePort());
        assertNull(helper.getCdeVersion());
        assertFalse(helper.cdeReady());
        assertNull(MediaPlayer.create());

        final List<String> actions = TestSupport.recordBroadcasts(CmfHelper.ACTION_CORE_INIT_SUCCESS);
        // Both codes start at 1, a value neither callback is expected to deliver, so the wait
        // below can tell when each callback has fired.
        final int[] codes = {1, 1};
        // Records the thread that ran onCdeStartComplete, so it can be compared with the main
        // looper's thread.
        final Thread[] threads = new Thread[1];
        helper.setOnStartStatusChangeListener(new CmfHelper.OnStartStatusChangeListener() {
            @Override
            public void onLinkShellStartComplete(int statusCode) {
                codes[0] = statusCode;
            }

            @Override
            public void onCdeStartComplete(int statusCode) {
                codes[1] = statusCode;
                threads[0] = Thread.currentThread();
            }

            @Override
            public void onMediaServiceDisconnected() {
            }
        });

        helper.start();
        // Waits until both start phases report completion and both callbacks have replaced their
        // initial 1.
        TestSupport.await(() -> helper.cdeStartComplete() && helper.linkShellAuthComplete() && codes[0] != 1 && codes[1] != 1);

        assertTrue(actions.contains(CmfHelper.ACTION_CORE_INIT_SUCCESS));
        assertTrue(helper.coreReady());
        assertEquals("1.0.0", helper.getVersion());
        assertEquals(0, codes[1]);
        // CDE start succeeds with 0, while link-shell authorization reports -6 with the reason app
        // not certified.
        assertEquals(-6, codes[0]);
        // The start listener is expected to be called on the main thread.
        assertEquals(android.os.Looper.getMainLooper().getThread(), threads[0]);
        assertEquals("app not certified", helper.linkShellAuthFailedReason());
        assertFalse(helper.linkShellReady());
        assertTrue(helper.cdeReady());
        assertTrue(helper.getCdePort() > 0);
        // The combined version string begins with the core version, followed by the CDE part.
        assertTrue(helper.getAllVersion().startsWith("1.0.0(CDE: "));
        // Logging during init must have written a non-empty cmf.log into the configured directory.
        assertTrue(new File(sLogDir, "cmf.log").length() > 0);

        // Waits for the request at path /act/pf. Its body must begin with act=init&time= and carry
        // the app id, the package and the cmf id.
        final TestSupport.Request report = sStatistics.await("/act/pf");
        assertTrue(report.text(), report.text().startsWith("act=init&time="));
        assertTrue(report.text(), report.text().contains("&appid=600&pkg=com.braroto.cmf&cmfid=" + helper.getCmfId()));
    }

    @Test
    public void b_pluginCallsAnswerFromThePluginAndStopStartAgain() {
        final CmfHelper helper = CmfHelper.getInstance();
        final MediaSource source = new MediaSource().setSource("http://media.example/v.m3u8");
        // Cache URLs are expected to point at the CDE port on the loopback address.
        assertTrue(helper.getCacheUrlWithData("data", "ext", "http://media.example/v.m3u8", null).contains("127.0.0.1:" + helper.getCdePort()));
        // The link-shell URL and the support number both come back null in this setup.
        assertNull(helper.getLinkShellUrl("http://media.example/v.m3u8", true));
        assertNull(helper.getSupportNumber("10086"));
        assertTrue(helper.preload(source));
        helper.stopPreload();
        assertTrue(helper.openFreeFlowMode());
        helper.stopFreeFlowMode();
        assertEquals(0, helper.getUpgradePercentage());
        assertNotNull(helper.getCdeVersion());
        assertNotNull(helper.getLecPlayerVersion());
        helper.startUpgradeDetect();

        // stop(false) shuts the core down without exiting. preload then fails until start() runs
        // again, and the log writer stays open for the later tests.
        helper.stop(false);
        TestSupport.await(() -> !helper.cdeReady());
        assertFalse(helper.preload(source));
        // Recording starts before the restart so that its success broadcast is caught.
        final List<String> actions = TestSupport.recordBroadcasts(CmfHelper.ACTION_CORE_INIT_SUCCESS);
        helper.start();
        TestSupport.await(() -> helper.cdeReady() && actions.contains(CmfHelper.ACTION_CORE_INIT_SUCCESS));
    }

    @Test
    public void c_playersAndViewsComeFromThePlugin() throws Exception {
        final MediaPlayer player = MediaPlayer.create();
        final boolean[] prepared = new boolean[1];
        player.setOnPreparedListener(mp -> prepared[0] = true);
        player.setDataSource(TestSupport.context(), new MediaSource().setSource("http://media.example/v.m3u8"));
        // prepareAsync returns at once in the preparing state, and readiness is signalled only
        // through the listener awaited below.
        player.prepareAsync();
        assertEquals(MediaPlayer.PLAYER_STATE_PREPARING, player.getPlayerState());
        TestSupport.await(() -> prepared[0]);
        player.start();
        assertTrue(player.isPlaying());
        player.pause();
        assertEquals(MediaPlayer.PLAYER_STATE_PAUSED, player.getPlayerState());

        final MediaPusher pusher = MediaPusher.create();
        final boolean[] pushing = new boolean[1];
        pusher.setOnPushingStartListener(p -> pushing[0] = true);
        pusher.setDataSource(new MediaSource().setPushToUrl("rtmp://push.example/live"));
        pusher.prepareAsync();
        pusher.start();
        // Asserted right after start() without waiting, so the pushing listener is expected to
        // fire synchronously.
        assertTrue(pushing[0]);

        final VideoView videoView = VideoView.create(TestSupport.context());
        videoView.setVideoSource(new MediaSource().setSource("http://media.example/v.m3u8"));
        // Setting a source is enough for each view to begin playing, and the test waits on
        // isPlaying.
        TestSupport.await(videoView::isPlaying);
        final TextureVideoView textureView = TextureVideoView.create(TestSupport.context());
        textureView.setVideoSource(new MediaSource().setSource("http://media.example/v.m3u8"));
        TestSupport.await(textureView::isPlaying);
    }

    @Test
    public void d_mediaSourceSurvivesAParcel() {
        final MediaSource source = new MediaSource().setSource("http://media.example/v.m3u8").setName("film")
                .setPlayPosition(42).setEncrypt(false).setSpliced(true).setLiveId("live-1").setAdDuration("15");
        final android.os.Parcel parcel = android.os.Parcel.obtain();
        source.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading, or createFromParcel would start after the written
        // data.
        parcel.setDataPosition(0);
        final MediaSource copy = MediaSource.CREATOR.createFromParcel(parcel);
        // toString equality compares every field it prints, and the getters then check the number
        // and flag fields directly.
        assertEquals(source.toString(), copy.toString());
        assertEquals(42, copy.getPlayPosition());
        assertFalse(copy.needEncrypt());
        assertTrue(copy.isSpliced());
    }

    @Test
    public void e_stopWithExitClosesTheLogWriter() throws Exception {
        // stop(true) also closes the log writer, so later log calls must not grow cmf.log.
        CmfHelper.getInstance().stop(true);
        final File log = new File(sLogDir, "cmf.log");
        // Lets any pending writes finish before the length is recorded.
        Thread.sleep(500);
        final long length = log.length();
        com.braroto.cmf.utils.Logger.i("after exit");
        Thread.sleep(300);
        // An unchanged length shows that the message logged after exit was never written.
        assertEquals(length, log.length());
    }
}
