package com.lanvevan.tracker.utils;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;

/**
 * Texts and icons of alarm and report types, and the icons of devices and POIs.
 * <p>
 * A device's icon comes from its icon type (Constants.IconType) and its move status
 * (DeviceUtil.MOVE_STATUS_*). The icon types fall into families with one drawing each: people,
 * pets and the default type are upright pins whose tip marks the position; arrows, cars, trucks
 * and ships are drawn from above, pointing north, and the map turns them by the course. Each
 * family has one colour per status: lavender never online, grey offline, blue static, green
 * moving, red overspeed, dark slate expired, orange engine idling.
 */
public class MarkerIconUtil {
    /**
     * The names (string ids) of the report types, at type - 1 (Constants.ReportType, 1 to 17).
     */
    public static final int[] ReportType = {R.string.runOverview, R.string.mileageReport, R.string.stayStat,
            R.string.accOverview, R.string.accReport, R.string.accIdleReport, R.string.tripReport,
            R.string.overspeedTimeReport, R.string.dtcReport, R.string.tripFuelOverview, R.string.tripFuelDetail,
            R.string.drivingOverview, R.string.drivingReport, R.string.drivingDetails, R.string.alarmTotal,
            R.string.alarmReport, R.string.alarmDetail};

    /**
     * The driving behaviours a driving behaviour report can hold (string ids), at id - 1.
     */
    public static final int[] DriveBehaviorType = {R.string.harshAcceleration, R.string.harshBraking,
            R.string.sharpTurn, R.string.sharpChangeLane, R.string.fatigueDriving};

    /**
     * The name (string id) of a report type; a type outside 1 to 17 gets the word "report type".
     */
    public static int getReportTypeDisplay(int type) {
        if (type < 1 || type > ReportType.length) {
            return R.string.reportType;
        }
        return ReportType[type - 1];
    }

    /**
     * The name (string id) of an alarm type, R.string.unknownAlarm for a type the app does not
     * know. The platform numbers its alarm types from 1, in the order of ALARM_NAMES: 1 SOS,
     * 2 vibration, 3 removal, 4 drop, 5 and 6 entering and leaving a geofence (the alarm's extra
     * is the fence's name), 7 overspeed (its extra is the speed limit), 8 and 9 ACC on and off,
     * 10 engine idling, 11 and 12 door opened and closed, 13 fatigue driving, 14 sharp turn,
     * 15 rollover, 16 off route, 17 high temperature, 18 and 19 entering and leaving a GPS blind
     * zone, 20 and 21 GPS jamming detected and ended, 22 to 25 tire pressure high, low, leaking
     * and tire temperature.
     */
    public static int getArmTxtIdByType(int type) {
        if (type < 1 || type > ALARM_NAMES.length) {
            return R.string.unknownAlarm;
        }
        return ALARM_NAMES[type - 1];
    }

    private static final int[] ALARM_NAMES = {R.string.sosAlarm, R.string.vibrationAlarm,
            R.string.disassembleAlarm, R.string.dropAlarm, R.string.geoFenceInAlarm, R.string.geoFenceOutAlarm,
            R.string.speedingAlarm, R.string.engineOnAlert, R.string.engineOffAlert, R.string.accIdleAlarm,
            R.string.dooropenAlarm, R.string.doorcloseAlarm, R.string.fatigueDrivingAlert, R.string.sharpTurnAlarm,
            R.string.rolloverAlarm, R.string.routeAlarm, R.string.highTemperatureAlert, R.string.gpsDeadZoneInAlarm,
            R.string.gpsDeadZoneOutAlarm, R.string.gpsInterferenceDetectedAlert, R.string.gpsInterferenceEndedAlert,
            R.string.tireHighPressureAlarm, R.string.tireLowPressureAlarm, R.string.tireLeakPressureAlarm,
            R.string.tireTemperatureAlarm};

    /**
     * Index of each status's icon in the family arrays below.
     */
    private static final int ICON_INACTIVE = 0;
    private static final int ICON_OFFLINE = 1;
    private static final int ICON_STATIC = 2;
    private static final int ICON_MOVE = 3;
    private static final int ICON_OVERSPEED = 4;
    private static final int ICON_EXPIRED = 5;
    private static final int ICON_ENGINEIDLE = 6;

