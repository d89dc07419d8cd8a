/*
 * Turns raw device reports into status codes and display text for the tracker. getMoveStatus, also
 * reached through getStatus, classifies a device into one of the MOVE_STATUS_* codes from its
 * speed, activation flag, heartbeat time and position time. Those codes index StatusTxts for a
 * label, and getStatusInfoTxt and getStatusDescriptionTxt add a speed or an elapsed time built by
 * DateUtil. analyzerStatus decodes a packed status string into a DeviceStatusResultDto through
 * decodeStringToBytes and leftPadding. The remaining helpers pick icons and format fuel, engine,
 * alarm and activation text.
 */
package com.lanvevan.tracker.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;

import java.util.Date;

public class DeviceUtil {

    /**
     * 25 minutes, that is 1,500,000 ms without a heartbeat, before a device counts as offline.
     */
    private static final int OFFLINE_JUDGE_INTERVAL = 25 * 60 * 1000;//离线判断间隔时间（超过多久未上传位置即为离线）
    /**
     * A position older than 35,000 ms can no longer make the device count as moving.
     */
    public static final int STATIC_JUDGE_INTERVAL = 35 * 1000;//静止判断时长
    private static final int STATIC_SPEED_THREOLD = 5;//限制车辆静止、行驶状态判断的速度阈值
    private static final int FAST_MOVE_JUDGE_THREOLD = 10;//车辆快速行驶判断阈值
    /**
     * This speed marks a device that has never reported, and getMoveStatus checks it first.
     */
    private static final int DEVICE_DEFAULT_SPEED = -9;
    /**
     * The array is indexed by the MOVE_STATUS_* codes, so its order matters. Index 4 has no
     * constant and shares the moving label, and the 0..7 range checks below match the array's
     * length of eight.
     */
    public static final int[] StatusTxts = new int[]{R.string.unactivated, R.string.offline, R.string.stringstatic, R.string.moving, R.string.moving, R.string.overspeed, R.string.expired, R.string.accIdleAlarm};

    public static final int MOVE_STATUS_NEVERONLINE = 0;//初始状态
    public static final int MOVE_STATUS_OFFLINE = 1;
    public static final int MOVE_STATUS_STATIC = 2;
    public static final int MOVE_STATUS_MOVE = 3;
    public static final int MOVE_STATUS_OVERSPEED = 5;
    public static final int MOVE_STATUS_EXPIRED = 6;
    public static final int MOVE_STATUS_ENGINEIDLE = 7; //acc待机模式（acc on && 速度为0）


    /**
     * Builds the on label for estatus 1 and the off label for estatus 0; any other value gives an
     * empty string. The elapsed time since engineStartTime, in DateUtil's short form, is added in
     * parentheses only when the start time is positive and the device is not offline. For example,
     * an engine on for 2 h 15 min gives the on label followed by hours and minutes in parentheses.
     */
    public static String getEngineStatusTxt(int estatus, int status, long engineStartTime, long nowTime, Context context){
        StringBuilder sb = new StringBuilder();
        String engineTimes = "";
        if(estatus == 1){
            sb.append(context.getString(R.string.on));
            if(engineStartTime > 0 && status != MOVE_STATUS_OFFLINE){
                engineTimes = "(" + DateUtil.getShortTimeDescription(nowTime - engineStartTime, context) + ")";
            }
            sb.append(engineTimes);
        }else if(estatus == 0){
            sb.append(context.getString(R.string.off));
            engineTimes = "";
            if(status != MOVE_STATUS_OFFLINE){
                if(engineStartTime > 0 && status != MOVE_STATUS_OFFLINE){
                    engineTimes = "(" + DateUtil.getShortTimeDescription(nowTime - engineStartTime, context) + ")";
                }
                sb.append(engineTimes);
            }
        }

        return sb.toString();
    }

    /**
     * A volume with "%" after its first character is shown as given. Otherwise it is parsed as a
     * number, formatted with its unit by CalculateUtil, and followed by the percent in parentheses
     * when a percent is present. An empty volume shows only the formatted percent, and a non-empty
     * volume with a null context yields an empty string.
     */
    public static String getFuelTxt(String volume, String percent, Context context){
        StringBuilder builder = new StringBuilder();
        if(!TextUtils.isEmpty(volume)){
            if(context != null) {
                if(volume.indexOf("%") > 0){
                    builder.append(volume);
                }else {
                    builder.append(CalculateUtil.getVolumeDisplay(context,
                            Double.parseDouble(volume), true));
                    if (!TextUtils.isEmpty(percent)) {
                        builder.append("(").append(CalculateUtil.formatterPercentToInt(percent)).append(")");
                    }
                }
            }
        }else{
            if(!TextUtils.isEmpty(percent)){
                builder.append(CalculateUtil.formatterPercentToInt(percent));
            }
        }

        return builder.toString();
    }

