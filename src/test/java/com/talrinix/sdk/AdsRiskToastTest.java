/*
 * Runs the SDK against the test server to check three paths: ads asked for by a position page
 * through its bridge, the risk configuration callback, and toasts built from JSON. The ad test
 * follows one page from ready list to show, failure and release; the risk test swaps in a bad
 * token; the toast test checks view, colour and duration.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.init.BTInitImp;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.ConfigurationHelper;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AdsRiskToastTest extends SdkTestBase {

    @Test
    public void pageShowsAdsUntilReleased() throws Exception {
        init("demo_app");
        // Waits until positions 301 and 302 are loaded before making the page.
        await(() -> PosManager.getInstance().getPosition(301) != null && PosManager.getInstance().getPosition(302) != null);
        BTWebView page = BridgeTest.positionPage(101);
        BTJsBridge bridge = BridgeTest.bridge(page);
        bridge.postMessage("{\"m\":\"jsLoaded\"}");
        List<String> scripts = scripts(page);
        // After jsLoaded the newest script lists both ad types in AD_TYPES order, so the stub
        // reports both as ready.
        assertTrue(scripts.get(scripts.size() - 1).contains(
                "\"type\":\"wv.adReady\",\"srcType\":\"sdk\",\"adType\":[\"interstitial\",\"rewarded\"]"));

        bridge.postMessage("{\"m\":\"showAd\",\"d\":{\"type\":\"rewarded\"}}");
        scripts = scripts(page);
        // Show and close arrive together here, which needs the stub to close the ad right after
        // showing it, with a reward.
        assertTrue(scripts.get(0).contains("\"type\":\"wv.adShow\""));
        assertTrue(scripts.get(1).contains("\"type\":\"wv.adClose\"") && scripts.get(1).contains("\"rewarded\":true"));
        await(() -> events("sdk_ad_show").size() == 1 && events("sdk_ad_close").size() == 1);
        // The ad type reaches the tracking event as its remarks.
        assertEquals("rewarded", events("sdk_ad_close").get(0).getJSONObject("data").getString("remarks"));

        bridge.postMessage("{\"m\":\"showAd\",\"d\":{\"type\":\"banner\"}}");
        // The stub has no banner ad to show, so the page hears wv.adFail.
        assertTrue(scripts(page).get(0).contains("\"type\":\"wv.adFail\""));
        await(() -> events("sdk_ad_fail").size() == 1);

        bridge.release();
        bridge.postMessage("{\"m\":\"showAd\",\"d\":{\"type\":\"interstitial\"}}");
        // After release the bridge sends the page nothing, even for a type that was loaded.
        assertTrue(scripts(page).isEmpty());
    }

    @Test
    public void riskConfigAnswersOnTheUiThread() throws Exception {
        init("demo_app");
        List<String> heard = riskConfig();
        // The success callback runs on the main looper, with the level and blockClick answer from
        // the test server.
        assertEquals("onSuccess(main, {\"level\":1,\"blockClick\":false})", heard.get(0));

        // A wrong token in the cached config makes the server answer 403, which reaches onError.
        DataCache.getInstance().setMEM("Config", ConfigurationHelper.formatConfig("{\"user\":{\"token\":\"wrong\"}}"));
        assertEquals("onError(risk config response code: 403)", riskConfig().get(0));
    }

    private static List<String> riskConfig() {
        List<String> heard = new CopyOnWriteArrayList<>();
        BTInitImp.riskConfig(new BTRiskConfigCallback() {
            @Override
            public void onSuccess(JSONObject config) {
                heard.add("onSuccess(" + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "other")
                        + ", " + config + ")");
            }

            @Override
            public void onError(String error) {
                heard.add("onError(" + error + ")");
            }
        });
        await(() -> !heard.isEmpty());
        return heard;
    }

    @Test
    public void toastShowsTitleAndBodyForItsDuration() {
        // 3500 ms maps to the long duration and 0 to the short one.
        BTInitImp.toastMessage(RuntimeEnvironment.getApplication(), "{\"title\":\"Hello\",\"body\":\"World\"}", 3500);
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        ViewGroup view = (ViewGroup) toast.getView();
        assertEquals("Hello", ((TextView) view.getChildAt(0)).getText().toString());
        assertEquals("World", ((TextView) view.getChildAt(1)).getText().toString());
        // Default background with white text, as its brightness of 50 is not above 128.
        assertEquals(0xFF323232, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) view.getChildAt(0)).getCurrentTextColor());

        BTInitImp.toastMessage(RuntimeEnvironment.getApplication(), "{\"title\":\"Short\"}", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        BTInitImp.toastMessage(RuntimeEnvironment.getApplication(), "not json", 1);
        BTInitImp.toastMessage(null, "{\"title\":\"None\"}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Text that is not JSON and a null context show no toast, so only the first two count.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
