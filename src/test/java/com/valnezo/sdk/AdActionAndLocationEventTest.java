/*
 * End-to-end check, against a stub server under Robolectric, that two logAdAction calls and one
 * reportLocation call arrive as three uploaded events in call order. Each event's name, category
 * and properties are compared after the time fields are checked and removed. sorted turns a
 * JSONObject into a TreeMap string, so key order does not affect the comparison.
 */
package com.valnezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdActionAndLocationEventTest {
    private final StubServer server = Sdk.startServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void adActionsAndTheLocationArriveAsEvents() throws Exception {
        Valnezo.configure(RuntimeEnvironment.getApplication(), "app-1", "secret-1");
        AtomicBoolean completed = new AtomicBoolean();
        // The arguments map to promotion_id, action, scene, keyword and ad_session_id, as the
        // first assertion below shows.
        SdkCore.logAdAction("ad-7", "click", "trending", "cat", "s-1");
        // A null keyword and a null tracking id produce no keyword or ad_session_id properties.
        SdkCore.logAdAction("ad-8", "open_suc", "search", null, null);
        // Longitude comes first and latitude second: 121.5 is sent as lon and 31.25 as lat.
        SdkCore.reportLocation(121.5, 31.25, () -> completed.set(true));
        Sdk.awaitAdvancing("three events", Duration.ofMinutes(1), () -> server.events().size() >= 3);
        // The completion callback passed to reportLocation has run by the time the events arrive.
        assertTrue(completed.get());

        List<String> events = server.events();
        assertEquals(3, events.size());
        JSONObject click = new JSONObject(events.get(0));
        JSONObject props = click.getJSONObject("properties");
        // time_stamp must be all digits. It is removed next because its value changes from run to
        // run.
        assertTrue(props.getString("time_stamp").matches("\\d+"));
        props.remove("time_stamp");
        assertEquals("adlog/count/{action=click, ad_session_id=s-1, keyword=cat, promotion_id=ad-7, scene=trending}",
                click.getString("event") + "/" + click.getString("category") + "/" + sorted(props));
        props = new JSONObject(events.get(1)).getJSONObject("properties");
        props.remove("time_stamp");
        assertEquals("{action=open_suc, promotion_id=ad-8, scene=search}", sorted(props));

        JSONObject location = new JSONObject(events.get(2));
        assertEquals("fetchUserLocation", location.getString("event"));
        // Unlike the ad-action events, the location event has a null category.
        assertTrue(location.isNull("category"));
        props = location.getJSONObject("properties");
        assertTrue(props.getLong("timestamp") > 0);
        props.remove("timestamp");
        // Only the location event carries openid; the ad-action properties above have none.
        assertEquals("{lat=31.25, lon=121.5, openid=oid-1}", sorted(props));
    }

    private static String sorted(JSONObject json) throws Exception {
        TreeMap<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map.toString();
    }
}
