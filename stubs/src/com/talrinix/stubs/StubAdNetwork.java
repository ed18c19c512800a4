package com.talrinix.stubs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad network that AdsManager shows ads from. It shows nothing: a load makes one ad
 * of that type ready at once, and a show hands that ad out, calling back shown and then closed
 * (rewarded for the rewarded type).
 */
public class StubAdNetwork {
    public static final String REWARDED = "rewarded";

    private static final Set<String> sReady = ConcurrentHashMap.newKeySet();

    public static void load(String type) {
        sReady.add(type);
    }

    public static boolean isReady(String type) {
        return sReady.contains(type);
    }

    /**
     * @return false when no ad of the type is ready
     */
    public static boolean show(String type, ShowListener listener) {
        if (!sReady.remove(type)) {
            return false;
        }
        listener.onShown();
        listener.onClosed(REWARDED.equals(type));
        return true;
    }

    public interface ShowListener {
        void onShown();

        void onClosed(boolean rewarded);
    }
}
