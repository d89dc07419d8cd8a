package com.lanvevan.tracker.model;

import java.util.List;

/**
 * A device's trips in a time range (listTrip). Times are epoch milliseconds, distance is in
 * metres, and the start and stop coordinates are strings with six decimals ("52.377900").
 */
public class TripListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long begintime;
        private long endtime;
        private double distance;
        private String startlat;
        private String startlng;
        private String stoplat;
        private String stoplng;
        /** Filled on the phone by reverse geocoding, not sent by the server. */
        private transient String startAddress;
        private transient String stopAddress;

        public long getBegintime() {
            return begintime;
        }

        public long getEndtime() {
            return endtime;
        }

        public double getDistance() {
            return distance;
        }

        public String getStartlat() {
            return startlat;
        }

        public String getStartlng() {
            return startlng;
        }

        public String getStoplat() {
            return stoplat;
        }

        public String getStoplng() {
            return stoplng;
        }

        public String getStartAddress() {
            return startAddress;
        }

        public void setStartAddress(String startAddress) {
            this.startAddress = startAddress;
        }

        public String getStopAddress() {
            return stopAddress;
        }

        public void setStopAddress(String stopAddress) {
            this.stopAddress = stopAddress;
        }
    }
}
