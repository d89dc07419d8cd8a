package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The ways to reach the account's support (supportcallList): each a type
 * ({@link com.lanvevan.tracker.common.Constants.SupportCallType}), a name and the contact itself
 * (a number, an e-mail address, a link or any other text).
 */
public class SupportCallEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private int type;
        private String name;
        private String contact;

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getContact() {
            return contact;
        }
    }
}
