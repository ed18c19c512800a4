package com.talrinix.sdk.utils.request.network;

import java.io.Closeable;

/**
 * Status code and the whole body of one HTTP answer.
 */
public class Response implements Closeable {
    private final int mCode;
    private byte[] mBody;

    Response(int code, byte[] body) {
        mCode = code;
        mBody = body;
    }

    public int code() {
        return mCode;
    }

    public byte[] body() {
        return mBody;
    }

    @Override
    public void close() {
        mBody = null;
    }
}
