/*
 * Tests how whitelist sync replies are written to the database and how lookups read them, under
 * Robolectric. sync builds a reply from short entry codes and hands it to a WhiteListSyncCallback
 * as if a request made at localVersion had succeeded. It then returns the white_list rows and the
 * per-app versions as text. The one test runs its steps in order on one database, so each expected
 * string depends on the steps before it.
 */
package com.valnezo.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnezo.app.AppIdentity;
import com.valnezo.app.DbHelper;
import com.valnezo.app.dispatch.Scope;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WhiteListSyncTest {
    private final List<String> tracked = new ArrayList<>();
    /**
     * track is overridden to record the tag followed by the property map, so the reported events
     * can be checked without a server.
     */
    private final ApiRequest request = new ApiRequest(new AppIdentity("app-1", "secret-1")) {
        @Override
        public void track(String tag, String category, Map<String, Object> properties) {
            tracked.add(tag + properties);
        }
    };

    /** Applies a reply ("+w" inserts w, "-w" deletes it, "*w": unknown action) to a request made at localVersion. */
    private String sync(String appId, int localVersion, int version, boolean clear, String... entries) {
        List<String> list = new ArrayList<>();
        for (String e : entries) {
            // indexOf turns the first character into the action code: '+' gives 0, '-' gives 1,
            // '*' gives 2. Example: "-a" becomes {"word":"a","action":1}.
            list.add("{\"word\":\"" + e.substring(1) + "\",\"action\":" + "+-*".indexOf(e.charAt(0)) + "}");
        }
        // The list's toString gives "[{…}, {…}]", which is already a valid JSON array.
        new WhiteListSyncCallback(new SyncTask(appId, request), Scope.CallbackThread.Background, localVersion).onSuccess(
                "{\"status\":0,\"data\":{\"version\":" + version + ",\"clear\":" + clear + ",\"entries\":" + list + "}}");
        Sdk.await("the reply applied", () -> true);
        return Sdk.rows("SELECT app_id, word, insert_order FROM white_list ORDER BY 1, 2")
                + Sdk.rows("SELECT app_id, version FROM white_list_metadata ORDER BY 1");
    }

    @Test
    public void repliesApplyInOrderPerAppOnlyWhenNewerAndFailuresReportTheLocalVersion() {
        DbHelper.init(RuntimeEnvironment.getApplication());
        // app-2 is synced first so the later app-1 replies can be seen to leave its row and
        // version alone.
        sync("app-2", 0, 1, false, "+b");
        // Trace: +a, +b, +a, -a, +c, *b. Here a is deleted again, b stays with insert_order 1 (its
        // index in the reply) and c with 4, and the unknown action on b changes nothing. app-1's
        // version becomes 2.
        assertEquals("[app-1|b|1, app-1|c|4, app-2|b|0][app-1|2, app-2|1]", sync("app-1", 0, 2, false, "+a", "+b", "+a", "-a", "+c", "*b"));
        // With clear set, app-1's earlier words are gone and d is stored at order 0; app-2 keeps b
        // and version 1.
        assertEquals("[app-1|d|0, app-2|b|0][app-1|3, app-2|1]", sync("app-1", 2, 3, true, "+d"));
        String rows = "[app-1|d|0, app-2|b|0][app-1|4, app-2|1]";
        // A clear reply with no entries leaves d in place but still moves app-1 to version 4.
        assertEquals(rows, sync("app-1", 3, 4, true)); // clear without entries
        String syncTime = "SELECT sync_time FROM white_list_metadata WHERE app_id='app-1'", before = Sdk.rows(syncTime);
        Sdk.advance(Duration.ofMinutes(1));
        // A reply whose version equals the local one adds nothing (no e). sync_time still moves
        // forward, as the next assertion checks after the clock has advanced one minute.
        assertEquals(rows, sync("app-1", 4, 4, false, "+e"));
        assertTrue(Sdk.rows(syncTime).compareTo(before) > 0);
        // Only three success events are expected, for versions 1, 2 and 3; neither reply at
        // version 4 adds one.
        assertEquals("[whitelistUpdateSuccess{current_version=1}, whitelistUpdateSuccess{current_version=2}, "
                + "whitelistUpdateSuccess{current_version=3}]", tracked.toString());

        StubServer server = Sdk.startServer();
        // With the server down, SyncTask's request fails, and the failure event reports the stored
        // version 4 as last_version.
        server.setDown(true);
        new SyncTask("app-1", request).run();
        Sdk.await("the failure reported", () -> tracked.size() == 4);
        server.stop();
        assertEquals("whitelistUpdateFail{last_version=4}", tracked.get(3));

        List<String> found = new ArrayList<>();
        // Each ask is "appId:word": the first five characters are the app id and the rest is the
        // word. The expected results show the lookup is case-sensitive (D), that the clear removed
        // b from app-1, and that a trailing space is not trimmed.
        for (String ask : new String[]{"app-1:d", "app-1:D", "app-1:b", "app-2:b", "app-2:b "}) {
            new WhiteListStore(ask.substring(0, 5)).containsWord(ask.substring(6), result -> found.add(ask + "=" + result));
        }
        Sdk.await("the lookups", () -> found.size() == 5);
        assertEquals("[app-1:d=true, app-1:D=false, app-1:b=false, app-2:b=true, app-2:b =false]", found.toString());
    }
}
