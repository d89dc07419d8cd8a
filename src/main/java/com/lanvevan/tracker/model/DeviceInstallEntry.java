package com.lanvevan.tracker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A device's installation record (getInstallInfo): who installed it, where and when (epoch ms,
 * 0 = not set), and its pictures.
 */
public class DeviceInstallEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private String installpersonnel;
        private String installcompany;
        private String installposition;
        private String installaddress;
        private String remark;
        private long installtime;
        private List<ImageEntry> installimages;

        public String getInstallpersonnel() {
            return installpersonnel;
        }

        public String getInstallcompany() {
            return installcompany;
        }

        public String getInstallposition() {
            return installposition;
        }

        public String getInstalladdress() {
            return installaddress;
        }

        public String getRemark() {
            return remark;
        }

        public long getInstalltime() {
            return installtime;
        }

        /** The pictures, a list the screen adds to and removes from. */
        public List<ImageEntry> getInstallimages() {
            if (installimages == null) {
                installimages = new ArrayList<>();
            }
            return installimages;
        }
    }
}
