package com.lanvevan.tracker.model;

import java.io.Serializable;

// TODO H11
public class SubCustomerEntry {

    public static class RecordBean implements Serializable {
        public void setHaschild(Boolean haschild) {
        }

        public void setCustomerid(int customerid) {
        }

        public void setName(String name) {
        }
    }
}
