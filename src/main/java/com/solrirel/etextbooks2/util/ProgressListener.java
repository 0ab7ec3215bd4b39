/*
 * Callback receiving the cumulative progress and the total, as reported by ProgressHandler.
 */
package com.solrirel.etextbooks2.util;

public interface ProgressListener
{
	void onProgress(long progress, long total);
}
