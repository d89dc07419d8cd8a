package com.lanvevan.tracker.model;

import java.io.Serializable;

// TODO H13
public class UserInfoEntry implements Serializable {

    public RecordBean getRecord() {
        return null;
    }

    public static class RecordBean implements Serializable {
        public String getPortrait() {
            return null;
        }

        public String getCustomername() {
            return null;
        }

        public String getAccount() {
            return null;
        }

        public int getTimezone() {
            return 0;
        }

        public int getIsread() {
            return 0;
        }

        public int getCustomertype() {
            return 0;
        }
    }
}
