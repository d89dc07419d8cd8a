package com.lanvevan.tracker.model;

/**
 * How many of the account's messages are unread (unreadMessageCount).
 */
public class MessageUnreadCountEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int count;

        public int getCount() {
            return count;
        }
    }
}
