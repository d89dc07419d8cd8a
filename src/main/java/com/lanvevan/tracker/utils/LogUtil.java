package com.lanvevan.tracker.utils;

import android.util.Log;

import com.lanvevan.tracker.common.Constants;

/**
 * Debug log, written only in debug builds.
 */
public class LogUtil {
    private static final String TAG = "Tracker";

    public static void e(String message) {
        if (Constants.Config.DEBUG) {
            Log.e(TAG, message);
        }
    }
}
