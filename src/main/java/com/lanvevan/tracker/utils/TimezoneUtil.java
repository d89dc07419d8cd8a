package com.lanvevan.tracker.utils;

import java.util.Locale;

/**
 * The account's timezone, kept as minutes east of UTC (480 is UTC+8), as the server's profile
 * and edittimezone carry it.
 */
public class TimezoneUtil {
    /**
     * The UTC offsets in use around the world, in minutes, from UTC-12 to UTC+14.
     */
    public static final int[] TIMEZONES = {-720, -660, -600, -570, -540, -480, -420, -360, -300, -240, -210,
            -180, -120, -60, 0, 60, 120, 180, 210, 240, 270, 300, 330, 345, 360, 390, 420, 480, 525, 540, 570,
            600, 630, 660, 720, 765, 780, 840};

    /**
     * The offset as "GMT+08:00", "GMT-03:30" or "GMT+00:00".
     */
    public static String getTimezoneDesplay(int minutes) {
        int abs = Math.abs(minutes);
        return String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }
}
