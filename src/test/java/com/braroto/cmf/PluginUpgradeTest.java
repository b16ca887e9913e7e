/*
 * Robolectric tests of the upgrade flow against a loopback server. The server answers /upgrade
 * queries with whatever JSON sAnswer holds and serves the plug-in bytes on every other path. A
 * second loopback server collects statistics reports. The tests run in name order: the first
 * drives DownloadEngine directly through a no-upgrade answer and a wrong-MD5 answer. The second
 * starts CmfHelper with start_after_upgrade and checks that the upgraded plug-in is loaded, stored
 * as cmf-upgrade.apk and reported.
 */
package com.braroto.cmf;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.update.DownloadEngine;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Start with start_after_upgrade against a loopback upgrade server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginUpgradeTest {

    private static final byte[] PLUGIN = "upgraded stand-in plug-in".getBytes();
    /**
     * Volatile because the server thread reads it while the test thread swaps answers between
     * upgrade runs.
     */
    private static volatile String sAnswer;
    private static TestSupport.Server sServer;
    private static TestSupport.Server sStatistics;

    @BeforeClass
    public static void startServers() throws Exception {
        // Any path that does not start with /upgrade, including /plugin.apk, receives the plug-in
        // bytes.
        sServer = new TestSupport.Server(0, request -> request.uri.startsWith("/upgrade") ? sAnswer.getBytes() : PLUGIN);
        sStatistics = new TestSupport.Server(0, request -> new byte[0]);
    }

    @AfterClass
    public static void stopServers() {
        sServer.stop();
        sStatistics.stop();
    }

    @Before
    public void init() {
        // Re-initialised before each test with start_after_upgrade and both test addresses
        // pointing at the loopback servers.
        CmfHelper.init(TestSupport.context(), "app_id=600&start_after_upgrade=1&test_upgrade=1&test_upgrade_address=" + sServer.address()
                + "&test_statistics_report=1&test_statistics_report_address=" + sStatistics.address());
        // The network is set on the helper's own context, which the singletons keep from the first
        // test, and then re-detected so NetworkUtils sees Wi-Fi.
        TestSupport.setWifi(CmfHelper.getInstance().getContext(), true);
        NetworkUtils.detectNetwork(CmfHelper.getInstance().getContext());
    }

    /**
     * upgrade 0 means no upgrade is offered; upurl points back at this server's /plugin.apk, and
     * filemd5 is what the download is checked against.
     */
    private static String answer(int upgrade, String md5) {
        return "{\"code\":\"A000000\",\"data\":{\"upgrade\":" + upgrade + ",\"uptype\":1,\"version\":\"1.5.0\",\"upurl\":\"http://"
                + sServer.address() + "/plugin.apk\",\"filemd5\":\"" + md5 + "\"}}";
    }

    private static Boolean upgrade() {
        final DownloadEngine engine = new DownloadEngine(CmfHelper.getInstance().getContext(), false);
        engine.init("600", "cmfid", null);
        // The one-element array carries the listener's result out of the lambda; it stays null
        // until the engine reports completion, which is what the wait polls on.
        final Boolean[] result = new Boolean[1];
        engine.setOnUpgradeCompleteListener(success -> result[0] = success);
        engine.startUpgrade(0L);
        TestSupport.await(() -> result[0] != null);
        // The engine is closed once the result is in, so each call starts from a fresh
        // DownloadEngine.
        engine.close();
        return result[0];
    }

    @Test
    public void a_noUpgradeOrWrongMd5DownloadsNothing() {
        final File download = new File(PluginManager.getApkRootPath(CmfHelper.getInstance().getContext()), "cmf-download.apk");
        sAnswer = answer(0, MD5Utils.getByteMD5(PLUGIN));
        // With no upgrade offered the run still completes as a success, without fetching the
        // plug-in.
        assertTrue(upgrade());
        sAnswer = answer(1, "0123456789abcdef0123456789abcdef");
        // A digest that does not match the served bytes makes the upgrade fail, and no
        // cmf-download.apk is left behind.
        assertFalse(upgrade());
        assertFalse(download.exists());
        // Only the wrong-MD5 run fetched /plugin.apk, so exactly one such request is on record.
        assertEquals(1, sServer.requests.stream().filter(r -> r.uri.equals("/plugin.apk")).count());
    }

    @Test
    public void b_startUpgradesThenLoadsTheUpgradedPlugin() {
        // Requests from the first test are cleared so that index 0 is the upgrade query made by
        // start().
        sServer.requests.clear();
        // The expected digest is upper-cased, so loading succeeds only if the MD5 comparison
        // ignores case.
        sAnswer = answer(1, MD5Utils.getByteMD5(PLUGIN).toUpperCase());
        final CmfHelper helper = CmfHelper.getInstance();
        helper.start();
        TestSupport.await(helper::coreReady);

        final String query = sServer.requests.get(0).uri;
        // The app key depends on the ABI, APP_KEY_ARM_TEST on arm and APP_KEY_OTHER_TEST
        // otherwise, and the query also carries app id 600, app version 1.0.0 and a MAC address.
        assertTrue(query, query.startsWith("/upgrade?appkey=APP_KEY_" + ("arm".equals(com.braroto.cmf.utils.CpuUtils.getCpuAbi()) ? "ARM" : "OTHER") + "_TEST&appid=600") && query.contains("&appversion=1.0.0&macaddr="));
        assertEquals("1.5.0", helper.getVersion());
        assertTrue(PluginManager.getApkPath().endsWith("cmf-upgrade.apk"));
        assertTrue(MD5Utils.checkFileMD5(new File(PluginManager.getApkPath()), MD5Utils.getByteMD5(PLUGIN)));
        final String result = sStatistics.await("/act/pf").text();
        // The result report carries the new version through scmfv and result=0 for success.
        assertTrue(sStatistics.requests.stream().anyMatch(r -> r.text().startsWith("act=result&") && r.text().contains("&scmfv=1.5.0&") && r.text().endsWith("&result=0")));
        assertTrue(result, sStatistics.requests.stream().anyMatch(r -> r.text().startsWith("act=upgrade&")));
    }
}
