package com.braroto.cmf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.braroto.cmf.utils.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1, 2, 5 and 6: init, start with the built-in stand-in plug-in, the plug-in-backed calls and
 * stop, through CmfHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class CmfHelperInitTest {

    private static TestSupport.Server sStatistics;
    private static File sLogDir;

    @BeforeClass
    public static void startServer() throws Exception {
        sStatistics = new TestSupport.Server(0, request -> new byte[0]);
        sLogDir = Files.createTempDirectory("cmflog").toFile();
    }

    @AfterClass
    public static void stopServer() {
        sStatistics.stop();
    }

    @Test
    public void initThenStartLoadsPluginAndReportsCompletion() throws Exception {
        TestSupport.setWifi(true);
        CmfHelper.init(TestSupport.context(), "app_id=600&log_dir=" + sLogDir + "&log_level=15"
                + "&test_statistics_report=1&test_statistics_report_address=" + sStatistics.address());
        final CmfHelper helper = CmfHelper.getInstance();

        assertEquals("600", helper.getAppId());
        assertEquals(45, helper.getCmfId().length());
        assertEquals("1.0.0", helper.getSdkVersion());
        assertNull(helper.getVersion());
        assertEquals(0L, helper.getCdePort());
        assertNull(helper.getCdeVersion());
        assertFalse(helper.cdeReady());
        assertNull(MediaPlayer.create());

        final List<String> actions = new ArrayList<String>();
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter(CmfHelper.ACTION_CORE_INIT_SUCCESS));
        final int[] codes = {1, 1};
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
        TestSupport.await(() -> helper.cdeStartComplete() && helper.linkShellAuthComplete() && codes[0] != 1 && codes[1] != 1);

        assertTrue(actions.contains(CmfHelper.ACTION_CORE_INIT_SUCCESS));
        assertTrue(helper.coreReady());
        assertEquals("1.0.0", helper.getVersion());
        assertEquals(0, codes[1]);
        assertEquals(-6, codes[0]);
        assertEquals(android.os.Looper.getMainLooper().getThread(), threads[0]);
        assertEquals("app not certified", helper.linkShellAuthFailedReason());
        assertFalse(helper.linkShellReady());
        assertTrue(helper.cdeReady());
        assertTrue(helper.getCdePort() > 0);
        assertTrue(helper.getAllVersion().startsWith("1.0.0(CDE: "));
        assertTrue(new File(sLogDir, "cmf.log").length() > 0);

        final TestSupport.Request report = sStatistics.await("/act/pf");
        assertTrue(report.text(), report.text().startsWith("act=init&time="));
        assertTrue(report.text(), report.text().contains("&appid=600&pkg=com.braroto.cmf&cmfid=" + helper.getCmfId()));
    }
}