    public static String getStatusTxt(int status){
        if(status < 0 || status > 7){
            return "";
        }

        // This overload uses the application's top context instead of a passed one, so it depends
        // on GpsApplication having set that field.
        Context context = GpsApplication.mTopContext;

        return context.getString(StatusTxts[status]);
    }

    public static String getStatusTxt(Context context, int status){
        if(status < 0 || status > 7){
            return "";
        }

        return context.getString(StatusTxts[status]);
    }

    /**
     * Returns the label plus a detail in parentheses: the speed for moving or overspeed; the time
     * since the last position for static; the time since the last heartbeat for offline or
     * expired; and the time since idling began for engine idle, which also replaces the label with
     * the idle-alarm text. Codes 0 and 4 get the plain label. All times are measured against the
     * record's server time.
     */
    public static String getStatusInfoTxt(int status, DeviceAndGpsoneEntry dag, Context context){
        if(status < 0 || status > 7){
            return "";
        }

        String statusTxt = context.getString(StatusTxts[status]);



        switch (status){
            case MOVE_STATUS_MOVE:
            case MOVE_STATUS_OVERSPEED:
                statusTxt += "(" + CalculateUtil.getSpeedDisplayWithUnit(context, dag.getRecord().getSpeed()) + ")";
                break;
            case MOVE_STATUS_STATIC:
                statusTxt += "(" + DateUtil.getTimeDescription(dag.getRecord().getServertime() - dag.getRecord().getSystime(), context) + ")";
                break;
            case MOVE_STATUS_OFFLINE:
            case MOVE_STATUS_EXPIRED:
                statusTxt += "(" + DateUtil.getTimeDescription(dag.getRecord().getServertime() - dag.getRecord().getHearttime(), context) + ")";
                break;
            case MOVE_STATUS_ENGINEIDLE:
                statusTxt = context.getString(R.string.accIdleAlarm) + "(" + DateUtil.getTimeDescription(dag.getRecord().getServertime() - dag.getRecord().getEngineidlestarttime(), context) + ")";
                break;
        }

        return statusTxt;
    }

    /**
     * Uses the same layout as the overload above, but the reference time comes in as serverTime,
     * and a null context yields an empty string.
     */
    public static String getStatusInfoTxt(int status, long serverTime, CustomerDeviceAdnGpsEntry.RecordBean.DataBean bean, Context context){
        if(status < 0 || status > 7){
            return "";
        }

        if(context == null){
            return "";
        }

        String statusTxt = context.getString(StatusTxts[status]);

        switch (status){
            case MOVE_STATUS_MOVE:
            case MOVE_STATUS_OVERSPEED:
                statusTxt += "(" + CalculateUtil.getSpeedDisplayWithUnit(context, bean.getSpeed()) + ")";
                break;
            case MOVE_STATUS_STATIC:
                statusTxt += "(" + DateUtil.getTimeDescription(serverTime - bean.getSystime(), context) + ")";
                break;
            case MOVE_STATUS_OFFLINE:
            case MOVE_STATUS_EXPIRED:
                statusTxt += "(" + DateUtil.getTimeDescription(serverTime - bean.getHearttime(), context) + ")";
                break;
            case MOVE_STATUS_ENGINEIDLE:
                statusTxt = context.getString(R.string.accIdleAlarm) + "(" + DateUtil.getTimeDescription(serverTime - bean.getEngineidlestarttime(), context) + ")";
                break;
        }

        return statusTxt;
    }

    /**
     * Gives only the detail part, without the status label, using DateUtil's short duration form
     * and the speed overload that takes a true flag. Codes 0 and 4 yield an empty string.
     */
    public static String getStatusDescriptionTxt(int status, long serverTime, CustomerDeviceAdnGpsEntry.RecordBean.DataBean bean, Context context){
        if(status < 0 || status > 7){
            return "";
        }

        if(context == null){
            return "";
        }

        String statusTxt = "";

        switch (status){
            case MOVE_STATUS_MOVE:
            case MOVE_STATUS_OVERSPEED:
                statusTxt = CalculateUtil.getSpeedDisplayWithUnit(context, bean.getSpeed(), true);
                break;
            case MOVE_STATUS_STATIC:
                statusTxt = DateUtil.getShortTimeDescription(serverTime - bean.getSystime(), context);
                break;
            case MOVE_STATUS_OFFLINE:
            case MOVE_STATUS_EXPIRED:
                statusTxt = DateUtil.getShortTimeDescription(serverTime - bean.getHearttime(), context);
                break;
            case MOVE_STATUS_ENGINEIDLE:
                statusTxt = DateUtil.getShortTimeDescription(serverTime - bean.getEngineidlestarttime(), context);
                break;
        }

        return statusTxt;

    }

