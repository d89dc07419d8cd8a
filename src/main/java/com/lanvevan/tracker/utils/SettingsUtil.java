/*
 * Stores the app's user preferences and cached server values in a ShareData key-value store
 * through pairs of static getters and setters, with one stored key per setting. Most accessors
 * guard against a null ShareData: getters return the same fallback they pass as the stored
 * default, and setters do nothing. The two saveUserUnitSettings overloads copy settings from
 * server response models into these keys, each field under its own acceptance rule. The
 * force-update entry is stored as Gson JSON text and parsed back on read. VersionUtils reads and
 * writes the ignored-version and force-update keys during its update check.
 */
package com.lanvevan.tracker.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.model.AppUpdataEntry;
import com.lanvevan.tracker.model.CustomSettingsEntry;
import com.lanvevan.tracker.model.UserEntry;

import java.util.Locale;
import java.util.Random;

public class SettingsUtil {

    /**
     * Both interval defaults are 10. Each is used both as the null-ShareData fallback and as the
     * default for a key that was never written.
     */
    private static final int DEFAULT_MONITOR_INTERVAL = 10;
    private static final int DEFAULT_TRACKING_INTERVAL = 10;

    /**
     * Unit code 1 is the default for an unset mileage unit. The getMileageUnitShow and
     * getSpeedUnitShow helpers pass this code on to CalculateUtil.
     */
    private static final int DEFAULT_MILEAGE_UNIT = 1;

    public static int getMonitorInterval(ShareData shareData) {
        if (shareData == null) return DEFAULT_MONITOR_INTERVAL;
        return shareData.getInt("MonitorInterval", DEFAULT_MONITOR_INTERVAL);
    }

    public static void setMonitorInterval(ShareData shareData, int monitorInterval) {
        if (shareData == null) return;
        shareData.setInt("MonitorInterval", monitorInterval);
    }

    public static int getTrackingInterval(ShareData shareData) {
        if (shareData == null) return DEFAULT_TRACKING_INTERVAL;
        return shareData.getInt("TrackingInterval", DEFAULT_TRACKING_INTERVAL);
    }

    public static void setTrackingInterval(ShareData shareData, int trackingInterval) {
        if (shareData == null) return;
        shareData.setInt("TrackingInterval", trackingInterval);
    }

    public static int getMileageUnit(ShareData shareData) {
        if (shareData == null) return DEFAULT_MILEAGE_UNIT;
        return shareData.getInt("MileageUnit", DEFAULT_MILEAGE_UNIT);
    }

    /**
     * Reads the stored mileage unit code, or 1 when unset or when ShareData is null, and lets
     * CalculateUtil turn it into a distance label for the given context.
     */
    public static String getMileageUnitShow(Context context, ShareData shareData){
        return CalculateUtil.getDistanceUnitDisplay(context, getMileageUnit(shareData));
    }


    /**
     * Builds the speed label from the same MileageUnit code as the distance label, so changing
     * that one setting switches both labels together.
     */
    public static String getSpeedUnitShow(Context context, ShareData shareData){
        return CalculateUtil.getSpeedUnitDisplay(context, getMileageUnit(shareData));
    }

    public static void setMileageUnit(ShareData shareData, int unit) {
        if (shareData == null) return;
        shareData.setInt("MileageUnit", unit);
    }

    /**
     * Pressure, volume, temperature and fuel-efficiency units all fall back to code 1, matching
     * the mileage default.
     */
    public static int getPressureUnit(ShareData shareData) {
        if (shareData == null) return 1;
        return shareData.getInt("PressureUnit", 1);
    }

    public static void setPressureUnit(ShareData shareData, int unit) {
        if (shareData == null) return;
        shareData.setInt("PressureUnit", unit);
    }

    public static int getDateFormat(ShareData shareData) {
        if (shareData == null) return 1;
        return shareData.getInt("DateFormat", 1);
    }

    public static void setDateFormat(ShareData shareData, int datetimeformat) {
        if (shareData == null) return;
        shareData.setInt("DateFormat", datetimeformat);
    }

    /**
     * On/off flags such as EngineIdle, POI_ADDRESS and IMEI_LOGIN are stored as ints and default
     * to 0.
     */
    public static void setEngineIdle(ShareData shareData, int isEngineidle) {
        if (shareData == null) return;
        shareData.setInt("EngineIdle", isEngineidle);
    }

