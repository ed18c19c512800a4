/*
 * Drives a position page's JavaScript bridge under Robolectric against the test server after init.
 * Each test posts JSON messages of the form m plus d, as the page would, and checks the scripts
 * sent back, tracking events, started intents, broadcasts and touch handling. positionPage and
 * bridge are shared with other tests to make a page and reach the object it exposes as sdk.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.IMMessageSender;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class BridgeTest extends SdkTestBase {
    private Application mApp;
    private BTWebView mWebView;
    private BTJsBridge mBridge;

    /**
     * After init, a position page for 101 set up as the app sets one up.
     */
    @Before
    public void initWithPositionPage() {
        init("demo_app");
        // Position 302 must be loaded, since the page's wv.posReady script is expected to name it.
        await(() -> PosManager.getInstance().getPosition(302) != null);
        mApp = RuntimeEnvironment.getApplication();
        mWebView = positionPage(101);
        mBridge = bridge(mWebView);
    }

    static BTWebView positionPage(int pid) {
        BTWebView webView = new BTWebView(RuntimeEnvironment.getApplication());
        // The pos type lets messages aimed at pos pages find this view.
        webView.setType("pos");
        new BTJsBridge().injectJavaScriptAndPosition(pid, 0, webView);
        return webView;
    }

    static BTJsBridge bridge(WebView webView) {
        // Fetches the object the bridge registered under the name sdk.
        return (BTJsBridge) shadowOf(webView).getJavascriptInterface("sdk");
    }

    @Test
    public void jsLoadedInitsThePageAndSendsTheShowAskedBefore() throws Exception {
        // The show is reported before the page has loaded its script, so it must be held and sent
        // after jsLoaded, counted once as sdk_pos_impr_later.
        mBridge.reportShowEvent(PosManager.getInstance().getPosition(101), "pos_impr");
        mBridge.postMessage("{\"m\":\"jsLoaded\"}");

        String scripts = String.join("\n", scripts(mWebView));
        assertTrue(scripts.contains("\"type\":\"wv.init\"") && scripts.contains("{\"theme\":\"dark\"}"));
        assertTrue(scripts.contains("\"type\":\"wv.posReady\"") && scripts.contains("\"id\":302"));
        assertTrue(scripts.contains("\"type\":\"wv.show\""));
        await(() -> events("sdk_pos_init").size() == 1 && events("pos_impr").size() == 1);
        assertEquals(101, events("sdk_pos_init").get(0).getInt("pid"));
        assertEquals(1, events("sdk_pos_impr_later").size());
    }

    @Test
    public void trackEventsCarryTheBridgePositionUnlessTheyNameOne() throws Exception {
        mBridge.postMessage("{\"m\":\"sendTrackEvent\",\"d\":{\"event\":\"own_track\"}}");
        mBridge.postMessage("{\"m\":\"sendTrackEvent\",\"d\":{\"event\":\"named_track\",\"pos\":\"102_0\"}}");

        await(() -> events("own_track").size() == 1 && events("named_track").size() == 1);
        // A track without pos gets the bridge's pid 101; one that names 102_0 carries no pid.
        assertEquals(101, events("own_track").get(0).getInt("pid"));
        assertFalse(events("named_track").get(0).has("pid"));
    }

    @Test
    public void messagesReachTheirTargets() {
        BTWebView other = positionPage(102);
        BTWebView ec = EcWebView.getInstance().getEcWeb(201);

        // Star reaches every view but the sender itself.
        assertEquals(Arrays.asList(false, true, true), post("*", 0, mWebView, other, ec));
        assertEquals(Arrays.asList(false, true), post("ec", 0, other, ec));
        // With targetId 0 or 102 alike, pos reaches the other position page and not the endcard.
        assertEquals(Arrays.asList(true, false), post("pos", 0, other, ec));
        assertEquals(Arrays.asList(true, false), post("pos", 102, other, ec));
        // im reaches no web view; the message goes out as a broadcast limited to the app's own
        // package.
        assertEquals(Arrays.asList(false, false), post("im", 0, other, ec));
        Intent im = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals(mApp.getPackageName(), im.getPackage());
        assertEquals("{\"text\":\"hi\"}", im.getStringExtra(IMMessageSender.EXTRA_MESSAGE));
    }

    /**
     * @return for each view, whether the page's message reached it
     */
    private List<Boolean> post(String target, int targetId, WebView... views) {
        List<String> before = new ArrayList<>();
        for (WebView view : views) {
            before.add(shadowOf(view).getLastEvaluatedJavascript());
        }
        mBridge.postMessage(String.format("{\"m\":\"postMessage\",\"d\":{\"target\":\"%s\",\"targetId\":%d,"
                + "\"message\":{\"text\":\"hi\"}}}", target, targetId));
        // Runs the script evaluations posted to the main looper before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> reached = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            // Compared by reference, so any new evaluation counts as reaching the view even if its
            // text matches the last one.
            reached.add(shadowOf(views[i]).getLastEvaluatedJavascript() != before.get(i));
        }
        return reached;
    }

    @Test
    public void linksOpenTheirViewsAndFireTrackers() {
        String tracker = server.address() + "files/track/";
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.app";
        app.activityInfo.name = "DeepLinkActivity";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://deep/a")), app);

        mBridge.openBrowser("https://land.example/plain");
        assertEquals("https://land.example/plain", nextStarted());
        mBridge.openBrowser("https://land.example/a", tracker + "a", "app://deep/a");
        assertEquals("app://deep/a", nextStarted());
        mBridge.postMessage("{\"m\":\"openBrowser\",\"d\":{\"url\":\"app://deep/b\",\"param\":{\"landUrl\":"
                + "\"https://land.example/b\",\"trackerUrl\":\"" + tracker + "b\"}}}");
        assertEquals("https://land.example/b", nextStarted());
        mBridge.openGp("com.example.game", tracker + "gp");
        // A Play package opens as the store's web details URL.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", nextStarted());
        // Each open hits its tracker on the test server.
        await(() -> server.received("files").containsAll(Arrays.asList(
                "files/track/a", "files/track/b", "files/track/gp")));

        mBridge.openBrowser("");
        mBridge.openGp("", tracker + "none");
        // An empty URL or package starts nothing, and each is reported as an exception.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        await(() -> events("sdk_exception").size() == 2);
    }

    private String nextStarted() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Every opened link must be a view intent in a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent.getDataString();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void interceptAreasPassOnlyTapsInsideAndReportEndcardTaps() throws Exception {
        BTWebView ec = EcWebView.getInstance().getEcWeb(201);
        BTJsBridge ecBridge = bridge(ec);
        List<Integer> passed = new ArrayList<>();
        ec.setOnTouchListener((v, event) -> passed.add(event.getAction()));
        // CSS left 10, top 10, 50 x 20 is 20..120 x 20..60 on this density-2 screen
        ecBridge.postMessage("{\"m\":\"setInterceptAreas\",\"d\":{\"rects\":"
                + "[{\"left\":10,\"top\":10,\"width\":50,\"height\":20}]}}");

        // x 130 lies right of the 120 edge, so this down is kept from the listener.
        touch(ec, MotionEvent.ACTION_DOWN, 130, 40);
        touch(ec, MotionEvent.ACTION_DOWN, 110, 50);
        touch(ec, MotionEvent.ACTION_MOVE, 110, 50);
        touch(ec, MotionEvent.ACTION_UP, 110, 50);
        // Inside the area only down and up pass; the move is held back, and the tap that ends with
        // up is reported as a click on the block list.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), passed);
        await(() -> events("sdk_pos_click").size() == 1);
        assertEquals("blockList", events("sdk_pos_click").get(0).getJSONObject("data").getString("remarks"));

        // An empty set clears the areas; the added keyed area at 100,100 sized 10 x 10 becomes
        // 200..220 on both axes.
        ecBridge.postMessage("{\"m\":\"setInterceptAreas\",\"d\":{\"rects\":[]}}");
        ecBridge.postMessage("{\"m\":\"addInterceptAreas\",\"d\":{\"rects\":[{\"key\":\"301\",\"rect\":"
                + "{\"left\":100,\"top\":100,\"width\":10,\"height\":10}}]}}");
        // x 110, y 50 is now outside every area, so only the up at 210,210 counts, giving a click
        // with pid 301 and remark 301.
        touch(ec, MotionEvent.ACTION_UP, 110, 50);
        touch(ec, MotionEvent.ACTION_UP, 210, 210);
        await(() -> events("sdk_pos_click").size() == 2);
        assertEquals(301, events("sdk_pos_click").get(1).getInt("pid"));
        assertEquals("301", events("sdk_pos_click").get(1).getJSONObject("data").getString("remarks"));

        ecBridge.postMessage("{\"m\":\"removeInterceptAreas\",\"d\":{\"rects\":[\"301\"]}}");
        passed.clear();
        touch(ec, MotionEvent.ACTION_MOVE, 5, 5);
        // With every area removed, a move anywhere reaches the listener.
        assertEquals(Arrays.asList(MotionEvent.ACTION_MOVE), passed);
    }

    private static void touch(WebView view, int action, float x, float y) {
        // Down and event times 0, no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void unknownAndEmptyMessagesAreReported() throws Exception {
        mBridge.postMessage("{\"m\":\"fly\"}");
        mBridge.postMessage("");

        await(() -> events("sdk_exception").size() == 2);
        String reported = events("sdk_exception").toString();
        // Each failure's report names its cause, in the SDK's own wording.
        assertTrue(reported.contains("fly dose not support") && reported.contains("param is null"));
    }
}
