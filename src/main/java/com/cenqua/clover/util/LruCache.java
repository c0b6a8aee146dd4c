package com.cenqua.clover.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most max entries that drops the least recently used one to make room.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private final int max;

    public LruCache(int max) {
        super(16, 0.75f, true);
        this.max = max;
    }

    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > max;
    }
}
