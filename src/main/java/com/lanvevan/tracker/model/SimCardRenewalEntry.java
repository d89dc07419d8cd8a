package com.lanvevan.tracker.model;

import java.util.List;

/**
 * A customer's renewal balances (getRechargeCardBalance): how many one-year renewals of each
 * package it holds.
 */
public class SimCardRenewalEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private String showname;
        private int amount;

        public String getShowname() {
            return showname;
        }

        public int getAmount() {
            return amount;
        }
    }
}
