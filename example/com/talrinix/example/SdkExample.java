/*
 * Drives the SDK end to end inside a Robolectric test. The StubSdkServer serves the files under
 * stubs/data, and its address goes into the system property that Constants names. Then init and
 * riskConfig run one after the other. Each call answers asynchronously, so one AtomicBoolean is
 * cleared before a call and set by either callback of that call. Meanwhile loopUntil pumps the
 * main looper so that callbacks posted there can run. At the end it prints what the server
 * recorded under "lr" and stops the server.
 */
package com.talrinix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrinix.sdk.BTInitCallback;
import com.talrinix.sdk.BTRiskConfigCallback;
import com.talrinix.sdk.core.init.BTInitImp;
import com.talrinix.sdk.utils.constant.Constants;
import com.talrinix.stubs.StubSdkServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, with Robolectric as the Android host: starts the stand-in server, points the
 * SDK at it, inits with the sample app key, asks for the risk config, then prints the events the
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        StubSdkServer server = new StubSdkServer(new File("stubs/data"));
        // start() returns the address, and it is set before init so that the SDK's first request
        // already goes to this server.
        System.setProperty(Constants.SERVER_PROPERTY, server.start());

        final AtomicBoolean done = new AtomicBoolean();
        BTInitImp.init(RuntimeEnvironment.getApplication(), "demo_app", new BTInitCallback() {
            @Override
            public void onConfigSuccess(int status) {
                System.out.println("onConfigSuccess(" + status + ")");
            }

            @Override
            public void onSuccess() {
                System.out.println("onSuccess()");
                done.set(true);
            }

            @Override
            public void onError(String error) {
                System.out.println("onError(" + error + ")");
                done.set(true);
            }
        });
        loopUntil(done);

        // The flag is shared by both calls, so it must be cleared here or the second loopUntil
        // would return at once.
        done.set(false);
        BTInitImp.riskConfig(new BTRiskConfigCallback() {
            @Override
            public void onSuccess(JSONObject config) {
                System.out.println("risk config: " + config);
                done.set(true);
            }

            @Override
            public void onError(String error) {
                System.out.println("risk config error: " + error);
                done.set(true);
            }
        });
        loopUntil(done);

        // Waits half a second before reading the server's record, so requests sent after the
        // callbacks fired can still be counted.
        Thread.sleep(500);
        System.out.println("events the server received:");
        for (String event : server.received("lr")) {
            System.out.println("  " + event);
        }
        server.stop();
    }

    /**
     * Runs the main looper, as an app's main thread would, until done.
     */
    private static void loopUntil(AtomicBoolean done) throws InterruptedException {
        while (!done.get()) {
            // idle() runs every message already due on the main looper, and the 10 ms sleep lets
            // worker threads post more before the flag is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
