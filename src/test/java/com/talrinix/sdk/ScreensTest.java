/*
 * Drives the SDK's screens through its JavaScript bridges. Each test inits the demo app and posts
 * JSON messages, with an "m" method and an optional "d" object, as position page 101 or endcard
 * 201's page would. It then builds the activity the SDK asked Android to start and checks its
 * views, the endcard bridge's pid and the events the server logged. The ec helper idles the main
 * looper after each endcard message so its effect can be asserted at once.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.owv.OpenActivity;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ScreensTest extends SdkTestBase {
    private Application mApp;
    private BTJsBridge mBridge;
    /**
     * Endcard 201's web view, created during init. The tests expect this very instance inside
     * BTActivity and detached again after close.
     */
    private BTWebView mEcWeb;
    private BTJsBridge mEcBridge;

    @Before
    public void initWithPositionPage() {
        init("demo_app");
        mApp = RuntimeEnvironment.getApplication();
        mBridge = BridgeTest.bridge(BridgeTest.positionPage(101));
        mEcWeb = EcWebView.getInstance().getEcWeb(201);
        mEcBridge = BridgeTest.bridge(mEcWeb);
    }

    /**
     * Starts the activity of the next started intent, which must be of that class.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> clazz) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // launches. With no launch pending, the null intent fails here with a
        // NullPointerException.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible, so its views exist
        // before shown reads them.
        return Robolectric.buildActivity(clazz, intent).setup();
    }

    /**
     * @param index 0 for the page, 1 for the Close button
     */
    private static View shown(Activity activity, int index) {
        // Views are found by position, not id: the activity's layout is the content view's first
        // child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private void ec(String method) {
        // The method name is pasted in without escaping, so it must not contain quotes or
        // backslashes.
        mEcBridge.postMessage("{\"m\":\"" + method + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openEcShowsTheEndcardUntilClosed() throws Exception {
        ec("jsLoaded");
        // An empty "d" names no endcard, yet endcard 201 opens for position 101, as the assertions
        // below show.
        mBridge.postMessage("{\"m\":\"openEc\",\"d\":{}}");
        ActivityController<BTActivity> screen = start(BTActivity.class);
        assertSame(mEcWeb, shown(screen.get(), 0));
        Button close = (Button) shown(screen.get(), 1);
        assertEquals(View.VISIBLE, close.getVisibility());
        // While shown, the endcard bridge carries the opening position's id as its pid. After
        // close it is back to 0.
        assertEquals(101, mEcBridge.getPid());
        // ec_open reaches the server's lr endpoint asynchronously, hence the wait.
        await(() -> events("ec_open").size() == 1);

        ec("hideClose");
        assertEquals(View.GONE, close.getVisibility());
        ec("showClose");
        assertEquals(View.VISIBLE, close.getVisibility());
        ec("closeEc");
        assertTrue(screen.get().isFinishing());
        // The checks after this run once the activity is destroyed: the close event, the detached
        // view and the pid reset.
        screen.destroy();
        await(() -> events("ec_close").size() == 1);
        assertTrue(events("ec_close").get(0).getJSONObject("data").has("dur"));
        // The same web view is shown again by the next open, and Android refuses to add a view
        // that still has a parent.
        assertNull(mEcWeb.getParent());
        assertEquals(0, mEcBridge.getPid());

        // "101_201" names position and endcard. The endcard part reaches BTActivity as the "ecid"
        // extra.
        mBridge.postMessage("{\"m\":\"openEc\",\"d\":{\"id\":\"101_201\"}}");
        // Peeking leaves the intent queued, so start below can still consume it.
        assertEquals(201, shadowOf(mApp).peekNextStartedActivity().getIntExtra("ecid", 0));
        start(BTActivity.class);
        assertEquals(101, mEcBridge.getPid());
    }

    @Test
    public void reloadAndUnknownPositions() {
        String file = AssetsManager.getInstance().getById(201).getFilePath();
        // Loading about:blank first means the last loaded URL can only equal the file path if
        // reload loaded it.
        mEcWeb.loadUrl("about:blank");
        ec("reload");
        assertEquals(file, shadowOf(mEcWeb).getLastLoadedUrl());
        assertTrue(shadowOf(mEcWeb).wasClearHistoryCalled());

        // Position 999 is unknown, so no activity starts and an sdk_exception naming the id is
        // reported instead.
        mBridge.postMessage("{\"m\":\"openEc\",\"d\":{\"id\":\"999_201\"}}");
        assertNull(shadowOf(mApp).getNextStartedActivity());
        await(() -> events("sdk_exception").toString().contains("position id 999 not found"));
    }

    @Test
    public void openWebViewLoadsShowsHidesAndClears() {
        mBridge.postMessage("{\"m\":\"loadWv\",\"d\":{\"url\":\"https://page.example/\"}}");
        mBridge.postMessage("{\"m\":\"showWv\"}");
        // One idle runs the queued work of both loadWv and showWv before the launch is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<OpenActivity> screen = start(OpenActivity.class);
        // This reference is used for the whole test. The later checks show that close and clear
        // act on this same web view after the screen reopens.
        BTWebView page = (BTWebView) shown(screen.get(), 0);
        assertEquals("https://page.example/", shadowOf(page).getLastLoadedUrl());

        // hideWv finishes the screen but keeps the loaded page. closeWv, below, also blanks it to
        // about:blank.
        mBridge.postMessage("{\"m\":\"hideWv\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals("https://page.example/", shadowOf(page).getLastLoadedUrl());
        screen.destroy();

        mBridge.postMessage("{\"m\":\"showWv\"}");
        screen = start(OpenActivity.class);
        mBridge.postMessage("{\"m\":\"closeWv\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // clearWv blanks a freshly loaded page even though no showWv came first.
        mBridge.postMessage("{\"m\":\"loadWv\",\"d\":{\"url\":\"https://page.example/2\"}}");
        mBridge.postMessage("{\"m\":\"clearWv\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }
}