    public static int getEngineIdle(ShareData shareData) {
        if (shareData == null) return 0;
        return shareData.getInt("EngineIdle", 0);
    }

    public static void setPoiAddress(ShareData shareData, int isPoi) {
        if (shareData == null) return;
        shareData.setInt("POI_ADDRESS", isPoi);
    }

    public static int getPoiAddress(ShareData shareData) {
        if (shareData == null) return 0;
        return shareData.getInt("POI_ADDRESS", 0);
    }

    public static void setCmdPassword(ShareData shareData, int isCmdEnable) {
        if (shareData == null) return;
        shareData.setInt("CMD_PASSWORD", isCmdEnable);
    }

    /**
     * Unlike the other int flags, CMD_PASSWORD defaults to 1 when it is unset or ShareData is
     * null.
     */
    public static int getCmdPassword(ShareData shareData) {
        if (shareData == null) return 1;
        return shareData.getInt("CMD_PASSWORD", 1);
    }

    public static void setImeiLogin(ShareData shareData, int isImeiLogin) {
        if (shareData == null) return;
        shareData.setInt("IMEI_LOGIN", isImeiLogin);
    }

    public static int getImeiLogin(ShareData shareData) {
        if (shareData == null) return 0;
        return shareData.getInt("IMEI_LOGIN", 0);
    }

    public static int getVolumeUnit(ShareData shareData) {
        if (shareData == null) return 1;
        return shareData.getInt("VolumeUnit", 1);
    }

    public static void setVolumeUnit(ShareData shareData, int unit) {
        if (shareData == null) return;
        shareData.setInt("VolumeUnit", unit);
    }

    public static int getTemperatureUnit(ShareData shareData) {
        if (shareData == null) return 1;
        return shareData.getInt("TemperatureUnit", 1);
    }

    public static void setTemperatureUnit(ShareData shareData, int unit) {
        if (shareData == null) return;
        shareData.setInt("TemperatureUnit", unit);
    }

    public static int getFuelEfficiencyUnit(ShareData shareData) {
        if (shareData == null) return 1;
        return shareData.getInt("FuelEfficiencyUnit", 1);
    }

    public static void setFuelEfficiencyUnit(ShareData shareData, int unit) {
        if (shareData == null) return;
        shareData.setInt("FuelEfficiencyUnit", unit);
    }

    /**
     * Evaluates to 480. It serves as both the null fallback and the missing-key default for
     * USER_TIMEZONE.
     */
    private static final int DEFAULT_TIMEZONE = 8 * 60;

    public static int getUserTimezone(ShareData shareData) {
        if (shareData == null) return DEFAULT_TIMEZONE;
        return shareData.getInt("USER_TIMEZONE", DEFAULT_TIMEZONE);
    }

    public static void setUserTimezone(ShareData shareData, int timezone) {
        if (shareData == null) return;
        shareData.setInt("USER_TIMEZONE", timezone);
    }


    public static int getMapTheme(ShareData shareData) {
        if (shareData == null) return 0;
        return shareData.getInt("MAP_THEME", 0);
    }

    public static void setMapTheme(ShareData shareData, int mapTheme) {
        if (shareData == null) return;
        shareData.setInt("MAP_THEME", mapTheme);
    }


    /**
     * Copies server-side user settings into the local keys. Unit codes are accepted only when
     * positive, while flags and the date format are accepted when zero or more.
     */
    public static void saveUserUnitSettings(UserEntry value, ShareData shareData) {
        if (value == null || shareData == null)
            return;
        UserEntry.RecordBean.SettingsBean settings = value.getRecord().getSettings();
        // When the record carries no settings object, every stored value stays as it was.
        if (settings == null)
            return;
        // A unit value of 0 or less leaves the local choice untouched. For example, capacity 0
        // keeps the current VolumeUnit, while capacity 2 overwrites it with 2.
        if (settings.getCapacity() > 0) {
            setVolumeUnit(shareData, settings.getCapacity());
        }
        if (settings.getDistance() > 0) {
            setMileageUnit(shareData, settings.getDistance());
        }
        if (settings.getTemperature() > 0) {
            setTemperatureUnit(shareData, settings.getTemperature());
        }
        if (settings.getPressure() > 0) {
            setPressureUnit(shareData, settings.getPressure());
        }
        // Zero passes this check because it is a real "off" value for a flag. Only negative
        // numbers are skipped.
        if(settings.getAccidle() >= 0){
            setEngineIdle(shareData, settings.getAccidle());
        }
        if(settings.getAddressusepoi() >= 0){
            setPoiAddress(shareData, settings.getAddressusepoi());
        }
        if(settings.getCmdneeddydpwd() >= 0){
            setCmdPassword(shareData, settings.getCmdneeddydpwd());
        }
        if(settings.getEnableimeilogin() >= 0){
            setImeiLogin(shareData, settings.getEnableimeilogin());
        }
        if(settings.getDatetimeformat() >= 0){
            setDateFormat(shareData, settings.getDatetimeformat());
        }
        // ShowExpireTips is overwritten unconditionally, and only this overload ever writes it.
        setShowExpireTips(shareData, settings.isShowDeviceExpire());

    }

