/*
 * Holds the devices bound to one geofence, each with its four alarm flags, as a list inside an
 * outer object. Flags are read through the getters and flipped in place through the setters, so
 * the same RecordBean objects carry the edited state for whoever holds the list.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The devices of a customer geofence's owner with the alarms bound to that fence
 * (geofenceDeviceAll): on entering, on leaving, on speeding inside and the engine-stop command,
 * each 1 (on) or 0.
 */
public class EfenceBindDeviceEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    /**
     * Each flag is an int, 1 or 0, and a flag that was never set reads 0, the same as off.
     * deviceid is a long here, while DeviceListEntry holds it as an int.
     */
    public static class RecordBean {
        private long deviceid;
        private String devicename;
        private String imei;
        private int geofencein;
        private int geofenceout;
        private int geofencespeed;
        private int geofencerelaycommand;

        public long getDeviceid() {
            return deviceid;
        }

        public String getDevicename() {
            return devicename;
        }

        public String getImei() {
            return imei;
        }

        public int getGeofencein() {
            return geofencein;
        }

        public void setGeofencein(int geofencein) {
            this.geofencein = geofencein;
        }

        public int getGeofenceout() {
            return geofenceout;
        }

        public void setGeofenceout(int geofenceout) {
            this.geofenceout = geofenceout;
        }

        public int getGeofencespeed() {
            return geofencespeed;
        }

        public void setGeofencespeed(int geofencespeed) {
            this.geofencespeed = geofencespeed;
        }

        public int getGeofencerelaycommand() {
            return geofencerelaycommand;
        }

        public void setGeofencerelaycommand(int geofencerelaycommand) {
            this.geofencerelaycommand = geofencerelaycommand;
        }
    }
}
