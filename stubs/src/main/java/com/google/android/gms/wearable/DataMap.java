// Stand-in for Google Play services' Wear Data Layer DataMap (play-services-wearable): a map of
// named values carried in a data item. Like the real one, a missing key reads as 0, false or null,
// or as the default given.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps each value in a HashMap under its key, and a getter returns it only when it has the
 * getter's type; otherwise it gives 0, false, null or the default, so a value put with putInt
 * reads as 0 through getLong.
 */
public class DataMap {

    private final HashMap<String, Object> mMap = new HashMap<>();

    public void putAll(DataMap dataMap) {
        mMap.putAll(dataMap.mMap);
    }

    public void putLong(String key, long value) {
        mMap.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = mMap.get(key);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putStringArray(String key, String[] value) {
        mMap.put(key, value);
    }

    public String[] getStringArray(String key) {
        Object value = mMap.get(key);
        return value instanceof String[] ? (String[]) value : null;
    }

    public void putAsset(String key, Asset value) {
        mMap.put(key, value);
    }

    public Asset getAsset(String key) {
        Object value = mMap.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        mMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = mMap.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }
}
