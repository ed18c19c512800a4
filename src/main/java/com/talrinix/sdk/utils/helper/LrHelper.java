/*
 * report adds user, device and position fields through RequestBuilder and posts the result to the
 * lr endpoint. reportSdkException builds an event describing an internal failure and sends it
 * through report, so both share one endpoint and the same error handling.
 */
package com.talrinix.sdk.utils.helper;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.constant.Constants;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import org.json.JSONObject;

/**
 * Sends events to the SDK server's "lr" endpoint in the background; a failed report is only logged.
 */
public class LrHelper {
    private static final String TAG = LrHelper.class.getSimpleName();

    public static void report(Pos pos, JSONObject event) {
        // A null event is dropped without any request.
        if (event == null) {
            return;
        }
        try {
            Request.post(Constants.LR, RequestBuilder.buildLrRequest(pos, event), new Request.OnRequestCallback() {
                @Override
                public void onRequestSuccess(Response response) {
                    // Any code other than 200 is logged, but the response is closed in every case,
                    // since the callback owns it.
                    if (response.code() != 200) {
                        DeveloperLog.LogE(TAG, "report response code: " + response.code());
                    }
                    IOUtil.closeQuietly(response);
                }

                @Override
                public void onRequestFailed(String error) {
                    DeveloperLog.LogE(TAG, "report failed: " + error);
                }
            });
        } catch (Exception e) {
            // This catches failures while building the body, such as a JSONException, before any
            // request is made.
            DeveloperLog.LogE(TAG, "report failed: " + e);
        }
    }

    public static void reportSdkException(Pos pos, String msg, String fileName, String methodName) {
        try {
            // The event is {"event":"sdk_exception","tid":"sdk","data":{msg,file,method}}, plus
            // pid and crid when pos is not null.
            JSONObject data = new JSONObject();
            data.put("msg", msg);
            // org.json drops a key put with a null value, so a null fileName or methodName is left
            // out of data.
            data.put("file", fileName);
            data.put("method", methodName);
            JSONObject event = new JSONObject();
            event.put("event", "sdk_exception");
            event.put("tid", "sdk");
            event.put("data", data);
            report(pos, event);
        } catch (Exception e) {
            DeveloperLog.LogE(TAG, "reportSdkException failed: " + e);
        }
    }
}
