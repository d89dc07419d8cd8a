package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * A device's geofences (efencelist). shapetype 2 is a circle, its shapeparam "lng,lat,radius (m)";
 * 3 a polygon, "lng,lat;lng,lat;...". isopen 1 means the fence alarms; alarmtype 0 alarms on
 * entering and leaving, 1 on entering, 2 on leaving.
 */
public class EfenceListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private long efenceid;
        private String efencename;
        private int shapetype;
        private String shapeparam;
        private int isopen;
        private String phonenumber;
        private int alarmtype;

        public long getEfenceid() {
            return efenceid;
        }

        public String getEfencename() {
            return efencename;
        }

        public int getShapetype() {
            return shapetype;
        }

        public String getShapeparam() {
            return shapeparam;
        }

        public int getIsopen() {
            return isopen;
        }

        public void setIsopen(int isopen) {
            this.isopen = isopen;
        }

        public String getPhonenumber() {
            return phonenumber;
        }

        public int getAlarmtype() {
            return alarmtype;
        }
    }
}
