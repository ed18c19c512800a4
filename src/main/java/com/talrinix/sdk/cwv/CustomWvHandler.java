/*
 * Dispatches a page's command, by method name, to the OpenWebView singleton. Unknown names do
 * nothing. It keeps the position id so that a failed loadWv can be reported against that position.
 * The static helpers pull numbers out of the ids carried in command data.
 */
package com.talrinix.sdk.cwv;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.owv.OpenActivity;
import com.talrinix.sdk.owv.OpenWebView;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.helper.LrHelper;

import org.json.JSONObject;

/**
 * A page's commands for the open web view: loadWv, showWv, hideWv, clearWv and closeWv.
 */
public class CustomWvHandler {
    private final int mPid;

    public CustomWvHandler(int pid) {
        mPid = pid;
    }

    public void handle(Context context, String method, JSONObject data) {
        OpenWebView openWebView = OpenWebView.getInstance();
        if ("loadWv".equals(method)) {
            // A missing data object is treated like an empty url.
            String url = data == null ? "" : data.optString("url");
            if (TextUtils.isEmpty(url)) {
                LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), "loadWv failed, url is empty",
                        CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                return;
            }
            // The web view is created on first load. init and reload both post to the main looper
            // in order, so the creation runs before the load.
            if (!openWebView.inited()) {
                openWebView.init(context);
            }
            openWebView.reload(url);
        } else if ("showWv".equals(method)) {
            Intent intent = new Intent(context, OpenActivity.class);
            // Required by Android when the given context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if ("hideWv".equals(method)) {
            // hideWv finishes the screen but keeps the page, while closeWv also blanks it.
            openWebView.close(false);
        } else if ("clearWv".equals(method)) {
            openWebView.clear();
        } else if ("closeWv".equals(method)) {
            openWebView.close(true);
        }
    }

    /**
     * Ids are written "&lt;pid&gt;_&lt;id&gt;".
     *
     * @return the number before "_" of the value under key; 0 when absent or not a number
     */
    public static int splitPid(JSONObject data, String key) {
        return split(data, key, 0);
    }

    public static int splitPid(JSONObject data) {
        return split(data, "id", 0);
    }

    /**
     * @return the number after "_" of the value under "id"; 0 when absent or not a number
     */
    public static int splitId(JSONObject data) {
        return split(data, "id", 1);
    }

    /**
     * Example: "12_34" gives 12 at index 0 and 34 at index 1, and "12" gives 0 at index 1. An
     * absent key yields "", whose parse fails, so the result is 0.
     */
    private static int split(JSONObject data, String key, int index) {
        if (data == null) {
            return 0;
        }
        String[] parts = data.optString(key).split("_");
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
