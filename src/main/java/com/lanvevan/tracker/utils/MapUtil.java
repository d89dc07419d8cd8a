package com.lanvevan.tracker.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * The map screens, by kind.
 */
public class MapUtil {
    /**
     * The screen of a kind: 1 the customer and dealer home, 2 the device-account home; null when
     * there is none.
     */
    public static Intent buildIntentByMap(Activity activity, int type) {
        // TODO H1
        return null;
    }
}
