/*
 * Looks up and caches the package name of the installer of this app.
 */
package com.talrinix.sdk.utils;

import android.content.Context;

/**
 * The app's install source, kept for the config request.
 */
public class ReferrerUtil {
    private static String sReferrer;

    public static String getReferrer(Context context) {
        // A null result or a failure leaves sReferrer null, so the lookup is tried again on the
        // next call.
        if (sReferrer == null && context != null) {
            try {
                sReferrer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            } catch (Exception e) {
                DeveloperLog.LogD("ReferrerUtil", e);
            }
        }
        return sReferrer;
    }
}
