/*
 * Holds one device's latest position together with its identity, service times, sensor states and
 * signed-in driver, as an outer object wrapping one RecordBean. Readers take the record from
 * getRecord and read its fields. Only a few fields have setters (id, name, position, overspeed
 * value and the three alarm switches), and these change the held object in place. RecordBean and
 * its nested DriverinfoBean implement Serializable, so the record can go through Java
 * serialization on its own, while the outer wrapper does not implement it.
 */
package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * One device with its last position and its details (deviceAndGpsone; the live track answers the
 * same shape). All times are epoch milliseconds; expiretime is the earlier of plattime and
 * distributortime.
 */
public class DeviceAndGpsoneEntry {
    private int code;
    /**
     * getRecord hands out this same object, so a change made through one of its setters is seen by
     * every holder of it.
     */
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    /**
     * Status fields that the device does not report are -1 (externalpower too) or empty; speed -9
     * marks a device that never reported. The three switches are "1" (on) or "0".
     */
    public static class RecordBean implements Serializable {
        /**
         * An int here, while other entries hold device ids as long; when the two are compared with
         * ==, Java widens the int, so 42 and 42L match.
         */
        private int deviceid;
        private String devicename;
        private String imei;
        private String devicetype;
        private String simcard;
        private String iccid;
        private String carnumber;
        private long customerid;
        /**
         * A primitive double that was never set reads 0.0, which is also a real point on the
         * equator, so 0,0 alone can't show that a position is missing.
         */
        private double lat;
        private double lng;
        /**
         * course and speed have no setters, so lat and lng are the only parts of the position that
         * can be changed after reading.
         */
        private float course;
        private int speed;
        private int overspeed;
        /**
         * Read through isValidate, the JavaBeans form for a boolean getter.
         */
        private boolean validate;
        /**
         * Every time field here is a long, because a count in epoch milliseconds passes the int
         * limit of 2,147,483,647 after less than 25 days.
         */
        private long servertime;
        private long systime;
        private long gpstime;
        private long hearttime;
        private long onlinetime;
        private long expiretime;
        private long plattime;
        private long distributortime;
        private String status;
        /**
         * battery, fuel, fuelpercentage, temperature and humidity are Strings so that the empty
         * value for "not reported" can be held; check for empty before parsing any of them as a
         * number.
         */
        private String battery;
        private int accstatus;
        private long acctime;
        private int airconditionstatus;
        private long airconditiontime;
        private String fuel;
        private String fuelpercentage;
        private long fueltime;
        private int defencestatus;
        private int oilpowerstatus;
        private int chargestatus;
        private int doorstatus;
        private double externalpower;
        private String temperature;
        /**
         * Java serialization of the record succeeds only if the list object placed here is itself
         * serializable.
         */
        private List<String> temperaturelist;
        private long temperaturetime;
        private String humidity;
        private int hasobddata;
        private double odometer;
        private double todaymileage;
        private int engineidlestatus;
        private long engineidlestarttime;
        private int icontype;
        private String vehiclepicture;
        /**
         * DriverinfoBean has to be Serializable as well, or writing a record that holds a driver
         * throws NotSerializableException.
         */
        private DriverinfoBean driverinfo;
        private boolean hastirepressure;
        private boolean hastirealarm;
        /**
         * The switches are Strings, so compare with "1".equals(value) rather than by reference; a
         * null switch makes that check false, the same as off.
         */
        private String overspeedswitch;
        private String acconswitch;
        private String accoffswitch;

        public int getDeviceid() {
            return deviceid;
        }

        public void setDeviceid(int deviceid) {
            this.deviceid = deviceid;
        }

        public String getDevicename() {
            return devicename;
        }

        public void setDevicename(String devicename) {
            this.devicename = devicename;
        }

        public String getImei() {
            return imei;
        }

        public String getDevicetype() {
            return devicetype;
        }

        public String getSimcard() {
            return simcard;
        }

        public String getIccid() {
            return iccid;
        }

        public String getCarnumber() {
            return carnumber;
        }

        public long getCustomerid() {
            return customerid;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public float getCourse() {
            return course;
        }

        public int getSpeed() {
            return speed;
        }

        public int getOverspeed() {
            return overspeed;
        }

        public void setOverspeed(int overspeed) {
            this.overspeed = overspeed;
        }

        public boolean isValidate() {
            return validate;
        }

        public long getServertime() {
            return servertime;
        }

        public long getSystime() {
            return systime;
        }

        public long getGpstime() {
            return gpstime;
        }

        public long getHearttime() {
            return hearttime;
        }

        public long getOnlinetime() {
            return onlinetime;
        }

        public long getExpiretime() {
            return expiretime;
        }

        public long getPlattime() {
            return plattime;
        }

        public long getDistributortime() {
            return distributortime;
        }

        public String getStatus() {
            return status;
        }

        public String getBattery() {
            return battery;
        }

        public int getAccstatus() {
            return accstatus;
        }

        public long getAcctime() {
            return acctime;
        }

        public int getAirconditionstatus() {
            return airconditionstatus;
        }

        public long getAirconditiontime() {
            return airconditiontime;
        }

        public String getFuel() {
            return fuel;
        }

        public String getFuelpercentage() {
            return fuelpercentage;
        }

        public long getFueltime() {
            return fueltime;
        }

        public int getDefencestatus() {
            return defencestatus;
        }

        public int getOilpowerstatus() {
            return oilpowerstatus;
        }

        public int getChargestatus() {
            return chargestatus;
        }

        public int getDoorstatus() {
            return doorstatus;
        }

        public double getExternalpower() {
            return externalpower;
        }

        public String getTemperature() {
            return temperature;
        }

        public List<String> getTemperaturelist() {
            return temperaturelist;
        }

        public long getTemperaturetime() {
            return temperaturetime;
        }

        public String getHumidity() {
            return humidity;
        }

        public int getHasobddata() {
            return hasobddata;
        }

        public double getOdometer() {
            return odometer;
        }

        public double getTodaymileage() {
            return todaymileage;
        }

        public int getEngineidlestatus() {
            return engineidlestatus;
        }

        public long getEngineidlestarttime() {
            return engineidlestarttime;
        }

        public int getIcontype() {
            return icontype;
        }

        public String getVehiclepicture() {
            return vehiclepicture;
        }

        public DriverinfoBean getDriverinfo() {
            return driverinfo;
        }

        public boolean isHastirepressure() {
            return hastirepressure;
        }

        public boolean isHastirealarm() {
            return hastirealarm;
        }

        public String getOverspeedswitch() {
            return overspeedswitch;
        }

        public void setOverspeedswitch(String overspeedswitch) {
            this.overspeedswitch = overspeedswitch;
        }

        public String getAcconswitch() {
            return acconswitch;
        }

        public void setAcconswitch(String acconswitch) {
            this.acconswitch = acconswitch;
        }

        public String getAccoffswitch() {
            return accoffswitch;
        }

        public void setAccoffswitch(String accoffswitch) {
            this.accoffswitch = accoffswitch;
        }

        /** The driver signed in on the device, if any. */
        public static class DriverinfoBean implements Serializable {
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
