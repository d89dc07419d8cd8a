/*
 * Asks Firebase Messaging for the current registration token. Only when the task succeeds and
 * returns a non-null token is it stored through SettingsUtil; otherwise nothing is saved.
 */
package com.lanvevan.tracker.fcm;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.utils.SettingsUtil;

/**
 * Keeps the device's push token in the settings.
 */
public class FcmUtil {
    public static void fetchToken(ShareData shareData) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                SettingsUtil.setFcmToken(shareData, task.getResult());
            }
        });
    }
}
