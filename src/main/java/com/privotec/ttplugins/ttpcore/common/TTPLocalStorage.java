/*
 * Wraps one app-private SharedPreferences file named TTPLocalStorage. Every instance opens that
 * same file, so values written by one instance, such as TTPSessionMgr's, can be read by others.
 * Writes use apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

// Values kept across runs, in the app's shared preferences.
public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "TTPLocalStorage";

    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A key that holds a value of another type makes SharedPreferences throw
        // ClassCastException.
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        // Null when the key is absent.
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void delete(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public boolean hasKey(String key) {
        return mPreferences.contains(key);
    }
}
