/*
 * Runs the public start-up sequence. It first runs the configuration stage, and then the position
 * stage only when configuration succeeds with a null cause. Results from both stages are
 * translated into BTInitCallback calls. The class also forwards language and risk-config requests
 * and turns a JSON toast description into a PushToast. isInit reflects the position stage, while
 * isConfiged reflects the configuration stage.
 */
package com.talrinix.sdk.core.init;

import android.content.Context;

import com.talrinix.sdk.BTInitCallback;
import com.talrinix.sdk.BTRiskConfigCallback;
import com.talrinix.sdk.core.BTManager;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.helper.RiskConfigHelper;
import com.talrinix.sdk.view.PushToast;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BTInitImp {
    private static final String TAG = BTInitImp.class.getSimpleName();

    private static String sLang = "en";
    private static long sInitStart = 0L; //SDK Initialization start time
    private static AtomicReference<ToastMessage> toastMsgCache;

    public static void init(final Context context, String appkey, final BTInitCallback callback) {
        sInitStart = System.currentTimeMillis();
        BTConfigurationInit.init(context, appkey, sInitStart, new BTConfigurationInit.BTConfigCallback() {

            @Override
            public void onSuccess(String cause) {
                if (null != callback) {
                    // onConfigSuccess gets 0 for a clean config and 1 when a cause is present. In
                    // the latter case the cause is also passed to onError, so the caller sees both
                    // calls.
                    callback.onConfigSuccess(cause == null ? 0 : 1);
                }

                if (cause == null) {
                    initPosition(context, callback);
                } else if (null != callback) {
                    callback.onError(cause);
                }

                // Runs after every config success, with or without a cause, but not after a config
                // error.
                BTManager.checkTokenStatus();
            }

            @Override
            public void onError(String error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }
        });
    }

    private static void initPosition(Context context, final BTInitCallback callback) {
        // The same start time is passed on, so both stages measure their duration from one point.
        BTPositionInit.init(context, sInitStart, new BTPositionInit.BTPositionCallback() {
            @Override
            public void onSuccess() {
                if (null != callback) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Both this class and BTConfigurationInit keep their own copy of the language; this setter
     * updates both.
     */
    public static void setAppLanguage(String language) {
        sLang = language;
        BTConfigurationInit.setAppLanguage(language);
    }

    public static String getAppLanguage() {
        return sLang;
    }

    public static void riskConfig(BTRiskConfigCallback callback) {
        RiskConfigHelper.config(callback);
    }

    public static void toastMessage(Context context, final String msg, int duration) {
        if (context == null) {
            return;
        }

        DeveloperLog.LogD("BTManager", String.format("toastMessage %s start", msg));
        PushToast.ToastInfo toastInfo = buildToastInfo(msg);
        if (toastInfo == null) {
            return;
        }

        // Any positive duration becomes 1, and zero or a negative value becomes 0; for example,
        // 3000 gives 1.
        toastInfo.duration = duration <= 0 ? 0 : 1;
        DeveloperLog.LogD("BTManager", ("type: " + toastInfo.type + ", title: " + toastInfo.title
                + ", body: " + toastInfo.body + ", bgColor: " + toastInfo.bgColor));

        PushToast.show(context, toastInfo);
        DeveloperLog.LogD("BTManager", String.format("toastMessage %s end", msg));
    }

    public static void setToastMessage(String msg, int duration) {
        // The first call creates the holder. Every call then stores the newest message and
        // duration, replacing the previous pair.
        if (toastMsgCache == null) {
            toastMsgCache = new AtomicReference<>(new ToastMessage(msg, duration));
        }
        toastMsgCache.set(new ToastMessage(msg, duration));
    }

    public static boolean isInit() {
        return BTPositionInit.isInit();
    }

    private static PushToast.ToastInfo buildToastInfo(String msg) {
        try {
            // Fields missing from the JSON keep the ToastInfo defaults. Invalid JSON is logged and
            // reported, and null is returned, so toastMessage shows nothing.
            JSONObject jsonObject = new JSONObject(msg);
            PushToast.ToastInfo info = new PushToast.ToastInfo();
            if (jsonObject.has("type")) {
                info.type = jsonObject.optInt("type");
            }
            if (jsonObject.has("title")) {
                info.title = jsonObject.optString("title");
            }
            if (jsonObject.has("body")) {
                info.body = jsonObject.optString("body");
            }
            if (jsonObject.has("imgUri")) {
                info.imgUri = jsonObject.optString("imgUri");
            }
            return info;
        } catch (JSONException e) {
            DeveloperLog.LogD("InitImp", String.format("toastMessage %s exception, %s", msg, e.getLocalizedMessage()));
            LrHelper.reportSdkException(null, e.getLocalizedMessage(), CodeAttributes.getFileName(),
                    CodeAttributes.getMethodName());
            return null;
        }
    }

    public static boolean isConfiged() {
        return BTConfigurationInit.isInit();
    }

    static private class ToastMessage {
        ToastMessage(String msg, int d) {
            this.message = msg;
            this.duration = d;
        }

        String message;
        int duration;
    }
}
