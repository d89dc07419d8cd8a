package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * The customers directly below one customer (subCustomerList), or the customers a search found
 * (search, type 2).
 */
public class SubCustomerEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    /** One customer of the tree; customertype 1 is a dealer. */
    public static class RecordBean implements Serializable {
        private int customerid;
        private String name;
        private String account;
        private int customertype;
        private Boolean haschild;

        public int getCustomerid() {
            return customerid;
        }

        public void setCustomerid(int customerid) {
            this.customerid = customerid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAccount() {
            return account;
        }

        public int getCustomertype() {
            return customertype;
        }

        /** Whether customers lie below this one; null when not known. */
        public Boolean getHaschild() {
            return haschild;
        }

        public void setHaschild(Boolean haschild) {
            this.haschild = haschild;
        }
    }
}
