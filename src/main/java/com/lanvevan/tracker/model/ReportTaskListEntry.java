/*
 * Holds the report tasks as a list of editable rows: every field of a row has a setter, so a row
 * can be loaded, changed field by field and kept whole, and being Serializable it can be written
 * out and read back with all its settings. Schedule, device choice, output and content options sit
 * side by side in one row, and which time fields matter depends on runtype and the isrunby flags.
 */
package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * The customer's report tasks (listTask). A task is scheduled (runtype 1: daily from daystarttime
 * to dayendtime "HH:MM:SS", and/or weekly from weekstarttime to weekendtime "d:HH:MM:SS", d 1
 * Monday to 7 Sunday) or run once (2: starttime to endtime, ms); its devices are all the
 * customer's (isalldevice 1) or deviceids (comma-joined), devicecount of them.
 */
public class ReportTaskListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private long taskid;
        private String taskname;
        /**
         * With 1 the day and week strings and their isrunby flags give the schedule; with 2
         * starttime and endtime give the single span. No setter clears the fields of the other
         * mode.
         */
        private int runtype;
        private int reporttype;
        /**
         * Ints used as 0/1 flags for whether the daily and the weekly window apply; with runtype 1
         * either or both may be on.
         */
        private int isrunbyday;
        private int isrunbyweek;
        /**
         * Epoch ms bounds of a run-once task (runtype 2); unset they read 0.
         */
        private long starttime;
        private long endtime;
        /**
         * When 1 the task covers all the customer's devices; otherwise deviceids names them, e.g.
         * "12,34,56", for which devicecount would be 3.
         */
        private int isalldevice;
        private String deviceids;
        /**
         * Held as one string, like deviceids, not as a list.
         */
        private String emails;
        private int filetype;
        /**
         * Content options held as booleans, so their getters take the is-prefix form and read
         * isIsdriftfilter, isIsaccon and so on.
         */
        private boolean isdriftfilter;
        private boolean isaccon;
        private boolean isaccoff;
        private boolean isgeofencename;
        /**
         * Lists of chosen codes rather than flags; null and an empty list are different states,
         * and the setters keep the very list they are given, so later changes to that list show
         * through here.
         */
        private List<Integer> drivebehavior;
        private List<Integer> alarmtype;
        /**
         * Daily window as "HH:MM:SS" strings, e.g. "08:00:00" to "18:30:00"; nothing here parses
         * or checks them.
         */
        private String daystarttime;
        private String dayendtime;
        /**
         * Weekly window as "d:HH:MM:SS", e.g. "1:08:00:00" to "5:18:00:00" runs from Monday 08:00
         * to Friday 18:00.
         */
        private String weekstarttime;
        private String weekendtime;
        /**
         * Stored apart from deviceids and not derived from it, so set both together to keep them
         * in step.
         */
        private int devicecount;

        public long getTaskid() {
            return taskid;
        }

        public void setTaskid(long taskid) {
            this.taskid = taskid;
        }

        public String getTaskname() {
            return taskname;
        }

        public void setTaskname(String taskname) {
            this.taskname = taskname;
        }

        public int getRuntype() {
            return runtype;
        }

        public void setRuntype(int runtype) {
            this.runtype = runtype;
        }

        public int getReporttype() {
            return reporttype;
        }

        public void setReporttype(int reporttype) {
            this.reporttype = reporttype;
        }

        public int getIsrunbyday() {
            return isrunbyday;
        }

        public void setIsrunbyday(int isrunbyday) {
            this.isrunbyday = isrunbyday;
        }

        public int getIsrunbyweek() {
            return isrunbyweek;
        }

        public void setIsrunbyweek(int isrunbyweek) {
            this.isrunbyweek = isrunbyweek;
        }

        public long getStarttime() {
            return starttime;
        }

        public void setStarttime(long starttime) {
            this.starttime = starttime;
        }

        public long getEndtime() {
            return endtime;
        }

        public void setEndtime(long endtime) {
            this.endtime = endtime;
        }

        public int getIsalldevice() {
            return isalldevice;
        }

        public void setIsalldevice(int isalldevice) {
            this.isalldevice = isalldevice;
        }

        public String getDeviceids() {
            return deviceids;
        }

        public void setDeviceids(String deviceids) {
            this.deviceids = deviceids;
        }

        public String getEmails() {
            return emails;
        }

        public void setEmails(String emails) {
            this.emails = emails;
        }

        public int getFiletype() {
            return filetype;
        }

        public void setFiletype(int filetype) {
            this.filetype = filetype;
        }

        public boolean isIsdriftfilter() {
            return isdriftfilter;
        }

        public void setIsdriftfilter(boolean isdriftfilter) {
            this.isdriftfilter = isdriftfilter;
        }

        public boolean isIsaccon() {
            return isaccon;
        }

        public void setIsaccon(boolean isaccon) {
            this.isaccon = isaccon;
        }

        public boolean isIsaccoff() {
            return isaccoff;
        }

        public void setIsaccoff(boolean isaccoff) {
            this.isaccoff = isaccoff;
        }

        public boolean isIsgeofencename() {
            return isgeofencename;
        }

        public void setIsgeofencename(boolean isgeofencename) {
            this.isgeofencename = isgeofencename;
        }

        public List<Integer> getDrivebehavior() {
            return drivebehavior;
        }

        public void setDrivebehavior(List<Integer> drivebehavior) {
            this.drivebehavior = drivebehavior;
        }

        public List<Integer> getAlarmtype() {
            return alarmtype;
        }

        public void setAlarmtype(List<Integer> alarmtype) {
            this.alarmtype = alarmtype;
        }

        public String getDaystarttime() {
            return daystarttime;
        }

        public void setDaystarttime(String daystarttime) {
            this.daystarttime = daystarttime;
        }

        public String getDayendtime() {
            return dayendtime;
        }

        public void setDayendtime(String dayendtime) {
            this.dayendtime = dayendtime;
        }

        public String getWeekstarttime() {
            return weekstarttime;
        }

        public void setWeekstarttime(String weekstarttime) {
            this.weekstarttime = weekstarttime;
        }

        public String getWeekendtime() {
            return weekendtime;
        }

        public void setWeekendtime(String weekendtime) {
            this.weekendtime = weekendtime;
        }

        public int getDevicecount() {
            return devicecount;
        }

        public void setDevicecount(int devicecount) {
            this.devicecount = devicecount;
        }
    }
}
