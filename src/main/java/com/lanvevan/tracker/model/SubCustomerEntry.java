package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

// TODO H11
public class SubCustomerEntry {
    private List<RecordBean> record;

    /** The sub-customers of one customer (subCustomerList2). */
    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private int customerid;
        private String name;
        private Boolean haschild;

        public void setHaschild(Boolean haschild) {
            this.haschild = haschild;
        }

        public void setCustomerid(int customerid) {
            this.customerid = customerid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCustomerid() {
            return customerid;
        }

        public String getName() {
            return name;
        }

        public boolean getHaschild() {
            return haschild != null && haschild;
        }
    }
}
