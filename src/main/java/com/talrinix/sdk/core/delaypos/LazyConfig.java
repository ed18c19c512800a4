package com.talrinix.sdk.core.delaypos;

import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;

import java.util.ArrayList;
import java.util.List;

/**
 * What one lazy config answer means against the positions already held.
 */
public class LazyConfig {
    final List<Pos> currentPos = new ArrayList<>();
    final List<Pos> downloadPos = new ArrayList<>();
    final List<Pos> cachedPos = new ArrayList<>();
    final List<Pos> deletePos = new ArrayList<>();
    final List<EndCard> downloadEc = new ArrayList<>();

    /**
     * Positions whose creative is not on disk yet.
     */
    public List<Pos> getCurrentPos() {
        return currentPos;
    }

    /**
     * One of the current positions per creative.
     */
    public List<Pos> getDownloadPos() {
        return downloadPos;
    }

    /**
     * Positions whose creative is on disk and that were not announced before.
     */
    public List<Pos> getCachedPos() {
        return cachedPos;
    }

    /**
     * Held positions that the new config no longer has.
     */
    public List<Pos> getDeletePos() {
        return deletePos;
    }

    /**
     * Endcards of the new config that are not ready yet.
     */
    public List<EndCard> getDownloadEc() {
        return downloadEc;
    }
}
