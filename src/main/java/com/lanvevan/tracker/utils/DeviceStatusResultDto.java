/*
 * Holds one device's decoded status fields as public values, filled field by field; the
 * external-power text is set through its setter.
 */
package com.lanvevan.tracker.utils;

/**
 * A device's status word, as DeviceUtil.analyzerStatus reads it.
 */
public class DeviceStatusResultDto {
    public boolean isLocated;
    public int battery;
    public int gsm;
    public int chargeStatus;
    public int relayStatus;
    public int defenceStatus;
    public int accStatus;
    private String externalPower;

    public void setExternalPower(String externalPower) {
        this.externalPower = externalPower;
    }
}
