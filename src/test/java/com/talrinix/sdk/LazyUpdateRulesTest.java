/*
 * Walks the delayed-position updater through later rounds after a first one: a position dropped
 * from the config, update calls spaced by rsc, a request the server refuses, and a creative whose
 * page is missing. The test reads the updater's effects through server request logs, tracking
 * events, the endcard's last script and a ready listener.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Later rounds after the first, in one run since each builds on what the SDK holds by then.
 */
public class LazyUpdateRulesTest extends SdkTestBase {

    @Test
    public void deletedPositionsRscAndErrorPaths() throws Exception {
        DelayPositionUpdate update = DelayPositionUpdate.getInstance();
        LazyUpdateTest.initWithFirstRound();
        // File downloads so far, to prove the deletion downloads nothing.
        int downloads = server.received("files").size();
        // Dropping 302 from the cached config's lazy list makes the next round delete it.
        DataCache.getInstance().getFromMem("Config", Config.class).getLazyPos().remove(Integer.valueOf(302));
        update.update();
        await(() -> !DelayPositionDownloadCache.getInstance().getLastDeletedPos().isEmpty());
        settle();
        String posReady = shadowOf(EcWebView.getInstance().getEcWeb(201)).getLastEvaluatedJavascript();
        // The endcard hears 302 as deleted, and PosManager no longer holds it.
        assertTrue(posReady.contains("\"states\":\"delete\"") && posReady.contains("\"id\":302"));
        assertNull(PosManager.getInstance().getPosition(302));
        assertEquals(downloads, server.received("files").size());

        update.setRsc(90);
        int requests = server.received("lazy").size();
        // With rsc 90 the first two update calls send no lazy request; the third sends one.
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
        // A wrong token gets the request refused, which is reported as an exception, and the next
        // call still asks again.
        update.update();
        await(() -> !events("sdk_exception").isEmpty());
        settle();
        int refused = server.received("lazy").size();
        update.update();
        await(() -> server.received("lazy").size() > refused);
        settle();

        List<Integer> ready = new CopyOnWriteArrayList<>();
        update.setListener(ready::add);
        // The shared_app key with lazy positions 31 and 32 leads to the download of creative 950.
        DataCache.getInstance().setMEM("AppKey", "shared_app");
        DataCache.getInstance().setMEM("Config", ConfigurationHelper.formatConfig(
                "{\"user\":{\"token\":\"t-shared\"},\"pos\":[],\"lazyPos\":[31,32]}"));
        update.update();
        await(() -> server.received("files").stream().anyMatch(f -> f.endsWith("cr950.zip")));
        settle();
        // Until index.html exists under the server's cr950 folder, neither position is reported
        // ready and the endcard is not told about crid 950, although the zip was fetched.
        assertTrue(ready.isEmpty());
        assertFalse(shadowOf(EcWebView.getInstance().getEcWeb(201)).getLastEvaluatedJavascript().contains("\"crid\":950"));
        File creative = new File("src/test/resources/server/shared_app/files/cr950/index.html");
        try {
            creative.getParentFile().mkdirs();
            // Once the page exists, the next round reports both positions ready.
            Files.write(creative.toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
            update.update();
            await(() -> ready.size() == 2);
        } finally {
            // Removes the file and the two folders made for it.
            creative.delete();
            creative.getParentFile().delete();
            creative.getParentFile().getParentFile().delete();
        }
    }
}