    private static final int[] ARROW_ICONS = {R.drawable.marker_arrow_inactive, R.drawable.marker_arrow_offline,
            R.drawable.marker_arrow_stop, R.drawable.marker_arrow_run, R.drawable.marker_arrow_overspeed,
            R.drawable.marker_arrow_expired, R.drawable.marker_arrow_idle};
    private static final int[] CAR_ICONS = {R.drawable.marker_car_inactive, R.drawable.marker_car_offline,
            R.drawable.marker_car_stop, R.drawable.marker_car_run, R.drawable.marker_car_overspeed,
            R.drawable.marker_car_expired, R.drawable.marker_car_idle};
    private static final int[] TRUCK_ICONS = {R.drawable.marker_truck_inactive, R.drawable.marker_truck_offline,
            R.drawable.marker_truck_stop, R.drawable.marker_truck_run, R.drawable.marker_truck_overspeed,
            R.drawable.marker_truck_expired, R.drawable.marker_truck_idle};
    private static final int[] SHIP_ICONS = {R.drawable.marker_ship_inactive, R.drawable.marker_ship_offline,
            R.drawable.marker_ship_stop, R.drawable.marker_ship_run, R.drawable.marker_ship_overspeed,
            R.drawable.marker_ship_expired, R.drawable.marker_ship_idle};
    private static final int[] PIN_ICONS = {R.drawable.marker_pin_inactive, R.drawable.marker_pin_offline,
            R.drawable.marker_pin_stop, R.drawable.marker_pin_run, R.drawable.marker_pin_overspeed,
            R.drawable.marker_pin_expired, R.drawable.marker_pin_idle};
    private static final int[] PERSON_ICONS = {R.drawable.marker_person_inactive, R.drawable.marker_person_offline,
            R.drawable.marker_person_stop, R.drawable.marker_person_run, R.drawable.marker_person_overspeed,
            R.drawable.marker_person_expired, R.drawable.marker_person_idle};
    private static final int[] PET_ICONS = {R.drawable.marker_pet_inactive, R.drawable.marker_pet_offline,
            R.drawable.marker_pet_stop, R.drawable.marker_pet_run, R.drawable.marker_pet_overspeed,
            R.drawable.marker_pet_expired, R.drawable.marker_pet_idle};

    /**
     * The families drawn from above, which turn with the course on the map.
     */
    private static final int[][] ROTATING_FAMILIES = {ARROW_ICONS, CAR_ICONS, TRUCK_ICONS, SHIP_ICONS};
    private static final int[][] UPRIGHT_FAMILIES = {PIN_ICONS, PERSON_ICONS, PET_ICONS};

    private static final int[] POI_ICONS = {R.drawable.icon_poi_1, R.drawable.icon_poi_2, R.drawable.icon_poi_3,
            R.drawable.icon_poi_4, R.drawable.icon_poi_5, R.drawable.icon_poi_6, R.drawable.icon_poi_7,
            R.drawable.icon_poi_8, R.drawable.icon_poi_9, R.drawable.icon_poi_10, R.drawable.icon_poi_11,
            R.drawable.icon_poi_12};

    /**
     * The 16 compass points, clockwise from north, 22.5° each.
     */
    private static final int[] DIRECTIONS = {R.string.north, R.string.northeastByNorth, R.string.northeast,
            R.string.northeastByEast, R.string.east, R.string.southeastByEast, R.string.southeast,
            R.string.southeastBySouth, R.string.south, R.string.southwestBySouth, R.string.southwest,
            R.string.southwestByWest, R.string.west, R.string.northwestByWest, R.string.northwest,
            R.string.northwestByNorth};

    private static int[] getIconFamily(int iconType) {
        switch (iconType) {
            case Constants.IconType.IconTypePersion:
                return PERSON_ICONS;
            case Constants.IconType.IconTypeDefault:
                return PIN_ICONS;
            case Constants.IconType.IconTypePet:
                return PET_ICONS;
            case Constants.IconType.IconTypeCzc:
            case Constants.IconType.IconTypeCar:
            case Constants.IconType.IconTypeMoto:
            case Constants.IconType.IconTypeSuv:
            case Constants.IconType.IconTypePika:
            case Constants.IconType.IconTypeMianbaoche:
            case Constants.IconType.IconTypeVan:
            case Constants.IconType.IconTypeTuktuk:
                return CAR_ICONS;
            case Constants.IconType.IconTypeSmallHc:
            case Constants.IconType.IconTypeBigHc:
            case Constants.IconType.IconTypeDb:
            case Constants.IconType.IconTypeJbc:
            case Constants.IconType.IconTypeChache:
            case Constants.IconType.IconTypeShengjiangji:
            case Constants.IconType.IconTypeWajueji:
            case Constants.IconType.IconTypeTuoche:
            case Constants.IconType.IconTypeDumpTruck:
            case Constants.IconType.IconTypeTractor:
            case Constants.IconType.IconTypeOilTruck:
            case Constants.IconType.IconTypeCrane:
                return TRUCK_ICONS;
            case Constants.IconType.IconTypeShip:
                return SHIP_ICONS;
            case Constants.IconType.IconTypeArrow:
            default:
                // Unknown types get the arrow, which shows the course like the vehicles do.
                return ARROW_ICONS;
        }
    }

