/*
 * Accumulates progress toward a fixed total and reports the running sum to an optional listener
 * after each addition.
 */
package com.solrirel.etextbooks2.util;

public class ProgressHandler
{
	private long progress;
	private long total;

	private ProgressListener listener;

	public ProgressHandler(ProgressListener listener, long total)
	{
		this( listener, total, 0 );
	}

	public ProgressHandler(ProgressListener listener, long total, long progress)
	{
		this.listener = listener;
		this.total = total;
		this.progress = progress;
	}

	public void addProgress(long progressPart)
	{
		// No clamping is done: progress can pass total, or drop with negative parts, and the
		// listener sees the raw sum.
		progress += progressPart;
		if ( listener != null )
			listener.onProgress( progress, total );
	}

	public long getProgress()
	{
		return progress;
	}

	public long getTotal()
	{
		return total;
	}
}
