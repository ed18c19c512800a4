/*
 * Keeps the lazy positions currently held, the position whose file each creative id shares, and
 * the position ids already announced as cached. update compares a new config against this state
 * and returns a LazyConfig saying what to delete, download or announce. The maps and the set are
 * concurrent, and update is synchronized. updateCreative, updatePos and addCachedPos write without
 * that lock.
 */
package com.talrinix.sdk.core.delaypos;

import android.net.Uri;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lazy positions held, their creatives on disk, and which positions were announced.
 */
public class DelayPositionDownloadCache {

    private static final class CacheHolder {
        private static final DelayPositionDownloadCache INSTANCE = new DelayPositionDownloadCache();
    }

    public static DelayPositionDownloadCache getInstance() {
        return CacheHolder.INSTANCE;
    }

    private final Map<Integer, Pos> mPosMap = new ConcurrentHashMap<>();
    //crid -> the position whose file and mime type the creative's positions share
    private final Map<Integer, Pos> mCreatives = new ConcurrentHashMap<>();
    private final Set<Integer> mCached = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Replaced rather than cleared on each update, so a list handed out earlier keeps its
     * contents.
     */
    private volatile List<Pos> mLastDeleted = new ArrayList<>();

    private DelayPositionDownloadCache() {
    }

    public synchronized LazyConfig update(Config config) {
        LazyConfig lazyConfig = new LazyConfig();
        List<Pos> positions = config.getPos() == null ? new ArrayList<Pos>() : config.getPos();
        Set<Integer> ids = new HashSet<>();
        for (Pos pos : positions) {
            ids.add(pos.getId());
        }
        // Removing entries while iterating the values view is allowed on a ConcurrentHashMap.
        for (Pos held : mPosMap.values()) {
            if (!ids.contains(held.getId())) {
                lazyConfig.deletePos.add(held);
                mPosMap.remove(held.getId());
                mCached.remove(held.getId());
            }
        }
        // Assigned even when nothing was removed, so it reflects only the latest update.
        mLastDeleted = lazyConfig.deletePos;

        Set<Integer> downloading = new HashSet<>();
        for (Pos pos : positions) {
            Pos creative = mCreatives.get(pos.getCrid());
            // A creative counts as ready when its position has no file set, or the file it names
            // still exists. A file deleted from disk sends the position back to download.
            if (creative != null && (creative.getFile() == null
                    || new File(Uri.parse(creative.getFile()).getPath()).exists())) {
                pos.setFile(creative.getFile());
                pos.setMimeType(creative.getMimeType());
                mPosMap.put(pos.getId(), pos);
                // add returns false for an id already announced, so a position enters cachedPos
                // once until it is deleted.
                if (mCached.add(pos.getId())) {
                    lazyConfig.cachedPos.add(pos);
                }
            } else {
                lazyConfig.currentPos.add(pos);
                // Example: positions 7 and 8 share creative 3 and neither is on disk. Both go to
                // currentPos, but only 7 goes to downloadPos.
                if (downloading.add(pos.getCrid())) {
                    lazyConfig.downloadPos.add(pos);
                }
            }
        }
        // Endcards not yet in AssetsManager, including those whose earlier download failed, are
        // listed for download again.
        for (EndCard ec : config.getEcs()) {
            if (AssetsManager.getInstance().getById(ec.getId()) == null) {
                lazyConfig.downloadEc.add(ec);
            }
        }
        return lazyConfig;
    }

    public void updateCreative(Pos pos) {
        mCreatives.put(pos.getCrid(), pos);
    }

    public void updatePos(Pos pos) {
        mPosMap.put(pos.getId(), pos);
    }

    public void addCachedPos(int posId) {
        mCached.add(posId);
    }

    /**
     * Held positions that were announced.
     */
    public List<Pos> getLastCachedPos() {
        List<Pos> positions = new ArrayList<>();
        for (Pos pos : mPosMap.values()) {
            if (mCached.contains(pos.getId())) {
                positions.add(pos);
            }
        }
        return positions;
    }

    /**
     * Positions deleted by the last update.
     */
    public List<Pos> getLastDeletedPos() {
        return mLastDeleted;
    }

    /**
     * @return the held lazy position whose id, as text, is the key, else null
     */
    public Integer getPosId(String key) {
        // A linear scan comparing decimal text, so "7" finds id 7 while "007" finds nothing.
        for (Integer id : mPosMap.keySet()) {
            if (String.valueOf(id).equals(key)) {
                return id;
            }
        }
        return null;
    }
}
