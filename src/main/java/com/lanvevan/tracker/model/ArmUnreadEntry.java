package com.lanvevan.tracker.model;

/**
 * How many of the account's alarms are unread (unreadAlarmNumber).
 */
public class ArmUnreadEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int number;

        public int getNumber() {
            return number;
        }
    }
}
