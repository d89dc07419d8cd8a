/*
 * Holds the reverse-geocoding reply: a result object wrapping list_address, whose records each
 * pair a point's lat and lng with its address text.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The platform geocoder's answer to a list of points (latlnglist): one address per point asked.
 */
public class AddressListEntry {
    private int code;
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private List<RecordBean> list_address;

        public List<RecordBean> getList_address() {
            return list_address;
        }
    }

    /**
     * Carrying lat and lng beside addr lets a caller match each address to its point by
     * coordinates rather than by list position.
     */
    public static class RecordBean {
        private double lat;
        private double lng;
        private String addr;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public String getAddr() {
            return addr;
        }
    }
}
