package com.braroto.cmf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.braroto.cmf.utils.LocalBroadcastManager;
import com.lecloud.uploadservice.UploadStatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Init with logging forbidden and a resource file whose cmf.json has no version.
 */
@RunWith(RobolectricTestRunner.class)
public class CmfHelperFailuresTest {

    @Test
    public void forbiddenLogAndConfigWithoutVersion() throws Exception {
        final File dir = Files.createTempDirectory("failures").toFile();
        final File resources = new File(dir, "resources.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(resources))) {
            out.putNextEntry(new ZipEntry("assets/cmf.json"));
            out.write("{\"serialnumber\":\"1\"}".getBytes());
        }
        final File logDir = new File(dir, "logs");
        CmfHelper.init(TestSupport.context(), "forbid_write_log=1&log_dir=" + logDir + "&resource_file_path=" + resources);
        final CmfHelper helper = CmfHelper.getInstance();
        com.braroto.cmf.utils.Logger.i("not written");
        assertFalse(new File(logDir, "cmf.log").exists());

        final int[] error = new int[1];
        assertNull(helper.startLogUpload("me", "", new UploadStatusListener() {
            @Override public void onProgress(String uploadId, int progress) { }
            @Override public void onError(String uploadId, int errorCode, String errorMsg) { error[0] = errorCode; }
            @Override public void onCompleted(String uploadId) { }
            @Override public void onCancelled(String uploadId) { }
            @Override public void onGetHelpNumber(String uploadId, String jobId) { }
        }));
        assertEquals(1, error[0]);

        final List<String> reasons = new ArrayList<String>();
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reasons.add(intent.getStringExtra(CmfHelper.KEY_FAILED_REASON));
            }
        }, new IntentFilter(CmfHelper.ACTION_CORE_INIT_FAILED));
        helper.start();
        TestSupport.await(() -> !reasons.isEmpty());
        assertEquals("config file abnormal", reasons.get(0));
        assertEquals("config file abnormal", helper.coreInitFailedReason());
        assertNull(helper.getVersion());
        assertFalse(helper.coreReady());
    }
}
