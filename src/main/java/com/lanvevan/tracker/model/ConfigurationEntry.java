/*
 * Holds the config reply: a code and a record of server-side settings, among them a geocoding key
 * and area, a demo account with its MD5 password, an app link, two login-screen switches and a
 * nested bean of extra switches.
 */
package com.lanvevan.tracker.model;

/**
 * The server's app configuration (method=config): geocoding, demo account and login-screen options.
 */
public class ConfigurationEntry {
    private int code;
    private RecordBean record;

    public int getCode() {
        return code;
    }

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean {
        private String area;
        private String googlegeocodingkey;
        private String demoaccount;
        private String demopwdmd5;
        private String applink;
        /**
         * These two are real booleans, unlike the extra switches below, which arrive as strings
         * and must be compared with "1" rather than tested for truth.
         */
        private boolean showFindpwd;
        private boolean showdemo;
        private ExtraappconfigBean extraappconfig;

        public String getArea() {
            return area;
        }

        public String getGooglegeocodingkey() {
            return googlegeocodingkey;
        }

        public String getDemoaccount() {
            return demoaccount;
        }

        public String getDemopwdmd5() {
            return demopwdmd5;
        }

        public String getApplink() {
            return applink;
        }

        public boolean isShowFindpwd() {
            return showFindpwd;
        }

        public boolean isShowdemo() {
            return showdemo;
        }

        public ExtraappconfigBean getExtraappconfig() {
            return extraappconfig;
        }

        /** Extra switches, sent as "1"/"0" strings. */
        public static class ExtraappconfigBean {
            /**
             * A switch missing from the reply stays null, so "1".equals(value) treats null and "0"
             * alike as off.
             */
            private String loginshowscanbarcode;
            private String sharelocationshortcut;

            public String getLoginshowscanbarcode() {
                return loginshowscanbarcode;
            }

            public String getSharelocationshortcut() {
                return sharelocationshortcut;
            }
        }
    }
}
