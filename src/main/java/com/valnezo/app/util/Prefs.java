/*
 * Typed reads and writes to one private SharedPreferences file, "valnezo_prefs" unless a name is
 * given, keyed by any PrefKey's stored name.
 */
package com.valnezo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file.
 */
public class Prefs {
    private static final String DEFAULT_NAME = "valnezo_prefs";

    public interface PrefKey {
        String getValue();
    }

    public enum Key implements PrefKey {
        DT_LOG_READ_HEAD("dt_log_read_head"),
        DT_LOG_WRITE_HEAD("dt_log_write_head"),
        DT_LOG_READ_POINTER("dt_log_read_pointer"),
        DT_LOG_WRITE_POINTER("dt_log_write_pointer");

        private final String value;

        /**
         * Values are stored under this string, not the constant's name(), so renaming a constant
         * keeps saved data readable.
         */
        Key(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        this(DEFAULT_NAME, context);
    }

    public Prefs(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public long get(PrefKey key, long defaultValue) {
        // Reading a key saved with another type, such as an int, makes SharedPreferences throw
        // ClassCastException, so each key must keep one type.
        return preferences.getLong(key.getValue(), defaultValue);
    }

    public int get(PrefKey key, int defaultValue) {
        return preferences.getInt(key.getValue(), defaultValue);
    }

    public String get(PrefKey key, String defaultValue) {
        return preferences.getString(key.getValue(), defaultValue);
    }

    public void put(PrefKey key, long value) {
        // apply updates memory at once and writes to disk later, so the value reads back
        // immediately but may not survive a crash.
        preferences.edit().putLong(key.getValue(), value).apply();
    }

    public void put(PrefKey key, int value) {
        preferences.edit().putInt(key.getValue(), value).apply();
    }

    public void put(PrefKey key, String value) {
        preferences.edit().putString(key.getValue(), value).apply();
    }
}
