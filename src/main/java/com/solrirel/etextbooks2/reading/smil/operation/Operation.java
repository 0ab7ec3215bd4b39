/*
 * Abstract timed action with a start and end time on the millisecond timeline that
 * OperationsProcess advances. Subclasses supply prepare, perform and the playback controls, while
 * the two single-page hooks do nothing unless overridden.
 */
package com.solrirel.etextbooks2.reading.smil.operation;

/**
 * Operation is a single action that should be performed on a Smil or Text file
 */
public abstract class Operation {

	private int operationStartTime;

	private int operationEndTime;

	public Operation(int operationStartTime, int operationEndTime) {
		this.operationStartTime = operationStartTime;
		this.operationEndTime = operationEndTime;
	}

	public abstract void perform();

	public abstract void pause();

	public abstract void resume();

	public abstract void stop();

	public abstract void seek(int time);

	public abstract void prepare();
	
	public abstract void onOperationEnd();
	
	/**
	 * OperationsProcess calls this after prepare() on the first operation of a page that holds a
	 * single audio operation.
	 */
	public void setNewPageDataSource() {

	}

	public void performSinglePageAudio() {

	}

	public int getOperationStartTime() {
		return operationStartTime;
	}

	public int getOperationEndTime() {
		return operationEndTime;
	}

}
