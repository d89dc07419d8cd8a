package com.lanvevan.tracker.model;

/**
 * One page of a device's stored positions (playback): record is a string of ';'-separated
 * points "lng,lat,time,speed,course", time in epoch milliseconds; a page holds at most 1000.
 */
public class PlayBackEntry {
    private int code;
    private String record;

    public String getRecord() {
        return record;
    }
}
