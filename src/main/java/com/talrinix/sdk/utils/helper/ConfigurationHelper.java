/*
 * Sends the app-level config request and turns the server's answer into a Config. The body bytes
 * from checkResponse are decoded as UTF-8 text and parsed by formatConfig, which
 * PositionConfigHelper also uses for lazy positions.
 */
package com.talrinix.sdk.utils.helper;

import com.talrinix.sdk.utils.constant.Constants;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationHelper {

    public static void getConfiguration(String appKey, Request.OnRequestCallback callback) throws JSONException {
        // The callback runs on a WorkExecutor thread; only building the body can throw here.
        Request.post(Constants.CONFIG, RequestBuilder.buildConfigRequest(appKey), callback);
    }

    /**
     * @return the body of the answer, empty when it has none
     */
    public static byte[] checkResponse(Response response) {
        byte[] body = response.body();
        return body == null ? new byte[0] : body;
    }

    public static Config formatConfig(String data) throws JSONException {
        // Throws JSONException for text that is not a JSON object, such as the "" an empty body
        // gives.
        return new Config(new JSONObject(data));
    }
}
