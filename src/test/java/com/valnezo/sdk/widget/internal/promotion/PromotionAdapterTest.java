/*
 * Tests PromotionAdapter's grouping of promotion items into rows. The add helper appends items of
 * given ad types to the list shared with the adapter, refreshes it and returns each row's size as
 * one digit. Non-banner items fill rows of four; banners and items without ad info sit alone. A
 * later refresh continues the open row, and a refresh with no new items opens an empty row whose
 * cell, reused for a banner row, must still show the thumb.
 */
package com.valnezo.sdk.widget.internal.promotion;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.data.promotion.PromotionItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PromotionAdapterTest {
    /**
     * The adapter holds this list, so items added here are seen on the next refresh.
     */
    private final ArrayList<PromotionItem> items = new ArrayList<>();
    private final PromotionAdapter adapter = new PromotionAdapter(RuntimeEnvironment.getApplication(), items);

    /** Adds items of these types (2: banner, display mode 0; -1: no ad info); the row sizes. */
    private String add(int... types) throws Exception {
        for (int type : types) {
            PromotionItem item = new PromotionItem();
            item.adInfo = type < 0 ? null : AdInfo.PARSER.parse(new JSONObject("{a:{id:p,type:" + type + ",banner:{image_url:u}}}"), "a");
            items.add(item);
        }
        adapter.refresh(false, "k");
        String sizes = "";
        for (int i = 0; i < adapter.getCount(); i++) sizes += ((List<?>) adapter.getItem(i)).size();
        return sizes;
    }

    @Test
    public void placesFourToARowAndPlaceholdersAlone() throws Exception {
        // Types 0, 1, 2, 3, 1, 0 give rows of 4, 1 and 1.
        assertEquals("411", add(0, 1, 2, 3, 1, 0));
        // The open last row of 1 takes three new items to reach 4. The next 0 starts a row of 1,
        // and the item without ad info sits alone.
        assertEquals("41411", add(0, 1, 3, 0, -1)); // the open row fills first
    }

    @Test
    public void aCellReusedFromAnEmptyRowShowsASingleBanner() throws Exception {
        add(2);
        // Row 1 now exists with size 0.
        assertEquals("10", add()); // a refresh with nothing new opens an empty row
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A cell made for the empty row and then reused for the banner row must show its thumb.
        View cell = adapter.getView(1, null, parent);
        adapter.getView(0, cell, parent);
        View thumb = ((ViewGroup) ((ViewGroup) ((ViewGroup) cell).getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, thumb.getVisibility());
    }
}
