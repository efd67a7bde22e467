/*
 * Checks the strip of promotion thumbnails placed above a DTEditText. The first test syncs the
 * whitelist, attaches the strip twice to one input, types words, mimics a keyboard by changing
 * display height, makes a thumbnail fail and reload, taps to send, and reads the logged keyword
 * events. The second builds a ContentLayout alone and checks cell spans after a drag and a fling,
 * cell reuse and a short list. cells describes the visible cells; gesture sends a down, four moves
 * and an up, then runs the main looper so a fling plays out.
 */
package com.valnezo.sdk.ui.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.Valnezo;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.ui.content.ContentLayout;
import com.valnezo.sdk.widget.DTEditText;
import com.valnezo.sdk.widget.DTThumbImageView;
import com.valnezo.sdk.widget.internal.thumb.ThumbViewItem;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class InputTextHelperTest {
    @Test
    public void whitelistedWordsFillTheStripAboveTheInputTillTheKeyboardHides() throws Exception {
        StubServer server = Sdk.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Valnezo.configure(activity, "app-1", "key");
        Valnezo.setUserInfo("u1", null, null, null, null, null, null);
        Sdk.await("whitelist", () -> Sdk.rows("SELECT word FROM white_list").equals("[hello, coffee, party]"));
        DTEditText input = new DTEditText(activity);
        // The input sits at the bottom, full width and wrapping its height, leaving room for the
        // strip above.
        activity.setContentView(input, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        List<String> sent = new ArrayList<>();
        Valnezo.setSendImageListener(image -> sent.add(image.id));
        Valnezo.setupSearchPopupAboveView(input, input);
        Valnezo.setupSearchPopupAboveView(input, input); // reuses the helper
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The input plus one strip: the second setup reused the helper and added nothing.
        assertEquals(2, content.getChildCount());
        ContentLayout strip = (ContentLayout) content.getChildAt(1);

        input.setText("party");
        Sdk.await("party", () -> cells(strip).equals("[g07 READY, s02 READY, b01 READY]"));
        // The strip's bottom edge meets the input's top.
        assertEquals(input.getTop(), strip.getBottom());
        // Display height 250 stands for a keyboard showing and 470 for it gone; the strip stays
        // hidden after the second.
        for (int height : new int[] {250, 470}) { // a keyboard shows, then hides
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
            input.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        assertEquals(View.GONE, strip.getVisibility());

        // the server has g03 for cat, but it is not whitelisted
        shadowOf(Dispatcher.workerThread.getLooper()).pause();
        input.setText("cat");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Dispatcher.workerThread.getLooper()).unPause();
        Sdk.awaitQueuedOnMain("empty answer");
        Sdk.await("settled", () -> true);
        assertEquals("[]", cells(strip));

        input.setText("coffee");
        Sdk.awaitQueuedOnMain("promotions");
        server.setDown(true);
        // s01 is the first cell for coffee; with the server down its thumbnail fails.
        Sdk.await("failed thumb", () -> cells(strip).startsWith("[s01 FAILED"));
        server.setDown(false);
        // A tap at x 30, over the first cell, loads the failed thumbnail again instead of sending
        // it.
        gesture(strip, 30, 30, 0, 50); // a failed thumbnail loads again
        Sdk.await("loaded", () -> cells(strip).startsWith("[s01 READY"));
        // The same tap on the now-ready cell sends s01.
        gesture(strip, 30, 30, 0, 50);
        assertEquals("[s01]", sent.toString());

        Activity gifs = Robolectric.buildActivity(Activity.class).setup().get();
        Valnezo.showValnezoPopup(gifs);
        DTEditText other = new DTEditText(gifs);
        Valnezo.setupSearchPopupAboveView(other, other); // another type of popup: none attached
        // Only the GifPopup is in that activity's content.
        assertEquals(1, ((ViewGroup) gifs.findViewById(android.R.id.content)).getChildCount());

        // Removing the input also detaches the strip and clears the popup, leaving content empty.
        content.removeView(input);
        assertNull(SdkCore.getPopup(activity));
        assertEquals(0, content.getChildCount());
        Sdk.awaitAdvancing("events", Duration.ofMinutes(10), () -> server.events().toString().contains("sendGIF"));
        TreeSet<String> logged = new TreeSet<>();
        for (String e : server.events()) {
            JSONObject p = new JSONObject(e).getJSONObject("properties");
            if (p.has("keyword")) {
                // Each keyword event becomes action, id, scene and keyword; no action reads as
                // send and no promotion_id falls back to gif_id, so the send line is "send s01
                // coffee" with an empty scene.
                logged.add(p.optString("action", "send") + " " + p.optString("promotion_id", p.optString("gif_id")) + " " + p.optString("scene") + " " + p.get("keyword"));
            }
        }
        // The TreeSet sorts lines and drops duplicates, so logging order does not matter; b01 is
        // logged as pl-b01 with scene association, the others with association_1.
        assertEquals("[open_fail s01 association_1 coffee, open_suc pl-b01 association party, open_suc s01 association_1 coffee, "
                + "open_suc s02 association_1 party, send s01  coffee]", logged.toString());
        server.stop();
    }

    @Test
    public void theStripScrollsBetweenItsEndsRecyclingCellsAndAShortListStaysAtTheStart() {
        // the carousel base as ThumbItemList uses it: 320 px, square 64 px thumbs, 4 px gaps
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<PromotionItem> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            items.add(new PromotionItem());
        }
        ContentLayout strip = new ContentLayout(activity, items, cell -> { });
        activity.setContentView(strip, new ViewGroup.LayoutParams(-1, 72));
        Sdk.advance(Duration.ofMillis(100));
        // Cells are 64 px wide with 4 px gaps from left 4: 4..68, 72..136, each start 68 px
        // further on; five cover 320 px, the fifth clipped at 340.
        String start = "[0 4..68, 1 72..136, 2 140..204, 3 208..272, 4 276..340]";
        assertEquals(start, cells(strip));
        // The first cell object is kept to check recycling after the drag.
        ThumbViewItem first = strip.getThumbList().visibleItems.getFirst();

        // From x 310 to 10 in 400 ms, held 100 ms before release; the list stops at its end, with
        // the last cell at 252..316, 4 px short of 320.
        gesture(strip, 310, 10, 400, 100); // a drag past the end
        assertEquals("[1 -20..44, 2 48..112, 3 116..180, 4 184..248, 5 252..316]", cells(strip));
        // The same cell object now holds another item, and still five children exist, so cells are
        // reused rather than added.
        assertTrue(strip.getThumbList().visibleItems.contains(first) && first.getItem() != items.get(0));
        assertEquals(5, strip.getChildCount());
        // From 100 to 140 in 20 ms, held 5 ms: a quick backward fling that stops at the start.
        gesture(strip, 100, 140, 20, 5); // a fling, stopped at the start
        assertEquals(start, cells(strip));

        items.clear(); // as InputTextHelper does
        strip.getThumbList().clear();
        items.add(new PromotionItem());
        for (int i = 0; i < 3; i++) { // two layouts of one item, then a second one arrives
            if (i == 2) {
                items.add(new PromotionItem());
            }
            // loadMore picks up items added to the list since the last load.
            strip.getThumbList().loadMore();
            strip.requestLayout();
            Sdk.advance(Duration.ofMillis(100));
            // A single item stays at the start, 4..68, and a second is placed after it.
            assertEquals(i < 2 ? "[0 4..68]" : "[0 4..68, 1 72..136]", cells(strip));
        }
    }

    private static String cells(ContentLayout strip) {
        List<String> out = new ArrayList<>();
        for (ThumbViewItem cell : strip.getThumbList().visibleItems) {
            DTThumbImageView view = cell.getThumbView();
            PromotionItem item = cell.getItem();
            // Ad cells, with adInfo set, show id and status; the rest show their index in the list
            // and pixel span.
            out.add(item.adInfo != null ? item.adInfo.id + " " + view.getStatus()
                    : strip.getThumbList().getItems().indexOf(item) + " " + view.getLeft() + ".." + view.getRight());
        }
        return out.toString();
    }

    /** A fling's updates post one another: run them as the clock moves. */
    private static void gesture(View strip, float x, float x2, long millis, long hold) {
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 30, 0));
        for (int i = 1; i <= 4; i++) {
            // Moves are spread evenly over millis and over the x distance, at each quarter.
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 4, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 4, 30, 0));
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + millis + hold, MotionEvent.ACTION_UP, x2, 30, 0));
        // A tap, with x equal to x2, runs nothing; otherwise main tasks run one by one with 16 ms
        // of clock between them until the looper is idle, so each posted fling update sees time
        // pass.
        while (x != x2 && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
        Sdk.advance(Duration.ofMillis(400)); // a tap is confirmed
    }
}
