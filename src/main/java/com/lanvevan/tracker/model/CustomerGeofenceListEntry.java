package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * The customer's geofences (listGeofence). A geofence is a circle (geofencetype 2, geofenceparam
 * "lng,lat,radius in m") or a polygon (3, "lng,lat;lng,lat;..."), with a speed limit (km/h, empty
 * for none), the times it is in use ("HH:MM,HH:MM" ranges joined by ";", empty for all day) and
 * the number of devices bound to it.
 */
public class CustomerGeofenceListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private int geofenceid;
        private String geofencename;
        private int geofencetype;
        private String geofenceparam;
        private String color;
        private String speed;
        private String usetimes;
        private int devicecount;

        public int getGeofenceid() {
            return geofenceid;
        }

        public String getGeofencename() {
            return geofencename;
        }

        public int getGeofencetype() {
            return geofencetype;
        }

        public String getGeofenceparam() {
            return geofenceparam;
        }

        public String getColor() {
            return color;
        }

        public String getSpeed() {
            return speed;
        }

        public String getUsetimes() {
            return usetimes;
        }

        public int getDevicecount() {
            return devicecount;
        }
    }
}
