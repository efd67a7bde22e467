/*
 * Drives the ad path end to end against a stub server. It configures the SDK with a granted
 * phone-state permission, a set IMEI and one installed package, loads slot ads, and decodes the
 * request's md parameter to check the device data that was sent. It then shows, opens and taps ads
 * and checks each exposure and click report. awaitReport ties the server's two logs together: the
 * n-th platform event must carry the expected fields and URL, and that ad network URL must itself
 * have been hit. find walks the view tree for the shown thumbnail of the result list ad.
 */
package com.valnezo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig.AdType;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.ui.content.ContentHost;
import com.valnezo.sdk.ui.popup.AdWebPopup;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser.Status;
import com.valnezo.sdk.widget.DTThumbImageView;
import com.valnezo.sdk.widget.internal.SearchPanel;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final StubServer server = Sdk.startServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void adsLoadShowAndOpenForConfiguredSlotsAndInTheResultList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        Valnezo.configure(app, "app-1", "secret-1");
        Valnezo.setUserInfo("u-7", "Ann", null, null, null, null, null);

        assertEquals(404, Sdk.loadAd(AdType.OVERLAY_TRENDING_LIST)[0]); // makes the AdManager
        Object[][] got = new Object[1][];
        // The wait retries loadAd until element 0 is an AdItem; got holds the last answer so the
        // lambda can write it, with element 1 being the OverlayItem.
        Sdk.await("the slot configs", () -> (got[0] = Sdk.loadAd(AdType.QUARTER_SEARCH))[0] instanceof AdItem);
        // Even with the slot configs loaded, the trending overlay list slot still answers 404.
        assertEquals(404, Sdk.loadAd(AdType.OVERLAY_TRENDING_LIST)[0]);
        AdItem ad = (AdItem) got[0][0];
        OverlayItem overlay = (OverlayItem) got[0][1];
        assertEquals(server.baseUrl() + "/page/gai-qs.html", overlay.activityUrl);
        String request = server.adHits().get(0);
        // The query must start with the gai-qs slot and end with the IMEI as device_id plus the
        // image flag; whatever lies between, md included, is checked below.
        assertTrue(request, request.startsWith("/gai/ad?slot=gai-qs&") && request.endsWith("&device_id=356938035643809&isimageUrl=1"));
        // The regex keeps only md's value, and URL decoding restores Base64 characters such as '+'
        // and '=' before the Base64 step.
        String md = URLDecoder.decode(request.replaceAll(".*&md=([^&]*).*", "$1"), "UTF-8");
        // md is Base64 of gzip of a UTF-8 JSON object; readAllBytes inflates it whole.
        JSONObject sent = new JSONObject(new String(new GZIPInputStream(
                new ByteArrayInputStream(Base64.decode(md, Base64.DEFAULT))).readAllBytes(), "UTF-8"));
        assertEquals("356938035643809", sent.getString("imei"));
        // Inside the payload, device_id is the user id from setUserInfo, while the IMEI goes under
        // imei.
        assertEquals("u-7", sent.getString("device_id"));
        // The name is matched with its quotes, so a package whose name merely begins with this one
        // would not pass.
        assertTrue(sent.getJSONArray("apps").toString().contains("\"com.example.installed\""));
        // While the server is down a slot load yields 503 in place of an ad; it is brought back up
        // so the later reports can reach it.
        server.setDown(true);
        assertEquals(503, Sdk.loadAd(AdType.QUARTER_TRENDING)[0]);
        server.setDown(false);

        SdkCore.showAd(AdType.QUARTER_SEARCH, ad, overlay);
        // Showing files report 1: log_type 1 is the exposure, for slot gai-qs in ad space search.
        awaitReport(1, overlay.reportExposureUrl + "&device_id=u-7", "log_type=1&adslot_id=gai-qs&ad_space=search");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // An overlay with no activity URL opens nothing: content stays empty and no click report
        // is expected, which is why the next report is number 2.
        SdkCore.showAdPopup(activity, AdType.QUARTER_SEARCH, ad, new OverlayItem(null, null, null, overlay.reportClickUrl));
        assertEquals(0, content.getChildCount());
        SdkCore.showAdPopup(activity, AdType.QUARTER_SEARCH, ad, overlay);
        assertTrue(SdkCore.getPopup(activity) instanceof AdWebPopup);
        // The popup is content's first child, and that popup's second child is the WebView loading
        // the activity page.
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals(overlay.activityUrl, shadowOf(page).getLastLoadedUrl());
        // log_type 2 is the click report for opening the popup.
        awaitReport(2, overlay.reportClickUrl + "&device_id=u-7", "log_type=2&adslot_id=gai-qs&ad_space=search");

        // An overlay ad in the popup's result list: shown, then reported, opened on tap.
        PromotionItem item = new PromotionItem();
        Sdk.await("an overlay", () -> (got[0] = Sdk.loadAd(AdType.OVERLAY_SEARCH_LIST))[0] instanceof AdItem);
        item.overlayAd = (AdItem) got[0][0];
        item.overlay = (OverlayItem) got[0][1];
        ArrayList<PromotionItem> items = new ArrayList<>();
        items.add(item);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // SearchPanel only needs a context from its host here; keyboard requests are ignored.
        SearchPanel panel = new SearchPanel(new ContentHost() {
            public Context getContext() {
                return host;
            }

            public void onKeyboardRequested() {
            }
        }, items);
        host.setContentView(panel);
        panel.showResults(false, "cat");
        DTThumbImageView[] thumb = new DTThumbImageView[1];
        // find gives null until the thumbnail is laid out and shown, so this wait covers both its
        // appearance and its image load.
        Sdk.await("the overlay image", () -> (thumb[0] = find(panel)) != null && thumb[0].getStatus() == Status.READY);
        awaitReport(3, item.overlay.reportExposureUrl + "&device_id=u-7", "log_type=1&adslot_id=gai-os&ad_space=search_list");
        thumb[0].performClick();
        assertTrue(SdkCore.getPopup(host) instanceof AdWebPopup);
        awaitReport(4, item.overlay.reportClickUrl + "&device_id=u-7", "log_type=2&adslot_id=gai-os&ad_space=search_list");
        // The count pins that nothing beyond the four awaited reports was filed, such as one for
        // the popup with no activity URL.
        assertEquals(4, server.adEvents().size());
    }

    /** The n-th platform report names url, which the ad network saw. */
    private void awaitReport(int n, String url, String fields) throws Exception {
        // Reports are taken in arrival order, so once at least n exist, index n - 1 is the n-th.
        Sdk.await("report " + n, () -> server.adEvents().size() >= n);
        // Each report is two lines: a query string of fields, then a JSON body.
        String[] report = server.adEvents().get(n - 1).split("\n");
        // Wrapping both sides in '&' matches whole fields only, so log_type=1 would not match
        // log_type=12; platform=gai is required in every report.
        for (String field : (fields + "&platform=gai").split("&")) {
            assertTrue(report[0], ("&" + report[0] + "&").contains("&" + field + "&"));
        }
        assertEquals(url, new JSONObject(report[1]).getString("platform_event_url"));
        // The URL, taken relative to the server base, must also appear among ad hits, showing the
        // ad network URL was fetched.
        Sdk.await("hit " + url, () -> server.adHits().contains(url.substring(server.baseUrl().length())));
    }

    private static DTThumbImageView find(View view) {
        // Depth-first over children; for a view that is not a group the loop stops at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DTThumbImageView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        // A match counts only while shown, so a hidden thumbnail is skipped; a group is tested
        // itself only after its children.
        return view instanceof DTThumbImageView && view.isShown() ? (DTThumbImageView) view : null;
    }
}
