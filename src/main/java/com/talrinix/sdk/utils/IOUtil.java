/*
 * Closes a stream or response, ignoring null and logging, never rethrowing, any failure from
 * close.
 */
package com.talrinix.sdk.utils;

import java.io.Closeable;

public class IOUtil {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            DeveloperLog.LogD("IOUtil", e);
        }
    }
}
