package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * The alarm types an alarm report can hold (alertmeta): each an id and its name.
 */
public class AlertMetaEntry implements Serializable {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private int id;
        private String value;

        public int getId() {
            return id;
        }

        public String getValue() {
            return value;
        }
    }
}
