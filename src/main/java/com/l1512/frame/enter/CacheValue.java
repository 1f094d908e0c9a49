package com.l1512.frame.enter;

import java.util.HashMap;

/**
 * In-memory values handed from one screen to another; each is read once.
 */
public class CacheValue {
    private static final HashMap<String, Object> values = new HashMap<String, Object>();

    public static synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Returns the value stored under key and removes it; null if none.
     */
    public static synchronized Object consume(String key) {
        return values.remove(key);
    }
}
