package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The commands sent to a device, newest first (cmdhistory). status 0: sent, waiting for the
 * device; 1: the device answered (response); 2: the device did not answer in time. Times are
 * epoch ms.
 */
public class CmdHistoryEntry {
    public static final int STATUS_SENT = 0;
    public static final int STATUS_ANSWERED = 1;
    public static final int STATUS_TIMEOUT = 2;

    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long cmdid;
        private String cmdcode;
        private String cmdname;
        private String params;
        private long sendtime;
        private int status;
        private String response;
        private long responsetime;

        public long getCmdid() {
            return cmdid;
        }

        public String getCmdcode() {
            return cmdcode;
        }

        public String getCmdname() {
            return cmdname;
        }

        public String getParams() {
            return params;
        }

        public long getSendtime() {
            return sendtime;
        }

        public int getStatus() {
            return status;
        }

        public String getResponse() {
            return response;
        }

        public long getResponsetime() {
            return responsetime;
        }
    }
}
