/*
 * Robolectric test of the remote-plug-in start. A resource archive carries a cmf.json naming
 * version 2.0.0, serial 7 and the MD5 of the served bytes. The test starts CmfHelper with Wi-Fi
 * off and confirms no pull happens. It then turns Wi-Fi on and sends the connectivity broadcast,
 * after which the pull downloads from a loopback server, checks the MD5, loads the plug-in,
 * broadcasts init success and reports a load statistic.
 */
package com.braroto.cmf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.braroto.cmf.utils.CpuUtils;
import com.braroto.cmf.utils.MD5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start in remote-plug-in mode. The pull waits for a network, then downloads from the pull host
 * (mapped to 127.0.0.1 by the JVM hosts file), checks the MD5 and loads the plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginPullTest {

    @Test
    public void pullWaitsForNetworkThenDownloadsChecksAndLoads() throws Exception {
        final byte[] plugin = "remote stand-in plug-in".getBytes();
        // Port 80 is bound because the pull host is reached by name through the hosts mapping on
        // the default HTTP port; the statistics server takes any free port.
        final TestSupport.Server pullHost = new TestSupport.Server(80, request -> plugin);
        final TestSupport.Server statistics = new TestSupport.Server(0, request -> new byte[0]);
        try {
            // The MD5 key is prefixed with the CPU ABI, so on an arm ABI the key reads "armmd5"; a
            // mismatch would fail the check and leave the core not ready.
            final File resources = TestSupport.resourceFile(("{\"version\":\"2.0.0\",\"serialnumber\":\"7\",\"" + CpuUtils.getCpuAbi() + "md5\":\""
                        + MD5Utils.getByteMD5(plugin) + "\"}"));
            // With no active network the pull has to wait, which the sleep and the empty request
            // list then confirm.
            TestSupport.setWifi(false);
            CmfHelper.init(TestSupport.context(), "app_id=600&resource_file_path=" + resources
                    + "&test_statistics_report=1&test_statistics_report_address=" + statistics.address());
            final List<String> actions = TestSupport.recordBroadcasts(CmfHelper.ACTION_CORE_INIT_SUCCESS);
            final CmfHelper helper = CmfHelper.getInstance();
            helper.start();
            Thread.sleep(500);
            assertTrue(pullHost.requests.isEmpty());

            TestSupport.setWifi(true);
            // The connectivity broadcast is what wakes the waiting pull once Wi-Fi is on.
            TestSupport.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.await(() -> actions.contains(CmfHelper.ACTION_CORE_INIT_SUCCESS));

            // The path is built from version, ABI and serial; with ABI "arm" it is
            // /cmf/2.0.0/cmf-2.0.0-arm-7.plugin.
            assertEquals("/cmf/2.0.0/cmf-2.0.0-" + CpuUtils.getCpuAbi() + "-7.plugin", pullHost.requests.get(0).uri);
            assertEquals("2.0.0", helper.getVersion());
            assertTrue(helper.coreReady());
            final String load = statistics.await("/act/pf").text();
            // The load report starts with act=load, carries the loaded version and ends with
            // result=0 for success.
            assertTrue(load, load.startsWith("act=load&") && load.contains("&cmfv=2.0.0&") && load.endsWith("&result=0"));
        } finally {
            pullHost.stop();
            statistics.stop();
        }
    }
}
