package com.solrirel.etextbooks2.model.pdf;

import android.util.Log;

import com.solrirel.etextbooks2.executors.ErrorThreadPoolExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Process-wide singleton around one ErrorThreadPoolExecutor. The WithPauseSearch variants behave
 * exactly like their plain counterparts.
 */
public final class PDFExecutor {
    private static final String LOG_TAG = PDFExecutor.class.getSimpleName();
    private static PDFExecutor instance;

    private final ErrorThreadPoolExecutor executor;

    private PDFExecutor() {
        // The synchronous methods send interrupts and task exceptions here. They are only logged,
        // so callers never see them.
        executor = new ErrorThreadPoolExecutor() {
            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "Cannot perform operation", throwable);
            }
        };
    }

    /**
     * Returns instance of this class
     * @return {@link PDFExecutor} instance
     */
    public static synchronized PDFExecutor get() {
        // get() is synchronized, so two threads calling it first cannot create two executors.
        if(instance == null) {
            instance = new PDFExecutor();
        }
        return instance;
    }

    /**
     * Executes a Runnable asynchronously.
     * @param command the runnable to execute
     */
    public void executeLater(final Runnable command) {
        executor.execute(command);
    }

    /**
     * Executes a Runnable asynchronously. Delegates to {@link #executeLater(Runnable)}.
     * @param command the runnable to execute
     */
    public void executeLaterWithPauseSearch(Runnable command) {
        executeLater(command);
    }

    /**
     * Executes a Runnable synchronously, waiting for it to finish.
     * @param command the runnable to execute
     */
    public void execute(final Runnable command) {
        final Future<?> task = executor.submit(command);
        try {
            // Blocks the caller until the command finishes. An interrupt or a thrown exception is
            // logged, and the method then returns normally.
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.onError(e);
        } catch (ExecutionException e) {
            executor.onError(e);
        }
    }

    /**
     * Executes a Runnable synchronously. Delegates to {@link #execute(Runnable)}.
     * @param command the runnable to execute
     */
    public void executeWithPauseSearch(Runnable command) {
        execute(command);
    }

    /**
     * Submits a callable and returns result synchronously.
     * @param command the callable to execute
     * @return the result, or null if the execution failed
     */
    public <T> T executeForResult(final Callable<T> command) {
        final Future<T> task = executor.submit(command);
        // Stays null when the wait is interrupted or the callable throws. A null result can mean
        // either failure or a genuine null from the callable.
        T result = null;
        try {
            result = task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.onError(e);
        } catch (ExecutionException e) {
            executor.onError(e);
        }
        return result;
    }

    /**
     * Submits a callable and returns result synchronously. Delegates to {@link #executeForResult(Callable)}.
     * @param command the callable to execute
     * @return the result
     */
    public <T> T executeForResultWithPauseSearch(Callable<T> command) {
        return executeForResult(command);
    }
}
