/*
 * Opens a position's link and fires its tracker. handle builds a view intent for the stored
 * position id and passes it to open, which GpHandler also calls directly. open sends the tracker
 * request in the background and falls back to a view of the fallback URL when no activity resolves
 * the intent. If starting the activity fails, it reports the failure for the position through
 * LrHelper.
 */
package com.talrinix.sdk.utils.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.request.network.Request;

/**
 * Opens a position's link: the deep link where an app resolves it, else the landing page.
 */
public class ApkHandler {
    /**
     * Position id whose Pos is looked up when a failed start is reported; setPositionId lets one
     * handler serve another position.
     */
    private int mPid;

    public ApkHandler(int pid) {
        mPid = pid;
    }

    public void setPositionId(int pid) {
        mPid = pid;
    }

    public void handle(String landUrl, String trackerUrl, String uri) {
        open(mPid, viewIntent(uri), landUrl, trackerUrl);
    }

    public static Intent viewIntent(String uri) {
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Fires the tracker, then starts intent where an app resolves it, else a view of fallbackUrl.
     */
    public static void open(int pid, Intent intent, String fallbackUrl, String trackerUrl) {
        fireTracker(trackerUrl);
        Context context = BTUtil.getApplication();
        // For example, a deep link that no installed app handles resolves to null here, so the
        // landing page is opened instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = viewIntent(fallbackUrl);
        }
        try {
            // If even the fallback has no handler, startActivity throws and the failure is
            // reported below.
            context.startActivity(intent);
        } catch (Exception e) {
            // The stack is read inside open, so the report names ApkHandler.java and "open".
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(pid), e.toString(),
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    private static void fireTracker(final String trackerUrl) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null body makes call send a GET. The reply is closed unread, and any
                    // failure, including a null or malformed URL, is only logged.
                    IOUtil.closeQuietly(Request.call(trackerUrl, null));
                } catch (Exception e) {
                    DeveloperLog.LogE("ApkHandler", "tracker failed: " + e);
                }
            }
        });
    }
}
