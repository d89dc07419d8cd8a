package com.lanvevan.tracker.model;

import java.util.List;

/**
 * One device's alarms, newest first (alarmList with a deviceid). Times are epoch ms; extra holds
 * the alarm's detail (a fence's name, a speed limit), if it has one.
 */
public class DeviceAlarmListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long alarmid;
        private long deviceid;
        private String devicename;
        private int alarmtype;
        private long gpstime;
        private long receivetime;
        private double lat;
        private double lng;
        private double speed;
        private String extra;

        public long getAlarmid() {
            return alarmid;
        }

        public long getDeviceid() {
            return deviceid;
        }

        public String getDevicename() {
            return devicename;
        }

        public int getAlarmtype() {
            return alarmtype;
        }

        public long getGpstime() {
            return gpstime;
        }

        public long getReceivetime() {
            return receivetime;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public double getSpeed() {
            return speed;
        }

        public String getExtra() {
            return extra;
        }
    }
}
