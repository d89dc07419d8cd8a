package com.lanvevan.tracker.model;

import java.io.Serializable;

/**
 * One SIM card (searchSimCard2, getSimCardInfo, getSimCardInfo2). getSimCardInfo names the
 * number and the package cardno and pkgname, the newer calls msisdn and packagename; the record
 * carries both, each screen reads the names of the call it makes.
 */
public class SimCardEntry {
    private int code;
    private RecordBean record;

    public RecordBean getRecord() {
        return record;
    }

    public static class RecordBean implements Serializable {
        private long id;
        private String msisdn;
        private String cardno;
        private String iccid;
        private String packagename;
        private String pkgname;
        /** Constants.SIM_STATUS */
        private int cardstatus;
        private String deviceimei;
        /** Flow of the package per month, used and left this month, in MB. */
        private double packageflow;
        private double usedflow;
        private double remainderflow;
        /** Times in ms; 0 = not yet. */
        private long factorytime;
        private long activetime;
        private long expiretime;
        private String apn;
        private String remark;

        public long getId() {
            return id;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getCardno() {
            return cardno;
        }

        public String getIccid() {
            return iccid;
        }

        public String getPackagename() {
            return packagename;
        }

        public String getPkgname() {
            return pkgname;
        }

        public int getCardstatus() {
            return cardstatus;
        }

        public String getDeviceimei() {
            return deviceimei;
        }

        public double getPackageflow() {
            return packageflow;
        }

        public double getUsedflow() {
            return usedflow;
        }

        public double getRemainderflow() {
            return remainderflow;
        }

        public long getFactorytime() {
            return factorytime;
        }

        public long getActivetime() {
            return activetime;
        }

        public long getExpiretime() {
            return expiretime;
        }

        public String getApn() {
            return apn;
        }

        public String getRemark() {
            return remark;
        }
    }
}
