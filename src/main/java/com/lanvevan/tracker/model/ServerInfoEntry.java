/*
 * Wraps a single supplier record, not a list: its customer id, name, contact person, two phone
 * fields, e-mail and address, all read-only through getters.
 */
package com.lanvevan.tracker.model;

/**
 * A customer's supplier, the dealer above it (myProviderInfo).
 */
public class ServerInfoEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private long customerid;
        private String name;
        private String contact;
        /**
         * phone and telephone are separate strings, so either may be empty while the other holds a
         * number.
         */
        private String phone;
        private String telephone;
        private String email;
        private String address;

        public long getCustomerid() {
            return customerid;
        }

        public String getName() {
            return name;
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

        public String getAddress() {
            return address;
        }
    }
}
