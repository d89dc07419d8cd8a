package com.lanvevan.tracker.utils;

import java.util.UUID;

/**
 * Unique names for the app's temporary files.
 */
public class IDGenerator {
    /** A random UUID without dashes. */
    public static String getDefaultUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
