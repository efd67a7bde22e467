/*
 * Follows one user through setUserInfo and unload and checks that a second user starts clean. For
 * u1 it checks the synced whitelist rows, the device id in ad exposure reports, a whitelisted
 * lookup and the session gender read by reflection, and opens a popup. After unload the server's
 * whitelist changes and a cache file is planted for u1; setting u2 must sync again, delete that
 * file and bring a new session manager. Both developerSetUser events are then read back from the
 * uploads.
 */
package com.valnezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.SessionManager;
import com.valnezo.app.UserInfo;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig.AdType;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.constant.DTGender;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
    private final StubServer server = Sdk.startServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void setUserInfoReachesAdsEventsAndWhitelistAndUnloadStartsTheNextUserClean() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        Valnezo.configure(activity, "app-1", "secret-1");
        Valnezo.setUserInfo("u1", "Ann", DTGender.FEMALE, null, null, null, null);
        String words = "SELECT app_id, word, insert_order FROM white_list";
        // The sync is taken as done once the metadata row reads 3.
        Sdk.await("whitelist v3", () -> Sdk.rows("SELECT version FROM white_list_metadata").equals("[3]"));
        assertEquals("[app-1|hello|0, app-1|coffee|1, app-1|party|2]", Sdk.rows(words));
        Object[][] ad = new Object[1][];
        Sdk.await("an ad", () -> (ad[0] = Sdk.loadAd(AdType.QUARTER_TRENDING))[0] instanceof AdItem);
        assertEquals("u1", exposureDeviceId(ad[0]));
        assertTrue(open("coffee").length > 0);
        assertEquals("FEMALE", sessionGender());
        Valnezo.showValnezoPopup(activity);
        // The popup adds one child to content, and unload removes it again.
        assertEquals(1, content.getChildCount());

        Valnezo.unload();
        assertEquals(0, content.getChildCount());
        // One deletion and one insertion on the server; the next sync must reflect both.
        server.whitelistDelete("coffee");
        server.whitelistInsert("cat");
        File cached = new File(activity.getFilesDir(), "image_info/u1.json");
        assertTrue(cached.createNewFile());
        Valnezo.setUserInfo("u2", "Bob", DTGender.UNKNOWN, null, null, null, null);
        Sdk.await("whitelist v5", () -> Sdk.rows("SELECT version FROM white_list_metadata").equals("[5]"));
        // coffee's row is gone, hello and party keep insert orders 0 and 2, and cat arrives with
        // insert order 1.
        assertEquals("[app-1|hello|0, app-1|party|2, app-1|cat|1]", Sdk.rows(words));
        assertFalse(cached.exists()); // SdkStorage dropped the cache of the previous user
        // The same ad shown again now reports u2, so the ad manager follows the new user.
        assertEquals("u2", exposureDeviceId(ad[0]));
        assertEquals(0, open("coffee").length);
        assertTrue(open("cat").length > 0);
        assertEquals("null", sessionGender()); // a new session manager, made with u2

        Sdk.awaitAdvancing("both developerSetUser events", Duration.ofMinutes(10), () -> userEvents().size() == 2);
        // u1's event carries gender 2 for FEMALE, while u2's UNKNOWN gender is left out of the
        // properties.
        assertEquals("[{\"gender\":2,\"user_id\":\"u1\",\"user_name\":\"Ann\"}, {\"user_id\":\"u2\",\"user_name\":\"Bob\"}]",
                userEvents().toString());
    }

    private List<String> userEvents() {
        // The regex keeps only the properties object; [^}]* stops at the first closing brace, so
        // it fits a flat object.
        return server.events().stream().filter(e -> e.contains("\"developerSetUser\""))
                .map(e -> e.replaceAll(".*\"properties\":(\\{[^}]*}).*", "$1")).collect(Collectors.toList());
    }

    /** The ad manager's user id, as the ad's exposure report carries it. */
    private String exposureDeviceId(Object[] ad) {
        // Counting hits before showing lets the new hit be found by index.
        int before = server.adHits().size();
        SdkCore.showAd(AdType.QUARTER_TRENDING, (AdItem) ad[0], (OverlayItem) ad[1]);
        Sdk.await("the exposure report", () -> server.adHits().size() > before);
        // device_id is the last parameter, so everything after it is the id.
        return server.adHits().get(before).replaceAll(".*device_id=", "");
    }

    private static AdInfo[] open(String text) {
        ImageModel model = new ImageModel();
        model.text = text;
        AdInfo[][] out = new AdInfo[1][];
        // With no id and allowAdDirectly false, the lookup passes through the whitelist.
        SdkCore.openAdPage(model, false, 0, false, result -> out[0] = result);
        Sdk.await("openAdPage " + text, () -> out[0] != null);
        return out[0];
    }

    private static String sessionGender() throws Exception {
        // sessionManager and its userInfo are private, so reflection reads the current user's
        // gender; String.valueOf turns a null gender into "null".
        Field session = SdkCore.class.getDeclaredField("sessionManager");
        Field user = SessionManager.class.getDeclaredField("userInfo");
        session.setAccessible(true);
        user.setAccessible(true);
        return String.valueOf(((UserInfo) user.get(session.get(SdkCore.INSTANCE))).getGender());
    }
}
