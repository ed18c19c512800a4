/*
 * Runs once the config is cached. It downloads, in parallel, each position of type 0 whose URL
 * ends in ".zip" and every endcard. An AtomicInteger counts the answers down and a synchronized
 * list collects the failures. The answer that brings the count to zero runs finish, which sets up
 * EcWebView and then calls onFinished. With no failures it marks init done, reports the time since
 * start, tells the callback and starts the repeating lazy position update. Any failure goes to the
 * callback instead, and no tick starts.
 */
package com.talrinix.sdk.core.init;

import android.content.Context;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.OnResDownload;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.EcWebView;
import com.talrinix.sdk.web.EventBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads the cached config's position pages and endcards, creates the endcard web views, then
 * starts the lazy position update every 30 seconds.
 */
public class BTPositionInit {
    private static final String TAG = BTPositionInit.class.getSimpleName();
    /**
     * Delay between two lazy position updates.
     */
    private static final long kTickMillis = 30 * 1000L;
    /**
     * Set only by a run with no failed download; a failed run leaves it false.
     */
    private static final AtomicBoolean hasInit = new AtomicBoolean(false);

    private static final Runnable sLazyTick = new Runnable() {
        @Override
        public void run() {
            // Removing its own pending post first keeps exactly one tick queued, even when run is
            // called directly while one is waiting, as onFinished does.
            BTHandler.remove(this);
            DelayPositionUpdate.getInstance().update();
            BTHandler.postDelayed(this, kTickMillis);
        }
    };

    public static boolean isInit() {
        return hasInit.get();
    }

    public static void init(final Context context, final long start, final BTPositionCallback callback) {
        // getPos and getEcs are read without null checks, so the config must already be in
        // DataCache's memory with both lists.
        final Config config = DataCache.getInstance().getFromMem("Config", Config.class);
        List<Pos> positions = new ArrayList<>();
        for (Pos pos : config.getPos()) {
            if (pos.getType() == 0 && pos.getUrl().toLowerCase().endsWith(".zip")) {
                positions.add(pos);
            }
        }
        final List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        // Example: two zip positions and three endcards give 5; each answer decrements the count,
        // and the fifth answer runs finish.
        final AtomicInteger left = new AtomicInteger(positions.size() + config.getEcs().size());
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                EcWebView.getInstance().init(context, new EcWebView.InitCallBack() {
                    @Override
                    public void onFinish() {
                        onFinished(config, start, failed, callback);
                    }
                });
            }
        };
        // With nothing to download, finish runs right away on the calling thread.
        if (left.get() == 0) {
            finish.run();
            return;
        }
        for (Pos pos : positions) {
            PosManager.getInstance().download(pos, config.getRetries(), new Downloaded("pos", failed, left, finish));
        }
        for (EndCard ec : config.getEcs()) {
            AssetsManager.getInstance().download(ec, config.getRetries(), new Downloaded("ec", failed, left, finish));
        }
    }

    /**
     * Runs on the UI thread once every download has answered and the endcard web views exist.
     */
    private static void onFinished(Config config, long start, List<String> failed, BTPositionCallback callback) {
        // This runs only after every answer came in, so the failure list is complete here.
        if (!failed.isEmpty()) {
            DeveloperLog.LogE(TAG, "position init failed: " + failed);
            if (callback != null) {
                callback.onError("Resource download failed: " + failed);
            }
            return;
        }
        hasInit.set(true);
        try {
            // A failure to build or send the timing report is itself reported, and it does not
            // stop the success path.
            LrHelper.report(null, EventBuilder.buildCloseEvent("pos_init", System.currentTimeMillis() - start));
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
        if (callback != null) {
            callback.onSuccess();
        }
        // The rsc value is handed over before the first tick runs.
        DelayPositionUpdate.getInstance().setRsc(config.getRsc());
        sLazyTick.run();
    }

    private static class Downloaded implements OnResDownload {
        private final String mKind;
        private final List<String> mFailed;
        private final AtomicInteger mLeft;
        private final Runnable mFinish;

        Downloaded(String kind, List<String> failed, AtomicInteger left, Runnable finish) {
            mKind = kind;
            mFailed = failed;
            mLeft = left;
            mFinish = finish;
        }

        @Override
        public void onDownLoadResult(boolean ret, int rid) {
            if (!ret) {
                // Entries read like "pos 12" or "ec 4" and end up in the callback's error text.
                mFailed.add(mKind + " " + rid);
            }
            // decrementAndGet lets exactly one answer see zero, so finish runs once, on that
            // answer's worker thread.
            if (mLeft.decrementAndGet() == 0) {
                mFinish.run();
            }
        }
    }

    public interface BTPositionCallback {
        void onSuccess();

        void onError(String error);
    }
}
