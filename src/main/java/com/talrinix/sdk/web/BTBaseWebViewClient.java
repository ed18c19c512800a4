/*
 * Decides per navigation whether the web view loads the URL itself: http, https and file load in
 * place, while every other scheme is handed to the system as a view intent.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.helper.LrHelper;

/**
 * Keeps http(s) and file pages in the view; any other scheme goes to the app that views it.
 */
public class BTBaseWebViewClient extends WebViewClient {
    private final Context mContext;

    public BTBaseWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
            return false;
        }
        try {
            // NEW_TASK lets the activity start from a context that may not be an activity.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
        // True even when no app took the intent, so the view never tries the unknown scheme
        // itself.
        return true;
    }
}
