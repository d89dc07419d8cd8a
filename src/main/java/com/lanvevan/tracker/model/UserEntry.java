/*
 * Holds the login answer as it is read from the server's JSON: a result code (0 is success, as
 * HttpUtils reads it) and one record with the account's identity, contact details, feature
 * switches and a nested block of unit settings. None of the types has setters or constructors, so
 * every value comes from whatever fills the fields from the JSON, and callers only read them. A
 * key the answer leaves out keeps the Java default: 0 for numbers, false for switches, and null
 * for strings and for the settings block.
 */
package com.lanvevan.tracker.model;

/**
 * The login answer: the account, its rights and its unit settings. For a device account
 * (customertype 9) imei, devicename and deviceid are those of its device.
 */
public class UserEntry {
    /**
     * The answer's result code; check it before using record, which stays null whenever the answer
     * has no record key.
     */
    private int code;
    private RecordBean record;

    public int getCode() {
        return code;
    }

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private int customertype;
        private int type;
        /**
         * isdemo is an int, not a boolean, so callers compare it with a number instead of testing
         * it as a switch.
         */
        private int isdemo;
        private String imei;
        private String devicename;
        private long deviceid;
        private long customerid;
        private String name;
        private String phone;
        private String account;
        private String telephone;
        private String email;
        private String contact;
        private boolean haschild;
        private boolean importdevice;
        private boolean moveimportpoint;
        private boolean modifyplatformtime;
        private boolean simCardFunction;
        private boolean haschangeimei;
        private boolean hastrips;
        private boolean loadallinplayback;
        private boolean feedback;
        /**
         * Null when the answer has no settings object, so check it before reading any unit code.
         */
        private SettingsBean settings;

        public int getCustomertype() {
            return customertype;
        }

        public int getType() {
            return type;
        }

        public int getIsdemo() {
            return isdemo;
        }

        public String getImei() {
            return imei;
        }

        public String getDevicename() {
            return devicename;
        }

        public long getDeviceid() {
            return deviceid;
        }

        public long getCustomerid() {
            return customerid;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getAccount() {
            return account;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getEmail() {
            return email;
        }

        public String getContact() {
            return contact;
        }

        /**
         * This switch uses a get prefix; every other boolean getter in this record uses is.
         */
        public boolean getHaschild() {
            return haschild;
        }

        public boolean isImportdevice() {
            return importdevice;
        }

        public boolean isMoveimportpoint() {
            return moveimportpoint;
        }

        public boolean isModifyplatformtime() {
            return modifyplatformtime;
        }

        public boolean isSimCardFunction() {
            return simCardFunction;
        }

        public boolean isHaschangeimei() {
            return haschangeimei;
        }

        public boolean isHastrips() {
            return hastrips;
        }

        public boolean isLoadallinplayback() {
            return loadallinplayback;
        }

        public boolean isFeedback() {
            return feedback;
        }

        public SettingsBean getSettings() {
            return settings;
        }

        /** The account's unit codes and switches as the server keeps them. */
        public static class SettingsBean {
            /**
             * Each setting is a server code kept as a plain int, not a unit name; an absent key
             * leaves it at 0.
             */
            private int capacity;
            private int distance;
            private int temperature;
            private int pressure;
            private int accidle;
            private int addressusepoi;
            private int cmdneeddydpwd;
            private int enableimeilogin;
            private int datetimeformat;
            /**
             * showDeviceExpire is the only boolean here; every other setting is an int code.
             */
            private boolean showDeviceExpire;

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

            public boolean isShowDeviceExpire() {
                return showDeviceExpire;
            }
        }
    }
}
