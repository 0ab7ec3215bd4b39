/*
 * Plays a set of queues against a clock. An AsyncTask loop advances elapsed time by wall-clock
 * milliseconds and asks each queue which operation covers that time. When a queue's operation
 * changes, the loop ends the old one, prepares and performs the new one, and reports progress to
 * the ProcessListener on the UI thread. Queues are added with addQueue before start(). pause,
 * resume, stop and seek both set flags on the task and act on the operations held in
 * lastOperationsMap, which the background loop and UI-thread calls share under its monitor.
 */
package com.solrirel.etextbooks2.reading.smil.operation;

import android.os.AsyncTask;
import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.reading.smil.highlight.AudioOperation;
import com.solrirel.etextbooks2.reading.smil.highlight.HighlightOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OperationProcess is a collection of OperationQueues that should be executed
 * according its timestamps
 */

public class OperationsProcess {
	/**
	 * Kept in the order added; the first queue decides single-audio mode and is the list
	 * seekToOperation indexes into.
	 */
	private final List<OperationsQueue> queues = new ArrayList<OperationsQueue>();

	/**
	 * Offset to begin from while no task exists; seek() sets it when idle and start() consumes it
	 * and resets it to 0.
	 */
	private int startTime;

	/**
	 * Largest end time over all queues; the loop ends when elapsed time reaches it.
	 */
	private int endTime;

	private boolean isSingleAudioFile = false;

	/**
	 * First operation of the first queue; with isSingleAudioFile it is played directly instead of
	 * through the task.
	 */
	private Operation operation;

	/**
	 * Makes start() resume the existing task rather than create a new one.
	 */
	private boolean paused;

	private ProcessListener processListener;
	/**
	 * Largest operation count of any queue, passed to the listener as the total.
	 */
	private int totalOperationsCount;
	private ProcessRunnable processRunnable;
	/**
	 * Operation last performed for each queue, used to detect changes and to forward pause,
	 * resume, seek and stop.
	 */
	private final Map<OperationsQueue, Operation> lastOperationsMap = new HashMap<OperationsQueue, Operation>();

	private final String LOG_TAG = OperationsProcess.class.getSimpleName();

	/**
	 * Runs the timeline loop off the UI thread; the volatile flags are written by UI-thread calls
	 * and read by the loop.
	 */
	private class ProcessRunnable extends AsyncTask<Void, Integer, Void> {

		private int elapsedTime;
		private int currentOperation;

		private volatile boolean pause;

		private volatile boolean stop;

		private volatile boolean seekPerformed;

		private volatile boolean seekRequested;

		private volatile int seekOffset;

		/**
		 * Setting seekPerformed makes the first pass seek the newly performed operations to the
		 * start offset. Example: start 5000 performs the operations covering 5000, then calls
		 * seek(5000) on each.
		 */
		public ProcessRunnable(int startTime) {
			this.elapsedTime = startTime;
			seekPerformed = true;
			Log.d(LOG_TAG, "seekPerformed from constructor: " + seekPerformed);
		}

		public ProcessRunnable() {

		}

		@Override
		protected void onPreExecute() {
			if (processListener != null) {
				processListener.onStart(endTime, totalOperationsCount);
			}
		}

