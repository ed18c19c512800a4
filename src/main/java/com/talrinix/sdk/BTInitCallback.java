package com.talrinix.sdk;

public interface BTInitCallback {
    /**
     * @param status 0 for a clean config, 1 when the server config carried a cause
     */
    void onConfigSuccess(int status);

    void onSuccess();

    void onError(String error);
}