    private static int getIconIndex(int status) {
        switch (status) {
            case DeviceUtil.MOVE_STATUS_NEVERONLINE:
                return ICON_INACTIVE;
            case DeviceUtil.MOVE_STATUS_STATIC:
                return ICON_STATIC;
            case DeviceUtil.MOVE_STATUS_MOVE:
            case 4: // slot 4 has no constant; DeviceUtil shows it as moving
                return ICON_MOVE;
            case DeviceUtil.MOVE_STATUS_OVERSPEED:
                return ICON_OVERSPEED;
            case DeviceUtil.MOVE_STATUS_EXPIRED:
                return ICON_EXPIRED;
            case DeviceUtil.MOVE_STATUS_ENGINEIDLE:
                return ICON_ENGINEIDLE;
            case DeviceUtil.MOVE_STATUS_OFFLINE:
            default:
                return ICON_OFFLINE;
        }
    }

    /**
     * The map icon (a bitmap drawable) of a device of this icon type in this move status.
     */
    public static int getMarkerImgId(int status, int iconType) {
        return getIconFamily(iconType)[getIconIndex(status)];
    }

    /**
     * As {@link #getMarkerImgId(int, int)}, with the engine: a static device whose engine idles
     * (engineidlestatus 1) shows as idling, and an idling one whose ACC is reported off
     * (accstatus 0) shows as static.
     */
    public static int getMarkerImgId(int status, int iconType, int accstatus, int engineidlestatus) {
        if (status == DeviceUtil.MOVE_STATUS_STATIC && engineidlestatus == 1 && accstatus != 0) {
            status = DeviceUtil.MOVE_STATUS_ENGINEIDLE;
        } else if (status == DeviceUtil.MOVE_STATUS_ENGINEIDLE && accstatus == 0) {
            status = DeviceUtil.MOVE_STATUS_STATIC;
        }
        return getMarkerImgId(status, iconType);
    }

    /**
     * Whether the map turns this icon by the device's course: true for the icons drawn from above
     * (arrow, vehicles, ship), false for the upright pins, which are anchored at their tip. The
     * icon id decides when it is one of the device icons; otherwise the icon type does.
     */
    public static boolean deviceIconNeedRotateOnMap(int iconType, int resId) {
        if (contains(ROTATING_FAMILIES, resId)) {
            return true;
        }
        if (contains(UPRIGHT_FAMILIES, resId)) {
            return false;
        }
        return deviceIconNeedRotateOnMap(iconType);
    }

    public static boolean deviceIconNeedRotateOnMap(int iconType) {
        int[] family = getIconFamily(iconType);
        return family != PIN_ICONS && family != PERSON_ICONS && family != PET_ICONS;
    }

    private static boolean contains(int[][] families, int resId) {
        for (int[] family : families) {
            for (int id : family) {
                if (id == resId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The icon of a device icon type, as the device pages show it (the static colour).
     */
    public static int getStatusImgId(int iconType) {
        return getIconFamily(iconType)[ICON_STATIC];
    }

    /**
     * The map icon (a bitmap drawable) of a POI type (Constants.PoiType 1 to 12); other values
     * get the default POI icon.
     */
    public static int getPoiIcon(int type) {
        if (type < Constants.PoiType.Default || type > POI_ICONS.length) {
            return POI_ICONS[0];
        }
        return POI_ICONS[type - 1];
    }

    /**
     * The name of the compass point (string id) of a course in degrees, 0 being north and 90
     * east. For example, 10° is north, 30° north-northeast and 350° north.
     */
    public static int getDirectionResId(double course) {
        double degrees = course % 360;
        if (degrees < 0) {
            degrees += 360;
        }
        int index = (int) Math.floor((degrees + 11.25) / 22.5) % DIRECTIONS.length;
        return DIRECTIONS[index];
    }
}
