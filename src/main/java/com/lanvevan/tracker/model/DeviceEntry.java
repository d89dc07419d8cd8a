package com.lanvevan.tracker.model;

import java.io.Serializable;

/**
 * One device as the dealer screens read it (devicedetailbyid, devicedetailbyimei): its fields,
 * its customer and its due dates (epoch ms). plattime is the platform's due date, distributortime
 * the one the dealer gives the user; lifelong 1 marks a lifelong service. optimistic is the
 * record's version, sent back unchanged with an edit.
 */
public class DeviceEntry implements Serializable {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private long id;
        private String name;
        private String imei;
        private String devicetype;
        private String simcard;
        private String iccid;
        private String carnum;
        private String distributorremark;
        private long customerid;
        private String customername;
        private long onlinetime;
        private long distributortime;
        private long plattime;
        private int icontype;
        private int lifelong;
        private int optimistic;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImei() {
            return imei;
        }

        public String getDevicetype() {
            return devicetype;
        }

        public String getSimcard() {
            return simcard;
        }

        public String getIccid() {
            return iccid;
        }

        public String getCarnum() {
            return carnum;
        }

        public String getDistributorremark() {
            return distributorremark;
        }

        public long getCustomerid() {
            return customerid;
        }

        public String getCustomername() {
            return customername;
        }

        public long getOnlinetime() {
            return onlinetime;
        }

        public long getDistributortime() {
            return distributortime;
        }

        public long getPlattime() {
            return plattime;
        }

        public int getIcontype() {
            return icontype;
        }

        public int getLifelong() {
            return lifelong;
        }

        public int getOptimistic() {
            return optimistic;
        }
    }
}
