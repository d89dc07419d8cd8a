package com.lanvevan.tracker.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;

import java.util.List;

/**
 * Null-safe string helpers.
 */
public class ItStringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static String safeToString(long value) {
        return String.valueOf(value);
    }

    public static String safeToString(String text) {
        return text == null ? "" : text;
    }

    /** Any value as text (an edit field's text, a boxed number); "" for null. */
    public static String safeToString(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A count of recharge cards as shown: a negative count shows as 0. */
    public static CharSequence cardNumberToString(int count) {
        return String.valueOf(Math.max(count, 0));
    }

    /** The name of a recharge card type (Constants.CardType): annual or lifelong. */
    public static String getCardDescription(Context context, int cardType) {
        return context.getString(cardType == Constants.CardType.rechargeLifelong ? R.string.lifeLongCard : R.string.annualCard);
    }

    /** The number in the text, or 0. */
    public static int safeToInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The strength of a password: 0 when shorter than 6, else how many of digits, letters and other
     * characters it mixes (1 to 3).
     */
    public static int checkPwdStrong(String password) {
        if (password == null || password.length() < 6) {
            return 0;
        }
        boolean digit = false, letter = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isDigit(c)) digit = true;
            else if (Character.isLetter(c)) letter = true;
            else other = true;
        }
        return (digit ? 1 : 0) + (letter ? 1 : 0) + (other ? 1 : 0);
    }

    /** The decimal number in the text, or 0. */
    public static double nullToDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The decimal number in the text, or 0. */
    public static float safeToFloat(String text) {
        return (float) nullToDouble(text);
    }

    /**
     * The numbers joined with commas, as the server takes lists.
     */
    public static String joinArray(List<Integer> values) {
        return values == null ? "" : TextUtils.join(",", values);
    }

    /** The number in the text, or 0. */
    public static long safeToLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** A distance with two decimals, '.' whatever the locale: 1.2345 gives "1.23". */
    public static String formatDistance(double value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }

    /**
     * Whether the start time of day ("HH:MM") lies after the end time; times that can't be read
     * count as 00:00.
     */
    public static boolean isStartTimeLargerThanEndTime(String start, String end) {
        return minutesOfDay(start) > minutesOfDay(end);
    }

    private static int minutesOfDay(String time) {
        if (isEmpty(time) || !time.contains(":")) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        return safeToInt(parts[0]) * 60 + safeToInt(parts[1]);
    }
}