    /**
     * Applies the same acceptance rules as the UserEntry overload, reading fields directly from
     * the record. It leaves ShowExpireTips unchanged.
     */
    public static void saveUserUnitSettings(CustomSettingsEntry value, ShareData shareData) {
        if (value == null || shareData == null) return;
        if (value.getRecord().getCapacity() > 0) {
            setVolumeUnit(shareData, value.getRecord().getCapacity());
        }
        if (value.getRecord().getDistance() > 0) {
            setMileageUnit(shareData, value.getRecord().getDistance());
        }
        if (value.getRecord().getTemperature() > 0) {
            setTemperatureUnit(shareData, value.getRecord().getTemperature());
        }
        if (value.getRecord().getPressure() > 0) {
            setPressureUnit(shareData, value.getRecord().getPressure());
        }
        if(value.getRecord().getAccidle() >= 0){
            setEngineIdle(shareData, value.getRecord().getAccidle());
        }
        if(value.getRecord().getAddressusepoi() >= 0){
            setPoiAddress(shareData, value.getRecord().getAddressusepoi());
        }
        if(value.getRecord().getCmdneeddydpwd() >= 0){
            setCmdPassword(shareData, value.getRecord().getCmdneeddydpwd());
        }
        if(value.getRecord().getEnableimeilogin() >= 0){
            setImeiLogin(shareData, value.getRecord().getEnableimeilogin());
        }
        if(value.getRecord().getDatetimeformat() >= 0){
            setDateFormat(shareData, value.getRecord().getDatetimeformat());
        }
    }

    /**
     * Returns the fixed Locale.US regardless of the device locale, so numbers formatted with it
     * use "." as the decimal separator.
     */
    public static Locale getNumberLocale() {
        return Locale.US;
    }

    public static String getFcmToken(ShareData shareData) {
        if (shareData == null) return "";
        return shareData.getString("FCM_TOKEN", "");
    }

    public static void setCheckAppVersionTime(ShareData shareData, long currentSystemTime) {
        if (shareData == null) return;
        shareData.setLong("CheckAppVersionTime", currentSystemTime);
    }

    /**
     * A result of 0 means no check time has been recorded yet.
     */
    public static long getCheckAppVersionTime(ShareData shareData) {
        if (shareData == null) return 0;
        return shareData.getLong("CheckAppVersionTime", 0);
    }

    public static String getAppVersion(ShareData shareData) {
        if (shareData == null) return "";
        return shareData.getString("AppVersion", "");
    }

    public static void setAppVersion(ShareData shareData, String version) {
        if (shareData == null) return;
        shareData.setString("AppVersion", version);
    }

    public static void setGeocodingConfigTime(ShareData shareData, long systemTime) {
        if (shareData == null) return;
        shareData.setLong("GeocodingConfigTime", systemTime);
    }

    public static long getGeocodingConfigTime(ShareData shareData) {
        if (shareData == null) return 0;
        return shareData.getLong("GeocodingConfigTime", 0);
    }

    /**
     * A null area is ignored and the previous value kept. setFcmToken below has no such check.
     */
    public static void setGeocodingArea(ShareData shareData, String geocodingArea) {
        if (shareData == null || geocodingArea == null) return;
        shareData.setString("GeocodingArea", geocodingArea);
    }

    public static String getGeocodingArea(ShareData shareData) {
        if (shareData == null) return "";
        return shareData.getString("GeocodingArea", "");
    }

    public static void setFcmToken(ShareData shareData, String fcmToken) {
        if (shareData == null) return;
        shareData.setString("FCM_TOKEN", fcmToken);
    }

    public static void setGeocodingGoogleKeys(ShareData shareData, String keys) {
        if (shareData == null || keys == null) return;
        shareData.setString("GeocodingGoogleKey", keys);
    }

