/*
 * Reports a download's outcome and the id of what was downloaded.
 */
package com.talrinix.sdk.core;

public interface OnResDownload {
    void onDownLoadResult(boolean ret, int rid);
}
