/*
 * Facade over one OperationsProcess that runs an audio queue and a highlight queue together,
 * forwarding playback, seek, position and listener calls. It is also the HighlightStateProvider
 * for every operation in the highlight queue, so turning text highlighting off or on reaches later
 * operations as well as the one currently shown.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

import com.solrirel.etextbooks2.reading.smil.operation.Operation;
import com.solrirel.etextbooks2.reading.smil.operation.OperationsProcess;
import com.solrirel.etextbooks2.reading.smil.operation.OperationsQueue;
import com.solrirel.etextbooks2.reading.smil.operation.ProcessListener;

public class HighlighterProcess implements HighlightStateProvider {

	private final OperationsProcess process;
	private final OperationsQueue highlightOperationsQueue;
	private boolean textHighlightEnabled;
	
	public HighlighterProcess(OperationsQueue audioQueue, OperationsQueue highlightQueue) {
		process = new OperationsProcess();
		textHighlightEnabled = true;
		process.addQueue(audioQueue);
		process.addQueue(highlightQueue);
		highlightOperationsQueue = highlightQueue;
		// Every operation in the highlight queue must be a HighlightOperation, or this cast throws
		// ClassCastException.
		for (Operation operation : highlightQueue.listOperations()) {
			((HighlightOperation)operation).setHighlightStateProvider(this);
		}
	}

	public void start() {
		process.start();
	}
	
	public void stop() {
		process.stop();
	}
	
	public void pause() {
		process.pause();
	}
	
	public void resume() {
		process.resume();
	}
	
	public boolean isPlaing() {
		return process.isRunning();
	}
		
	public boolean isPaused() {
		return process.isPaused();
	}
		
	public int getPosition() {
		return process.getTime();
	}
	
	public void seekTo(int timeInMilliseconds) {		
		process.seek(timeInMilliseconds);
	}
	
	public void setProcessListener(ProcessListener processListener) {
		process.setProcessListener(processListener);
	}
	
	public boolean isStoped(){
		return process.isStopped();
	}
	
	public int getTotalTime(){
		return process.getTotalTime();
	}
	
	public int getHighlightOperationsCount(){
		return process.getTotalOperationsCount();
	}
	
	/**
	 * The flag alone only affects later perform calls, so the current highlight operation is
	 * updated at once: enabling performs it again, disabling calls stop, which removes its
	 * highlight; with no current operation only the flag changes.
	 */
	public void setTextHighlightEnabled(boolean textHighlightEnabled) {
		this.textHighlightEnabled = textHighlightEnabled;
		
		Operation currentHighlightOperation = process.getCurrentOperationForQueue(highlightOperationsQueue);
		if (textHighlightEnabled && currentHighlightOperation != null) {
			currentHighlightOperation.perform();
		} else if (currentHighlightOperation != null) {
			currentHighlightOperation.stop();
		}	
	}

	@Override
	public boolean isTextHighlightEnabled() {
		return textHighlightEnabled;
	}
	
	public int getCurrentHighlightPosition(){
		return process.getCurrentOperation();
	}
	
	public void seekToHighlightItem(int itemNumber){		
		process.seekToOperation(itemNumber); 
	}
	
	public boolean isThisPageHavingSingleAudioFile(){
		return process.isSingleAudioPage();
	}
	
	public void setNewPageDataSource(){
		process.setNewPageDataSource();
	}
}
