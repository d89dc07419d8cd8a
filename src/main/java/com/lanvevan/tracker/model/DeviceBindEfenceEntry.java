package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The customer's geofences as bound to one device (deviceGeofenceAll): for each, whether the
 * device alarms on entering, on leaving, on speeding inside, and whether leaving cuts its engine
 * (the relay command); each flag is 1 or 0.
 */
public class DeviceBindEfenceEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long geofenceid;
        private String geofencename;
        private int geofencein;
        private int geofenceout;
        private int geofencespeed;
        private int geofencerelaycommand;

        public long getGeofenceid() {
            return geofenceid;
        }

        public String getGeofencename() {
            return geofencename;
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
