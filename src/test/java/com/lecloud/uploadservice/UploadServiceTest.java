/*
 * Drives UploadService end to end against one loopback HTTP server and one temporary folder, both
 * made once for the class. Each test re-inits the service, writes its input files and starts a
 * MultipartUploadRequest or LogUploadRequest at a server path. It then waits until a Recorder
 * holds the expected event string, and reads back the request the server got for that path to
 * check its multipart parts and zip entries. NAME_ASCENDING fixes the run order from a to z, so
 * z_, which calls destroy, runs after the rest.
 */
package com.lecloud.uploadservice;

import android.os.Parcel;

import com.braroto.cmf.TestSupport;
import com.lecloud.uploadservice.utils.ZipCompressor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The upload library on its own, against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadServiceTest {

    private static TestSupport.Server sServer;
    /**
     * Root for every input file, for the zips made by ZipCompressor and for the service's zips
     * folder; each test writes under its own subfolder, so earlier files never end up in a later
     * folder zip.
     */
    private static File sDir;

    /** Records each callback as "event:id:value". */
    static class Recorder implements UploadStatusListener {
        /**
         * The service's callbacks write to this list while await polls it; a copy-on-write list
         * lets contains read a stable snapshot without locking.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        @Override public void onProgress(String uploadId, int progress) { events.add("progress:" + uploadId); }
        @Override public void onError(String uploadId, int errorCode, String errorMsg) { events.add("error:" + uploadId + ":" + errorCode); }
        @Override public void onCompleted(String uploadId) { events.add("completed:" + uploadId); }
        @Override public void onCancelled(String uploadId) { events.add("cancelled:" + uploadId); }
        @Override public void onGetHelpNumber(String uploadId, String jobId) { }

        /**
         * Waits through TestSupport.await until this exact string is in the list; a null upload id
         * would make it wait for the literal "completed:null".
         */
        void await(String event) {
            TestSupport.await(() -> events.contains(event));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Any path starting with /fail gets a body whose status is fail, and every other path gets
        // one whose status is ok; b_ relies on /fail to see error 6.
        sServer = new TestSupport.Server(0, request -> (request.uri.startsWith("/fail") ? "{\"status\":\"fail\"}" : "{\"status\":\"ok\"}").getBytes());
        sDir = Files.createTempDirectory("upload").toFile();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void init() {
        // Runs before every test with the same zips folder; z_ checks that doInit returns true
        // again after destroy.
        UploadService.doInit(TestSupport.context(), new File(sDir, "zips").getPath());
        TestSupport.setWifi(UploadService.getContext(), true);
    }

    /**
     * Creates the parent folders, then fills the file with bytes from a Random seeded by the size,
     * so two files of the same size hold the same bytes. The file is returned so a caller can
     * chain setLastModified.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        final byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private String url(String path) {
        return "http://" + sServer.address() + path;
    }

    @Test
    public void a_fileDirectoryAndZipEachUploadOneZipToBothListeners() throws Exception {
        final Recorder global = new Recorder();
        UploadService.setUploadStatusListener(global);
        final File file = write(new File(sDir, "one/a.log"), 100);
        write(new File(sDir, "one/b.log"), 50);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("appid", "600");

        final Recorder own = new Recorder();
        final MultipartUploadRequest fileRequest = new MultipartUploadRequest(url("/file"));
        fileRequest.setUploadStatusListener(own);
        // A single file is zipped on its own; the returned upload id names the zip and tags every
        // callback.
        final String id = fileRequest.startUpload(file.getPath(), params);
        assertNotNull(id);
        own.await("completed:" + id);
        global.await("completed:" + id);
        assertTrue(own.events.contains("progress:" + id));
        final TestSupport.Request request = sServer.await("/file");
        assertEquals("600", request.parts().get("appid"));
        assertTrue(request.parts().get("file_name").startsWith(id + ".zip|"));
        // Only the named file is sent; b.log in the same folder is left out.
        assertEquals(Collections.singletonList("a.log"), request.zipEntries());

        final MultipartUploadRequest dirRequest = new MultipartUploadRequest(url("/dir"));
        dirRequest.setUploadStatusListener(own);
        // Given a folder, every file in it is sent, each entry prefixed by the folder's name, so
        // the two files come back as one/a.log and one/b.log.
        final String dirId = dirRequest.startUpload(file.getParent(), "logs", params);
        own.await("completed:" + dirId);
        final List<String> entries = sServer.await("/dir").zipEntries();
        Collections.sort(entries);
        assertEquals(Arrays.asList("one/a.log", "one/b.log"), entries);

        final File zip = new File(new ZipCompressor(sDir.getPath(), "given.zip").compressExe(file.getParent()));
        final MultipartUploadRequest zipRequest = new MultipartUploadRequest(url("/zip"));
        zipRequest.setUploadStatusListener(own);
        own.await("completed:" + zipRequest.startUpload(zip.getPath(), params));
        assertTrue(sServer.await("/zip").parts().get("file_name").startsWith("given.zip|"));
        // Clears the service-wide listener so that later tests don't record into it.
        UploadService.setUploadStatusListener(null);

        final Parcel parcel = Parcel.obtain();
        new CdeServerResponse(200, "{\"status\":\"ok\"}".getBytes(), null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(CdeServerResponse.CREATOR.createFromParcel(parcel).isSuccess());
        parcel.recycle();
    }

    @Test
    public void b_errorsGiveTheirCodes() throws Exception {
        final Recorder own = new Recorder();
        final File file = write(new File(sDir, "two/c.log"), 10);

        final MultipartUploadRequest fail = new MultipartUploadRequest(url("/fail"));
        fail.setUploadStatusListener(own);
        // The /fail reply has status fail, which the service reports as error code 6 for the
        // returned id.
        own.await("error:" + fail.startUpload(file.getPath(), null) + ":6");

        // Each pair is an input path and the error code it should give: an empty path gives 15, a
        // path that does not exist gives 0 and an empty folder gives 1.
        for (String[] pathAndCode : new String[][] {{"", "15"}, {new File(sDir, "missing").getPath(), "0"}, {Files.createTempDirectory(sDir.toPath(), "empty").toString(), "1"}}) {
            final MultipartUploadRequest request = new MultipartUploadRequest("given-id", url("/never"));
            request.setUploadStatusListener(own);
            // These fail before any upload starts. startUpload returns null and the error is
            // already recorded when it returns, which is why there is no await.
            assertNull(request.startUpload(pathAndCode[0], null));
            // remove both checks for the event and takes it out, so a later pair cannot be
            // satisfied by an earlier entry.
            assertTrue(own.events.remove("error:given-id:" + pathAndCode[1]));
        }

        TestSupport.setWifi(UploadService.getContext(), false);
        final MultipartUploadRequest offline = new MultipartUploadRequest(url("/offline"));
        offline.setUploadStatusListener(own);
        own.await("error:" + offline.startUpload(file.getPath(), null) + ":17");
        TestSupport.setWifi(UploadService.getContext(), true);

        // Nothing is expected to listen on loopback port 1, so the connection is refused and error
        // 18 follows.
        final MultipartUploadRequest refused = new MultipartUploadRequest("http://127.0.0.1:1/refused");
        refused.setUploadStatusListener(own);
        own.await("error:" + refused.startUpload(file.getPath(), null) + ":18");
    }

    @Test
    public void c_stopUploadGivesCancelled() throws Exception {
        final File file = write(new File(sDir, "three/big.log"), 256 * 1024);
        final MultipartUploadRequest request = new MultipartUploadRequest(url("/slow"));
        final Recorder own = new Recorder() {
            @Override
            public void onProgress(String uploadId, int progress) {
                // Stopping from the first progress callback must end in onCancelled, not
                // onCompleted; this override also keeps progress entries out of the list.
                UploadService.stopUpload(uploadId);
            }
        };
        request.setUploadStatusListener(own);
        own.await("cancelled:" + request.startUpload(file.getPath(), null));
    }

    @Test
    public void d_logUploadSendsSeveralPathsInOneZip() throws Exception {
        final File log = write(new File(sDir, "four/cmf.log"), 30);
        final File dump = write(new File(sDir, "dump.dmp"), 20);
        final Recorder own = new Recorder();
        final LogUploadRequest request = new LogUploadRequest(url("/logs"));
        request.setUploadStatusListener(own);
        // Three paths go into one zip: a folder, a single file and an empty string, and the empty
        // string must not keep the upload from completing.
        final String id = request.startUpload(new String[] {log.getParent(), dump.getPath(), ""}, null, "name");
        own.await("completed:" + id);
        final List<String> entries = sServer.await("/logs").zipEntries();
        Collections.sort(entries);
        // The single file keeps its bare name, while the folder's file is prefixed by the folder
        // name and the platform separator.
        assertEquals(Arrays.asList("dump.dmp", "four" + File.separator + "cmf.log"), entries);
    }

    @Test
    public void e_compressExeKeepsNewestFilesWithinBudget() throws Exception {
        final File dir = new File(sDir, "budget");
        write(new File(dir, "old.log"), 10).setLastModified(1000000L);
        write(new File(dir, "middle.log"), 50).setLastModified(2000000L);
        write(new File(dir, "new.log"), 60).setLastModified(3000000L);
        // With a budget of 100 bytes, files are taken newest first. new.log uses 60, and
        // middle.log would raise the total to 110, so it is dropped. old.log is dropped too even
        // though 70 would fit, so the zip holds exactly one entry.
        final String zip = new ZipCompressor(sDir.getPath(), "budget.zip").compressExe(new String[] {dir.getPath()}, 100);
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals(1, zipFile.size());
            assertNotNull(zipFile.getEntry("budget" + File.separator + "new.log"));
        }
    }

    @Test
    public void z_destroyCancelsRunningUploadsAndAllowsInitAgain() throws Exception {
        final File file = write(new File(sDir, "five/big.log"), 256 * 1024);
        final Recorder global = new Recorder() {
            @Override
            public void onProgress(String uploadId, int progress) {
                // destroy is called inside the first progress callback of an upload that has no
                // listener of its own; the service-wide listener must still get cancelled.
                UploadService.destroy();
            }
        };
        UploadService.setUploadStatusListener(global);
        global.await("cancelled:" + new MultipartUploadRequest(url("/destroy")).startUpload(file.getPath(), null));

        // This must be cleared before the next upload, or its onProgress would destroy the service
        // again.
        UploadService.setUploadStatusListener(null);
        assertTrue(UploadService.doInit(TestSupport.context(), new File(sDir, "zips").getPath()));
        final Recorder own = new Recorder();
        final MultipartUploadRequest again = new MultipartUploadRequest(url("/again"));
        again.setUploadStatusListener(own);
        own.await("completed:" + again.startUpload(file.getPath(), null));
    }
}
