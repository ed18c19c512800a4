package com.talrinix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.talrinix.sdk.core.init.BTConfigurationInit;
import com.talrinix.sdk.core.init.BTInitImp;
import com.talrinix.sdk.utils.constant.Constants;
import com.talrinix.stubs.StubSdkServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-in server with the sample data and the tests' own app keys, and points the SDK
 * at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static StubSdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubSdkServer(new File("stubs/data"), new File("src/test/resources/server"));
        System.setProperty(Constants.SERVER_PROPERTY, server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetConfig() {
        new BTConfigurationInit().release();
        for (String endpoint : new String[]{"config", "lazy", "risk", "lr", "files"}) {
            server.received(endpoint).clear();
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 seconds.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The events of that name the server received.
     */
    protected static List<JSONObject> events(String name) {
        List<JSONObject> found = new CopyOnWriteArrayList<>();
        for (String body : server.received("lr")) {
            try {
                JSONObject event = new JSONObject(body);
                if (name.equals(event.optString("event"))) {
                    found.add(event);
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    /**
     * Inits the SDK and waits for its last answer.
     *
     * @return the callbacks heard, e.g. ["onConfigSuccess(0)", "onSuccess()"]
     */
    protected static List<String> init(String appKey) {
        final List<String> heard = new CopyOnWriteArrayList<>();
        BTInitImp.init(RuntimeEnvironment.getApplication(), appKey, new BTInitCallback() {
            @Override
            public void onConfigSuccess(int status) {
                heard.add("onConfigSuccess(" + status + ")");
            }

            @Override
            public void onSuccess() {
                heard.add("onSuccess()");
            }

            @Override
            public void onError(String error) {
                heard.add("onError(" + error + ")");
            }
        });
        await(() -> !heard.isEmpty() && !heard.get(heard.size() - 1).startsWith("onConfigSuccess"));
        return heard;
    }

    /**
     * Runs the queued main looper tasks one by one.
     *
     * @return the scripts the web view ran meanwhile, in order
     */
    protected static List<String> scripts(WebView webView) {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last) {
                scripts.add(script);
                last = script;
            }
        }
        return scripts;
    }

    /**
     * Lets the SDK's background work that is under way end.
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }
}
