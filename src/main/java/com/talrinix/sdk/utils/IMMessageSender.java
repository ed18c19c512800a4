package com.talrinix.sdk.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a page's "im" message to the app as a broadcast to its own package.
 */
public class IMMessageSender {
    public static final String ACTION = "com.talrinix.sdk.action.IM_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    public static void onMessage(String message) {
        Context context = BTUtil.getApplication();
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
