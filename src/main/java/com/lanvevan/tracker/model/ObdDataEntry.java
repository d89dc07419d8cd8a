/*
 * Holds one OBD snapshot in three parts that are read independently: the trouble codes with their
 * text and report time, the PID readings as name and value strings, and a single working-data
 * record of gauges and counters. Every getter returns the stored object unchanged, with no null
 * check, so a part absent from the data reads as null.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * A device's last OBD data (the record of getObdDataOne): its trouble codes, its PID values and
 * its working data. Temperatures are in degrees Celsius, distances in km, volumes in litres,
 * speeds in km/h, the instant consumption in litres per hour, times in epoch ms.
 */
public class ObdDataEntry {
    private List<DtcdataBean> dtcdata;
    /**
     * Each PID keeps its reading as text in whatever form it came, with no number parsing here.
     */
    private List<PiddataBean> piddata;
    private WorkingdataBean workingdata;

    public List<DtcdataBean> getDtcdata() {
        return dtcdata;
    }

    public List<PiddataBean> getPiddata() {
        return piddata;
    }

    public WorkingdataBean getWorkingdata() {
        return workingdata;
    }

    public static class DtcdataBean {
        private String dtc;
        private String description;
        private long reporttime;

        public String getDtc() {
            return dtc;
        }

        public String getDescription() {
            return description;
        }

        public long getReporttime() {
            return reporttime;
        }
    }

    public static class PiddataBean {
        private String pid;
        private String name;
        private String value;

        public String getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public static class WorkingdataBean {
        /**
         * Time of the newest working data in epoch ms; like any unset long it reads 0 if never
         * filled.
         */
        private long lastestupdatetime;
        /**
         * Remaining fuel, remaining power and engine load are strings while the other gauges are
         * doubles, so these three can carry text as well as numbers.
         */
        private String remainfuel;
        private String remainpower;
        private String engineload;
        private double totalfuelconsumer;
        private double tripfuelconsumer;
        private double environmenttemperature;
        private double coolanttemperature;
        private double vehiclespeed;
        private double totalmileage;
        private double tripmileage;
        /**
         * A rate at the moment of the report, unlike tripfuelconsumer and totalfuelconsumer, which
         * are accumulated amounts.
         */
        private double instantfuleconsumer;
        private double voltage;
        /**
         * Engine speed as a whole number, the only int gauge in this record.
         */
        private int rpm;

        public long getLastestupdatetime() {
            return lastestupdatetime;
        }

        public String getRemainfuel() {
            return remainfuel;
        }

        public String getRemainpower() {
            return remainpower;
        }

        public String getEngineload() {
            return engineload;
        }

        public double getTotalfuelconsumer() {
            return totalfuelconsumer;
        }

        public double getTripfuelconsumer() {
            return tripfuelconsumer;
        }

        public double getEnvironmenttemperature() {
            return environmenttemperature;
        }

        public double getCoolanttemperature() {
            return coolanttemperature;
        }

        public double getVehiclespeed() {
            return vehiclespeed;
        }

        public double getTotalmileage() {
            return totalmileage;
        }

        public double getTripmileage() {
            return tripmileage;
        }

        public double getInstantfuleconsumer() {
            return instantfuleconsumer;
        }

        public double getVoltage() {
            return voltage;
        }

        public int getRpm() {
            return rpm;
        }
    }
}
