/*
 * Calls openAdPage with an ad id or free text and collects the ids of the AdInfo answer. Text gets
 * ads only when the word is in the whitelist synced after setUserInfo, unless allowAdDirectly is
 * true. open fills an ImageModel, marks it an ad when an id is given, and waits for the callback.
 */
package com.valnezo.sdk;

import static org.junit.Assert.assertEquals;

import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OpenAdPageTest {
    @Test
    public void adsOpenByIdAndTextOnlyWhenWhitelistedUnlessAllowedDirectly() {
        StubServer server = Sdk.startServer();
        Valnezo.configure(RuntimeEnvironment.getApplication(), "app-1", "key");
        Valnezo.setUserInfo("u1", null, null, null, null, null, null);
        // The whitelist must be synced first so text lookups see hello, coffee and party.
        Sdk.await("whitelist", () -> Sdk.rows("SELECT word FROM white_list").equals("[hello, coffee, party]"));

        assertEquals("[g05, s01]", open("g05", null, false)); // and what shares its first keyword
        // party is whitelisted and yields three ads.
        assertEquals("[g07, s02, b01]", open(null, "party", false));
        assertEquals("[]", open(null, "cat", false)); // not asked: the server has g03 for cat
        // allowAdDirectly skips the whitelist check, so the server's g03 comes back.
        assertEquals("[g03]", open(null, "cat", true));
        server.stop();
    }

    private static String open(String id, String text, boolean allowAdDirectly) {
        ImageModel model = new ImageModel();
        model.isAd = id != null;
        model.id = id;
        model.text = text;
        // The callback arrives outside this call, so its array is held in an AtomicReference and
        // awaited.
        AtomicReference<AdInfo[]> result = new AtomicReference<>();
        SdkCore.openAdPage(model, false, 0, allowAdDirectly, result::set);
        Sdk.await("answer", () -> result.get() != null);
        return Arrays.toString(Arrays.stream(result.get()).map(info -> info.id).toArray());
    }
}
