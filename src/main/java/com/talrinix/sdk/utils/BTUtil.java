package com.talrinix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

public class BTUtil {
    private static Context sApplication;

    public static void init(Context context) {
        sApplication = context.getApplicationContext();
    }

    public static Context getApplication() {
        return sApplication;
    }

    /**
     * @return the reason the SDK may not run, or null when it may
     */
    public static String banRun(Context context, String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            return "Init Failed: appKey is empty";
        }
        return null;
    }
}
