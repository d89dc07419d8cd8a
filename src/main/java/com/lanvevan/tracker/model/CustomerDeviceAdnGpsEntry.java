package com.lanvevan.tracker.model;

import java.util.List;

/**
 * A customer's devices with their last positions, and their groups (customerDeviceAndGpsone).
 */
public class CustomerDeviceAdnGpsEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private long servertime;
        private List<GroupsBean> groups;
        private List<DataBean> data;

        public long getServertime() {
            return servertime;
        }

        public List<GroupsBean> getGroups() {
            return groups;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class GroupsBean {
            private int groupid;
            private boolean open;

            public int getGroupid() {
                return groupid;
            }

            public boolean isOpen() {
                return open;
            }
        }

        public static class DataBean {
            private int deviceid;
            private int groupid;
            private String devicename;
            private long systime;
            private long hearttime;
            private int speed;
            private int overspeed;
            private boolean validate;
            private int engineidlestatus;
            private long engineidlestarttime;
            private int icontype;

            public int getDeviceid() {
                return deviceid;
            }

            public int getGroupid() {
                return groupid;
            }

            public String getDevicename() {
                return devicename;
            }

            public long getSystime() {
                return systime;
            }

            public long getHearttime() {
                return hearttime;
            }

            public int getSpeed() {
                return speed;
            }

            public int getOverspeed() {
                return overspeed;
            }

            public boolean isValidate() {
                return validate;
            }

            public int getEngineidlestatus() {
                return engineidlestatus;
            }

            public long getEngineidlestarttime() {
                return engineidlestarttime;
            }

            public int getIcontype() {
                return icontype;
            }
        }
    }
}
