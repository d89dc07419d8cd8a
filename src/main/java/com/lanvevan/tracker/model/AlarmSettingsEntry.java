package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The alarm types the customer may receive, each with whether it does (alarmsettings).
 */
public class AlarmSettingsEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private int alarmtype;
        /** The platform's name of the type, for the types the app has no name of. */
        private String alarmname;
        /** 1 when the customer receives this type. */
        private int isopen;

        public int getAlarmtype() {
            return alarmtype;
        }

        public String getAlarmname() {
            return alarmname;
        }

        public int getIsopen() {
            return isopen;
        }

        public void setIsopen(int isopen) {
            this.isopen = isopen;
        }
    }
}
