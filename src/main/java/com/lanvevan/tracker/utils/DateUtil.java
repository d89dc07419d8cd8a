/*
 * Converts between epoch milliseconds, Date objects and display strings. Display forms that depend
 * on settings are passed to CalculateUtil.getDateDisplayByDate with a pattern, which may be empty.
 * The fixed "yyyy-MM-dd HH:mm:ss" and "MM-dd HH:mm:ss" forms are built here with SimpleDateFormat,
 * using SettingsUtil's number locale and the default time zone. The duration helpers split a
 * millisecond difference into days, hours, minutes and seconds and join them with localized unit
 * strings, and DeviceUtil uses them for status text.
 */
package com.lanvevan.tracker.utils;

import android.content.Context;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.GpsApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    private static final String TAG = "DateUtil";

    public DateUtil() {
    }

    /**
     * Only the clock part is formatted: the pattern "HH:mm:ss" is handed to CalculateUtil, so any
     * settings-specific rendering happens there.
     */
    public static String getStringTimeByLong(long time, Context c) {
        Date date = new Date(time);
        return CalculateUtil.getDateDisplayByDate(date, c, "HH:mm:ss");
    }

    /** As {@link #getStringTimeByLong(long, Context)}, with the application's settings. */
    public static String getStringTimeByLong(long time) {
        return getStringTimeByLong(time, GpsApplication.getInstance());
    }

    public static String getStringTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", SettingsUtil.getNumberLocale());
        return format.format(date);
    }

    /**
     * Zero means no time and yields an empty string rather than a date at the epoch. Each call
     * builds its own formatter, so no formatter instance is shared between calls.
     */
    public static String getStringMMddHHmmss(long mills){
        if(mills == 0 ){
            return "";
        }

        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", SettingsUtil.getNumberLocale());

        return format.format(new Date(mills));
    }

    /**
     * 获取固定格式时间
     * @param date
     * @param context
     * @return
     */
    public static String getYyyyMMddHHmm(Date date, Context context) {
        // Despite the method name, only the pattern "HH:mm" is passed on to CalculateUtil.
        return CalculateUtil.getDateDisplayByDate(date,context,"HH:mm");
    }

    /**
     * 将字符串解析成时间戳
     * @param time
     * @return
     */
    public static long getLongByStringTime(String time) {
        long l;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", SettingsUtil.getNumberLocale());
        try {
            // Any parse failure falls back to the current time, so callers never see an error and
            // cannot tell a bad string from "now"; getDateByStringTime returns null instead.
            l = format.parse(time).getTime();
        } catch (Exception e) {
            l = System.currentTimeMillis();
        }
        return l;
    }

    /**
     * 根据时间戳获取年月日
     * @param time
     * @return
     */
    public static String getYMDByLongTime(long time, Context context) {
        Date date = new Date(time);
        // An empty pattern is passed, so how the date is rendered is decided inside CalculateUtil.
        return CalculateUtil.getDateDisplayByDate(date, context, "");
    }

    public static String getYMDByDateTime(Date date, Context context) {
        return CalculateUtil.getDateDisplayByDate(date, context, "");
    }

    public static int getTimeZoneMinutes(){
        TimeZone zone = TimeZone.getDefault();
        int savetime = getDstSavingOffset();

        // Adds the raw offset and the saving in force right now, each converted from milliseconds
        // to minutes. For example, a zone at +8 h with no daylight saving gives 28,800,000 / 60000
        // = 480.
        return zone.getRawOffset() / 60000 + savetime/60000;
    }

    public static int getDstSavingOffset(){

        TimeZone zone = TimeZone.getDefault();
        // The check is made against the current instant, so the result changes when daylight
        // saving starts or ends.
        if(zone.inDaylightTime(new Date())){
            return zone.getDSTSavings();
        }

        return 0;
    }

    public static String getTimeDescription(long diff, Context context) {
        if(context == null) {
            context = GpsApplication.getInstance();
        }
        if(diff <= 0){
            return "";
        }

        // For example, 90,061,000 ms gives days 1, hours 1, minutes 1 and seconds 1. Differences
        // of zero or less have already returned an empty string.
        long days = diff / (24 * 3600 * 1000);
        long hours = diff % (24 * 3600 * 1000) / (3600 * 1000);
        long minutes = diff % (3600 * 1000) / (60 * 1000);
        long seconds = diff % (60 * 1000) / 1000;

        StringBuilder builder = new StringBuilder();
        if(days > 0){
            builder.append(String.format("%s%s", days, context.getString(R.string.day)));
        }
        if(hours > 0){
            builder.append(String.format("%s%s", hours, context.getString(R.string.h)));
        }
        if(minutes > 0){
            builder.append(String.format("%s%s", minutes, context.getString(R.string.m)));
            // With a day count and nonzero minutes the seconds are dropped, so the example above
            // prints only the day, hour and minute parts. If minutes are zero, the seconds are
            // still appended after the days.
            if(days > 0){
                return builder.toString();
            }
        }

        if(seconds > 0){
            builder.append(String.format("%s%s", seconds, context.getString(R.string.s)));
        }

        return builder.toString();
    }

    public static String getShortTimeDescription(long diff, Context context) {
        if(context == null) {
            context = GpsApplication.getInstance();
        }
        if(diff <= 0){
            return "";
        }

        long days = diff / (24 * 3600 * 1000);
        long hours = diff % (24 * 3600 * 1000) / (3600 * 1000);
        long minutes = diff % (3600 * 1000) / (60 * 1000);
        long seconds = diff % (60 * 1000) / 1000;

        StringBuilder builder = new StringBuilder();

        // Ten days or more shows only the day count.
        if(days >= 10){
            return String.format("%s%s", days, context.getString(R.string.d));
        }

        if(days > 0){
            builder.append(String.format("%s%s", days, context.getString(R.string.d)));
        }
        if(hours > 0){
            builder.append(String.format("%s%s", hours, context.getString(R.string.h)));
            // Below ten days the result holds at most two units: days with hours, or else whatever
            // is already built plus the first nonzero of minutes and seconds. For example, 3 h 5
            // min 20 s gives hours and minutes, and 2 days 0 h 7 min gives days and minutes.
            if(days > 0){
                return builder.toString();
            }
        }

        if(minutes > 0){
            return builder.append(String.format("%s%s", minutes, context.getString(R.string.m))).toString();
        }

        if(seconds > 0){
            return builder.append(String.format("%s%s", seconds, context.getString(R.string.s))).toString();
        }

        return builder.toString();
    }

    public static Date getDateByStringTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", SettingsUtil.getNumberLocale());
        try {
            return format.parse(time);
        } catch (Exception e) {
        }
        // Unlike getLongByStringTime, a string that does not parse yields null, so callers must
        // check the result.
        return null;
    }

    public static String getStringByDateFormat(SimpleDateFormat format,
                                               Date date) {
        return format.format(date);
    }

}
