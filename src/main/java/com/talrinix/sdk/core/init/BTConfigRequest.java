/*
 * Fetches the SDK configuration for an app key and turns the outcome into a call on one shared
 * listener. requestConfig hands an InitRequestCallback to ConfigurationHelper. That callback
 * checks the status code, decodes the body as UTF-8, parses it into a Config and classifies it. A
 * parsed config is cached in memory under "Config" and reported as success. When positions, the
 * user UUID or endcard resources are missing, that success carries a non-null cause string. A
 * transport failure, a non-200 status, an empty body or a parse exception goes to onError instead.
 */
package com.talrinix.sdk.core.init;

import android.text.TextUtils;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.constant.Constants;
import com.talrinix.sdk.utils.helper.ConfigurationHelper;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import java.util.ArrayList;
import java.util.List;

public enum BTConfigRequest {
    INSTANCE;

    private static final String TAG = BTConfigRequest.class.getSimpleName();
    /**
     * One listener is shared by every request on this enum singleton. Setting it again replaces
     * the previous one, and results that arrive while it is null are dropped.
     */
    private ConfigRequestCallback mCallback;

    public void setCallback(ConfigRequestCallback callback) {
        this.mCallback = callback;
    }

    public void requestConfig(String appKey) {
        try {
            ConfigurationHelper.getConfiguration(appKey, new InitRequestCallback());
        } catch (Exception e) {
            // An exception thrown while starting the request is reported to the listener as an
            // internal error first, then sent to the SDK exception reporter.
            onError("Init Unknown Internal Error");
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(),
                    CodeAttributes.getMethodName());
        }
    }

    private class InitRequestCallback implements Request.OnRequestCallback {

        @Override
        public void onRequestSuccess(Response response) {
            try {
                int code = response.code();
                // Any status other than 200, including other 2xx codes, counts as a server error,
                // and no body is read.
                if (code != 200) {
                    DeveloperLog.LogE(TAG, "request config response code not 200 : " + code);
                    onError("Init Server Error");
                    return;
                }
                // If checkResponse or the later formatConfig throws, control lands in the catch
                // below and the result is reported as a server error.
                String configData = new String(ConfigurationHelper.checkResponse(response),
                        Constants.UTF_8);
                if(!TextUtils.isEmpty(configData)) {
                    DeveloperLog.LogD(TAG, "config response: " + configData);
                    //Parses the response data into a Config entity
                    Config config = ConfigurationHelper.formatConfig(configData);

                    //It is used to determine whether the current parameter returned by the server is abnormal
                    String cause = null;

                    //When there is no placement, the user was debarred
                    if (config.getPos() == null) {
                        // The checks run in order and only the first failing one sets the cause.
                        // For example, a config with no positions reports "User was debarred" even
                        // when its UUID is also empty.
                        cause = "User was debarred";
                    } else if (config.getUser() == null || TextUtils.isEmpty(config.getUser().getUuid())) {
                        //When the UUID is empty exception
                        cause = "UUID empty";
                    } else if (!checkEndcard(config)) {
                        cause = "Resource Config empty";
                    }
                    // A config with a cause is still cached and delivered through onSuccess; the
                    // cause string is what tells the caller it is not usable.
                    onSuccess(config, cause);
                } else {
                    DeveloperLog.LogE(TAG, "request config response data is null: " + configData);
                    onError("Init Server Error");
                }
            } catch (Exception ex) {
                DeveloperLog.LogE(TAG, "request config exception:" + ex);
                onError("Init Server Error");
            } finally {
                // The response is closed on every path, including the early return for a bad
                // status code.
                IOUtil.closeQuietly(response);
            }
        }

        @Override
        public void onRequestFailed(String error) {
            LrHelper.reportSdkException(null, error, CodeAttributes.getFileName(), CodeAttributes
                    .getMethodName());
            DeveloperLog.LogE(TAG, "request config error:" + error);
            onError("Init Server Error");
        }
    }

    /**
     * cause is null only when all three checks above passed.
     */
    private void onSuccess(Config config, String cause) {
        //Cache configuration parameters in memory
        DataCache.getInstance().setMEM("Config", config);
        if (null != mCallback) {
            mCallback.onRequestSuccess(cause);
        }
    }

    private void onError(String error) {
        if (null != mCallback) {
            mCallback.onRequestError(error);
        }
    }

    /**
     * Check that the endcard resources are present
     *
     * @param config config for {@link Config}
     * @return false if positions with endcard type 0 have an endcard id but no endcard resources exist
     */
    private static boolean checkEndcard(Config config) {
        //posArray collects the endcard ids of positions whose endcard type is 0
        boolean status = true;
        // Example: positions {ecType 0, ecid 5} and {ecType 1, ecid 7} collect [5]; then a null or
        // empty getEcs() makes the check return false. If no position has type 0 with a positive
        // id, the list stays empty and the result is true whatever getEcs() holds. A null or empty
        // position list also returns true.
        List<Integer> posArray = null;
        if (config.getPos() != null && !config.getPos().isEmpty()) {
            posArray = new ArrayList<>();
            for (Pos pos : config.getPos()) {
                if (pos.getEcType() == 0
                        && pos.getEcid() > 0) {
                    posArray.add(pos.getEcid());
                }
            }
            //Check whether the endcard resources exist
            if (!posArray.isEmpty()
                    && (config.getEcs() == null || config.getEcs().isEmpty())) {
                status = false;
            }
        }
        return status;
    }

    public interface ConfigRequestCallback {
        void onRequestSuccess(String cause);

        void onRequestError(String error);
    }

}
