package com.talrinix.sdk.utils;

import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewUtils {

    public static void appendEventData(JSONObject json, String key, Object value) throws JSONException {
        json.put(key, value);
    }

    /**
     * A call of the page's event function with one JSON event.
     */
    public static String buildScript(JSONObject json) {
        return "window.sdkEvent && window.sdkEvent(" + json + ");";
    }

    /**
     * Runs the script in the page on the UI thread; a null view or an empty script does nothing.
     */
    public static void sendEvent(final WebView webView, final String script) {
        if (webView == null || TextUtils.isEmpty(script)) {
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
