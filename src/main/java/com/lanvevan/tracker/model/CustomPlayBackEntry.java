/*
 * Holds one playback point as mutable fields: coordinates, speed, time and course. Each is set one
 * by one while a record is parsed and read back during playback.
 */
package com.lanvevan.tracker.model;

/**
 * One played point, parsed from a PlayBackEntry record; hangxiang is the course in degrees.
 */
public class CustomPlayBackEntry {
    private double lng;
    private double lat;
    private double speed;
    private long time;
    /**
     * The course is a whole number, so a caller holding a fractional course must cast it, which
     * truncates toward zero: 359.7 becomes 359.
     */
    private int hangxiang;

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getHangxiang() {
        return hangxiang;
    }

    public void setHangxiang(int hangxiang) {
        this.hangxiang = hangxiang;
    }
}
