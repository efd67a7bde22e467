/*
 * Robolectric tests that fill a CarouselView with promotion items whose ad images come from a stub
 * server, then check card positions while touch drags scroll, fling and recycle the cards. Fields
 * are created again for each test, so every test has its own server, activity and view. cards()
 * reads child bounds sorted by left edge and records every child it sees in cells; image() and
 * tap() use that set to find cards. Drags run the paused main looper one task per 16 ms frame. The
 * first test also advances the clock so that logged open events reach the server.
 */
package com.valnezo.sdk.widget.carousel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.Valnezo;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser.Status;
import com.valnezo.sdk.widget.DTThumbImageView;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CarouselViewTest {
    private final StubServer server = Sdk.startServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CarouselView view = new CarouselView(activity);
    private final List<PromotionItem> items = new ArrayList<>();
    private final List<String> clicks = new ArrayList<>();
    /**
     * Gathers every child ever seen by cards(). Its size after many scrolls shows how many views
     * were reused, and lookups skip cells that are no longer attached.
     */
    private final Set<View> cells = new HashSet<>();

    @After
    public void stop() {
        server.stop();
    }

    // A w x 100 image makes a card of w + 1 px (1 px padding) in a 102 px high carousel; type 3 ones fail to load.
    private void add(String id, int type, int w) throws Exception {
        // The id doubles as the image name, so "c1" of type 3 loads /img/c1.bmp. The image
        // position "pos" later appears as the event's keyword.
        PromotionItem item = new PromotionItem();
        item.adInfo = AdInfo.PARSER.parse(new JSONObject().put("a", new JSONObject().put("id", id).put("type", type)
                .put("width", w).put("height", 100).put("primary_image_url", server.baseUrl() + "/img/" + id + (type == 3 ? ".bmp" : ".gif"))), "a");
        item.image = new ImageModel();
        item.image.position = "pos";
        items.add(item);
    }

    /**
     * Configures the SDK, sizes the cards, sets the items and click listener, attaches the view
     * and lays it out. Each click is logged as "url id".
     */
    private void show(boolean centered) {
        Valnezo.configure(activity, "app-1", "secret-1");
        view.setCardHeight(102);
        view.setCardWidthCentered(300, centered);
        view.setItems(items);
        view.setItemClickListener((url, item) -> clicks.add(url + " " + item.adInfo.id));
        activity.setContentView(view);
        view.relayout();
    }

    private void touch(int action, long time, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 50, 0));
    }

    // Frame by frame, as a fling re-posts itself at once; a hold before the lift means no fling.
    private String drag(float from, float to, int holdMs) {
        // Four moves of a quarter of the distance, 10 ms apart. With a 1000 ms hold, the lift
        // comes 1040 ms after the down.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, from);
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, t + 10 * i, from + (to - from) * i / 4);
        touch(MotionEvent.ACTION_UP, t + 40 + holdMs, to);
        // Capped at 2000 frames, roughly 32 s of clock, so a fling that never settles cannot hang
        // the test.
        for (int i = 0; i < 2000 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return cards();
    }

    /**
     * Keys are left edges, so the string runs left to right. With widths 100, 120 and 140 it gives
     * [1,101][102,222][223,363]: each card starts 1 px after the previous right edge.
     */
    private String cards() {
        TreeMap<Integer, String> out = new TreeMap<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View c = view.getChildAt(i);
            cells.add(c);
            out.put(c.getLeft(), "[" + c.getLeft() + "," + c.getRight() + "]");
        }
        return String.join("", out.values());
    }

    private Drawable image(float x) {
        for (View c : cells) if (c.getParent() != null && c.getLeft() <= x && x < c.getRight()) return c.getBackground();
        return null;
    }

    /**
     * Waits until no attached card is still loading, taps 50 ms down-to-up, then gives the tap 400
     * ms to be handled.
     */
    private void tap(float x) {
        Sdk.await("cards loaded", () -> {
            for (View c : cells) if (((DTThumbImageView) c).getStatus() == Status.LOADING && c.getParent() != null) return false;
            return true;
        });
        touch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), x);
        touch(MotionEvent.ACTION_UP, SystemClock.uptimeMillis() + 50, x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void cardsScrollFlingRecycleAndAnswerTaps() throws Exception {
        int[] types = {1, 3, 1, 1, 0, 1, 0, 0};
        for (int i = 0; i < 8; i++) add("c" + i, types[i], 100 + 20 * i);
        show(false);
        assertEquals("[1,101][102,222][223,363]", cards());
        // Eight held 200 px drags to the left never leave more than four children. Scrolling stops
        // with the last card, c7 at 240 wide, at [59,299], and c6 at 220 wide just before it.
        for (int i = 0; i < 8; i++) assertTrue(drag(250, 50, 1000), view.getChildCount() <= 4);
        assertEquals("[-162,58][59,299]", cards());
        // Cells are reused: eight cards were shown with at most four views.
        assertTrue(cells.size() <= 4);
        // x 250 is inside c7, whose type 0 card reports a null URL. The fling back then restores
        // the starting layout.
        tap(250);
        assertEquals("[1,101][102,222][223,363]", drag(50, 250, 0));
        tap(20);
        Drawable failed = image(150);
        // x 150 is inside the failed c1 card. The tap logs no click but reloads it, so the
        // background drawable changes; the two clicks are c7 and c0.
        tap(150);
        assertNotSame(failed, image(150));
        assertEquals(2, clicks.size());
        assertEquals("null c7", clicks.get(0));
        String url = clicks.get(1).replace(" c0", "");

        // After the clock moves on, c0 logs open_suc with its click URL as session id and c1 logs
        // open_fail. No line starts with a type 0 card (c4, c6, c7), even the tapped one.
        Sdk.advance(Duration.ofMinutes(11));
        Sdk.await("load outcomes", () -> server.events().toString().contains(url));
        StringBuilder log = new StringBuilder("\n");
        for (String e : server.events()) {
            JSONObject p = new JSONObject(e).getJSONObject("properties");
            for (String k : new String[]{"promotion_id", "action", "scene", "keyword", "ad_session_id"}) log.append(p.get(k)).append(' ');
            log.append('\n');
        }
        assertTrue(log.toString(), log.indexOf("c0 open_suc association_1 pos " + url + " \n") >= 0
                && log.indexOf("c1 open_fail association_3 pos c1|association_3|null|null|") >= 0 && !log.toString().matches("(?s).*\nc[467] .*"));
    }

    @Test
    public void relayoutAtTheEndStepsBackSoAppendedItemsFollow() throws Exception {
        for (int i = 0; i < 12; i++) add("c" + i, 1, 100);
        int[] ends = {0};
        view.setLayoutListener(() -> ends[0]++);
        show(true);
        assertEquals(0, ends[0]);
        for (int i = 0; i < 6; i++) drag(250, 50, 1000);
        assertTrue(cards(), cards().endsWith("[98,198][199,299]"));
        assertEquals(1, ends[0]);
        for (int i = 12; i < 15; i++) add("c" + i, 1, 100);
        view.relayout();
        assertTrue(cards(), cards().endsWith("[98,198][199,299][300,400][401,501][502,602]"));
        assertEquals(2, ends[0]);
        for (int i = 0; i < 3; i++) drag(250, 50, 1000);
        assertTrue(cards(), cards().endsWith("[-3,97][98,198][199,299]"));
    }

    @Test
    public void aRepeatedViewportKeepsTheStartInPlace() throws Exception {
        for (int i = 0; i < 12; i++) add("c" + i, 1, 100);
        show(true);
        view.setCardWidthCentered(300, true); // as on a second size change
        String start = drag(50, 250, 0);
        assertTrue(start, start.startsWith("[1,101][102,202][203,303]"));
    }
}
