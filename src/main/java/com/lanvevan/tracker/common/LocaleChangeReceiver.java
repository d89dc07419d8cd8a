package com.lanvevan.tracker.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the app's screens when the system language changes, so the next start shows the new one.
 */
public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            GpsApplication.getInstance().onTerminate();
        }
    }
}
