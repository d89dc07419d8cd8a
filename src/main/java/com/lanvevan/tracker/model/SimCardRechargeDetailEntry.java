/*
 * Holds a page of recharge entries one level deeper than a plain list: record is an object whose
 * list holds the entries, so rows are reached as getRecord().getList(). Each entry gives the
 * card's msisdn and ICCID, the package, the expiry before and after, when it was ordered, its
 * status and an order serial number.
 */
package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * A page of SIM recharge entries (listRechargeTask): one per card of each recharge order.
 */
public class SimCardRechargeDetailEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }
    }

    /**
     * Only the entry type is Serializable, so a single entry can be written out on its own, while
     * the page wrapper and record cannot.
     */
    public static class ListBean implements Serializable {
        private String msisdn;
        private String iccid;
        private String packagename;
        /** The card's expiry before and after the recharge, and when it was ordered, in ms. */
        private long beforeexpiretime;
        private long afterexpiretime;
        private long createtime;
        /** Constants.SIM_RECHARGE_STATUS */
        private int rechargestatus;
        /**
         * Entries of one order share this number, one entry per card.
         */
        private String orderserialnumber;

        public String getMsisdn() {
            return msisdn;
        }

        public String getIccid() {
            return iccid;
        }

        public String getPackagename() {
            return packagename;
        }

        public long getBeforeexpiretime() {
            return beforeexpiretime;
        }

        public long getAfterexpiretime() {
            return afterexpiretime;
        }

        public long getCreatetime() {
            return createtime;
        }

        public int getRechargestatus() {
            return rechargestatus;
        }

        public String getOrderserialnumber() {
            return orderserialnumber;
        }
    }
}
