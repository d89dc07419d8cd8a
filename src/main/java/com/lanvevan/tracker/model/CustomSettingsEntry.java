/*
 * Holds the customer settings reply as a record of integer codes, one per unit or display choice,
 * with read-only getters.
 */
package com.lanvevan.tracker.model;

/**
 * The customer's unit and display settings (getCustomerSettings).
 */
public class CustomSettingsEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int capacity;
        private int distance;
        private int temperature;
        private int pressure;
        /**
         * Flags such as accidle, addressusepoi, cmdneeddydpwd and enableimeilogin are ints, not
         * booleans. An absent key leaves them 0, so a caller cannot tell a missing setting from
         * one sent as 0.
         */
        private int accidle;
        private int addressusepoi;
        private int cmdneeddydpwd;
        private int enableimeilogin;
        private int datetimeformat;

        public int getCapacity() {
            return capacity;
        }

        public int getDistance() {
            return distance;
        }

        public int getTemperature() {
            return temperature;
        }

        public int getPressure() {
            return pressure;
        }

        public int getAccidle() {
            return accidle;
        }

        public int getAddressusepoi() {
            return addressusepoi;
        }

        public int getCmdneeddydpwd() {
            return cmdneeddydpwd;
        }

        public int getEnableimeilogin() {
            return enableimeilogin;
        }

        public int getDatetimeformat() {
            return datetimeformat;
        }
    }
}
