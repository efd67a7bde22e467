package com.valnezo.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.valnezo.ad.AdCallback;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.sdk.SdkCore;
import com.valnezo.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in server behind the SDK's host setting, and waiting for the SDK's threads. */
public final class Sdk {
    private Sdk() {
    }

    /** Starts the stand-in server on a free port and points the SDK's API host at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("valnezo.api.host", server.baseUrl());
        return server;
    }

    /** Runs the main looper and the worker until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Dispatcher.workerThread.getLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the SDK's clock (and so the dispatcher's delayed runs) move on. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** SdkCore.loadAd's answer once it comes: {AdItem, OverlayItem}, or {code, message} on an error. */
    public static Object[] loadAd(AdSlotConfig.AdType type) {
        AtomicReference<Object[]> out = new AtomicReference<>();
        SdkCore.loadAd(type, new AdCallback() {
            @Override
            public void onSuccess(AdItem item, OverlayItem overlay) {
                out.set(new Object[]{item, overlay});
            }

            @Override
            public void onError(int code, String message) {
                out.set(new Object[]{code, message});
            }
        });
        await("loadAd " + type, () -> out.get() != null);
        return out.get();
    }

    /** The rows of a query on the SDK database (its own read-only connection), e.g. "[app-1|hi|0, app-1|yo|1]". */
    public static String rows(String sql, String... args) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("valnezo.db").getPath();
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out.toString();
    }

    /** Runs the worker, but not the main looper, until something is queued on the main looper (e.g. an HTTP reply). */
    public static void awaitQueuedOnMain(String what) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Dispatcher.workerThread.getLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Like await, but moves the clock on by step before each look, so the dispatcher's delayed runs keep firing. */
    public static void awaitAdvancing(String what, Duration step, BooleanSupplier condition) {
        await(what, () -> {
            advance(step);
            return condition.getAsBoolean();
        });
    }

    /** The view drawn on a transparent bitmap of its size: the colours (ARGB hex) at the x, y pairs. */
    public static String pixels(android.view.View view, int... xy) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(b));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < xy.length; i += 2) {
            out.append(i > 0 ? " " : "").append(Integer.toHexString(b.getPixel(xy[i], xy[i + 1])));
        }
        return out.toString();
    }
}
