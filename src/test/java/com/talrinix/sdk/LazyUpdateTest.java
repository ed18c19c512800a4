/*
 * Tests lazy position updates. initWithFirstRound sets a DelayPositionUpdate listener before init,
 * so the first round cannot be missed. The listener records each announced id with whether endcard
 * 202's web view existed at that moment. The test then checks the download count, the shared file
 * and the page's posReady script, and runs a second update.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.web.EcWebView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LazyUpdateTest extends SdkTestBase {

    /**
     * Inits the SDK, whose first lazy update announces 301 and 302; each is noted with whether
     * its endcard's web view existed then.
     */
    static List<String> initWithFirstRound() {
        List<String> ready = new CopyOnWriteArrayList<>();
        // The copy-on-write list accepts adds even if the listener is called off the test thread.
        DelayPositionUpdate.getInstance().setListener(
                posId -> ready.add(posId + ":" + (EcWebView.getInstance().getEcWeb(202) != null)));
        init("demo_app");
        await(() -> ready.size() == 2);
        settle();
        return ready;
    }

    @Test
    public void firstUpdateDownloadsAndAnnouncesLazyPositions() {
        List<String> ready = initWithFirstRound();

        assertEquals(Arrays.asList("301:true", "302:true"), ready);
        // A single download of lazy301.zip, together with 302 sharing 301's file in the next
        // assertion, shows the shared archive is fetched once.
        assertEquals(1, server.received("files").stream().filter(f -> f.endsWith("lazy301.zip")).count());
        assertEquals(PosManager.getInstance().getPosition(301).getFile(), PosManager.getInstance().getPosition(302).getFile());
        String posReady = shadowOf(EcWebView.getInstance().getEcWeb(201)).getLastEvaluatedJavascript();
        assertTrue(posReady.contains("\"type\":\"wv.posReady\"") && posReady.contains("\"states\":\"new\""));

        // The lazy request count is taken before the manual update so the wait can tell that a new
        // request arrived. The size staying at 2 afterwards shows that 301 and 302 were not
        // announced again.
        int requests = server.received("lazy").size();
        DelayPositionUpdate.getInstance().update();
        await(() -> server.received("lazy").size() > requests);
        settle();
        assertEquals(2, ready.size());
    }
}
