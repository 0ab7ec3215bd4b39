/*
 * Audio side of one par span: the times given to the base class are ms on the page timeline, while
 * clipBegin is ms inside the audio file. prepare loads the clip's source only when it differs from
 * the current one, so consecutive clips of one file keep the player as it is.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

import com.solrirel.etextbooks2.reading.smil.operation.Operation;

public class AudioOperation extends Operation {

	private final AudioManager audioManager;
	private final String clipDataSource;
	private final int clipBegin;
	
	
	
	public AudioOperation(AudioManager audioManager, String clipDataSource, int operationStartTime,
							int operationEndTime, int clipBegin) {
		super(operationStartTime, operationEndTime);
		this.audioManager = audioManager;
		this.clipDataSource = clipDataSource;
		this.clipBegin = clipBegin;
	}

	@Override
	public void pause() {
		audioManager.pause();
	}

	@Override
	public void resume() {
		audioManager.resume();
	}

	@Override
	public void prepare() {
		audioManager.setDataSourceIfNeeded(clipDataSource);
	}

	@Override
	public void perform() {
		audioManager.seek(clipBegin);
		audioManager.start();
	}

	@Override
	public void stop() {
		audioManager.stop();		
	}

	@Override
	public void onOperationEnd() {
		// Do nothing
	}

	@Override
	public void seek(int elapsedTime) {
		// Maps timeline time to file time, e.g. elapsed 5300 in a span starting at 5000 with
		// clipBegin 12000 seeks to 12300.
		int fileSeek = elapsedTime - getOperationStartTime();
		audioManager.seek(clipBegin + fileSeek);
	}

	@Override
	public void performSinglePageAudio() {
		audioManager.performSinglePageAudio();
	}	
	
	@Override
	public void setNewPageDataSource() {
		audioManager.setNewPageDataSource();
	}
}
