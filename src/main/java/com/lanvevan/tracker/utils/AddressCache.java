/*
 * Remembers looked-up addresses by coordinate text in one shared map, locked for get and put since
 * a get also reorders it.
 */
package com.lanvevan.tracker.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Addresses already looked up, by "lat,lng"; the oldest go once it holds 500.
 */
public class AddressCache {
    private static final int MAX = 500;
    private static final Map<String, String> CACHE = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Checked after each put: the 501st entry drops the least recently read or written
            // one.
            return size() > MAX;
        }
    };

    public static synchronized String get(String latlng) {
        return CACHE.get(latlng);
    }

    public static synchronized void put(String latlng, String address) {
        CACHE.put(latlng, address);
    }
}
