/*
 * Builds one shared cached pool that creates threads as tasks arrive and reuses idle ones. The
 * threads are daemons, so they do not keep the JVM from exiting.
 */
package com.talrinix.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background threads.
 */
public class WorkExecutor {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "talrinix-work");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
