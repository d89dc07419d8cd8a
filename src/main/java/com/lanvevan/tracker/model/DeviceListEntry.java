/*
 * Wraps the customer's device list in an outer object; getRecord returns the list as held, null if
 * it was never set, so callers check it before iterating.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The customer's devices by id and name (deviceList).
 */
public class DeviceListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private int deviceid;
        private String devicename;
        private String imei;

        public int getDeviceid() {
            return deviceid;
        }

        public String getDevicename() {
            return devicename;
        }

        public String getImei() {
            return imei;
        }
    }
}
