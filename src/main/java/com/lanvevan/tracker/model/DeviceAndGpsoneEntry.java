package com.lanvevan.tracker.model;

/**
 * One device with its last position (deviceAndGpsone).
 */
public class DeviceAndGpsoneEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int speed;
        private long servertime;
        private long systime;
        private long hearttime;
        private long engineidlestarttime;

        public int getSpeed() {
            return speed;
        }

        public long getServertime() {
            return servertime;
        }

        public long getSystime() {
            return systime;
        }

        public long getHearttime() {
            return hearttime;
        }

        public long getEngineidlestarttime() {
            return engineidlestarttime;
        }
    }
}
