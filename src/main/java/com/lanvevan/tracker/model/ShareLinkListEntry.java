/*
 * Holds a device's share links as a list of rows, each with its id, name, link text, remark, time
 * window and status; status is the only field with a setter, so a row can be switched on or off in
 * place.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * A device's share links (sharelinkhistory): each shows the device from begintime to endtime
 * (epoch ms) while its status is 1.
 */
public class ShareLinkListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long shareid;
        private String sharename;
        private String sharelink;
        private String remark;
        /**
         * Window and status are kept apart: nothing in the row compares times, so a row whose
         * endtime has passed still shows whatever status it was given.
         */
        private long begintime;
        private long endtime;
        private int status;

        public long getShareid() {
            return shareid;
        }

        public String getSharename() {
            return sharename;
        }

        public String getSharelink() {
            return sharelink;
        }

        public String getRemark() {
            return remark;
        }

        public long getBegintime() {
            return begintime;
        }

        public long getEndtime() {
            return endtime;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
