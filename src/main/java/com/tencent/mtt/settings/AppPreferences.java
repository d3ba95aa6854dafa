/*
 * Wraps the app_settings SharedPreferences file, fetched through ContextHolder on every call, so
 * the application context must be set before any read or write.
 */
package com.tencent.mtt.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mtt.ContextHolder;

/** The app's settings, kept in its SharedPreferences. */
public class AppPreferences {
    private static AppPreferences instance;

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * The system caches SharedPreferences by name, so each call returns the same object.
     */
    private SharedPreferences prefs() {
        return ContextHolder.getAppContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        // Reading a key stored with another type throws ClassCastException.
        return prefs().getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
