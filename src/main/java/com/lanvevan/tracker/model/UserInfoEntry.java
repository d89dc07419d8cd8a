/*
 * Holds the account profile answer: a result code and one record with the account, names, contact
 * details, portrait, time zone and flags. It implements Serializable, so a screen can pass the
 * whole answer to another component, for example as an Intent extra. Only record has a getter, so
 * the result code is never read from outside.
 */
package com.lanvevan.tracker.model;

import java.io.Serializable;

/**
 * The account's profile (myprofile): the Me header and the profile edit screen read it.
 */
public class UserInfoEntry implements Serializable {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    /**
     * Serializable as well, because serializing the outer entry also writes this record, and a
     * record that was not serializable would make that throw NotSerializableException.
     */
    public static class RecordBean implements Serializable {
        private long customerid;
        private String account;
        private String customername;
        private String contact;
        private String phone;
        private String telephone;
        private String email;
        private String portrait;
        private int timezone;
        private int isread;
        private int customertype;

        public long getCustomerid() {
            return customerid;
        }

        public String getAccount() {
            return account;
        }

        public String getCustomername() {
            return customername;
        }

        public String getContact() {
            return contact;
        }

        public String getPhone() {
            return phone;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getEmail() {
            return email;
        }

        public String getPortrait() {
            return portrait;
        }

        public int getTimezone() {
            return timezone;
        }

        public int getIsread() {
            return isread;
        }

        public int getCustomertype() {
            return customertype;
        }
    }
}
