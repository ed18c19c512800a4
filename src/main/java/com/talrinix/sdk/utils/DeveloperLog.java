/*
 * Thin wrappers over android.util.Log at debug and error level; the forms without a tag log under
 * the shared TAG, the others under the tag passed in.
 */
package com.talrinix.sdk.utils;

import android.util.Log;

public class DeveloperLog {
    private static final String TAG = "TalriNix";

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogD(String tag, Throwable e) {
        Log.d(tag, e.toString(), e);
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }
}
