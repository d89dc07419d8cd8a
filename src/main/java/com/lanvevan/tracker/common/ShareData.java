/*
 * Wraps one private SharedPreferences file with typed get and set pairs for strings, ints, longs
 * and booleans. Each setter writes one key through apply, so the value is visible to reads in this
 * process at once and reaches disk later without blocking. Subclasses choose the file by name
 * through the protected constructor and can reach the preferences directly through getPreferences.
 */
package com.lanvevan.tracker.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings on the device, shared by every account.
 */
public class ShareData {
    private final SharedPreferences sp;

    public ShareData(Context context) {
        this(context, "ShareData");
    }

    protected ShareData(Context context, String name) {
        // Using the application context keeps this object from holding an activity. MODE_PRIVATE
        // limits the file to this app.
        sp = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPreferences() {
        return sp;
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void clearInfo(String key) {
        sp.edit().remove(key).apply();
    }
}
