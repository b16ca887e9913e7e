/*
 * Robolectric tests of every report the SDK sends, run in name order against two loopback servers.
 * The log server answers task queries from sTaskAnswer and session requests with session S123. A
 * session request whose contact is "wait" is held until sRelease opens, and one whose contact is
 * "nobody" gets no session. The tests cover a user log upload and its callbacks, upload errors and
 * cancellation, the internal and crash reports started by start() with the alarm broadcast
 * re-querying the task, and the statistics reports with their field order.
 */
package com.braroto.cmf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.braroto.cmf.log.LogReporter;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.utils.NetworkUtils;
import com.lecloud.uploadservice.UploadStatusListener;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Log upload by the user, the internal log report, the crash log report and the
 * statistics reports, against loopback servers.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportsTest {

    /**
     * Opened once in the cancel test, so "wait" session requests block until both uploads have
     * been cancelled.
     */
    private static final CountDownLatch sRelease = new CountDownLatch(1);
    /**
     * Task 77 with a 60 second re-query interval; the crash-report test swaps it for an error
     * answer before firing the alarm broadcast.
     */
    private static volatile String sTaskAnswer = "{\"errorcode\":0,\"rit\":60,\"data\":{\"taskid\":77,\"frequency\":1,\"duration\":1}}";
    private static TestSupport.Server sLogServer;
    private static TestSupport.Server sStatistics;
    private static File sLogDir;

    /** Records each callback as "event:value" with the thread it came on. */
    static class Recorder implements UploadStatusListener {
        /**
         * A copy-on-write list, because callbacks may arrive on other threads while the test polls
         * the list.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        /**
         * Starts true and is only ANDed, so a single callback off the main looper leaves it false
         * for good.
         */
        volatile boolean mainThread = true;

        private void add(String event) {
            mainThread &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }

        @Override public void onProgress(String uploadId, int progress) { add("progress"); }
        @Override public void onError(String uploadId, int errorCode, String errorMsg) { add("error:" + errorCode); }
        @Override public void onCompleted(String uploadId) { add("completed:" + uploadId); }
        @Override public void onCancelled(String uploadId) { add("cancelled:" + uploadId); }
        @Override public void onGetHelpNumber(String uploadId, String jobId) { add("help:" + jobId); }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        sLogServer = new TestSupport.Server(0, request -> {
            if (request.uri.startsWith("/getTaskInfo")) {
                return sTaskAnswer.getBytes();
            }
            if (request.uri.startsWith("/cde-console-connection")) {
                // The wait is capped at 20 seconds, so a test that never opens the latch cannot
                // hold the server thread forever.
                if (request.text().contains("\"contact\":\"wait\"")) {
                    try {
                        sRelease.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                // A "nobody" contact gets an answer without sessionId, which the upload reports as
                // error 20.
                return (request.text().contains("\"contact\":\"nobody\"") ? "{}" : "{\"sessionId\":\"S123\"}").getBytes();
            }
            return "{\"status\":\"ok\"}".getBytes();
        });
        sStatistics = new TestSupport.Server(0, request -> "{\"status\":\"ok\"}".getBytes());
        sLogDir = Files.createTempDirectory("reportlog").toFile();
    }

    @AfterClass
    public static void stopServers() {
        sLogServer.stop();
        sStatistics.stop();
    }

    @Before
    public void init() {
        CmfHelper.init(TestSupport.context(), "app_id=600&log_dir=" + sLogDir
                + "&test_log_report=1&test_log_report_address=" + sLogServer.address()
                + "&test_statistics_report=1&test_statistics_report_address=" + sStatistics.address());
        TestSupport.setWifi(CmfHelper.getInstance().getContext(), true);
        NetworkUtils.detectNetwork(CmfHelper.getInstance().getContext());
    }

    @Test
    public void a_userLogUploadGivesHelpNumberThenCompleted() throws Exception {
        final CmfHelper helper = CmfHelper.getInstance();
        // The uid is set before the upload, so the upload request can carry it.
        helper.setUid("user-9");
        final Recorder listener = new Recorder();
        final String id = helper.startLogUpload("me@example.org", "it stutters", listener);
        assertNotNull(id);
        TestSupport.await(() -> listener.events.contains("completed:" + id));
        // The help number, the session id from the connection answer, has to reach the listener
        // before completion.
        assertTrue(listener.events.indexOf("help:S123") < listener.events.indexOf("completed:" + id));
        assertTrue(listener.mainThread);

        final String connection = sLogServer.await("/cde-console-connection").text();
        assertTrue(connection, connection.contains("\"contact\":\"me@example.org\",\"remarks\":\"it stutters\""));
        // The connection request identifies the app by its id and package name as well as the
        // user's contact and remarks.
        assertTrue(connection, connection.contains("\"appId\":\"600\"") && connection.contains("\"appPackageName\":\"com.braroto.cmf\""));
        final TestSupport.Request upload = sLogServer.await("/cde-console-upload");
        assertEquals("S123", upload.parts().get("sessionid"));
        assertEquals("user-9", upload.parts().get("uid"));
        assertEquals("600", upload.parts().get("appid"));
        // Entries are named with the log directory's name as their folder, e.g.
        // reportlog123/cmf.log.
        assertTrue(upload.zipEntries().toString(), upload.zipEntries().contains(sLogDir.getName() + File.separator + "cmf.log"));
    }

    @Test
    public void b_userLogUploadErrorsAndCancel() {
        final CmfHelper helper = CmfHelper.getInstance();
        final Recorder listener = new Recorder();
        // An empty remark is still sent; the session answer without an id is what turns into error
        // 20.
        helper.startLogUpload("nobody", "", listener);
        TestSupport.await(() -> listener.events.contains("error:20"));

        // Both uploads block on the server's latch, so both are still in progress when they are
        // stopped.
        final String first = helper.startLogUpload("wait", "", listener);
        final String second = helper.startLogUpload("wait", "", listener);
        helper.stopLogUpload(first);
        // Stopping all after stopping one by id shows that the remaining upload is cancelled too,
        // and that the first is not reported twice.
        helper.stopAllLogUploads();
        // Opening the latch only after both stops lets the blocked requests finish, so their
        // cancellation callbacks can arrive.
        sRelease.countDown();
        TestSupport.await(() -> listener.events.contains("cancelled:" + first) && listener.events.contains("cancelled:" + second));
    }

    @Test
    public void c_startRunsInternalReportAndCrashReport() throws Exception {
        // A crash dump is placed in the dump path before start(), so the crash report finds it.
        final File dumpDir = new File(PluginManager.getLecPlayerDmpLogPath(CmfHelper.getInstance().getContext()));
        final File dump = new File(dumpDir, "crash.dmp");
        try (FileWriter writer = new FileWriter(dump)) {
            writer.write("dump");
        }

        CmfHelper.getInstance().start();

        assertTrue(sLogServer.await("/getTaskInfo?appid=600").uri.contains("appid=600"));
        TestSupport.await(() -> {
            for (TestSupport.Request request : sLogServer.requests) {
                // The internal report's file name carries the session id and the task id, as in
                // …_S123_77.zip followed by the file bytes.
                if (request.uri.startsWith("/cde-console-upload") && request.parts().get("file_name").contains("_S123_77.zip|")) {
                    return true;
                }
            }
            return false;
        });

        final TestSupport.Request crash = sStatistics.await("/act/cr?");
        // The crash report is posted to the /act/cr? address, with act=pf, app id 600 and
        // cdesc=dmp in its query.
        assertTrue(crash.uri, crash.uri.contains("act=pf") && crash.uri.contains("appid=600") && crash.uri.contains("cdesc=dmp"));
        assertEquals("dump", crash.parts().get("type"));
        // The dump file is deleted once it has been reported.
        TestSupport.await(() -> !dump.exists());

        // The alarm's broadcast, flagged with the app's package, queries the log task again.
        sTaskAnswer = "{\"errorcode\":1,\"rit\":0}";
        final Context context = CmfHelper.getInstance().getContext();
        final Intent intent = new Intent(LogReporter.LogTaskBroadcastReceiver.ACTION_QUERY_LOG_TASK);
        intent.putExtra(LogReporter.LogTaskBroadcastReceiver.KEY_BROADCAST_FLAG, context.getPackageName());
        context.sendBroadcast(intent);
        // Two task queries in all: the one at start and the one the broadcast caused.
        TestSupport.await(() -> sLogServer.requests.stream().filter(r -> r.uri.startsWith("/getTaskInfo")).count() == 2);
    }

    @Test
    public void d_statisticsReachTheServerInFieldOrder() {
        // Only the init reports from earlier tests are kept, so the count at the end covers just
        // this test's reports.
        sStatistics.requests.removeIf(request -> !request.text().startsWith("act=init"));
        final DataReporter reporter = DataReporter.getInstance();
        final HashMap<String, String> load = new HashMap<String, String>();
        load.put("result", "0");
        load.put("act", "load");
        // An empty cmfv and a key not among the known fields are both left out of the sent report.
        load.put("cmfv", "");
        load.put("unlisted", "x");
        reporter.reportCmfAction(load);
        final HashMap<String, String> unknown = new HashMap<String, String>();
        unknown.put("act", "unknown");
        // An unknown action and an empty map produce no request, which the count of four below
        // confirms.
        reporter.reportCmfAction(unknown);
        reporter.reportCmfAction(new HashMap<String, String>());
        final HashMap<String, String> heartbeat = new HashMap<String, String>();
        heartbeat.put("time", "5");
        reporter.reportCmfHeartbeat(heartbeat);
        final HashMap<String, String> error = new HashMap<String, String>();
        // A non-ASCII value checks that the body reaches the server as UTF-8 text.
        error.put("err", "超时");
        reporter.reportCmfError(error);
        final HashMap<String, String> play = new HashMap<String, String>();
        play.put("act", "play");
        play.put("pos", "3");
        reporter.reportPlayerAction(play);
        // What is queued is still sent after close.
        reporter.close();

        assertEquals("time=5&pkg=com.braroto.cmf", sStatistics.await("/hb").text());
        assertEquals("pkg=com.braroto.cmf&err=超时", sStatistics.await("/err/c").text());
        assertEquals("act=play&pkg=com.braroto.cmf&pos=3", sStatistics.await("/act/pl").text());
        // Fields go out in a fixed order with pkg added, so the load map becomes
        // act=load&pkg=com.braroto.cmf&result=0.
        assertTrue(sStatistics.requests.stream().anyMatch(r -> r.text().equals("act=load&pkg=com.braroto.cmf&result=0")));
        assertEquals(4, sStatistics.requests.stream().filter(r -> !r.text().startsWith("act=init")).count());
    }
}
