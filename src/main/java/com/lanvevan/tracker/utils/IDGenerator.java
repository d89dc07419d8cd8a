package com.lanvevan.tracker.utils;

import java.util.UUID;

/**
 * Unique names, such as those of the temporary picture files.
 */
public class IDGenerator {
    /** A random UUID without dashes, e.g. "3f2a...9c" (32 hex digits). */
    public static String getDefaultUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
