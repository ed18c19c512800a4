/*
 * Holds two stores in a single enum instance: a concurrent map for objects that last only while
 * the process lives, and a private preferences file for strings. Until init has run, set drops its
 * value and get returns null.
 */
package com.talrinix.sdk.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory for this process (setMEM) and values kept in SharedPreferences (set).
 */
public enum DataCache {
    INSTANCE;

    private final Map<String, Object> mMem = new ConcurrentHashMap<>();
    private SharedPreferences mPreferences;

    public static DataCache getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences("talrinix_sdk", Context.MODE_PRIVATE);
    }

    public void setMEM(String key, Object value) {
        // ConcurrentHashMap rejects null keys and values, so a null here throws
        // NullPointerException.
        mMem.put(key, value);
    }

    public <T> T getFromMem(String key, Class<T> clazz) {
        Object value = mMem.get(key);
        // Returns null for a missing key or a value of another type, e.g. a String read as Config.
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    public void set(String key, String value) {
        if (mPreferences != null) {
            // apply writes to disk in the background, but get sees the new value at once.
            mPreferences.edit().putString(key, value).apply();
        }
    }

    public String get(String key) {
        return mPreferences == null ? null : mPreferences.getString(key, null);
    }
}
