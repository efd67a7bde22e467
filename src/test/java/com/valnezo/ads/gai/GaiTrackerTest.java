/*
 * Tests GaiTracker's ad requests against a stub server under Robolectric. load starts several
 * requests for one slot and waits until every one has answered. Creatives and error codes are
 * collected in a Vector, whose methods are synchronized, since both the callbacks and the await
 * poll touch the list. One test checks the nonce format and the MD5 signature of every request the
 * server saw; the other checks the error code for an unknown slot and how AdResponse handles a
 * missing or empty creative.
 */
package com.valnezo.ads.gai;

import static org.junit.Assert.*;

import com.valnezo.ad.source.AdProvider;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.util.JsonMap;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class GaiTrackerTest {
    /**
     * Each test instance gets its own stub server, which stopServer shuts down after the test.
     */
    private final StubServer server = Sdk.startServer();
    private final List<Object> answers = new Vector<>();

    @After
    public void stopServer() {
        server.stop();
    }

    private void load(String slot, int times) {
        for (int i = 0; i < times; i++) {
            new GaiTracker().loadAd(new AdItem(AdItem.Platform.GAI, server.baseUrl() + "/gai/ad?slot=" + slot, slot, "s"),
                    new AdProvider.ProviderListener() {
                        public void onSuccess(OverlayItem item) {
                            answers.add(item);
                        }

                        public void onError(int code, String desc) {
                            answers.add(code);
                        }
                    });
        }
        // The test reads the answers only after all `times` of them have arrived.
        Sdk.await("the answers", () -> answers.size() == times);
    }

    @Test
    public void requestHasASixDigitNonceNotStartingWith0AndSignsTheSortedFields() throws Exception {
        // Sixty requests give sixty nonces to match against the pattern, not just one.
        load("gai-qt", 60);
        for (Object answer : answers) assertTrue(answer instanceof AdCreative);
        for (String hit : server.adHits()) {
            String nonce = field(hit, "nonce");
            assertTrue(nonce, nonce.matches("[1-9][0-9]{5}"));
            // The signed fields are joined in alphabetical key order: appSecret, md, nonce,
            // timestamp. The MD5 of that UTF-8 string must equal the signature the request
            // carried.
            String signed = "appSecret=YOUR_APP_SECRET&md=" + field(hit, "md") + "&nonce=" + nonce
                    + "&timestamp=" + field(hit, "timestamp");
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
            // %032x pads the hex to 32 digits, so a digest that begins with zero bytes still
            // compares equal to a lowercase 32-character signature.
            assertEquals(String.format("%032x", new BigInteger(1, md5)), field(hit, "signature"));
        }
    }

    @Test
    public void aCodeOtherThan0IsError400AndMissingCreativeFieldsAreNull() {
        load("no-such-slot", 1);
        assertEquals(400, answers.get(0));
        // A reply with no data key and one with data set to null both give a null creative.
        assertNull(new AdResponse(JsonMap.fromString("{\"code\":\"0\"}")).data);
        assertNull(new AdResponse(JsonMap.fromString("{\"code\":\"0\",\"data\":null}")).data);
        // An empty data object still gives a creative, but all six of its fields are null; new
        // Object[6] holds six nulls.
        AdCreative empty = new AdResponse(JsonMap.fromString("{\"code\":\"0\",\"data\":{}}")).data;
        assertArrayEquals(new Object[6], new Object[]{empty.imageUrl, empty.activityUrl, empty.reportExposureUrl,
                empty.reportClickUrl, empty.sckId, empty.extTitle});
    }

    private static String field(String hit, String name) throws Exception {
        // The regex keeps only the value after ?name= or &name=, up to the next &. Example: with
        // name "nonce", "/gai/ad?slot=x&nonce=123456&md=a" becomes "123456". If the field is
        // absent, the hit comes back unchanged and the checks that use it fail.
        return URLDecoder.decode(hit.replaceAll(".*[?&]" + name + "=([^&]*).*", "$1"), "UTF-8");
    }
}
