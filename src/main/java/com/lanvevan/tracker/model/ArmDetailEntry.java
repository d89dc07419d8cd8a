/*
 * Holds the reply for a single alarm: a record naming the device and the alarm type, with the
 * fix's position, speed and two times, plus an extra text whose meaning depends on the type.
 */
package com.lanvevan.tracker.model;

/**
 * One alarm with its position (alarmDetail).
 */
public class ArmDetailEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    /**
     * Every field here is read-only. A key missing from the reply leaves a number at 0 and a
     * string at null, so a caller should treat those as absent before showing them.
     */
    public static class RecordBean {
        private String devicename;
        private int alarmtype;
        private String extra;
        private int speed;
        private double lat;
        private double lng;
        private long gpstime;
        private long receivetime;

        public String getDevicename() {
            return devicename;
        }

        public int getAlarmtype() {
            return alarmtype;
        }

        /** The geofence's name for the geofence alarms (5, 6), the speed limit for overspeed (7). */
        public String getExtra() {
            return extra;
        }

        public int getSpeed() {
            return speed;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public long getGpstime() {
            return gpstime;
        }

        public long getReceivetime() {
            return receivetime;
        }
    }
}
