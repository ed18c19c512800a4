/*
 * Posts, delays and cancels work on the main thread through one Handler on the main looper, shared
 * by every caller; posted work runs in order.
 */
package com.talrinix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class BTHandler {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        sHandler.postDelayed(runnable, delayMillis);
    }

    public static void remove(Runnable runnable) {
        sHandler.removeCallbacks(runnable);
    }
}
