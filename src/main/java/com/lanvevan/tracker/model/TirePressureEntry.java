package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The last tire report of a device (tirepressuredetail): per tire (no 1 front left, 2 front right,
 * 3 rear left, 4 rear right) its pressure in kPa, temperature in degrees Celsius, sensor battery
 * in percent, whether it leaks air, and its alarm (0 none, 1 high pressure, 2 low pressure, 3 high
 * temperature, 4 leak).
 */
public class TirePressureEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private long updatetime;
        private List<TireBean> tires;

        public long getUpdatetime() {
            return updatetime;
        }

        public List<TireBean> getTires() {
            return tires;
        }
    }

    public static class TireBean {
        private int no;
        private double pressure;
        private double temperature;
        private int battery;
        private int leakair;
        private int status;

        public int getNo() {
            return no;
        }

        public double getPressure() {
            return pressure;
        }

        public double getTemperature() {
            return temperature;
        }

        public int getBattery() {
            return battery;
        }

        public int getLeakair() {
            return leakair;
        }

        public int getStatus() {
            return status;
        }
    }
}
