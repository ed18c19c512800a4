package com.talrinix.sdk.utils.device;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.talrinix.sdk.utils.BTUtil;

public class DeviceUtil {

    /**
     * @return the package of the app that opens http links by default, or null when there is
     * none or the user has not chosen one
     */
    public static String getDefaultWebView() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = BTUtil.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }
}
