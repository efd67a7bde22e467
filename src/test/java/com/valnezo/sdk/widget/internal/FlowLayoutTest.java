/*
 * Builds FlowLayouts 200 px wide with 4 px horizontal and 6 px vertical spacing, at most two lines
 * and children 20 px high. It checks where lines wrap, the measured height, and that children past
 * the second line get no height.
 */
package com.valnezo.sdk.widget.internal;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {
    /** 200 wide, spacing 4 x 6, 2 lines at most; children 20 high. */
    private static FlowLayout flow(int... widths) {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
        flow.setMaxLines(2);
        flow.setHorizontalSpacing(4);
        flow.setVerticalSpacing(6);
        for (int w : widths) {
            View c = new View(flow.getContext());
            c.setMinimumWidth(w);
            c.setMinimumHeight(20);
            flow.addView(c);
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0);
        flow.layout(0, 0, 200, flow.getMeasuredHeight());
        return flow;
    }

    @Test
    public void wrapsWithTheSpacingAndHidesWhatPassesTheSecondLine() {
        // Since 99 + 4 + 99 = 202, the second child wraps, giving a height of 20 + 6 + 20 = 46.
        FlowLayout two = flow(99, 99); // 99 + 4 + 99 passes 200
        assertEquals(46, two.getMeasuredHeight());
        // Three 60 px children take 188 px and a fourth would need 252, so each line holds three.
        // Child 5 is on line two at top 20 + 6 = 26, and children 6 and 7 are past the limit with
        // height 0.
        FlowLayout eight = flow(60, 60, 60, 60, 60, 60, 60, 60);
        assertEquals(46, eight.getMeasuredHeight());
        assertEquals(26, eight.getChildAt(5).getTop());
        assertEquals(0, eight.getChildAt(6).getHeight() + eight.getChildAt(7).getHeight());
    }
}
