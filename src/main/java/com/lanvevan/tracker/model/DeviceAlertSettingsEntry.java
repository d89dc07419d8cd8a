/*
 * Holds one device's alert settings as an outer object with a status code and a single RecordBean,
 * in which each alert pairs an int on/off switch with its threshold or time. Readers get the
 * record through getRecord and edit it in place through the setters, so every holder of that same
 * record object sees the edits.
 */
package com.lanvevan.tracker.model;

/**
 * A device's alert settings (getDeviceAlertSettings). Each switch is 1 (on) or 0; the overspeed
 * value is in km/h, the fuel thresholds in litres, the idle and parking times in minutes, and the
 * restricted-driving times read "HH:MM,HH:MM;HH:MM,HH:MM".
 */
public class DeviceAlertSettingsEntry {
    private int code;
    /**
     * Null until filled, and getRecord returns it as is, so callers check it for null before
     * reading any switch.
     */
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    /**
     * Each switch is an int, 1 or 0, so test it with == 1; a primitive switch that was never set
     * reads 0, the same as off.
     */
    public static class RecordBean {
        private int speeding;
        /**
         * Held as a String, unlike the fuel values, so a caller that needs the number parses it,
         * e.g. "80" gives 80 km/h; an empty or non-numeric string makes Integer.parseInt throw
         * NumberFormatException.
         */
        private String speedingvalue;
        private int accon;
        private int accoff;
        private int dooropen;
        private int doorclose;
        private int oilsteal;
        private double oilstealvalue;
        private int refuel;
        private double refuelvalue;
        private int lowoil;
        private double lowoilvalue;
        private int accidle;
        /**
         * Minutes as an int, so fractions of a minute can't be held; like every primitive here it
         * reads 0 when never set.
         */
        private int accidlevalue;
        private int parking;
        private int parkingvalue;
        private int offline;
        private int restricteddriving;
        /**
         * Splitting on ';' and then on ',' gives the ranges, e.g. "08:00,12:00;14:00,18:00"
         * becomes 08:00 to 12:00 and 14:00 to 18:00.
         */
        private String restricteddrivingtime;

        public int getSpeeding() {
            return speeding;
        }

        public String getSpeedingvalue() {
            return speedingvalue;
        }

        public void setSpeedingvalue(String speedingvalue) {
            this.speedingvalue = speedingvalue;
        }

        public int getAccon() {
            return accon;
        }

        public void setAccon(int accon) {
            this.accon = accon;
        }

        public int getAccoff() {
            return accoff;
        }

        public void setAccoff(int accoff) {
            this.accoff = accoff;
        }

        public int getDooropen() {
            return dooropen;
        }

        public void setDooropen(int dooropen) {
            this.dooropen = dooropen;
        }

        public int getDoorclose() {
            return doorclose;
        }

        public void setDoorclose(int doorclose) {
            this.doorclose = doorclose;
        }

        public int getOilsteal() {
            return oilsteal;
        }

        public void setOilsteal(int oilsteal) {
            this.oilsteal = oilsteal;
        }

        public double getOilstealvalue() {
            return oilstealvalue;
        }

        /**
         * The three fuel setters take a float for a double field, and Java widens it, so passing
         * 0.1f stores 0.10000000149011612.
         */
        public void setOilstealvalue(float oilstealvalue) {
            this.oilstealvalue = oilstealvalue;
        }

        public int getRefuel() {
            return refuel;
        }

        public void setRefuel(int refuel) {
            this.refuel = refuel;
        }

        public double getRefuelvalue() {
            return refuelvalue;
        }

        public void setRefuelvalue(float refuelvalue) {
            this.refuelvalue = refuelvalue;
        }

        public int getLowoil() {
            return lowoil;
        }

        public void setLowoil(int lowoil) {
            this.lowoil = lowoil;
        }

        public double getLowoilvalue() {
            return lowoilvalue;
        }

        public void setLowoilvalue(float lowoilvalue) {
            this.lowoilvalue = lowoilvalue;
        }

        public int getAccidle() {
            return accidle;
        }

        public int getAccidlevalue() {
            return accidlevalue;
        }

        public void setAccidlevalue(int accidlevalue) {
            this.accidlevalue = accidlevalue;
        }

        public int getParking() {
            return parking;
        }

        public int getParkingvalue() {
            return parkingvalue;
        }

        public void setParkingvalue(int parkingvalue) {
            this.parkingvalue = parkingvalue;
        }

        public int getOffline() {
            return offline;
        }

        public void setOffline(int offline) {
            this.offline = offline;
        }

        public int getRestricteddriving() {
            return restricteddriving;
        }

        public void setRestricteddriving(int restricteddriving) {
            this.restricteddriving = restricteddriving;
        }

        public String getRestricteddrivingtime() {
            return restricteddrivingtime;
        }

        public void setRestricteddrivingtime(String restricteddrivingtime) {
            this.restricteddrivingtime = restricteddrivingtime;
        }
    }
}
