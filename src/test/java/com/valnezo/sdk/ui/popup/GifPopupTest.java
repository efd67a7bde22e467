/*
 * Drives the GIF popup's SearchPanel in three tests. The first styles, taps and searches a hot
 * keyword chip and sends a tapped GIF to the listener. The second shows a down server, no results,
 * empty input and a failed thumbnail in turn, then closes with the back text. The third scrolls to
 * the end to load a second page. The helpers address the panel's children by position, read the
 * list's shown thumbnails, and search by typing and firing the search editor action.
 */
package com.valnezo.sdk.ui.popup;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.valnezo.sdk.*;
import com.valnezo.sdk.callback.DTSendImageListener;
import com.valnezo.sdk.visible.config.DTDefaultGifKeyboardConfigProvider;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser.Status;
import com.valnezo.sdk.widget.DTPromotionImageView;
import com.valnezo.sdk.widget.internal.SearchPanel;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING) // events upload in the first test only
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifPopupTest {
    private final StubServer server = Sdk.startServer();
    /**
     * Collects every image handed to the send-image listener.
     */
    private final List<DTSendImageListener.Image> sent = new ArrayList<>();
    private Activity activity;
    private SearchPanel panel; // bar, keywords, list, then loading/error/empty as first shown

    @After
    public void stop() {
        server.stop();
    }

    private void open() {
        Valnezo.configure(RuntimeEnvironment.getApplication(), "app-1", "secret-1");
        Valnezo.setSendImageListener(sent::add);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Valnezo.showValnezoPopup(activity);
        assertTrue(SdkCore.getPopup(activity) instanceof GifPopup);
        panel = (SearchPanel) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private TextView text(int child, String s) {
        ArrayList<View> out = new ArrayList<>();
        panel.getChildAt(child).findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT);
        // Finds the first view under the given child whose text matches s, or null; searching one
        // child keeps a keyword chip apart from other text.
        return out.isEmpty() ? null : (TextView) out.get(0);
    }

    private List<DTPromotionImageView> thumbs() {
        List<DTPromotionImageView> t = new ArrayList<>();
        // Only shown DTPromotionImageViews among the list's touchables count, so thumbnails in a
        // closed row drop out.
        for (View v : panel.getChildAt(2).getTouchables()) if (v instanceof DTPromotionImageView && v.isShown()) t.add((DTPromotionImageView) v);
        return t;
    }

    private void assertClosed() {
        // Closed means no popup is registered for the activity and the panel has left its parent.
        assertTrue(SdkCore.getPopup(activity) == null && panel.getParent() == null);
    }

    private boolean shown(int child) {
        // getChildAt gives null for a child not yet added, hence the null check.
        return panel.getChildAt(child) != null && panel.getChildAt(child).isShown();
    }

    private void search(String s) {
        panel.getSearchEditText().setText(s);
        // Firing the search editor action runs the search as the keyboard's search key would.
        panel.getSearchEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void hotKeywordChipStyledSearchedAndTheTappedGifSent() {
        // Only the chip's border, typeface and text color are overridden; the rest stay default.
        Valnezo.setGifKeyboardConfigProvider(new DTDefaultGifKeyboardConfigProvider() {
            public int hotKeywordBorderColor() { return Color.RED; }
            public float hotKeywordBorderWidthDp() { return 2; }
            public float hotKeywordBorderRadiusDp() { return 0; }
            public Typeface hotKeywordTypeface() { return Typeface.DEFAULT_BOLD; }
            public int hotKeywordColor() { return Color.BLUE; }
        });
        open();
        Sdk.await("keywords", () -> text(1, "party") != null);
        assertEquals(Color.BLUE, text(1, "party").getCurrentTextColor());
        assertTrue(text(1, "party").getTypeface().isBold());
        View chip = (View) text(1, "party").getParent();
        // Drawing the chip into a bitmap lets its border be read: at x 0, half way down, the 2 dp
        // red border lies under the pixel, and radius 0 leaves no rounded corner there.
        Bitmap b = Bitmap.createBitmap(chip.getWidth(), chip.getHeight(), Bitmap.Config.ARGB_8888);
        chip.draw(new Canvas(b));
        assertEquals(Color.RED, b.getPixel(0, chip.getHeight() / 2)); // the border

        chip.performClick();
        // Child 3 is the loading view, shown right after the tap.
        assertTrue(shown(3)); // loading
        Sdk.await("results", () -> thumbs().size() == 3 && thumbs().get(0).getStatus() == Status.READY);
        View banner = thumbs().get(2); // b01 (600x200) alone in its row, with its close button
        // b01 is 600x200, so its height is a third of its width, within 1 px.
        assertEquals(banner.getWidth() / 3.0, banner.getHeight(), 1);
        // Three parents up is the row, whose second child is the close button.
        View close = ((ViewGroup) banner.getParent().getParent().getParent()).getChildAt(1);
        assertTrue(close.isShown() && close.performClick());
        Sdk.await("row closed", () -> thumbs().size() == 2);
        thumbs().get(0).performClick();

        // g07 is the first result left after the banner row closes, sent with its image URL and
        // width 260.
        assertEquals("g07 " + server.baseUrl() + "/img/g07.gif 260", sent.get(0).id + " " + sent.get(0).url + " " + sent.get(0).width);
        assertClosed();
        // Eleven minutes on the clock lets the queued events upload.
        Sdk.advance(Duration.ofMinutes(11));
        Sdk.await("events", () -> server.events().toString().contains("sendGIF"));
        String events = server.events().toString(), gif = events.substring(events.indexOf("sendGIF"));
        // The hot keyword click and the sendGIF event must both carry party, and the send must
        // name g07 and the session id given to the listener.
        assertTrue(events, events.matches(".*hotkeywordClicked.*keyword\":\"party.*") && gif.contains("keyword\":\"party")
                && gif.contains("gif_id\":\"g07") && gif.contains("session_id\":\"" + sent.get(0).sessionId));
    }

    @Test
    public void serverDownNoResultsEmptyInputFailedThumbnailAndBack() {
        server.setDown(true);
        open();
        search("party");
        // Child 4 is the error view; with the server down no hot keywords load either.
        Sdk.await("error view", () -> shown(4));
        assertNull(text(1, "party")); // no hot keywords

        server.setDown(false);
        search("zzz");
        // Child 5 is the empty view, and the error view must be gone.
        Sdk.await("empty view", () -> shown(5) && !shown(4));
        search("");
        // The condition holds at once; the call is used for its wait, letting queued work settle.
        Sdk.await("idle", () -> true);
        // Empty input starts no search: the empty view stays and loading does not show.
        assertTrue(shown(5) && !shown(3));

        search("party");
        // Runs main tasks one at a time until the list shows, so the server can go down before the
        // thumbnails are fetched.
        while (!shown(2)) { // results in, not laid out yet
            Sdk.awaitQueuedOnMain("results");
            shadowOf(getMainLooper()).runOneTask();
        }
        server.setDown(true);
        Sdk.await("failed", () -> thumbs().size() == 3 && thumbs().get(0).getStatus() == Status.FAILED);
        server.setDown(false);
        // Tapping a failed thumbnail loads it again rather than sending it, so sent stays empty.
        thumbs().get(0).performClick();
        Sdk.await("reloaded", () -> thumbs().get(0).getStatus() == Status.READY);
        assertTrue(sent.isEmpty());

        // Child 0 is the bar; tapping its back text closes the popup.
        text(0, "返回").performClick();
        assertClosed();
    }

    @Test
    public void scrolledToTheEndLoadsTheNextPageDefaultChips() {
        // A null provider leaves the default chip style, text color 0xFF333333.
        Valnezo.setGifKeyboardConfigProvider(null);
        open();
        Sdk.await("keywords", () -> text(1, "party") != null);
        assertEquals(0xFF333333, text(1, "party").getCurrentTextColor());
        search("fun");
        // The first page gives eight thumbnails.
        Sdk.await("page 1", () -> thumbs().size() == 8);
        ListView list = (ListView) panel.getChildAt(2);
        int rows = list.getCount();
        // Calls the list's scroll listener directly with state 0, idle; at the end of the list
        // that loads the next page, two more rows.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener").onScrollStateChanged(list, 0);
        Sdk.await("page 2", () -> list.getCount() == rows + 2);
        // Selecting the last row brings b01 into view so its thumbnail loads.
        list.setSelection(list.getCount() - 1);
        Sdk.await("b01 ready", () -> thumbs().get(thumbs().size() - 1).getStatus() == Status.READY);
        thumbs().get(thumbs().size() - 1).performClick();
        assertEquals("b01 " + server.baseUrl() + "/img/b01.png", sent.get(0).id + " " + sent.get(0).url);
    }
}
