package com.valnezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The example's host: starts the stand-in server, runs ExampleActivity under Robolectric, prints
 * the texts on its screen and writes the screen to a PNG file (args[0]).
 */
public class ExampleHost {
    public static void main(String[] args) {
        // Robolectric runs Screen in its own class loader, so the path goes through a property.
        System.setProperty("example.png", args.length > 0 ? args[0] : "example-screen.png");
        StubServer server = StubServer.start(0);
        System.setProperty("valnezo.api.host", server.baseUrl());
        Result result = JUnitCore.runClasses(Screen.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Screen {
        @Test
        public void run() throws IOException {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            settle();
            // The user types a word the app's whitelist knows, and the strip shows its promotions.
            activity.input.setText("hello");
            settle();

            View screen = activity.getWindow().getDecorView();
            System.out.println("--- screen ---");
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String pngPath = System.getProperty("example.png");
            try (FileOutputStream out = new FileOutputStream(pngPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + pngPath);
        }

        /** Lets the main looper, the SDK's worker and its downloads run for a few seconds. */
        private static void settle() {
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                shadowOf(Dispatcher.workerThread.getLooper()).idle();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