    /**
     * 根据电量获取电量图标id
     * @param battery
     * @return
     */
    public static int getBatteryDrawable(String battery){
        if(TextUtils.isEmpty(battery)){
            return R.drawable.icon_battery_normal_small;
        }

        // The "%" sign is stripped before parsing, so "55%" and "55" both give 55, which falls in
        // the 40..59 band. Exactly 10 falls to the depleted icon, and text that is not a number
        // makes parseDouble throw.
        double power = Double.parseDouble(battery.replace("%","").trim());

        if(power >= 90){
            return R.drawable.icon_battery_full_small;
        }else if(power >= 60){
            return R.drawable.icon_battery_high_small;
        }else if(power >= 40){
            return R.drawable.icon_battery_normal_small;
        }else if(power > 10){
            return R.drawable.icon_battery_low_small;
        }else{
            return R.drawable.icon_battery_depleted_small;
        }
    }

    public static int getEngineDrawable(int engineStatus){
        if(engineStatus == 1){
            return R.drawable.icon_acc_on_small;
        }else{
            return R.drawable.icon_acc_off_small;
        }
    }

    /**
     * 获取设备状态
     * @param systime
     * @param hearttime
     * @param nowtime
     * @param speed
     * @param limitSpeed
     * @return
     */
    public static int getStatus(long systime, long hearttime, long nowtime,
                           int speed, int limitSpeed,boolean isactive,int estatus,int deviceType){
        // Delegates unchanged to getMoveStatus, so both methods give identical codes.
        return getMoveStatus(systime, hearttime, nowtime, speed, limitSpeed, isactive, estatus, deviceType);
    }

