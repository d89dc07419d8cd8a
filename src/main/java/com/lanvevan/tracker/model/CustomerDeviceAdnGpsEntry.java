/*
 * Models the device list reply as nested beans: a record holding the server's time, the group list
 * and one DataBean per device. DataBean and DriverinfoBean are Serializable, so a single device
 * can be put in a Bundle or Intent extra; the outer beans and GroupsBean are not. Many DataBean
 * fields have setters, which let the holder of a list overwrite a device's position and status in
 * place from a later reply. Fields without setters, such as identity, expiry and picture, keep the
 * values first parsed.
 */
package com.lanvevan.tracker.model;

import java.io.Serializable;
import java.util.List;

/**
 * A customer's devices with their last positions, and their groups (customerDeviceAndGpsone); the
 * polling reply (monitor) has the same shape without groups. All times are epoch milliseconds.
 */
public class CustomerDeviceAdnGpsEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private long servertime;
        private List<GroupsBean> groups;
        private List<DataBean> data;

        /**
         * Kept settable so the stored record can carry the server time of the latest reply. It
         * uses the same epoch-millisecond scale as the device times, so a fix's age is servertime
         * minus gpstime: 1,000,060,000 minus 1,000,000,000 gives 60,000 ms, one minute.
         */
        public long getServertime() {
            return servertime;
        }

        public void setServertime(long servertime) {
            this.servertime = servertime;
        }

        /**
         * Either list is null when its key is absent from the reply. Since the polling reply
         * carries no groups, expect getGroups to be null or empty after a poll.
         */
        public List<GroupsBean> getGroups() {
            return groups;
        }

        public List<DataBean> getData() {
            return data;
        }

        /** A device group; groupid 0 is the default group. */
        public static class GroupsBean {
            private int groupid;
            private String name;
            /**
             * open does not come only from the server: setOpen lets a caller fold or unfold a
             * group. The flag lives on this bean, so it is lost when a new reply replaces the
             * groups.
             */
            private boolean open;

            public int getGroupid() {
                return groupid;
            }

            public String getName() {
                return name;
            }

            public boolean isOpen() {
                return open;
            }

            public void setOpen(boolean open) {
                this.open = open;
            }
        }

        /**
         * One device and its last position. Status fields that the device does not report are -1
         * (externalpower too) or empty; speed -9 marks a device that never reported.
         */
        public static class DataBean implements Serializable {
            /**
             * deviceid and imei have no setters. A caller merging a later reply into a held list
             * can match devices on them.
             */
            private int deviceid;
            private String imei;
            private String devicename;
            private String devicetype;
            private int groupid;
            private int icontype;
            /**
             * ShareDataHolder copies only the list, not the beans, so a setter called on a
             * DataBean shows through in every list that holds that same bean.
             */
            private double lat;
            private double lng;
            private float course;
            /**
             * speed is an int that also carries the -9 marker for a device that never reported.
             * Test for it before showing a speed.
             */
            private int speed;
            private int overspeed;
            private boolean validate;
            /**
             * These longs are epoch milliseconds. An absent key leaves 0, the epoch start, so test
             * for 0 before formatting one as a date or age.
             */
            private long systime;
            private long gpstime;
            private long hearttime;
            private long onlinetime;
            private long expiretime;
            /**
             * status and battery are strings. An absent key leaves null rather than the empty
             * string used for unreported, so check for null before isEmpty.
             */
            private String status;
            private String battery;
            /**
             * accstatus, airconditionstatus, defencestatus, oilpowerstatus, chargestatus and
             * doorstatus are int codes that use -1 for unreported. acctime and airconditiontime
             * are the times paired with the first two.
             */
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
            /**
             * externalpower is a double, so its unreported -1 is tested numerically, for example
             * value < 0, unlike battery, which is text.
             */
            private double externalpower;
            private String temperature;
            /**
             * temperature holds one text value while temperaturelist holds several. The list is
             * null when the key is absent, so check it before iterating.
             */
            private List<String> temperaturelist;
            private long temperaturetime;
            private String humidity;
            /**
             * hasobddata is an int flag, not a boolean, so compare it with a number rather than
             * testing it for truth.
             */
            private int hasobddata;
            private double odometer;
            private double todaymileage;
            private int engineidlestatus;
            /**
             * engineidlestarttime is paired with engineidlestatus and is settable, so a poll can
             * update both together.
             */
            private long engineidlestarttime;
            private String vehiclepicture;
            /**
             * driverinfo is null when no driver is signed in, so check it before reading the name
             * or id. setDriverinfo lets a later reply replace or clear it.
             */
            private DriverinfoBean driverinfo;

            public int getDeviceid() {
                return deviceid;
            }

            public String getImei() {
                return imei;
            }

            public String getDevicename() {
                return devicename;
            }

            public String getDevicetype() {
                return devicetype;
            }

            public int getGroupid() {
                return groupid;
            }

            public int getIcontype() {
                return icontype;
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

            public void setCourse(float course) {
                this.course = course;
            }

            public int getSpeed() {
                return speed;
            }

            public void setSpeed(int speed) {
                this.speed = speed;
            }

            public int getOverspeed() {
                return overspeed;
            }

            public boolean isValidate() {
                return validate;
            }

            public void setValidate(boolean validate) {
                this.validate = validate;
            }

            public long getSystime() {
                return systime;
            }

            public void setSystime(long systime) {
                this.systime = systime;
            }

            public long getGpstime() {
                return gpstime;
            }

            public void setGpstime(long gpstime) {
                this.gpstime = gpstime;
            }

            public long getHearttime() {
                return hearttime;
            }

            public void setHearttime(long hearttime) {
                this.hearttime = hearttime;
            }

            public long getOnlinetime() {
                return onlinetime;
            }

            public long getExpiretime() {
                return expiretime;
            }

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            public String getBattery() {
                return battery;
            }

            public void setBattery(String battery) {
                this.battery = battery;
            }

            public int getAccstatus() {
                return accstatus;
            }

            public void setAccstatus(int accstatus) {
                this.accstatus = accstatus;
            }

            public long getAcctime() {
                return acctime;
            }

            public void setAcctime(long acctime) {
                this.acctime = acctime;
            }

            public int getAirconditionstatus() {
                return airconditionstatus;
            }

            public void setAirconditionstatus(int airconditionstatus) {
                this.airconditionstatus = airconditionstatus;
            }

            public long getAirconditiontime() {
                return airconditiontime;
            }

            public void setAirconditiontime(long airconditiontime) {
                this.airconditiontime = airconditiontime;
            }

            public String getFuel() {
                return fuel;
            }

            public void setFuel(String fuel) {
                this.fuel = fuel;
            }

            public String getFuelpercentage() {
                return fuelpercentage;
            }

            public void setFuelpercentage(String fuelpercentage) {
                this.fuelpercentage = fuelpercentage;
            }

            public long getFueltime() {
                return fueltime;
            }

            public int getDefencestatus() {
                return defencestatus;
            }

            public void setDefencestatus(int defencestatus) {
                this.defencestatus = defencestatus;
            }

            public int getOilpowerstatus() {
                return oilpowerstatus;
            }

            public void setOilpowerstatus(int oilpowerstatus) {
                this.oilpowerstatus = oilpowerstatus;
            }

            public int getChargestatus() {
                return chargestatus;
            }

            public void setChargestatus(int chargestatus) {
                this.chargestatus = chargestatus;
            }

            public int getDoorstatus() {
                return doorstatus;
            }

            public void setDoorstatus(int doorstatus) {
                this.doorstatus = doorstatus;
            }

            public double getExternalpower() {
                return externalpower;
            }

            public void setExternalpower(double externalpower) {
                this.externalpower = externalpower;
            }

            public String getTemperature() {
                return temperature;
            }

            public void setTemperature(String temperature) {
                this.temperature = temperature;
            }

            public List<String> getTemperaturelist() {
                return temperaturelist;
            }

            public void setTemperaturelist(List<String> temperaturelist) {
                this.temperaturelist = temperaturelist;
            }

            public long getTemperaturetime() {
                return temperaturetime;
            }

            public String getHumidity() {
                return humidity;
            }

            public void setHumidity(String humidity) {
                this.humidity = humidity;
            }

            public int getHasobddata() {
                return hasobddata;
            }

            public void setHasobddata(int hasobddata) {
                this.hasobddata = hasobddata;
            }

            public double getOdometer() {
                return odometer;
            }

            public void setOdometer(double odometer) {
                this.odometer = odometer;
            }

            public double getTodaymileage() {
                return todaymileage;
            }

            public void setTodaymileage(double todaymileage) {
                this.todaymileage = todaymileage;
            }

            public int getEngineidlestatus() {
                return engineidlestatus;
            }

            public void setEngineidlestatus(int engineidlestatus) {
                this.engineidlestatus = engineidlestatus;
            }

            public long getEngineidlestarttime() {
                return engineidlestarttime;
            }

            public void setEngineidlestarttime(long engineidlestarttime) {
                this.engineidlestarttime = engineidlestarttime;
            }

            public String getVehiclepicture() {
                return vehiclepicture;
            }

            public DriverinfoBean getDriverinfo() {
                return driverinfo;
            }

            public void setDriverinfo(DriverinfoBean driverinfo) {
                this.driverinfo = driverinfo;
            }

            /** The driver signed in on the device, if any. */
            public static class DriverinfoBean implements Serializable {
                /**
                 * The driver id is a String, unlike the numeric deviceid, so compare it with
                 * equals.
                 */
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
}
