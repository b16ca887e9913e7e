/*
 * Robolectric test of MediaService started without CmfHelper. It commits a log directory, git id
 * and log level to SPHelper and writes a cmf-native.apk file under the plug-in root before the
 * service is created, so both are in place when the service sets up the plug-in and its log. It
 * then drives every lifecycle callback by hand and checks two things: CdeService recorded each
 * call in order, and the background log gained a line tagged with the git id.
 */
package com.braroto.cmf;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.SPHelper;
import com.letv.pp.service.CdeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * MediaService without CmfHelper sets up the plug-in and its log itself and forwards its
 * lifecycle to the plug-in's service.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    @Test
    public void independentServiceForwardsLifecycleAndWritesBackgroundLog() throws Exception {
        // A fresh temp directory keeps cmfbg.log from earlier runs out of the final check; the
        // stored path ends with the separator.
        final File logDir = Files.createTempDirectory("service").toFile();
        final SPHelper sp = SPHelper.getInstance(TestSupport.context());
        // The values are committed before create(), because the service reads its log setup while
        // it is being created.
        sp.putString("log_dir", logDir.getPath() + File.separator);
        sp.putString("gitid", "abc123");
        sp.putInt("log_level", 15);
        sp.commit();
        // A single byte is enough here, since this test only checks that the plug-in file is
        // there, not what it contains.
        Files.write(new File(PluginManager.getApkRootPath(TestSupport.context()), "cmf-native.apk").toPath(), new byte[] {1});

        final ServiceController<MediaService> controller = Robolectric.buildService(MediaService.class).create();
        final MediaService service = controller.get();
        // START_STICKY is what the service's onStartCommand returns, which the test expects to
        // match the forwarded plug-in service's answer.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertNotNull(service.onBind(new Intent()));
        service.onUnbind(new Intent());
        service.onRebind(new Intent());
        service.onConfigurationChanged(new Configuration());
        service.onLowMemory();
        service.onTrimMemory(0);
        service.onTaskRemoved(new Intent());
        controller.destroy();

        // setContext is recorded before onCreate, so the plug-in service has its context before
        // any lifecycle call reaches it.
        assertEquals(Arrays.asList("setContext", "onCreate", "onStartCommand", "onBind", "onUnbind", "onRebind",
                "onConfigurationChanged", "onLowMemory", "onTrimMemory", "onTaskRemoved", "onDestroy"), CdeService.CALLS);
        final File log = new File(logDir, "cmfbg.log");
        // The log is written asynchronously, so the test polls until the file has content before
        // reading it.
        TestSupport.await(() -> log.length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("[abc123] MediaService"));
    }
}