    public static String getGeocodingGoogleKeys(ShareData shareData) {
        if (shareData == null) return "";
        return shareData.getString("GeocodingGoogleKey", "");

    }

    /**
     * Picks one key at random from the stored comma-separated list. It returns null when the list
     * is empty, including when ShareData is null, because that getter then yields "".
     */
    public static String getGeocodingOneGoogleKey(ShareData shareData) {
        String geocodingGoogleKeys = getGeocodingGoogleKeys(shareData);
        if (TextUtils.isEmpty(geocodingGoogleKeys)) {
            return null;
        }
        String[] split = geocodingGoogleKeys.split(",");
        // With "k1,k2,k3" the split gives three entries and nextInt(3) picks index 0, 1 or 2.
        // Trailing empty entries are dropped by split.
        return split[new Random().nextInt(split.length)];
    }

    public static void setApplink(ShareData shareData, String appLink) {
        if (shareData == null || appLink == null) return;
        shareData.setString("AppLink", appLink);
    }

    public static String getApplink(ShareData shareData) {
        if (shareData == null) return "";
        return shareData.getString("AppLink", "");
    }

    public static boolean isShowPoi(ShareData shareData) {
        if (shareData == null) return false;
        return shareData.getBoolean("DisplayPoi", false);
    }

    public static void setPoiShowSettings(ShareData shareData, boolean show) {
        if (shareData == null) return;
        shareData.setBoolean("DisplayPoi", show);
    }

    public static boolean isShowLabelOnMap(ShareData shareData) {
        if (shareData == null) return false;
        // The default compares fixed literals that are not equal, so it evaluates to false.
        return shareData.getBoolean("DisplayLabel", "BRASILSATGPS".equals("iTrack") || "VIPSATGPS".equals("iTrack"));
    }

    public static void setShowLabelOnMap(ShareData shareData, boolean show) {
        if (shareData == null) return;
        shareData.setBoolean("DisplayLabel", show);
    }

    /**
     * The drift filter threshold defaults to 5 when unset or when ShareData is null.
     */
    public static int getDriftFilterThreshold(ShareData shareData) {
        if (shareData == null) return 5;
        return shareData.getInt("DriftFilterThreshold", 5);
    }

    public static void setDriftFilterThreshold(ShareData shareData, int driftFilterThreshold) {
        if (shareData == null) return;
        shareData.setInt("DriftFilterThreshold", driftFilterThreshold);
    }

    public static String getIgnoredNewVersion(ShareData shareData) {
        if (shareData == null) return "";
        return shareData.getString("IgnoredNewVersion", "");
    }

    /**
     * Passing null also clears the stored force-update entry before writing. An empty string, as
     * VersionUtils passes, does not clear it.
     */
    public static void setIgnoredNewVersion(ShareData shareData, String ignoredNewVersion) {
        if (shareData == null) return;
        if (ignoredNewVersion == null) {
            shareData.clearInfo("ForceUpdateVersion");
        }
        shareData.setString("IgnoredNewVersion", ignoredNewVersion);
    }


    /**
     * Returns null when nothing is stored. Otherwise it parses the JSON written by
     * setForceUpdateVersionInfo using the same lenient Gson configuration.
     */
    public static AppUpdataEntry getForceUpdateVersionInfo(ShareData shareData) {
        if (shareData == null) return null;
        String string = shareData.getString("ForceUpdateVersion", "");
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        return new GsonBuilder().setStrictness(Strictness.LENIENT).enableComplexMapKeySerialization().serializeNulls().create().fromJson(string, AppUpdataEntry.class);
    }

    /**
     * After clearing on null, execution still reaches the write. Gson renders a null value as the
     * text "null", which parses back to a null entry on read.
     */
    public static void setForceUpdateVersionInfo(ShareData shareData, AppUpdataEntry value) {
        if (shareData == null) return;
        if (value == null) {
            shareData.clearInfo("ForceUpdateVersion");
        }
        String json = new GsonBuilder().setStrictness(Strictness.LENIENT).enableComplexMapKeySerialization().serializeNulls().create().toJson(value);
        // Logs the serialized JSON at info level under the ForceUpdateVersionInfo tag.
        Log.i("ForceUpdateVersionInfo", "#####" + json);
        shareData.setString("ForceUpdateVersion", json);
    }

