/*
 * Converts raw measurements into display strings in the user's chosen units, with a few related
 * helpers for coordinates, drift filtering and date text. Each public display method reads the
 * relevant unit code through SettingsUtil from a new ShareData on every call. It converts the
 * value with a fixed factor, formats it to at most two decimals with HALF_UP rounding, and appends
 * a unit string from resources. Because settings are read per call, a changed unit takes effect on
 * the next call. The conversions take distances and speeds in km, volumes in litres, temperatures
 * in Celsius and pressures in kPa.
 */
package com.lanvevan.tracker.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.ShareData;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class CalculateUtil {

    /**
     * 25 gives 25 * 1.8 + 32 = 77.
     */
    private static double celsius2Fahrenheit(double d) {
        return (d * 1.8d) + 32.0d;
    }

    /**
     * The #.## pattern gives at most two decimals and drops trailing zeros: 2.5 stays "2.5", 3.0
     * becomes "3" and 2.125 becomes "2.13". Locale.US fixes the decimal point as '.' whatever the
     * device locale.
     */
    private static String formatDistance(double value) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    /**
     * Same rules as formatDistance. formatTemperature and formatPressure below are identical too,
     * so all four produce the same shape of output.
     */
    private static String formatVolume(double value) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    private static String formatTemperature(double value) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    private static String formatPressure(double value) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    /**
     * The reverse of the display methods. Under mileage unit 2 the input is treated as miles and
     * converted to km, so 10 becomes 10 / 0.621371 ≈ "16.09". Any other unit leaves the value as
     * km.
     */
    public static String getKmValue(Context context, double value) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getMileageUnit(shareData);
        if (unit == 2) {
            value = mile2Km(value);
        }
        return formatDistance(value);
    }

    /**
     * Unlike formatDistance, this uses SettingsUtil.getNumberLocale(), so the decimal separator of
     * speeds follows that setting.
     */
    private static String formatOverspeed(double value) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(SettingsUtil.getNumberLocale()));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    /**
     * A negative value yields "--" without reading settings. Otherwise km/h becomes mph under unit
     * 2, so 100 → 62.1371 → "62.14".
     */
    public static String getSpeedValueDisplay(Context context, double value) {
        if (value < 0) {
            return "--";
        }
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getMileageUnit(shareData);
        if (unit == 2) {
            value = km2Mile(value);
        }
        return formatOverspeed(value);
    }

    public static String getSpeedDisplayWithUnit(Context context, double value) {
        if (value < 0) {
            return "--";
        }
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getMileageUnit(shareData);
        if (unit == 2) {
            value = km2Mile(value);
        }
        return String.format("%s%s", formatOverspeed(value), getSpeedUnitDisplay(context, unit));
    }

    /**
     * With integerSpeed, Math.round replaces the two-decimal formatting, so 60.5 shows as 61
     * followed directly by the unit string.
     */
    public static String getSpeedDisplayWithUnit(Context context, double value, boolean integerSpeed) {
        if (value < 0) {
            return "--";
        }
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getMileageUnit(shareData);
        if (unit == 2) {
            value = km2Mile(value);
        }
        if (integerSpeed) {
            return String.format("%s%s", Math.round(value), getSpeedUnitDisplay(context, unit));
        }
        return String.format("%s%s", formatOverspeed(value), getSpeedUnitDisplay(context, unit));
    }

    /**
     * Any unit code other than 2 falls back to km, so an unknown code shows km labels;
     * getSpeedUnitDisplay below works the same way.
     */
    public static String getDistanceUnitDisplay(Context context, int unit) {
        String unitDisplay;
        if (unit == 2) {
            unitDisplay = context.getString(R.string.mile);
        } else {
            unitDisplay = context.getString(R.string.km);
        }
        return unitDisplay;
    }

    public static String getSpeedUnitDisplay(Context context, int unit) {
        String unitDisplay;
        if (unit == 2) {
            unitDisplay = context.getString(R.string.milePerH);
        } else {
            unitDisplay = context.getString(R.string.kPerH);
        }
        return unitDisplay;
    }

    /**
     * 10 km under unit 2 gives 6.21371, shown as "6.21" plus the mile string, with no space
     * between them.
     */
    public static String getMileageDisplay(Context context, double value) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getMileageUnit(shareData);
        if (unit == 2) {
            value = km2Mile(value);
        }
        return String.format("%s%s", formatDistance(value), getDistanceUnitDisplay(context, unit));
    }

    public static String getMileageDisplay(Context context, double value, boolean integerMileage) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getMileageUnit(shareData);
        if (unit == 2) {
            value = km2Mile(value);
        }
        if (integerMileage) {
            return String.format("%s%s", Math.round(value), getDistanceUnitDisplay(context, unit));
        }
        return String.format("%s%s", formatDistance(value), getDistanceUnitDisplay(context, unit));
    }

    /**
     * Volume unit 2 is US gallons (×0.264) and unit 3 is UK gallons (×0.22); anything else stays
     * in litres. For example, 50 L gives "13.2" or "11".
     */
    public static String getVolumeDisplay(Context context, double value) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getVolumeUnit(shareData);
        if (unit == 2) {
            value = litre2UsGal(value);
        } else if (unit == 3) {
            value = litre2UkGal(value);
        }
        return String.format("%s%s", formatVolume(value), getVolumeUnitDisplay(context, unit));
    }

    public static String getVolumeDisplay(Context context, double value, boolean integerVolume) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getVolumeUnit(shareData);
        if (unit == 2) {
            value = litre2UsGal(value);
        } else if (unit == 3) {
            value = litre2UkGal(value);
        }
        if (integerVolume) {
            return String.format("%s%s", Math.round(value), getVolumeUnitDisplay(context, unit));
        }
        return String.format("%s%s", formatVolume(value), getVolumeUnitDisplay(context, unit));
    }

    /**
     * formatterFuel already converts from litres, so this only wraps the result as value, unit,
     * "/" and the hour string.
     */
    public static String getInstantFuelDisplay(Context context, double value) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getVolumeUnit(shareData);
        return String.format("%s%s/%s", formatterFuel(context, value), getVolumeUnitDisplay(context, unit), context.getString(R.string.h));
    }

    public static String formatterFuel(Context context, double litreValue) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getVolumeUnit(shareData);
        double value;
        if (unit == 2) {
            value = litre2UsGal(litreValue);
        } else if (unit == 3) {
            value = litre2UkGal(litreValue);
        } else {
            value = litreValue;
        }
        return formatVolume(value);
    }

    /**
     * Inverse of formatterFuel: it takes a value in the user's volume unit and returns litres, so
     * 13.2 under unit 2 gives 13.2 / 0.264 = "50".
     */
    public static String getLiterValue(Context context, double value) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getVolumeUnit(shareData);
        double literValue;
        if (unit == 2) {
            literValue = usGal2litre(value);
        } else if (unit == 3) {
            literValue = ukGal2litre(value);
        } else {
            literValue = value;
        }
        return formatVolume(literValue);
    }

    /**
     * The gallon helpers multiply and divide by the same factor, so a round trip returns the input
     * up to floating-point error.
     */
    private static double litre2UsGal(double value) {
        return value * 0.264d;
    }

    private static double litre2UkGal(double value) {
        return value * 0.22d;
    }

    private static double usGal2litre(double value) {
        return value / 0.264d;
    }

    private static double ukGal2litre(double value) {
        return value / 0.22d;
    }

    public static String getVolumeUnitDisplay(Context context, int unit) {
        String unitDisplay;
        if (unit == 2) {
            unitDisplay = context.getString(R.string.usGalUnit);
        } else if (unit == 3) {
            unitDisplay = context.getString(R.string.ukGalUnit);
        } else {
            unitDisplay = context.getString(R.string.fuelUnit);
        }
        return unitDisplay;
    }

    /**
     * Divides by the same factor km2Mile multiplies by, so the two are inverses apart from
     * rounding.
     */
    private static double mile2Km(double value) {
        return value / 0.621371d;
    }

    private static double km2Mile(double value) {
        return value * 0.621371d;
    }

    /**
     * Strips any % sign and surrounding spaces, rounds with Math.round and re-appends %, so "45.6
     * %" → "46%". Null or empty input is returned as is. Other non-numeric text makes
     * Double.parseDouble throw NumberFormatException, which is not caught here.
     */
    public static String formatterPercentToInt(String originValue) {
        if (TextUtils.isEmpty(originValue)) {
            return originValue;
        }
        String value = String.format("%s", Math.round(Double.parseDouble(originValue.replace("%", "").trim()))) + "%";
        return value;
    }

    /**
     * Because the int overload below is private, a caller outside this class that passes an int
     * unit code reaches this method instead, with the int widened to double and treated as a
     * temperature. Unit 2 converts to Fahrenheit.
     */
    public static String getTemperatureUnitDisplay(Context context, double value) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getTemperatureUnit(shareData);
        if (unit == 2) {
            value = celsius2Fahrenheit(value);
        }
        return String.format("%s%s", formatTemperature(value), getTemperatureUnitDisplay(context, unit));
    }

    private static String getTemperatureUnitDisplay(Context context, int unit) {
        String unitDisplay;
        if (unit == 2) {
            unitDisplay = context.getString(R.string.fahrenheitUnit);
        } else {
            unitDisplay = context.getString(R.string.celsiusUnit);
        }
        return unitDisplay;
    }

    /**
     * Pressure unit 2 is bar and unit 1 is psi; any other code keeps kPa. For example, 200 kPa
     * gives "2" bar or "29" psi.
     */
    public static String getPressureDisplay(Context context, double value) {
        ShareData shareData = new ShareData(context);
        int unit = SettingsUtil.getPressureUnit(shareData);
        if (unit == 2) {
            value = kpa2Bar(value);
        } else if (unit == 1) {
            value = kpa2Psi(value);
        }
        return String.format("%s%s", formatPressure(value), getPressureUnitDisplay(context, unit));
    }

    private static double kpa2Bar(double value) {
        return value * 0.01d;
    }

    private static double kpa2Psi(double value) {
        return value * 0.145d;
    }

    private static String getPressureUnitDisplay(Context context, int unit) {
        String unitDisplay;
        if (unit == 2) {
            unitDisplay = context.getString(R.string.barUnit);
        } else if (unit == 1) {
            unitDisplay = context.getString(R.string.psiUnit);
        } else {
            unitDisplay = context.getString(R.string.kpaUnit);
        }
        return unitDisplay;
    }

    /**
     * Null ShareData or an empty geocoding-area setting gives false, and "all" gives true.
     * Otherwise the setting must be a JSON array of "lat,lon;lat,lon" strings giving the lower and
     * upper corners of boxes. The point must lie strictly inside one box: with ["10,20;30,40"],
     * (15,25) is true but (10,25) on the edge is false. A malformed entry is logged and ends the
     * search, so boxes after it are never checked.
     */
    public static boolean useGoogleApiKey(ShareData shareData, double lat, double lon) {
        if (shareData == null) {
            return false;
        }
        String area = SettingsUtil.getGeocodingArea(shareData);
        if (TextUtils.isEmpty(area)) {
            return false;
        }
        if ("all".equals(area)) {
            return true;
        }
        try {
            JSONArray areaArray = new JSONArray(area);
            for (int i = 0; i < areaArray.length(); i++) {
                String[] coordinate = areaArray.getString(i).split(";");
                String[] startCoordinate = coordinate[0].split(",");
                String[] endCoordinate = coordinate[1].split(",");
                double startLat = Double.parseDouble(startCoordinate[0]);
                double startLon = Double.parseDouble(startCoordinate[1]);
                double endLat = Double.parseDouble(endCoordinate[0]);
                double endLon = Double.parseDouble(endCoordinate[1]);
                if (lat > startLat && lat < endLat && lon > startLon && lon < endLon) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e("CalculateUtil", "Area JSONArray Exception:area=" + area, ex);
        }

        return false;
    }

    /**
     * Zero counts as N or E, and negative values are flipped so the letter carries the sign:
     * (-33.5, 151.2) → "S33.5,E151.2". The numbers use Double's default text, with no rounding.
     */
    public static String buildCoordinate(double lat, double lon) {
        StringBuilder builder = new StringBuilder();
        if (lat >= 0) {
            builder.append("N");
            builder.append(lat);
        } else {
            builder.append("S");
            builder.append(-lat);
        }
        builder.append(",");
        if (lon >= 0) {
            builder.append("E");
            builder.append(lon);
        } else {
            builder.append("W");
            builder.append(-lon);
        }
        return builder.toString();
    }

    /**
     * A threshold of zero or less turns filtering off. Otherwise a distance up to and including
     * the threshold returns true: with threshold 50, a distance of 30 or 50 gives true and 80
     * gives false.
     */
    public static boolean needDriftFilter(ShareData shareData, double distance) {
        int driftFilterThreshold = SettingsUtil.getDriftFilterThreshold(shareData);
        if (driftFilterThreshold <= 0) {
            return false;
        }
        return (distance > driftFilterThreshold) ? false : true;
    }

    /**
     * Date order code 2 puts the day first; any other code, including the default 1 used for a
     * null context, puts the year first. timeFormat follows after a space, so "HH:mm" under code 2
     * gives "dd-MM-yyyy HH:mm".
     */
    public static String getDateDisplayByDate(Date date, Context context, String timeFormat) {
        int dateFormat = context != null ? SettingsUtil.getDateFormat(new ShareData(context)) : 1;
        String format = "yyyy-MM-dd ".concat(timeFormat);
        if (dateFormat == 2) {
            format = "dd-MM-yyyy ".concat(timeFormat);
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format, SettingsUtil.getNumberLocale());
        return DateUtil.getStringByDateFormat(dateFormatter, date);
    }

    public static String getDateDisplayByDate(Date date, Context context, String timeFormat, String hmFormat) {
        int dateFormat = context != null ? SettingsUtil.getDateFormat(new ShareData(context)) : 1;
        // Only the exact hmFormat "MM-dd" drops the year, giving "MM-dd " or "dd-MM ". Any other
        // value, including null, keeps the full year.
        String prevDateFormat = "MM-dd".equals(hmFormat) ? "MM-dd " : "yyyy-MM-dd ";
        String nextDayFormat = "MM-dd".equals(hmFormat) ? "dd-MM " : "dd-MM-yyyy ";
        String format = prevDateFormat.concat(timeFormat);
        if (dateFormat == 2) {
            format = nextDayFormat.concat(timeFormat);
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format, SettingsUtil.getNumberLocale());
        return DateUtil.getStringByDateFormat(dateFormatter, date);
    }

    /**
     * The input must include seconds, because the pattern is the date order followed by "
     * HH:mm:ss". Text that fails to parse, or null, lands in the catch and the current time is
     * returned, so a failed parse looks the same as "now" to the caller.
     */
    public static long getLongByStringTime(String timeString, Context context) {
        int dateFormat = context != null ? SettingsUtil.getDateFormat(new ShareData(context)) : 1;
        String format = "yyyy-MM-dd";
        if (dateFormat == 2) {
            format = "dd-MM-yyyy";
        }
        try {
            SimpleDateFormat timeFormatter = new SimpleDateFormat(format.concat(" HH:mm:ss"), SettingsUtil.getNumberLocale());
            Date date = timeFormatter.parse(timeString);
            return date.getTime();
        } catch (Exception ex) {
            // fall back to the current time
        }
        return System.currentTimeMillis();
    }
}
