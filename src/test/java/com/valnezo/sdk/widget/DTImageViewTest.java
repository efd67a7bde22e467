/*
 * Robolectric tests that load GIF search results into a DTImageView through Valnezo.loadImageInto
 * against a stub server, then check the listener outcome, the view's status, its child views, what
 * a tap does and the ImageDetail page that the tap opens. Each test gets a fresh server, a
 * configured SDK and a view attached as the activity's content from setUp. The load helpers write
 * outcomes into the shared told buffer, which the assertions then read. Sdk.await pumps both the
 * main looper and the SDK worker until a condition holds. Tests that need to interleave replies
 * first swap in an unattached view and queue replies with Sdk.awaitQueuedOnMain.
 */
package com.valnezo.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valnezo.sdk.Valnezo;
import com.valnezo.sdk.activity.ImageDetail;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.visible.config.DTDefaultImageDetailConfigProvider;
import com.valnezo.sdk.visible.config.DTDefaultImageViewConfigProvider;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser.Status;
import com.valnezo.sdk.widget.internal.ResultPage;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The ad test runs first (by name): event uploads start once per JVM; Robolectric empties the worker between tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DTImageViewTest {
    /**
     * A new stub per test, stopped in tearDown; setDown(true) makes the following requests fail,
     * which the listeners report as code 503.
     */
    private StubServer server;
    private Activity activity;
    private DTImageView view;
    /**
     * Every listener appends to this log as tag + "ok" or tag + "failed " + code. Only
     * load(String) clears it, so a test that makes several tagged loads reads all their outcomes
     * in order.
     */
    private final StringBuilder told = new StringBuilder();

    @Before
    public void setUp() {
        // The server starts before configure so that the host property it sets is already in place
        // when the SDK is configured.
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Valnezo.configure(activity, "app-1", "secret-1");
        // Attached as content so the view gets laid out; the ordinary GIF test reads its image
        // size of 300x200 after idling.
        view = new DTImageView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Requests the search text at 300x200 and returns without waiting. The tag prefixes each
     * outcome, so "1ok" and "2failed 404" can be told apart in one log.
     */
    private void load(String text, String tag) {
        Valnezo.loadImageInto(text, null, view, 300, 200, new DTOutcomeListener() {
            public void onSuccess() {
                told.append(tag).append("ok");
            }

            public void onFailure(int code, String reason) {
                told.append(tag).append("failed ").append(code);
            }
        });
    }

    /**
     * Clears the log, loads untagged and waits for the first outcome, so afterwards told holds
     * exactly "ok" or "failed <code>".
     */
    private void load(String text) {
        told.setLength(0);
        load(text, "");
        Sdk.await(text, () -> told.length() > 0);
    }

    /**
     * Builds ImageDetail from the intent and waits until its thumb is READY and has a width. It
     * returns "WxH headerColour titleColour lightFlag", for example "200x160 ffffffff ff333333 0"
     * when the light status bar is off.
     */
    private static String detail(Intent intent) {
        ImageDetail detail = Robolectric.buildActivity(ImageDetail.class, intent).setup().get();
        // The page is the first child of the content frame, and child 1 of its header is read as
        // the title TextView.
        ResultPage page = (ResultPage) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        Sdk.await("detail gif", () -> page.thumbView.getStatus() == Status.READY && page.thumbView.getWidth() > 0);
        return page.thumbView.getWidth() + "x" + page.thumbView.getHeight() + " "
                + hex(((ColorDrawable) page.header.getBackground()).getColor()) + " "
                + hex(((TextView) page.header.getChildAt(1)).getCurrentTextColor()) + " "
                + (detail.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * The replacement view is never attached, so it posts nothing of its own. The always-true
     * await drains both loopers once, leaving the main looper idle until an SDK reply arrives.
     */
    private void detached() {
        view = new DTImageView(activity); // not attached: only the SDK's replies reach the main looper
        Sdk.await("settled", () -> true);
    }

    /**
     * Lowercase ARGB without leading zeros, e.g. 0xFF000080 gives "ff000080".
     */
    private static String hex(int colour) {
        return Integer.toHexString(colour);
    }

    /**
     * Gives "text colour", e.g. "Ad ffd32f2f" for the ad badge's first line.
     */
    private static String text(View view) {
        return ((TextView) view).getText() + " " + hex(((TextView) view).getCurrentTextColor());
    }

    /**
     * The name sorts first in this class, so this test sees the once-per-JVM event upload start.
     * Child 5 is the tip badge, and visibility 0 is VISIBLE; the second assertion's trailing 8 is
     * GONE.
     */
    @Test
    public void adGifShowsItsBadgeAndATapLogsTheClickAndOpensTheAdPage() {
        load("coffee");
        ViewGroup badge = (ViewGroup) view.getChildAt(5);
        View caption = ((ViewGroup) view.getChildAt(4)).getChildAt(0);
        assertEquals("ok 0 Ad ffd32f2f Sponsored fff57c00", told + " " + badge.getVisibility() + " "
                + text(badge.getChildAt(0)) + " " + text(badge.getChildAt(1)));
        // caption, corner icon, overlay of icons[0]; icons[1] is null: its overlay is gone
        assertEquals("Wake up with Brewly ffffffff 80000000 true true 8", text(caption) + " "
                + hex(((ColorDrawable) caption.getBackground()).getColor()) + " "
                + (view.getChildAt(3).getBackground() != null) + " " + (view.getChildAt(1).getBackground() != null)
                + " " + view.getChildAt(2).getVisibility());

        // Tapping an ad starts no activity. It adds a popup as the second child of the content
        // frame, and child 1 of that popup is a WebView showing the ad page.
        view.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ViewGroup popup = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(server.baseUrl() + "/page/s01.html", shadowOf((WebView) popup.getChildAt(1)).getLastLoadedUrl());
        // Each look advances the clock ten minutes so the dispatcher's delayed upload fires; the
        // click event must carry the session's guid.
        Sdk.awaitAdvancing("adlog", Duration.ofMinutes(10), () -> !server.events().isEmpty());
        String event = server.events().get(0);
        assertTrue(event, event.contains("adlog") && event.contains("\"click\"") && event.contains("guid-s01-sess-1"));
    }

    @Test
    public void noMatchOrServerDownFailsTheListenerAndTheView() {
        load("zzz");
        assertEquals("failed 404 FAILED", told + " " + view.getStatus());
        view = new DTImageView(activity);
        server.setDown(true);
        load("happy");
        assertEquals("failed 503 FAILED", told + " " + view.getStatus());
    }

    @Test
    public void ordinaryGifShowsAtItsSizeAndATapOpensImageDetail() {
        load("happy");
        // Idling lays the view out so the image child has its requested 300x200; the tip stays
        // INVISIBLE for a non-ad GIF.
        shadowOf(Looper.getMainLooper()).idle();
        View image = view.getChildAt(0);
        assertEquals("ok READY 300x200 " + View.INVISIBLE, told + " " + view.getStatus() + " "
                + image.getWidth() + "x" + image.getHeight() + " " + view.getChildAt(5).getVisibility());

        view.performClick();
        // The tap starts ImageDetail with the session, GIF id, URL and the GIF's own size,
        // 200x160, which is not the view's 300x200.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetail.class.getName() + " sess-1 g05 " + server.baseUrl() + "/img/g05.gif 200x160",
                intent.getComponent().getClassName() + " " + intent.getStringExtra("session_id") + " "
                        + intent.getStringExtra("gif_id") + " " + intent.getStringExtra("gif_url") + " "
                        + intent.getIntExtra("gif_width", 0) + "x" + intent.getIntExtra("gif_height", 0));
        // The header colour comes from the provider and the light status-bar flag from
        // setEnableLightStatusBar. Setting them back to null and false restores a white header and
        // flag 0, while the title colour stays ff333333 in both cases.
        Valnezo.setImageDetailConfigProvider(new DTDefaultImageDetailConfigProvider() {
            public int headerBackgroundColor() {
                return 0xFF000080;
            }
        });
        Valnezo.setEnableLightStatusBar(true);
        assertEquals("200x160 ff000080 ff333333 " + View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, detail(intent));
        Valnezo.setImageDetailConfigProvider(null);
        Valnezo.setEnableLightStatusBar(false);
        assertEquals("200x160 ffffffff ff333333 0", detail(intent));
    }

    @Test
    public void tapOnAFailedImageLoadsItAgain() {
        // Detached, so the search reply can be queued, and the server taken down before the main
        // looper handles that reply and starts the GIF download.
        detached();
        load("happy", "");
        Sdk.awaitQueuedOnMain("search reply"); // the GIF download that follows it fails
        server.setDown(true);
        Sdk.await("failed gif", () -> view.getStatus() == Status.FAILED);
        server.setDown(false);
        // With the server up again, a tap on the FAILED view reloads it until READY.
        view.performClick();
        Sdk.await("gif again", () -> view.getStatus() == Status.READY);
    }

    @Test
    public void sameUrlLoadedAgainWhileLoadingIsToldItsRealOutcome() {
        // Two rounds, each loading the same URL once into a thumb view and once into this view,
        // must give four outcomes. For example, "1failed 1failed 2failed 2failed " split on spaces
        // has four parts, because the trailing empty part is dropped.
        String url = server.baseUrl() + "/img/g05.bmp"; // not an image: each load of it fails
        DTThumbImageView thumb = new DTThumbImageView(activity);
        for (String tag : new String[]{"1", "2"}) {
            DTOutcomeListener listener = new DTOutcomeListener() {
                public void onSuccess() {
                    told.append(tag).append("ok ");
                }

                public void onFailure(int code, String reason) {
                    told.append(tag).append("failed ");
                }
            };
            thumb.load(url, -1, -1, 0, false, listener);
            view.load("s", url, "g", 300, 200, listener);
        }
        Sdk.await("four outcomes", () -> told.toString().split(" ").length == 4);
        // Both second-round loads, started while the first round is still in flight, must be told
        // failure too; the count is the number of "2failed" occurrences.
        assertEquals(told.toString(), 2, told.toString().split("2failed").length - 1);
    }

    @Test
    public void statusComesFromTheDrawable() {
        // A new view reports LOADING before any load; a real load returns it to LOADING right
        // away, before READY.
        String states = view.getStatus() + " ";
        view.load("s", null, "g", 300, 200, null); // a first load without a url fails at once
        states += view.getStatus() + " ";
        view.load("s", server.baseUrl() + "/img/g05.gif", "g", 300, 200, null);
        assertEquals("LOADING FAILED LOADING", states + view.getStatus());
        Sdk.await("ready", () -> view.getStatus() == Status.READY);
    }

    @Test
    public void replyForAnOlderLoadIsDropped() {
        // Detached, so coffee's reply can sit queued on the main looper while happy's load is
        // started behind it.
        detached();
        load("coffee", "1");
        Sdk.awaitQueuedOnMain("coffee reply");
        load("happy", "2"); // its reply comes after coffee's
        Sdk.await("happy", () -> view.getStatus() == Status.READY);
        // Only happy's outcome is told. The image background is the 200-wide GIF, the tip is
        // INVISIBLE (4) and the corner icon has no background, so nothing from coffee was applied.
        assertEquals("2ok 200 4 null", told + " " + view.getChildAt(0).getBackground().getIntrinsicWidth() + " "
                + view.getChildAt(5).getVisibility() + " " + view.getChildAt(3).getBackground());
        told.setLength(0); // an older reply for the shown GIF would be told success at once
        load("happy", "3");
        Sdk.awaitQueuedOnMain("happy reply");
        // Load 3's reply is already queued when load 4 starts, yet only "4ok" is logged.
        load("happy", "4");
        Sdk.await("4", () -> told.length() > 0);
        assertEquals("4ok", told.toString());
    }

    @Test
    public void tipTextFallsBackToTheConfiguredColoursAndItsPillFillsTheTip() {
        // Child 5 is the TipView.
        TipView tip = (TipView) view.getChildAt(5);
        view.config(null); // ignored: the defaults stay
        // A null colour takes the configured default, ff333333, while an explicit colour is used
        // as given. After the second config, a null secondary colour takes its tipText2.
        tip.setPrimaryText("a", null);
        tip.setSecondaryText("b", 0xFF00FF00);
        String colours = text(tip.getChildAt(0)) + " " + text(tip.getChildAt(1));
        view.config(new DTDefaultImageViewConfigProvider() {
            public int tipBackground() {
                return 0xFF0000FF;
            }

            public int tipText2() {
                return 0xFF00FFFF;
            }
        });
        tip.setSecondaryText("x", null);
        assertEquals("a ff333333 b ff00ff00 x ff00ffff", colours + " " + text(tip.getChildAt(1)));

        // Measured with unspecified specs (0 is UNSPECIFIED with size 0) and laid out at its own
        // size.
        tip.measure(0, 0);
        tip.layout(0, 0, tip.getMeasuredWidth(), tip.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        tip.draw(new Canvas(bitmap)); // a canvas larger than the tip, as in a whole-screen draw
        // The point h,h lies half the tip's height in from its left edge and at its vertical
        // middle, so it is inside the drawn fill even with rounded ends. It must carry the
        // configured tipBackground.
        int h = tip.getHeight() / 2;
        assertEquals(0xFF0000FF, bitmap.getPixel(h, h));
    }
}
