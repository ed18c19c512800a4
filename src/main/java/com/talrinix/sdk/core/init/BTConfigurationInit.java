/*
 * Drives the configuration stage of SDK start-up. It guards against repeated or concurrent runs
 * and prepares shared utilities. On a worker thread it then checks the ban state, caches the app
 * key, resolves a device id and asks BTConfigRequest for the config. Static fields hold state
 * shared across calls: the latest caller's callback and app key, the finished and running flags,
 * and the timestamps used for timing logs and the reported event. Results from the config request
 * are posted to the UI thread. There the flags are updated, a config_success or config_failed
 * event with the elapsed time is reported, and the callback is invoked and then cleared.
 */
package com.talrinix.sdk.core.init;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.ReferrerUtil;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BTConfigurationInit {
    private static final String TAG = BTConfigurationInit.class.getSimpleName();
    /**
     * Only the most recent caller's callback is kept. A second init while a run is in progress
     * replaces it, so the earlier caller receives no result.
     */
    private static BTConfigCallback mCallback;
    private static String mAppKey;
    /**
     * Set true only by a success whose cause is empty; a failure, or a success carrying a cause,
     * leaves it false.
     */
    private static AtomicBoolean hasInit = new AtomicBoolean(false);//Whether the cfg configuration has been initialized
    private static AtomicBoolean isInitRunning = new AtomicBoolean(false);//Whether the cfg configuration is running
    private static long sInitStart = 0L; //SDK Initialization start time
    private static long mDidStart = 0L;

    private static String sLang = "en";
    private static long retries = 0L;

    public static void init(Context context, String appKey, long start, BTConfigCallback callback) {
        // The start time and callback are overwritten before the guards below, so even a call that
        // returns early changes the duration reported for the run in progress.
        sInitStart = start;
        Log.d(TAG, "start init TalriNix sdk");
        mCallback = callback;
        mAppKey = appKey;
        if (hasInit.get()) {
            // Already configured: the new callback gets onSuccess with a null cause, posted to the
            // UI thread, and no new request is made.
            onSuccess(null);
            return;
        }
        //Prevent multiple initializations
        if (isInitRunning.get()) {
            // While a run is in progress the call just returns; the callback stored above receives
            // that run's result.
            return;
        }
        isInitRunning.set(true);
        initUtil(context);
        handle(appKey);
    }

    public static void setAppLanguage(String language) {
        sLang = language;
    }

    public static String getAppLanguage() {
        return sLang;
    }

    public static boolean isInit() {
        return hasInit.get();
    }

    /**
     * Clears both static flags, so the next init performs the whole configuration stage again.
     */
    public void release() {
        isInitRunning.set(false);
        hasInit.set(false);
    }

    public interface BTConfigCallback {
        void onSuccess(String cause);

        void onError(String error);
    }

    private static void initUtil(Context context) {
        BTUtil.init(context);
        DataCache.getInstance().init(context);
        AssetsManager.getInstance().init();
    }

    private static void handle(final String appKey) {
        // Both branches end up submitting the request work to WorkExecutor. The network and
        // device-id steps therefore run off the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            initOnUIThread(appKey);
        } else {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initOnUIThread(appKey);
                }
            });
        }
    }

    private static void initOnUIThread(final String appKey) {
        WorkExecutor.execute(new RequestConfigRunnable(appKey));
    }

    private static void requestConfig(String appKey) {
        // Measures the time from the start of the device-id lookup until the id listener fired.
        DeveloperLog.LogD(TAG, "request config, get did cost: "
                + (System.currentTimeMillis() - mDidStart));
        // The listener on the shared BTConfigRequest singleton is replaced right before each
        // request, so it always routes to this class's onSuccess and onError.
        BTConfigRequest.INSTANCE.setCallback(new BTConfigRequest.ConfigRequestCallback() {
            @Override
            public void onRequestSuccess(String cause) {
                DeveloperLog.LogD(TAG, "request config success, cause: " + cause);
                onSuccess(cause);
            }

            @Override
            public void onRequestError(String error) {
                DeveloperLog.LogE(TAG, "request config failed, error: " + error);
                onError(error);
                LrHelper.reportSdkException(null, error, CodeAttributes.getFileName(), CodeAttributes
                        .getMethodName());
            }
        });
        BTConfigRequest.INSTANCE.requestConfig(appKey);
    }

    private static final String EVENT_CONFIG_SUCCESS = "config_success";
    private static final String EVENT_CONFIG_FAILED = "config_failed";

    private static JSONObject buildInitEvent(String event, String error) {
        try {
            JSONObject params = new JSONObject();
            WebViewUtils.appendEventData(params, "event", event);
            WebViewUtils.appendEventData(params, "tid", "sdk");

            JSONObject dataObject = new JSONObject();
            // dur is the number of milliseconds since sInitStart; for example, a start at 1000 and
            // a current time of 1850 give 850.
            WebViewUtils.appendEventData(dataObject, "dur", System.currentTimeMillis() - sInitStart);
            // For success events the cause is passed in as error, so a config with a cause still
            // carries an "error" entry inside its config_success event.
            if (!TextUtils.isEmpty(error)) {
                WebViewUtils.appendEventData(dataObject, "error", error);
            }
            WebViewUtils.appendEventData(params, "data", dataObject);

            return params;
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes
                    .getMethodName());
            // On failure null is returned, and callers pass that null straight to LrHelper.report.
            return null;
        }
    }

    private static void onSuccess(final String cause) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeveloperLog.LogD(TAG, String.format("sdk config success, cause: %s, cost: %d", cause,
                        (System.currentTimeMillis() - sInitStart)));
                // A success with a non-empty cause leaves hasInit false, so the next init requests
                // the config again.
                hasInit.set(TextUtils.isEmpty(cause));
                isInitRunning.set(false);
                JSONObject eventJson = buildInitEvent(EVENT_CONFIG_SUCCESS, cause);
                LrHelper.report(null, eventJson);

                if (null != mCallback) {
                    mCallback.onSuccess(cause);
                }
                // Clearing the callback after use means a registered callback is not called again
                // by a later result.
                mCallback = null;
            }
        });
    }

    private static void onError(final String error) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeveloperLog.LogD(TAG, String.format("sdk config error: %s, cost: %d", error,
                        (System.currentTimeMillis() - sInitStart)));
                hasInit.set(false);
                isInitRunning.set(false);

                JSONObject eventJson = buildInitEvent(EVENT_CONFIG_FAILED, error);
                LrHelper.report(null, eventJson);

                if (null != mCallback) {
                    mCallback.onError(error);
                }
                mCallback = null;
            }
        });
    }

    private static class RequestConfigRunnable implements Runnable {
        private String appKey;

        private RequestConfigRunnable(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public void run() {
            try {
                //Check whether the SDK is banned from running
                String error = BTUtil.banRun(BTUtil.getApplication(), appKey);
                if (!TextUtils.isEmpty(error)) {   //SDK is disabled from now on
                    onError(error);
                    return;
                }

                ReferrerUtil.getReferrer(BTUtil.getApplication());

                //Cache appKey
                DataCache.getInstance().setMEM("AppKey", appKey);

                //Gets the device ID asynchronously
                mDidStart = System.currentTimeMillis();
                BTDeviceId.get(BTUtil.getApplication(), new BTDeviceId.IdListener() {
                    @Override
                    public void onFinish(String did) {
                        // A missing device id does not stop start-up; the config is requested in
                        // either case, just without a cached AdvertisingId.
                        if (!TextUtils.isEmpty(did)) {
                            DeveloperLog.LogD(TAG, "get device id success, device id: " + did);
                            DataCache.getInstance().set("AdvertisingId", did);
                        } else {
                            DeveloperLog.LogD(TAG, "get device id failed");
                        }
                        requestConfig(appKey);
                    }
                });
            } catch (Exception ex) {
                DeveloperLog.LogE(TAG, "RequestConfigRunnable exception, " + ex.toString());
                // An exception in the synchronous steps above resets the flags through onError and
                // reports the failure to the callback.
                onError("Init Unknown Internal Error");
            }
        }
    }
}
