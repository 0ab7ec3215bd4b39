/*
 * Process-wide executor with a single thread, so runnables passed to execute run one after another
 * in submission order.
 */
package com.solrirel.etextbooks2.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GlobalExecutor {

    private static GlobalExecutor instance = null;
    private static Object sync = new Object();
    private final transient ExecutorService service;

    private GlobalExecutor() {
        service = Executors.newFixedThreadPool(1);
    }

    public static GlobalExecutor getInstance() {
        // The lock ensures that concurrent first calls create only one instance.
        synchronized (sync) {
            if (instance == null) {
                instance = new GlobalExecutor();
            }
        }
        return instance;
    }

    public void execute(final Runnable runnable) {
        service.execute(runnable);
    }
}
