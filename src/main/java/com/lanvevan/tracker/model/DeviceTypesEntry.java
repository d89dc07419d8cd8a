package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The device models the platform knows (devicetypesV2): each model's name and a short
 * description.
 */
public class DeviceTypesEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private String typename;
        private String description;

        public String getTypename() {
            return typename;
        }

        public String getDescription() {
            return description;
        }
    }
}
