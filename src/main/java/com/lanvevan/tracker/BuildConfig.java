package com.lanvevan.tracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.swd.tracker";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "G";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "2.1.7";
}
