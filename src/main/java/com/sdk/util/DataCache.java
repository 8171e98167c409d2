/*
 * Stores values by string key in a process-wide singleton backed by a WeakHashMap, so an entry
 * lasts only while its key object is still reachable elsewhere; get, put and remove all act on
 * that map.
 */
package com.sdk.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class DataCache {
    private static DataCache instance;
    private static int cacheLimit = 50 * 1000;
    private static byte[] lock = new byte[0];

    private WeakHashMap<String, Object> weakCache;
    private Map<String, Object> strongCache;

    private DataCache() {
        weakCache = new WeakHashMap<>();
        strongCache = new HashMap<>();
    }
    public static DataCache getInstance() {
        if (DataCache.instance==null){
            DataCache.instance = new DataCache();
        }
        return DataCache.instance;
    }

    public Object get(String k){
        Object v = null;
        // A missing key gives null.
        if (this.weakCache.containsKey(k)){
            v = this.weakCache.get(k);
        }
        return v;
    }

    public void put(String k, Object v){
        this.weakCache.put(k,v);
    }

    public void remove(String k) {
        this.weakCache.remove(k);
    }
}
