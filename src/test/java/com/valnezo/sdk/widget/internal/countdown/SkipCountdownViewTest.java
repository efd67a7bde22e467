/*
 * Shows a SkipCountdownView at 60x60 and reads its text and drawn pixels while Robolectric's clock
 * moves. Not dimmed, a zero duration gives empty text and a 4000 ms countdown draws an arc that
 * shrinks over time; dimmed, a zero duration gives the close label and a real duration counts down
 * in whole seconds.
 */
package com.valnezo.sdk.widget.internal.countdown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valnezo.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// Instrumented: System.currentTimeMillis() there follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.valnezo.sdk.widget.internal.countdown")
public class SkipCountdownViewTest {
    @Test
    public void arcShrinksWithADurationDimmedTicksDownOrShowsCloseWithout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkipCountdownView view = new SkipCountdownView(activity);
        activity.setContentView(view, new android.view.ViewGroup.LayoutParams(60, 60));
        shadowOf(Looper.getMainLooper()).idle();
        // Zero duration while not dimmed leaves the text empty.
        view.startCountdown(0);
        assertEquals("", view.getText().toString());
        view.startCountdown(4000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        // At (1,30), (58,30) and (30,30), halfway through a 4000 ms countdown: the left edge is
        // white, the right edge still has the arc colour and the centre is white.
        assertEquals("ffffffff ff03cef0 ffffffff", Sdk.pixels(view, 1, 30, 58, 30, 30, 30));

        view.setDimmed(true);
        view.startCountdown(0);
        // Dimmed with zero duration shows this label, not a countdown.
        assertEquals("关闭", view.getText().toString());
        view.startCountdown(2000);
        // "2100".split("") gives 2, 1, 0, 0: the text is read before each one-second idle, so it
        // reaches 0 and stays there.
        for (String left : "2100".split("")) {
            assertEquals("跳过(" + left + ")", view.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
