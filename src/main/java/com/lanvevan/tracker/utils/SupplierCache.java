/*
 * Holds one ServerInfoEntry per customer id for the whole process; both methods lock the class, so
 * threads can share the map.
 */
package com.lanvevan.tracker.utils;

import com.lanvevan.tracker.model.ServerInfoEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * The supplier of each customer, once asked.
 */
public class SupplierCache {
    private static final Map<Long, ServerInfoEntry> CACHE = new HashMap<>();

    public static synchronized ServerInfoEntry get(long customerId) {
        // Null when nothing was put for this id.
        return CACHE.get(customerId);
    }

    public static synchronized void put(long customerId, ServerInfoEntry entry) {
        CACHE.put(customerId, entry);
    }
}
