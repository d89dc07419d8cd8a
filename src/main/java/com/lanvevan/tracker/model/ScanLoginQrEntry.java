package com.lanvevan.tracker.model;

/**
 * The answer to a scanned web-login QR code: status 3 means the ticket waits for this app's
 * confirmation (qrcodeTicket and tmptoken go to the confirm or cancel request); any other status
 * comes with msg.
 */
public class ScanLoginQrEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int status;
        private String qrcodeTicket;
        private String tmptoken;
        private String msg;

        public int getStatus() {
            return status;
        }

        public String getQrcodeTicket() {
            return qrcodeTicket;
        }

        public String getTmptoken() {
            return tmptoken;
        }

        public String getMsg() {
            return msg;
        }
    }
}
