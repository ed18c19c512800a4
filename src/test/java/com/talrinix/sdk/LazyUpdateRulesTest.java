package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.ConfigurationHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.web.EcWebView;

import org.junit.Test;

/**
 * Later rounds after the first, in one run since each builds on what the SDK holds by then.
 */
public class LazyUpdateRulesTest extends SdkTestBase {

    @Test
    public void deletedPositionsRscAndRefusedRequests() throws Exception {
        DelayPositionUpdate update = DelayPositionUpdate.getInstance();
        LazyUpdateTest.initWithFirstRound();
        int downloads = server.received("files").size();
        DataCache.getInstance().getFromMem("Config", Config.class).getLazyPos().remove(Integer.valueOf(302));
        update.update();
        await(() -> !DelayPositionDownloadCache.getInstance().getLastDeletedPos().isEmpty());
        settle();
        String posReady = shadowOf(EcWebView.getInstance().getEcWeb(201)).getLastEvaluatedJavascript();
        assertTrue(posReady.contains("\"states\":\"delete\"") && posReady.contains("\"id\":302"));
        assertNull(PosManager.getInstance().getPosition(302));
        assertEquals(downloads, server.received("files").size());

        update.setRsc(90);
        int requests = server.received("lazy").size();
        for (int tick = 1; tick <= 2; tick++) {
            update.update();
            settle();
            assertEquals(requests, server.received("lazy").size());
        }
        update.update();
        await(() -> server.received("lazy").size() == requests + 1);
        settle();

        update.setRsc(30);
        DataCache.getInstance().setMEM("Config", ConfigurationHelper.formatConfig(
                "{\"user\":{\"token\":\"wrong\"},\"pos\":[],\"lazyPos\":[301]}"));
        update.update();
        await(() -> !events("sdk_exception").isEmpty());
        settle();
        int refused = server.received("lazy").size();
        update.update();
        await(() -> server.received("lazy").size() > refused);
    }
}
