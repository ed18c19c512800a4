/*
 * Posts the user fields to the risk endpoint and hands the decoded JSON, or an error string, to
 * the callback. Replies arrive on a WorkExecutor thread, so success and error alike are posted
 * through BTHandler.runOnUiThread. The body is parsed on the worker first, so only the JSONObject
 * crosses to the UI thread.
 */
package com.talrinix.sdk.utils.helper;

import com.talrinix.sdk.BTRiskConfigCallback;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.constant.Constants;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import org.json.JSONObject;

/**
 * Asks the SDK server for the risk config; the callback hears the answer on the UI thread.
 */
public class RiskConfigHelper {

    public static void config(final BTRiskConfigCallback callback) {
        try {
            Request.post(Constants.RISK, RequestBuilder.buildRiskRequest(), new Request.OnRequestCallback() {
                @Override
                public void onRequestSuccess(Response response) {
                    try {
                        if (response.code() != 200) {
                            // A non-200 code skips parsing; the finally still closes the response.
                            onError(callback, "risk config response code: " + response.code());
                            return;
                        }
                        // Parsed before the finally closes the response. json is final so the
                        // posted Runnable can capture it.
                        final JSONObject json = new JSONObject(new String(
                                ConfigurationHelper.checkResponse(response), Constants.UTF_8));
                        BTHandler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(json);
                            }
                        });
                    } catch (Exception e) {
                        // A body that is not a JSON object, for example, lands here.
                        onError(callback, "risk config exception: " + e);
                    } finally {
                        IOUtil.closeQuietly(response);
                    }
                }

                @Override
                public void onRequestFailed(String error) {
                    onError(callback, error);
                }
            });
        } catch (Exception e) {
            // The body could not be built; this error still reaches the callback through the same
            // UI-thread path.
            onError(callback, e.toString());
        }
    }

    /**
     * Every error path in this class goes through here, so callback.onError is only ever called
     * from a posted Runnable.
     */
    private static void onError(final BTRiskConfigCallback callback, final String error) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
