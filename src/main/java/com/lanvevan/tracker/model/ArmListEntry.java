package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The account's alarms, newest first (alarmList).
 */
public class ArmListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long alarmid;
        private String devicename;
        private int alarmtype;
        private String alarmname;
        private long receivetime;
        private int isread;

        public long getAlarmid() {
            return alarmid;
        }

        public String getDevicename() {
            return devicename;
        }

        public int getAlarmtype() {
            return alarmtype;
        }

        /** The name the device gave the alarm, shown where the app does not know the type. */
        public String getAlarmname() {
            return alarmname;
        }

        public long getReceivetime() {
            return receivetime;
        }

        /** 1 once the alarm's detail has been opened, else 0. */
        public int getIsread() {
            return isread;
        }
    }
}
