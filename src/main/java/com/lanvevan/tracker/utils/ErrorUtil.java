package com.lanvevan.tracker.utils;

import android.content.Context;

import com.lanvevan.tracker.R;

/**
 * The text of a server result code: the string resource code + number, else the unknown-error text.
 */
public class ErrorUtil {
    public static String getStrByCode(int code, Context context) {
        int resId = context.getResources().getIdentifier("code" + code, "string", context.getPackageName());
        return context.getString(resId != 0 ? resId : R.string.code10000);
    }
}
