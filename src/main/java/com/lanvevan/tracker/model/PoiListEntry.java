/*
 * Holds the customer's saved places as a list of rows, each with its id, name, coordinates, an
 * icon number and a remark; the row type is Serializable, so one row can be written out and read
 * back on its own.
 */
package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * The customer's points of interest (poiList).
 */
public class PoiListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private long poiid;
        private String poiname;
        private double lat;
        private double lng;
        /**
         * An int code for the icon, not an image or a path.
         */
        private int icon;
        private String remark;

        public long getPoiid() {
            return poiid;
        }

        public String getPoiname() {
            return poiname;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public int getIcon() {
            return icon;
        }

        public String getRemark() {
            return remark;
        }
    }
}
