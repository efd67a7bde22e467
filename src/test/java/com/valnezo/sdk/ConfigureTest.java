/*
 * Checks Valnezo.configure's one-time setup and the event upload path. Before configuring, a log
 * file holding one encoded app-0 event and a write pointer of 1 are planted, so configure finds a
 * pending earlier event. After setup it checks the identity, package name, image directory and
 * database, logs an event, and counts uploads per app and open id. A second configure after the
 * preferences file is cleared must keep the same identity.
 */
package com.valnezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.valnezo.app.AppIdentity;
import com.valnezo.app.DbHelper;
import com.valnezo.app.util.Codec;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = Sdk.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void configureSetsUpOnceAndUploadsEventsWithTheServersOpenId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An event an earlier launch left in the log goes up too.
        File log = new File(context.getFilesDir(), "Emoticore/events");
        log.mkdirs();
        // Each log line is three comma-separated Codec-encoded fields: app id, open id and event
        // JSON.
        Files.writeString(new File(log, "0.dtlog").toPath(), Codec.encode("app-0") + "," + Codec.encode("oid-0") + ","
                + Codec.encode("{\"event\":\"old\"}") + "\n");
        // The pointer is set to 1, matching the one line written above.
        context.getSharedPreferences("valnezo_prefs", 0).edit().putInt("dt_log_write_pointer", 1).commit();
        Valnezo.configure(context, "app-1", "secret-1");

        assertTrue(SdkCore.INSTANCE.initialized);
        String identity = AppIdentity.getIdentity();
        assertNotNull(identity);
        assertEquals("com.valnezo.sdk", AppIdentity.getPackageName());
        assertTrue(new File(context.getFilesDir(), "image_info").isDirectory());
        DbHelper.open().close();
        SdkCore.logEvent("first", null, Map.of());
        awaitUploads(2); // one per app and open id

        // The stored identity is gone, but the one-time setup does not run again to make another.
        context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().clear().commit();
        Valnezo.configure(context, "app-2", "secret-2");
        assertEquals(identity, AppIdentity.getIdentity());
        SdkCore.logEvent("second", null, Map.of());
        awaitUploads(3);
        // app-0 keeps its own oid-0 from the log, while both later apps use oid-1 from the server,
        // one event per batch.
        assertEquals("[{app_id=app-0, openid=oid-0, count=1}, {app_id=app-1, openid=oid-1, count=1}, "
                + "{app_id=app-2, openid=oid-1, count=1}]", server.eventBatches().toString());
    }

    private void awaitUploads(int count) {
        // Uploads are not immediate, so this wait moves the clock forward, allowing up to ten
        // minutes.
        Sdk.awaitAdvancing(count + " uploads", Duration.ofMinutes(10), () -> server.eventBatches().size() >= count);
    }
}
