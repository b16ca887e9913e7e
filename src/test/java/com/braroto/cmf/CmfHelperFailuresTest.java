/*
 * Robolectric tests of CmfHelper failure paths, run in name order so the log-file test comes
 * first, before any init. One test points the log writer at a path under a plain file so the file
 * cannot be opened, then counts the errors logged. The other initializes with log writing
 * forbidden and a resource file whose JSON holds only a serial number. It then expects log upload
 * to fail at once with code 1 and start() to broadcast a core-init failure.
 */
package com.braroto.cmf;


import com.braroto.cmf.utils.Logger;
import com.lecloud.uploadservice.UploadStatusListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * A log file that cannot be opened (first, before init), then init with logging forbidden and a
 * resource file whose cmf.json has no version.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CmfHelperFailuresTest {

    @Test
    public void forbiddenLogAndConfigWithoutVersion() throws Exception {
        final File dir = Files.createTempDirectory("failures").toFile();
        final File resources = TestSupport.resourceFile("{\"serialnumber\":\"1\"}");
        final File logDir = new File(dir, "logs");
        // Init options arrive as one string of key=value pairs joined by ampersands; here they are
        // forbid_write_log, log_dir and resource_file_path.
        CmfHelper.init(TestSupport.context(), "forbid_write_log=1&log_dir=" + logDir + "&resource_file_path=" + resources);
        final CmfHelper helper = CmfHelper.getInstance();
        com.braroto.cmf.utils.Logger.i("not written");
        // With writing forbidden, a log call must not create cmf.log in the configured directory.
        assertFalse(new File(logDir, "cmf.log").exists());

        // A one-element array, so the anonymous listener can store the error code it receives.
        final int[] error = new int[1];
        // startLogUpload is expected to return null and report its failure through onError before
        // it returns, since the code is asserted right after.
        assertNull(helper.startLogUpload("me", "", new UploadStatusListener() {
            @Override public void onProgress(String uploadId, int progress) { }
            @Override public void onError(String uploadId, int errorCode, String errorMsg) { error[0] = errorCode; }
            @Override public void onCompleted(String uploadId) { }
            @Override public void onCancelled(String uploadId) { }
            @Override public void onGetHelpNumber(String uploadId, String jobId) { }
        }));
        assertEquals(1, error[0]);

        // Recording starts before start() so the failure broadcast cannot be missed.
        final List<String> reasons = TestSupport.recordBroadcasts(CmfHelper.ACTION_CORE_INIT_FAILED);
        helper.start();
        TestSupport.await(() -> !reasons.isEmpty());
        // Recorded entries have the form action:reason, and a config without a version yields the
        // reason config file abnormal.
        assertEquals(CmfHelper.ACTION_CORE_INIT_FAILED + ":config file abnormal", reasons.get(0));
        assertEquals("config file abnormal", helper.coreInitFailedReason());
        // After the failed init, no version is known and the core is not ready.
        assertNull(helper.getVersion());
        assertFalse(helper.coreReady());
    }

    @Test
    public void cannotOpenLogFileFailsOncePerMessage() throws Exception {
        final File plainFile = File.createTempFile("plain", ".file");
        // The parent of cmf.log is a regular file, so opening the log must fail.
        Logger.LogWriter.init(new File(plainFile, "cmf.log").getPath(), 0);
        Logger.i("lost");
        // Gives the asynchronous writer time to attempt the write before the captured logs are
        // scanned.
        Thread.sleep(500);
        int failures = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            failures += item.msg.contains("NullPointerException") ? 1 : 0;
        }
        // Exactly one NullPointerException must appear in the captured logs for the single lost
        // message.
        assertEquals(1, failures);
    }
}
