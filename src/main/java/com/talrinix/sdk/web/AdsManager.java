/*
 * Loads every ad type at construction, shows one on request and reports each step to the page as a
 * script, plus a tracking event for show, close and failure. All reports go through onAdEvent,
 * which does nothing once release has set the volatile flag, so a release on another thread stops
 * later callbacks.
 */
package com.talrinix.sdk.web;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.stubs.StubAdNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the ad network's ads for a page and tells the page about them through sendAdEvent.
 */
public abstract class AdsManager {
    private static final String[] AD_TYPES = {"interstitial", StubAdNetwork.REWARDED};

    private volatile boolean mReleased;

    public AdsManager() {
        for (String type : AD_TYPES) {
            StubAdNetwork.load(type);
        }
    }

    /**
     * Shows an ad of data.type; the page hears wv.adShow and wv.adClose, or wv.adFail when none
     * is ready.
     */
    public void showAd(JSONObject data) {
        final String type = data == null ? "" : data.optString("type");
        boolean shown = StubAdNetwork.show(type, new StubAdNetwork.ShowListener() {
            @Override
            public void onShown() {
                onAdEvent("wv.adShow", type, "sdk_ad_show", null);
            }

            @Override
            public void onClosed(boolean rewarded) {
                // Loading the same type again after close lets a later showAd find one ready.
                onAdEvent("wv.adClose", type, "sdk_ad_close", rewarded);
                StubAdNetwork.load(type);
            }
        });
        // False from show means nothing could be shown, and the page hears wv.adFail at once.
        if (!shown) {
            onAdEvent("wv.adFail", type, "sdk_ad_fail", null);
        }
    }

    /**
     * Tells the page which ad types are ready.
     */
    public void checkAdsReady() {
        JSONArray ready = new JSONArray();
        for (String type : AD_TYPES) {
            if (StubAdNetwork.isReady(type)) {
                ready.put(type);
            }
        }
        // The ready list itself is sent as adType, and the null track means no tracking event.
        onAdEvent("wv.adReady", ready, null, null);
    }

    /**
     * No ad event reaches the page after this.
     */
    public void release() {
        mReleased = true;
    }

    private void onAdEvent(String event, Object adType, String track, Boolean rewarded) {
        if (mReleased) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("type", event);
            json.put("srcType", "sdk");
            json.put("adType", adType);
            // org.json drops a key put with a null value, so rewarded appears only on wv.adClose.
            json.put("rewarded", rewarded);
            sendAdEvent(WebViewUtils.buildScript(json));
            if (track != null) {
                // The ad type becomes the track's remark.
                sendAdTrack(track, String.valueOf(adType));
            }
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    abstract void sendAdEvent(String event);

    public abstract void sendAdTrack(String event, String remark);
}
