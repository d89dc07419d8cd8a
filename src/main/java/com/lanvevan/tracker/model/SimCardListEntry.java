/*
 * Holds one page of SIM cards as a list of short rows: id, card number, ICCID, package name,
 * status and expiry, read-only through getters.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * One page of a customer's SIM cards (listSimCardByCid).
 */
public class SimCardListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long id;
        /**
         * Uses the names cardno and pkgname, as getSimCardInfo does, not msisdn and packagename.
         */
        private String cardno;
        private String iccid;
        private String pkgname;
        /** Constants.SIM_STATUS */
        private int cardstatus;
        /** ms; 0 = not activated */
        private long expiretime;

        public long getId() {
            return id;
        }

        public String getCardno() {
            return cardno;
        }

        public String getIccid() {
            return iccid;
        }

        public String getPkgname() {
            return pkgname;
        }

        public int getCardstatus() {
            return cardstatus;
        }

        public long getExpiretime() {
            return expiretime;
        }
    }
}
