package com.valnezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.valnezo.app.AppIdentity;
import com.valnezo.stubs.StubServer;
import com.valnezo.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = Sdk.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void configureLoadsTheLibraryAndKeepsTheIdentity() {
        Context context = RuntimeEnvironment.getApplication();
        Valnezo.configure(context, "app-1", "secret-1");

        assertTrue(SdkCore.INSTANCE.initialized);
        String identity = AppIdentity.getIdentity();
        assertNotNull(identity);
        assertEquals("com.valnezo.sdk", AppIdentity.getPackageName());

        Valnezo.configure(context, "app-1", "secret-1");
        assertEquals(identity, AppIdentity.getIdentity());
    }
}
