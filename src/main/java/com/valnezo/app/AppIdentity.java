/*
 * Holds process-wide app facts filled in by initialize: the app's label, a random per-install
 * identity kept in preferences, and the package name. The getters return null until initialize has
 * run, and initialize also starts EventUploader with the same context. The enum supplies the
 * preference key, and the instance part is a separate name/value pair that does not touch the
 * static state.
 */
package com.valnezo.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.valnezo.app.event.EventUploader;
import com.valnezo.app.util.Prefs;

import java.util.UUID;

public class AppIdentity {
    private static String appName;
    private static String identity;
    private static String packageName;

    public static void initialize(Context context) {
        try {
            // The label is looked up through its resource id. If either lookup throws, the stack
            // trace is printed and appName keeps its earlier value (null on a first call), while
            // the rest of initialize still runs.
            int nameResId = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .applicationInfo.labelRes;
            appName = context.getResources().getString(nameResId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        EventUploader.INSTANCE.initialize(context);
        Prefs prefs = new Prefs(context.getPackageName() + "_preferences", context);

        // A random identity is generated once and then persisted
        String key = prefs.get(IdentityKey.IDENTITY, null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.put(IdentityKey.IDENTITY, key);
        }
        identity = key;
        packageName = context.getPackageName();
    }

    public static String getAppName() {
        return appName;
    }

    public static String getIdentity() {
        return identity;
    }

    public static String getPackageName() {
        return packageName;
    }

    private enum IdentityKey implements Prefs.PrefKey {
        IDENTITY("identity");

        private final String value;

        IdentityKey(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }

    private final String name;
    private final String value;

    public AppIdentity(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
