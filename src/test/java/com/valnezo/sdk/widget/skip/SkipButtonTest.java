/*
 * Shows a SkipButton at 60x60 and reads its pixels and text as Robolectric's clock moves. Before
 * any countdown the sampled points are white; a 4000 ms countdown draws an arc that shrinks over
 * time, and skip mode shows the seconds left, counting down to zero.
 */
package com.valnezo.sdk.widget.skip;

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
@Config(instrumentedPackages = "com.valnezo.sdk.widget.skip")
public class SkipButtonTest {
    @Test
    public void arcShrinksAroundTheCrossAndSkipModeTicksDownToZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkipButton button = new SkipButton(activity);
        activity.setContentView(button, new android.view.ViewGroup.LayoutParams(60, 60));
        shadowOf(Looper.getMainLooper()).idle();
        // Before any countdown, the left edge, right edge and centre at y 30 are all white.
        assertEquals("ffffffff ffffffff ffffffff", Sdk.pixels(button, 1, 30, 58, 30, 30, 30));
        button.startCountdown(4000);
        // At the start both edge points have the arc colour while the centre stays white; 2000 ms
        // later only the right edge keeps it.
        assertEquals("ff03cef0 ff03cef0 ffffffff", Sdk.pixels(button, 1, 30, 58, 30, 30, 30));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        assertEquals("ffffffff ff03cef0 ffffffff", Sdk.pixels(button, 1, 30, 58, 30, 30, 30));

        button.setSkipMode(true);
        button.startCountdown(3000);
        // "32100".split("") gives 3, 2, 1, 0, 0, each read before a one-second idle, so the count
        // stops at 0.
        for (String left : "32100".split("")) {
            assertEquals("跳过(" + left + ")", button.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
