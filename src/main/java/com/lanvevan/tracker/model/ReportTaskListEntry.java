package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The customer's report tasks (listTask).
 */
public class ReportTaskListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long taskid;
        private String taskname;
        private int runtype;
        private int reporttype;
        private int isrunbyday;
        private int isrunbyweek;
        private long starttime;
        private long endtime;
        private int isalldevice;
        private String deviceids;
        private String emails;
        private int filetype;
        private boolean isdriftfilter;
        private boolean isaccon;
        private boolean isaccoff;
        private boolean isgeofencename;
        private List<Integer> drivebehavior;
        private List<Integer> alarmtype;
        private String daystarttime;
        private String dayendtime;
        private String weekstarttime;
        private String weekendtime;

        public long getTaskid() {
            return taskid;
        }

        public String getTaskname() {
            return taskname;
        }

        public int getRuntype() {
            return runtype;
        }

        public int getReporttype() {
            return reporttype;
        }

        public int getIsrunbyday() {
            return isrunbyday;
        }

        public int getIsrunbyweek() {
            return isrunbyweek;
        }

        public long getStarttime() {
            return starttime;
        }

        public long getEndtime() {
            return endtime;
        }

        public int getIsalldevice() {
            return isalldevice;
        }

        public String getDeviceids() {
            return deviceids;
        }

        public String getEmails() {
            return emails;
        }

        public int getFiletype() {
            return filetype;
        }

        public boolean isIsdriftfilter() {
            return isdriftfilter;
        }

        public boolean isIsaccon() {
            return isaccon;
        }

        public boolean isIsaccoff() {
            return isaccoff;
        }

        public boolean isIsgeofencename() {
            return isgeofencename;
        }

        public List<Integer> getDrivebehavior() {
            return drivebehavior;
        }

        public List<Integer> getAlarmtype() {
            return alarmtype;
        }

        public String getDaystarttime() {
            return daystarttime;
        }

        public String getDayendtime() {
            return dayendtime;
        }

        public String getWeekstarttime() {
            return weekstarttime;
        }

        public String getWeekendtime() {
            return weekendtime;
        }
    }
}
