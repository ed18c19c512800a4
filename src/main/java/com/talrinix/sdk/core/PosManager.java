/*
 * Downloads a position's page on a worker thread into its own folder through AssetsManager.fetch.
 * It then stores the file URI and an HTML mime type on the Pos itself, so anything holding that
 * Pos object sees the file. getPosition looks a position up by id across the cached config and the
 * lazy positions already announced.
 */
package com.talrinix.sdk.core;

import android.net.Uri;

import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Position pages downloaded to the app's files dir, one folder per position.
 */
public class PosManager {

    private static final class PosHolder {
        private static final PosManager INSTANCE = new PosManager();
    }

    public static PosManager getInstance() {
        return PosHolder.INSTANCE;
    }

    private PosManager() {
    }

    public void download(final Pos pos, final List<Integer> retries, final OnResDownload listener) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each position gets talrinix/pos/<id>, so the unpacked entries of different
                // positions never share a folder.
                File dir = new File(BTUtil.getApplication().getFilesDir(), "talrinix/pos/" + pos.getId());
                File file = AssetsManager.fetch(pos.getUrl(), dir, retries);
                if (file != null) {
                    // On failure the Pos is left unchanged and only the listener hears of it.
                    pos.setFile(Uri.fromFile(file).toString());
                    pos.setMimeType("text/html");
                }
                listener.onDownLoadResult(file != null, pos.getId());
            }
        });
    }

    /**
     * @return the position of the cached config or, failing that, a lazy one already announced;
     * null when neither has it
     */
    public Pos getPosition(int id) {
        List<Pos> positions = new ArrayList<>();
        Config config = DataCache.getInstance().getFromMem("Config", Config.class);
        if (config != null && config.getPos() != null) {
            positions.addAll(config.getPos());
        }
        // Config positions are added first, so when both lists hold the same id the config's Pos
        // is returned.
        positions.addAll(DelayPositionDownloadCache.getInstance().getLastCachedPos());
        for (Pos pos : positions) {
            if (pos != null && pos.getId() == id) {
                return pos;
            }
        }
        return null;
    }
}
