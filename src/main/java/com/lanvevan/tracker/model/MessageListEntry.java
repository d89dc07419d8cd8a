/*
 * Holds a page of messages as a list of rows, each with its id, read flag, creation time and text;
 * only the read flag can change once a row exists.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * A page of the account's messages (messageList), newest first.
 */
public class MessageListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long messageid;
        /** 0 unread, 1 read. */
        private int readstatus;
        /** ms */
        private long createtime;
        private String content;

        public long getMessageid() {
            return messageid;
        }

        public int getReadstatus() {
            return readstatus;
        }

        /**
         * The row's only setter, so once a message has been read its flag can be set to 1 on this
         * row without building a new one.
         */
        public void setReadstatus(int readstatus) {
            this.readstatus = readstatus;
        }

        public long getCreatetime() {
            return createtime;
        }

        public String getContent() {
            return content;
        }
    }
}
