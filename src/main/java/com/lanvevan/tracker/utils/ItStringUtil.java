package com.lanvevan.tracker.utils;

import android.text.TextUtils;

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

    /**
     * The numbers joined with commas, as the server takes lists.
     */
    public static String joinArray(List<Integer> values) {
        return values == null ? "" : TextUtils.join(",", values);
    }

    /** The text of any value ("" for null): numbers, text fields' contents and the like. */
    public static String safeToString(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The number in the text, or 0. */
    public static float safeToFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    /** The number in the text, or 0. */
    public static double nullToDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0d;
        }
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