    /**
     * statusStr is read by character position: 0-1 is the located flag ("01" means located), 2-3
     * the decimal battery percent, 4-5 the decimal gsm value, 6-7 a hex byte of four 2-bit flags,
     * and 8-11 a hex word holding external power. A string shorter than 12 characters returns the
     * newly built result with no fields set here. A failure after the battery step is caught, and
     * the fields set so far are returned.
     */
    public static DeviceStatusResultDto analyzerStatus(String statusStr){
        DeviceStatusResultDto status = new DeviceStatusResultDto();
        try {
            if(statusStr.length() >= 12){
                String location = statusStr.substring(0, 2);
                if("01".equals(location)){
                    status.isLocated = true;
                }else{
                    status.isLocated = false;
                }

                String battery = statusStr.substring(2, 4);
                try{
                    int powerPercent = Integer.parseInt(battery);
                    status.battery = powerPercent;
                } catch (Exception e){
                    Log.e("Battery error:" + battery , e.getMessage());
                }

                int gsm = Integer.parseInt(statusStr.substring(4, 6));
                status.gsm = gsm;

                String statusHex = statusStr.substring(6, 8);
                String powerHex = statusStr.substring(8, 12);
                byte[] statusByte = decodeStringToBytes(statusHex, 8);
                // Each flag is a pair of bits, high bit first: "11" and "10" map to the two known
                // states and anything else maps to -1. Relay is reversed compared with the others,
                // with "11" giving 0. For example, "EA" decodes to 11101010, which gives charge 1,
                // relay 1, defence 0 and acc 0.
                String dk = "" + statusByte[0] + statusByte[1];
                if("11".equals(dk)){
                    status.chargeStatus = 1;
                }else if("10".equals(dk)){
                    status.chargeStatus = 0;
                }else{
                    status.chargeStatus = -1;
                }

                dk = "" + statusByte[2] + statusByte[3];
                if("11".equals(dk)){
                    status.relayStatus = 0;
                }else if("10".equals(dk)){
                    status.relayStatus = 1;
                }else{
                    status.relayStatus = -1;
                }

                dk = "" + statusByte[4] + statusByte[5];
                if("11".equals(dk)){
                    status.defenceStatus = 1;
                }else if("10".equals(dk)){
                    status.defenceStatus = 0;
                }else{
                    status.defenceStatus = -1;
                }

                dk = "" + statusByte[6] + statusByte[7];
                if("11".equals(dk)){
                    status.accStatus = 1;
                }else if("10".equals(dk)){
                    status.accStatus = 0;
                }else{
                    status.accStatus = -1;
                }

                byte[] powerByte = decodeStringToBytes(powerHex, 16);
                int power = 0;
                // The top bit of the 16-bit word marks external power as present. It is cleared,
                // and the remaining 15 bits are read as a binary number of hundredths. For
                // example, "8190" is 1000000110010000, which becomes 400 and is stored as "4.0".
                // When the top bit is 0, no external power is set.
                if(powerByte[0] == 1){
                    StringBuilder sb = new StringBuilder();
                    powerByte[0] = 0;
                    for(byte b : powerByte){
                        sb.append(b);
                    }

                    power = Integer.parseInt(sb.toString(), 2);
                    status.setExternalPower("" + power/100.0);
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Parses the hex text, writes it in binary, left-pads it with zeros to len, and returns one 0
     * or 1 per array element, most significant first. For example, "3" with len 8 becomes
     * 00000011. If the binary form is longer than len, only its first len digits are kept.
     */
    public static byte[] decodeStringToBytes(String statusHex, int len){
        String decode = leftPadding(Integer.toBinaryString(Integer.parseInt(statusHex, 16)), '0', len);
        byte[] decodeByte = new byte[len];
        for(int i = 0; i < len; i++){
            decodeByte[i] = Byte.parseByte(decode.substring(i, i + 1));
        }

        return decodeByte;
    }

    /**
     * The source itself is returned when it already reaches the length, so the result can be
     * longer than requested; null stays null.
     */
    public static String  leftPadding(String source, char symbol, int length) {
        if (source == null) {
            return null;
        }
        if(source.length() >= length){
            return source;
        }
        StringBuilder builder = new StringBuilder();
        int wanted = length - source.length();
        for (int index = 0; index < wanted; index++) {
            builder.append(symbol);
        }
        builder.append(source);
        return builder.toString();
    }

    /**
     * Prefers the localized text for the alarm type. The name reported by the device is used
     * instead when there is no context, when the type maps to the unknown-alarm text, or when the
     * string resource is empty.
     */
    public static String getAlarmName(Context context, int type, String deviceAlarmName){
        if(context != null) {
            int txtid = MarkerIconUtil.getArmTxtIdByType(type);
            if(txtid != R.string.unknownAlarm) {
                String txt = context.getString(txtid);
                if (!TextUtils.isEmpty(txt)) {
                    return txt;
                }
            }
        }
        return deviceAlarmName;
    }

    public static boolean isValidateImei(String imei){
        if(TextUtils.isEmpty(imei)){
            return false;
        }

        // Only the length is checked, 6 to 20 characters inclusive; the characters themselves are
        // not validated.
        return imei.length() >= 6 && imei.length() <= 20;
    }

    /**
     * The checks run in a fixed order, so earlier states win: the never-reported speed first, then
     * expiry, then a heartbeat older than 25 minutes, then motion. Motion needs a position at most
     * 35 s old and a speed of at least 5, and it becomes overspeed only when the speed is strictly
     * above limitspeed. Anything else is engine idle when the engine is on, otherwise static. For
     * example, speed 60 with limit 60 and a 10 s old position gives moving; the same with a 40 s
     * old position and the engine on gives engine idle.
     */
    public static int getMoveStatus(long systime, long hearttime, long nowtime, int speed, int limitspeed, boolean isActive, int engineStatus, int deviceType) {
        if (DEVICE_DEFAULT_SPEED == speed) { // 未激活
            return MOVE_STATUS_NEVERONLINE;
        } else {
            if (!isActive) {// 过期
                return MOVE_STATUS_EXPIRED;
            }else { // 未过期
                if (nowtime - hearttime > OFFLINE_JUDGE_INTERVAL) {//判断离线状态
                    return MOVE_STATUS_OFFLINE;
                } else {
                    //移动还是静止状态判断
                    long diff = nowtime - systime;

                    switch (deviceType) {
                        // Type 33 has no break, so after its low-speed check, where speeds 1 to 4
                        // count as moving, it also runs the default check.
                        case 33: {
                            if (diff <= STATIC_JUDGE_INTERVAL
                                    && speed > 0 && speed < STATIC_SPEED_THREOLD) {
                                return MOVE_STATUS_MOVE;
                            }
                        }
                        default: {
                            if (diff <= STATIC_JUDGE_INTERVAL
                                    && speed >= STATIC_SPEED_THREOLD) {
                                return speed > limitspeed ? MOVE_STATUS_OVERSPEED : MOVE_STATUS_MOVE;
                            }

                        }
                    }

                    if (1 == engineStatus) {
                        return MOVE_STATUS_ENGINEIDLE;
                    } else {
                        return MOVE_STATUS_STATIC;
                    }
                }
            }
        }
    }

    /**
     * 获取设备诞生time
     * 如果早于Constants.ONLINE_BASETIME
     * 返回： 未激活
     * 否则：返回该Date
     * @param paramContext
     * @return
     */
    public static String buildOnlineTimeDisplay(Context paramContext,
                                                long onlineTime) {
        // Times before Constants.ONLINE_BASETIME are shown as unactivated; later times are
        // rendered by CalculateUtil with an empty pattern.
        long timeMilis = Constants.ONLINE_BASETIME.getTime();
        if (onlineTime < timeMilis) {
            return paramContext.getString(R.string.unactivated);
        } else {
            return CalculateUtil.getDateDisplayByDate(new Date(onlineTime),
                    paramContext, "");
        }
    }
}
