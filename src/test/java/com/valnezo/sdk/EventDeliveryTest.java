/*
 * Checks that events logged while uploads fail are kept and later delivered in order, each once.
 * The server first answers uploads with a failure status, then goes down, and the test counts
 * DT-tagged log messages to know each failure was seen before moving on. A second configure
 * switches to app-2 over the same log, and the final batch list shows how events are grouped by
 * app.
 */
package com.valnezo.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {
    private final StubServer server = Sdk.startServer();

    @After
    public void stopServer() {
        server.stop();
    }

    private static long warnings(String start) {
        // Counts messages under the DT tag that start with start; each failure stage waits for at
        // least one.
        return ShadowLog.getLogsForTag("DT").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    @Test
    public void eventsLoggedWhileTheServerFailsAllArriveInOrderEachOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Duration minute = Duration.ofMinutes(1);
        // Event uploads are answered with a failure status, which the SDK logs as an upload
        // failure.
        server.failEvents(true);
        Valnezo.configure(context, "app-1", "secret-1");
        // logCountEvent files its event under category count, as the check at the end shows.
        SdkCore.logCountEvent("e0", Map.of("n", 0));
        SdkCore.logEvent("e1", "misc", Map.of("n", 1));
        Sdk.awaitAdvancing("an upload answered with status 1", minute, () -> warnings("Upload failure") > 0);
        server.setDown(true);
        Sdk.awaitAdvancing("an unanswered upload", minute, () -> warnings("Failure, code: 503") > 0);
        server.setDown(false);

        // Another app's event in the same log goes up in its own batch.
        Valnezo.configure(context, "app-2", "secret-2");
        SdkCore.logCountEvent("e2", Map.of("n", 2));
        server.failEvents(false);
        // Once uploads succeed the three held events go up: app-1's two in one batch, app-2's one
        // in another.
        Sdk.awaitAdvancing("the first three events", minute, () -> server.events().size() >= 3);

        SdkCore.logCountEvent("e3", Map.of("n", 3));
        Sdk.awaitAdvancing("the fourth event", minute, () -> server.events().size() >= 4);

        List<String> seen = new ArrayList<>();
        for (String event : server.events()) {
            JSONObject json = new JSONObject(event);
            seen.add(json.getString("event") + "/" + json.getString("category") + "/" + json.getJSONObject("properties"));
        }
        // Order and count hold despite the two failed uploads: no event is lost or repeated.
        assertEquals("[e0/count/{\"n\":0}, e1/misc/{\"n\":1}, e2/count/{\"n\":2}, e3/count/{\"n\":3}]", seen.toString());
        // e3 makes a third batch because it was logged after the first three were delivered.
        assertEquals("[{app_id=app-1, openid=oid-1, count=2}, {app_id=app-2, openid=oid-1, count=1},"
                + " {app_id=app-2, openid=oid-1, count=1}]", server.eventBatches().toString());
    }
}
