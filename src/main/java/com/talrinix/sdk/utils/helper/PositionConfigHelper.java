/*
 * Posts the lazy position ids with the user fields and parses a 200 answer into a Config for the
 * callback. Failures from building the body, the network, a non-200 code or bad JSON reach onError
 * as a string.
 */
package com.talrinix.sdk.utils.helper;

import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.constant.Constants;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import java.util.Collection;

/**
 * Asks the SDK server for the config of the lazy positions; answers on a background thread.
 */
public class PositionConfigHelper {

    public static void config(Collection<Integer> posIds, final PosConfigCallback callback) {
        try {
            // Both callback methods run on a WorkExecutor thread, except the onError at the
            // bottom, which runs on the caller's thread.
            Request.post(Constants.LAZY, RequestBuilder.buildLazyRequest(posIds), new Request.OnRequestCallback() {
                @Override
                public void onRequestSuccess(Response response) {
                    try {
                        if (response.code() != 200) {
                            callback.onError("lazy config response code: " + response.code());
                            // The return still runs the finally, so the response is closed on this
                            // path too.
                            return;
                        }
                        // An empty body becomes "", which formatConfig rejects, and the catch
                        // reports it.
                        String data = new String(ConfigurationHelper.checkResponse(response), Constants.UTF_8);
                        callback.onConfig(ConfigurationHelper.formatConfig(data));
                    } catch (Exception e) {
                        callback.onError("lazy config exception: " + e);
                    } finally {
                        IOUtil.closeQuietly(response);
                    }
                }

                @Override
                public void onRequestFailed(String error) {
                    callback.onError(error);
                }
            });
        } catch (Exception e) {
            // The body could not be built, so no request was sent, and onError runs on the
            // caller's thread.
            callback.onError(e.toString());
        }
    }

    public interface PosConfigCallback {
        void onConfig(Config config);

        void onError(String error);
    }
}
