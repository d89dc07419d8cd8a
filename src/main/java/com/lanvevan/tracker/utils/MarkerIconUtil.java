package com.lanvevan.tracker.utils;

import com.lanvevan.tracker.R;

/**
 * Texts and icons of alarm and report types.
 */
public class MarkerIconUtil {
    public static int getArmTxtIdByType(int type) {
        // TODO H12
        return R.string.unknownAlarm;
    }
}
