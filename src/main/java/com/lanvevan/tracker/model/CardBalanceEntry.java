package com.lanvevan.tracker.model;

/**
 * The recharge cards a customer holds (cardbalance): annual cards (one year of service each) and
 * lifelong cards.
 */
public class CardBalanceEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int yearrechargepoint;
        private int zsrechargepoint;

        public int getYearrechargepoint() {
            return yearrechargepoint;
        }

        public int getZsrechargepoint() {
            return zsrechargepoint;
        }
    }
}
