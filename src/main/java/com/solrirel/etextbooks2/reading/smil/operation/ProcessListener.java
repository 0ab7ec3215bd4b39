package com.solrirel.etextbooks2.reading.smil.operation;

/**
 * ProcessListener is an interface which provides callback notifications of process
 *  {@link android.os.AsyncTask AsyncTask}.
 */
public interface ProcessListener {
	/**
	 * OperationsProcess passes total time and operation count to onStart, and index and count to
	 * onOperationsProgress.
	 */
	abstract void onStart(int duration, int progress);

	abstract void onFinish(boolean aborted);

	abstract void onProgress(int progress, int duration);

	abstract void onOperationsProgress(int item, int duration);
}
