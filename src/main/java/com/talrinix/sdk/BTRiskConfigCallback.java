/*
 * Delivers a risk config request's result: the config JSON, or an error message.
 */
package com.talrinix.sdk;

import org.json.JSONObject;

public interface BTRiskConfigCallback {
    void onSuccess(JSONObject config);

    void onError(String error);
}