		protected Void doInBackground(Void... params) {
			long lastTime = System.currentTimeMillis();
			try {

				while (!stop && elapsedTime < endTime) {

					while (!pause && !stop && elapsedTime < endTime) {

						long currentTime = System.currentTimeMillis();

						int delta = (int) (currentTime - lastTime);
						// A pending seek replaces the elapsed time instead of adding delta, and
						// marks that the current operations must reposition.
						if (seekRequested) {
							seekRequested = false;
							elapsedTime = seekOffset;
							seekPerformed = true;
						} else {
							elapsedTime += delta;
						}
						lastTime = currentTime;

						long timeForPrepearing = 0;
						int chosenStartTime = Integer.MIN_VALUE;
						boolean operationChanged = false;
						for (OperationsQueue queue : queues) {
							Operation operation = queue.nextOperation(elapsedTime);

							Operation oldOperation = lastOperationsMap.get(queue);
							// An operation is only ended, prepared and performed when the queue's
							// answer differs from the last one stored for it.
							if (!operation.equals(oldOperation)) {
								currentOperation = queue.listOperations()
										.indexOf(operation);

								if (oldOperation != null) {
									oldOperation.onOperationEnd();
								}

								long time = System.currentTimeMillis();
								operation.prepare();
								time = System.currentTimeMillis() - time;
								timeForPrepearing += time;

								operation.perform();
								// Latest start among operations chosen on this pass, the floor for
								// the prepare-time correction below.
								chosenStartTime = Math.max(chosenStartTime, operation.getOperationStartTime());
								synchronized (lastOperationsMap) {
									lastOperationsMap.put(queue, operation);
								}
								operationChanged = true;
							}
						}
						if (operationChanged) {
							// The index is the position within the list of the last queue whose
							// operation changed.
							publishProgress(currentOperation,
									totalOperationsCount);
						}
						// Time spent in prepare() is taken back so the timeline does not jump
						// ahead, but not past the start of an operation just chosen, which would
						// choose the one before it again. Example: a 40 ms prepare turns 1016
						// into 976 for an operation starting at 900, and into 1000 for one
						// starting at 1000.
						elapsedTime = (int) Math.max(elapsedTime - timeForPrepearing, chosenStartTime);

						// After a seek, each current operation is moved to the new elapsed time.
						if (seekPerformed) {
							for (Operation operation : lastOperationsMap
									.values()) {
								if (operation != null) {
									operation.seek(elapsedTime);
								}
							}
							seekPerformed = false;
						}
					}
					// While paused the outer loop sleeps in 2 ms steps, and resetting lastTime
					// keeps the paused span out of the next delta.
					Thread.sleep(2);
					lastTime = System.currentTimeMillis();
				}
				// After a stop every operation is stopped; when the end is reached only
				// HighlightOperation instances are. The map is cleared either way.
				synchronized (lastOperationsMap) {
					for (Operation operation : lastOperationsMap.values()) {
						if (stop) {
							operation.stop();
						} else {
							if (operation instanceof HighlightOperation) {
								operation.stop();
							}
						}
					}
					lastOperationsMap.clear();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * The field is cleared only if it still points at this task, so a finished older task
		 * cannot drop a newer one.
		 */
		protected void onPostExecute(Void result) {
			if (processRunnable == this) {
				processRunnable = null;
			}
			if (processListener != null) {
				processListener.onFinish(stop);
			}
		}

		protected void onProgressUpdate(Integer... values) {
			if (processListener != null) {
				processListener.onOperationsProgress(values[0], values[1]);
			}
		}

		public void resume() {
			this.pause = false;
		}

		public void pause() {
			this.pause = true;
		}

		public void stop() {
			this.stop = true;
		}

		public int getElapsedTime() {
			// While a seek is pending the target is reported, so callers see the new position at
			// once.
			return seekRequested ? seekOffset : this.elapsedTime;
		}

		public int getCurrentOperation() {
			return currentOperation;
		}

		public void seek(int offset) {
			seekOffset = offset;
			seekRequested = true;
		}

		public boolean isStoped() {
			return stop;
		}
	}

	/**
	 * End time and operation count are maxima over all queues; single-audio mode is re-derived
	 * from the first queue on each call.
	 */
	public void addQueue(OperationsQueue queue) {
		queues.add(queue);
		endTime = Math.max(endTime, queue.getQueueEndTime());
		totalOperationsCount = Math.max(totalOperationsCount, queue
				.listOperations().size());
		List<Operation> opList = queues.get(0).listOperations();
		if (opList != null && !opList.isEmpty()) {
			operation = opList.get(0);
			if (opList.size() == 1 && operation instanceof AudioOperation) {
				isSingleAudioFile = true;
			}
		}
	}

	public void start() {

		// A single audio operation bypasses the background task entirely.
		if (isSingleAudioFile) {
			operation.prepare();
			operation.performSinglePageAudio();
		} else {

			ETextBooksApplication.getInstance().getActionBarController()
					.setIsSinglePageAudio(false);

			if (!paused) {
				if (startTime == 0) {
					processRunnable = new ProcessRunnable();
				} else {
					processRunnable = new ProcessRunnable(startTime);
				}
				startTime = 0;

				// The thread-pool executor lets this task run alongside other AsyncTasks.
				processRunnable.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				resume();
			}
		}
	}

	public void setProcessListener(final ProcessListener processListener) {
		this.processListener = processListener;
	}

	/**
	 * Current operations are stopped at once rather than waiting for the loop to notice the flag.
	 */
	public void stop() {
		paused = false;
		if (processRunnable != null) {
			processRunnable.stop();
		}

		synchronized (lastOperationsMap) {
			for (Operation operation : lastOperationsMap.values()) {
				operation.stop();
			}
		}

		processRunnable = null;
	}

	public void pause() {
		paused = true;
		if (processRunnable != null) {
			processRunnable.pause();
		}

		// If nothing has been performed yet there is nothing to pause, so the task is stopped
		// instead.
		if (lastOperationsMap.values().size() > 0) {
			synchronized (lastOperationsMap) {
				for (Operation operation : lastOperationsMap.values()) {
					operation.pause();
				}
			}
		} else {
			if (processRunnable != null)
				processRunnable.stop();
		}
	}

	public void resume() {
		paused = false;

		// With no task left, for example after one finished, a new one starts from startTime on
		// the default executor.
		if (processRunnable == null) {
			processRunnable = new ProcessRunnable(startTime);
			processRunnable.execute(new Void[0]);
		} else {
			processRunnable.resume();
		}

		synchronized (lastOperationsMap) {
			for (Operation operation : lastOperationsMap.values()) {
				operation.resume();
			}
		}
	}

	public Operation getCurrentOperationForQueue(OperationsQueue queue) {
		return lastOperationsMap.get(queue);
	}

	public ProcessListener getProcessListener() {
		return processListener;
	}

	public boolean isRunning() {
		return processRunnable != null && !paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isStopped() {
		return processRunnable != null ? processRunnable.isStoped() : false;
	}

	/**
	 * Before any task exists this is the pending start offset set by seek().
	 */
	public int getTime() {
		return processRunnable != null ? processRunnable.getElapsedTime()
				: startTime;
	}

	public void seek(int offset) {
		if (processRunnable != null) {
			processRunnable.seek(offset);
		} else {
			startTime = offset;
		}
	}

	/**
	 * The index refers to the first queue's list, so it must be within that list's size.
	 */
	public void seekToOperation(int operationNumber) {
		if (!queues.isEmpty()) {
			Operation operation = queues.get(0).listOperations()
					.get(operationNumber);
			this.seek(operation.getOperationStartTime());
		}
	}

	public int getTotalTime() {
		return endTime;
	}

	public int getTotalOperationsCount() {
		return totalOperationsCount;
	}

	public int getCurrentOperation() {
		return processRunnable != null ? processRunnable.getCurrentOperation()
				: 0;
	}

	public boolean isSingleAudioPage() {
		return isSingleAudioFile;
	}

	/**
	 * Uses the operation chosen by addQueue, so a non-empty queue must have been added first.
	 */
	public void setNewPageDataSource() {
		operation.prepare();
		operation.setNewPageDataSource();
	}
}
