/*
 * Robolectric tests of the utility classes. They check that Logger's writer moves a full file to a
 * backup once it reaches its size limit and that custom loggers tag lines with the caller, that
 * ZipUtils round-trips strings and files, and how NetworkUtils answers against a loopback server,
 * refused ports and unresolvable hosts, plus its Wi-Fi state. They also check the test addresses
 * DomainHelper builds from start parameters and the app keys AppIdKeyUtils returns, including the
 * fallback for unknown ids.
 */
package com.braroto.cmf.utils;

import com.braroto.cmf.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The logger, the utilities and the rules the jobs rest on: Logger's file rotation, ZipUtils,
 * NetworkUtils against a loopback server, DomainHelper's test addresses and AppIdKeyUtils' fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void loggerRotatesItsFileAtTheSizeLimit() throws Exception {
        final File dir = Files.createTempDirectory("rotate").toFile();
        // A 300-byte limit makes ten padded messages enough to force at least one rotation.
        Logger.LogWriter.init(new File(dir, "test.log").getPath(), 300);
        for (int i = 0; i < 10; i++) {
            Logger.i("message number %d with some padding", i);
        }
        final File backup = new File(dir, "test-backup.log");
        // Writing is asynchronous, so the test waits until the backup exists and the last message
        // has reached the current file.
        TestSupport.await(() -> backup.exists() && new String(readQuietly(new File(dir, "test.log"))).contains("message number 9"));
        // Rotation happens once the file reaches the limit, so the backup holds at least 300 bytes
        // and the fresh file stays below it.
        assertTrue(backup.length() >= 300);
        assertTrue(new File(dir, "test.log").length() < 300);

        new Logger("custom").iCustom("from the test");
        TestSupport.await(() -> new String(readQuietly(new File(dir, "test.log"))).contains("custom: "));
        // A custom logger's line carries its tag and the calling class and method, as
        // UtilsTest::loggerRotatesItsFileAtTheSizeLimit(.
        assertTrue(new String(readQuietly(new File(dir, "test.log"))).contains("custom: UtilsTest::loggerRotatesItsFileAtTheSizeLimit("));
        Logger.LogWriter.getInstance().close();
    }

    /**
     * Returns empty bytes while the file does not exist yet, so the polling conditions can run
     * before the first write.
     */
    private static byte[] readQuietly(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    public void zipUtilsRoundTrips() throws Exception {
        final String text = "cmf cmf cmf cmf cmf";
        assertEquals(text, ZipUtils.uncompress(ZipUtils.compress(text)));
        // A single byte that cannot be uncompressed gives null, not an exception.
        assertNull(ZipUtils.uncompress(new byte[] {31}));

        final File dir = Files.createTempDirectory("zip").toFile();
        final File source = new File(dir, "plugin.bin");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        final File zip = new File(dir, "plugin.zip");
        ZipUtils.compressFile(source.getPath(), zip.getPath());
        // Extracts into the zip's directory under the given name, which the length check then
        // reads.
        assertTrue(ZipUtils.uncompress(zip, "copy.bin"));
        assertEquals(3, Files.readAllBytes(new File(dir, "copy.bin").toPath()).length);
    }

    @Test
    public void networkUtilsGetAndPostAgainstLoopback() throws Exception {
        final TestSupport.Server server = new TestSupport.Server(0, request -> ("echo:" + request.text()).getBytes());
        try {
            final String base = "http://" + server.address();
            assertEquals("echo:", NetworkUtils.doHttpGet(base + "/get", true, 5, 5, 10));
            // The same GET with the flag false gives null even though the server answered.
            assertNull(NetworkUtils.doHttpGet(base + "/get", false, 5, 5, 10));
            assertEquals("echo:{\"a\":1}", NetworkUtils.doHttpPost(base + "/post", "{\"a\":1}", false));
            // A POST with the flag true gives null.
            assertNull(NetworkUtils.doHttpPost(base + "/post", "a=1", true));
            NetworkUtils.report(base + "/report", "a=2");
            assertEquals("a=2", server.await("/report").text());
            // A refused port and an unresolvable host both give null, not an exception.
            assertNull(NetworkUtils.doHttpGet("http://127.0.0.1:1/refused", true, 5, 5, 10));
            assertNull(NetworkUtils.doHttpGet("http://unresolvable.example/", true, 5, 5, 10));
        } finally {
            server.stop();
        }

        TestSupport.setWifi(true);
        NetworkUtils.detectNetwork(TestSupport.context());
        assertTrue(NetworkUtils.isWifiNetwork() && NetworkUtils.hasNetwork());
        assertEquals("wifi", NetworkUtils.getNetworkName());
        TestSupport.setWifi(false);
        NetworkUtils.detectNetwork(TestSupport.context());
        // Re-detecting after the network is cleared reports "no network".
        assertEquals("no network", NetworkUtils.getNetworkName());
    }

    @Test
    public void domainHelperTestAddressesAndAppKeyFallbacks() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("test_log_report", "1");
        params.put("test_log_report_address", "127.0.0.1:81");
        params.put("test_statistics_report", "1");
        params.put("test_statistics_report_address", "127.0.0.1:82");
        DomainHelper.init(params);
        final DomainHelper domains = DomainHelper.getInstance();
        assertEquals("http://127.0.0.1:81/cde-console-upload", domains.getLogUploadUrl());
        assertEquals("http://127.0.0.1:82/act/pf?", domains.getCmfActionReportUrl());
        assertEquals("http://127.0.0.1:82/act/cr?", domains.getCmfCrashUrl());
        // The pull URL ends with the same version-ABI-serial path that the pull test requests.
        assertTrue(domains.getPluginPullUrl("1.0.0", "7").endsWith("/cmf/1.0.0/cmf-1.0.0-" + CpuUtils.getCpuAbi() + "-7.plugin"));

        final String suffix = "arm".equals(CpuUtils.getCpuAbi()) ? "APP_KEY_ARM_" : "APP_KEY_OTHER_";
        assertEquals(suffix + "600", AppIdKeyUtils.getAppKey("600"));
        // An unknown app id falls back to the key for app id 0.
        assertEquals(suffix + "0", AppIdKeyUtils.getAppKey("unknown"));
    }
}
