/*
 * Runs tasks one at a time on a single worker thread. It passes each failure to the subclass's
 * onError, whether the task threw directly or the error is held inside a Future.
 */
package com.solrirel.etextbooks2.executors;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ErrorThreadPoolExecutor extends ThreadPoolExecutor {

  public ErrorThreadPoolExecutor() {
    super(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    Throwable error = t;

    // Tasks given to submit() are wrapped in a Future that stores their exception, so t arrives
    // null. Calling get() on the finished Future rethrows it wrapped in an ExecutionException,
    // whose cause is then reported.
    if (error == null && r instanceof Future<?>) {
      Future<?> future = (Future<?>) r;
      if (future.isDone()) {
        try {
          future.get();
        } catch (CancellationException e) {
          // A cancelled task has no failure to report.
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (ExecutionException e) {
          error = e.getCause();
        }
      }
    }
    if (error != null) {
      onError(error);
    }
  }

  /**
   * Handle error that occurred.
   *
   * @param error Error that occurred.
   */
  public abstract void onError(Throwable error);
}
