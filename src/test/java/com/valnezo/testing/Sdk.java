package com.valnezo.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.stubs.StubServer;

import java.time.Duration;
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
}
