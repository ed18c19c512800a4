/*
 * Checks init against the test server: a good key configures, downloads position pages and
 * endcards to files and loads the endcard, while each bad key ends in the listed callbacks.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.init.BTInitImp;
import com.talrinix.sdk.web.EcWebView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initDownloadsPositionsAndEndcards() throws Exception {
        // Set before init so the config request carries lang de.
        BTInitImp.setAppLanguage("de");

        // init returns the callbacks heard, in order.
        assertEquals(Arrays.asList("onConfigSuccess(0)", "onSuccess()"), init("demo_app"));

        assertTrue(BTInitImp.isConfiged());
        assertTrue(BTInitImp.isInit());
        assertEquals("de", new JSONObject(server.received("config").get(0)).getString("lang"));
        String page = PosManager.getInstance().getPosition(101).getFile();
        assertTrue(new File(page.substring("file://".length())).isFile());
        String ecFile = AssetsManager.getInstance().getById(201).getFilePath();
        assertTrue(new File(ecFile.substring("file://".length())).isFile());
        assertEquals(ecFile, shadowOf(EcWebView.getInstance().getEcWeb(201)).getLastLoadedUrl());
        await(() -> !events("pos_init").isEmpty() && !events("config_success").isEmpty());
    }

    @Test
    public void configErrorsEndInOnError() {
        // An empty key fails before any config request is sent.
        assertEquals(Collections.singletonList("onError(Init Failed: appKey is empty)"), init(""));
        assertTrue(server.received("config").isEmpty());

        assertEquals(Collections.singletonList("onError(Init Server Error)"), init("unknown_app"));
        assertFalse(BTInitImp.isConfiged());

        // A debarred user first hears onConfigSuccess(1), then onError, and stays unconfigured.
        assertEquals(Arrays.asList("onConfigSuccess(1)", "onError(User was debarred)"), init("debarred_app"));
        assertFalse(BTInitImp.isConfiged());
        await(() -> !events("config_failed").isEmpty());
    }

    @Test
    public void failedPositionDownloadIsNamed() {
        // The failed download is named by kind and id, and init is left unfinished.
        assertEquals(Arrays.asList("onConfigSuccess(0)", "onError(Resource download failed: [pos 401])"),
                init("broken_app"));
        assertFalse(BTInitImp.isInit());
    }
}
