/*
 * Holds only the nested PositionUpdateListener, whose onReady takes a position id.
 */
package com.talrinix.sdk;

public interface DelayPositionStatusListener {

    interface PositionUpdateListener {
        void onReady(int posId);
    }
}