    /**
     * The default map type is 4 when Constants.Config.isNordicGPSMap is set, otherwise 1.
     */
    public static int getChoseGoogleMapType(ShareData shareData) {
        int defaultValue;
        if (Constants.Config.isNordicGPSMap) {
            defaultValue = 4;
        } else {
            defaultValue = 1;
        }
        if (shareData != null) {
            // A stored value outside the range, such as 7, is replaced by the default. A stored 3
            // is returned as is.
            int type = shareData.getInt("GoogleMapType", defaultValue);
            // valid map types are 1..4
            if (type < 1 || type > 4)
                type = defaultValue;
            return type;
        } else {
            return defaultValue;
        }
    }

    public static void setChoseGoogleMapType(ShareData shareData, int type) {
        if (shareData == null) return;
        shareData.setInt("GoogleMapType", type);
    }

    /**
     * Returns null when no support-call info has been stored.
     */
    public static String getSupportCall(ShareData shareData) {
        return shareData.getString("SupportCall", null);
    }

    public static void setSupportCallInfo(ShareData shareData, String data) {
        if (shareData == null) return;
        shareData.setString("SupportCall", data);
    }

    /**
     * The flag is stored as an int, so only a stored 1 counts as checked, and a missing key reads
     * as 0.
     */
    public static boolean getCheckServiceTerms(ShareData shareData) {
        if (shareData == null) return false;
        return shareData.getInt("CHECK__SERVICE_TERMS", 0) == 1;
    }

    public static void setCheckServiceTerms(ShareData shareData, boolean isCheck) {
        if (shareData == null) return;
        shareData.setInt("CHECK__SERVICE_TERMS", isCheck ? 1 : 0);
    }

    public static void setShowDemo(ShareData shareData, boolean isShow) {
        if (shareData == null) return;
        shareData.setBoolean("DemoShow", isShow);
    }

    public static boolean isShowDemo(ShareData shareData) {
        if (shareData == null) return false;
        return shareData.getBoolean("DemoShow", false);
    }

    public static void setShowFindpwd(ShareData shareData, boolean isShow) {
        if (shareData == null) return;
        shareData.setBoolean("FindPwdShow", isShow);
    }

    public static boolean isShowFindpwd(ShareData shareData) {
        if (shareData == null) return false;
        return shareData.getBoolean("FindPwdShow", false);
    }
    public static void setShowExpireTips(ShareData shareData, boolean isShow){
        if (shareData == null) return;
        shareData.setBoolean("ShowExpireTips", isShow);
    }

    public static boolean isShowExpireTips(ShareData shareData){
        if (shareData == null) return false;
        return shareData.getBoolean("ShowExpireTips", false);
    }

    /**
     * A null account is ignored and the previously stored account kept. setDemoPasswdMd5 follows
     * the same rule.
     */
    public static void setDemoAccount(ShareData shareData, String account) {
        if (account == null) return;
        if (shareData == null) return;
        shareData.setString("DemoAccount", account);
    }

    public static String getDemoAccount(ShareData shareData) {
        if (shareData == null) return null;
        return shareData.getString("DemoAccount", null);
    }

    public static void setDemoPasswdMd5(ShareData shareData, String passwdMd5) {
        if (passwdMd5 == null) return;
        if (shareData == null) return;
        shareData.setString("DemoPasswordMd5", passwdMd5);
    }

    public static String getDemoPasswdMd5(ShareData shareData) {
        if (shareData == null) return null;
        return shareData.getString("DemoPasswordMd5", null);
    }

    /**
     * Only the exact string "1" stores true. Any other value, including null, stores false.
     */
    public static void setShowScanLogin(ShareData shareData, String isShow) {
        if (shareData == null) return;
       shareData.setBoolean("ShowScanIMEIToLogin", "1".equals(isShow));
    }

    public static boolean getShowScanLogin(ShareData shareData) {
        if (shareData == null) return false;
        return shareData.getBoolean("ShowScanIMEIToLogin", false);
    }

    /**
     * Like setShowScanLogin, only "1" turns the shortcut on.
     */
    public static void setShowShareLocationShortcut(ShareData shareData, String fromServer) {
        if (shareData == null) return;
        shareData.setBoolean("ShowShareLocationShortcut", "1".equals(fromServer));
    }

    public static boolean getShowShareLocationShortcut(ShareData shareData) {
        if (shareData == null) return false;
        return shareData.getBoolean("ShowShareLocationShortcut", false);
    }

}
