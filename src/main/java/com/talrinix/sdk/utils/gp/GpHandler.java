package com.talrinix.sdk.utils.gp;

import com.talrinix.sdk.utils.apk.ApkHandler;

/**
 * Opens a package's store page: in the Play Store app where it is installed, else on the web.
 */
public class GpHandler {

    public void handle(int pid, String pkgName, String trackerUrl) {
        ApkHandler.open(pid, ApkHandler.viewIntent("market://details?id=" + pkgName)
                        .setPackage("com.android.vending"),
                "https://play.google.com/store/apps/details?id=" + pkgName, trackerUrl);
    }
}
