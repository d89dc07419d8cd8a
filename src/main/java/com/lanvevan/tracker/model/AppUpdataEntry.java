package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The latest app version (method=latestversion). A forced update is also stored on the device as
 * this bean's Gson text and read back.
 */
public class AppUpdataEntry {
    private int code;
    private RecordBean record;

    public int getCode() {
        return code;
    }

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int versioncode;
        private String version;
        private String downloadurl;
        private List<String> updateshow;
        private int forceupdate;

        public int getVersioncode() {
            return versioncode;
        }

        public String getVersion() {
            return version;
        }

        public String getDownloadurl() {
            return downloadurl;
        }

        public List<String> getUpdateshow() {
            return updateshow;
        }

        public int getForceupdate() {
            return forceupdate;
        }
    }
}
