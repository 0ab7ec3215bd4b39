/*
 * Turns a parsed Smil into two timelines of operations, one for text highlighting and one for
 * audio, laid end to end in milliseconds. Each par that has audio yields a HighlightOperation and
 * an AudioOperation with the same start and end, so the two OperationsQueue objects stay aligned
 * index for index. Callers fetch the queues through the getters and can check isUpToDate before
 * using them with the view.
 */
package com.solrirel.etextbooks2.reading.smil;

import android.view.View;

import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.reading.smil.data.Audio;
import com.solrirel.etextbooks2.reading.smil.data.Par;
import com.solrirel.etextbooks2.reading.smil.data.Smil;
import com.solrirel.etextbooks2.reading.smil.highlight.AudioManager;
import com.solrirel.etextbooks2.reading.smil.highlight.AudioOperation;
import com.solrirel.etextbooks2.reading.smil.highlight.HighlightOperation;
import com.solrirel.etextbooks2.reading.smil.highlight.Highlighter;
import com.solrirel.etextbooks2.reading.smil.operation.OperationsQueue;

import java.io.File;

public class SmilConverter<TView extends View> {
	
	private final OperationsQueue highlightOperationsQueue = new OperationsQueue();
	private final OperationsQueue audioOperationsQueue = new OperationsQueue();
	
	private final TView view;
	
	public SmilConverter(Highlighter<TView> highlighter, AudioManager audio,
			Smil smil, String path, TView view, UrlProcessor urlFactory) {
		this.view = view;
		
		int totalDuration = 0;
		for (Par par : smil.getElements()) {
			Audio par_audio = par.getAudio();
			// Pars without audio get no operation in either queue and take no time on the
			// timeline.
			if (par_audio == null) {
				continue;
			}
			// Clip length in seconds becomes ms, e.g. clipBegin 1.5 and clipEnd 3.25 give 1750, so
			// a span starting at 2000 ends at 3750; the int cast drops fractions of a ms.
			int operationEnd = totalDuration + (int)((par_audio.getClipEnd() - par_audio.getClipBegin()) * 1000);
			
			HighlightOperation<? extends View> highlightOperation = new HighlightOperation<TView>(
					highlighter, par.getText().getSrc(), totalDuration, operationEnd, view);
			highlightOperationsQueue.addOperation(highlightOperation);

			
			String fileRelativePath = par_audio.getSrc();
			String fileAbsolutePath = getFileAbsolutePath(path, fileRelativePath);
			if (fileAbsolutePath.startsWith("/")) {
				fileAbsolutePath = fileAbsolutePath.substring(1);
			}
			// The last argument is the clip's offset inside its audio file in ms, as opposed to
			// the span times on the page timeline.
			AudioOperation audioOperation = new AudioOperation(audio, urlFactory.wrap(fileAbsolutePath), totalDuration, operationEnd, (int)(par_audio.getClipBegin()*1000));
			audioOperationsQueue.addOperation(audioOperation);
			
			totalDuration = operationEnd;
		}
	}

	/**
	 * Each leading ".." removes three characters (a "../" prefix) and moves the root up one
	 * directory, e.g. root "/book/OPS/smil" with "../audio/p1.mp3" gives "/book/OPS/audio/p1.mp3".
	 */
	private String getFileAbsolutePath(String rootPath, String fileRelativePath) {
		File root = new File(rootPath);
		while (fileRelativePath.startsWith("..")) {
			fileRelativePath = fileRelativePath.substring(3);
			root = root.getParentFile();
		}
		return root.getPath() + File.separator + fileRelativePath;
	}

	public OperationsQueue getHighlightOperationsQueue() {
		return highlightOperationsQueue;
	}

	public OperationsQueue getAudioOperationsQueue() {
		return audioOperationsQueue;
	}
	
	/**
	 * True only while the view is still nested under both a parent and a grandparent.
	 */
	public boolean isUpToDate() {
		return view != null && view.getParent() != null && view.getParent().getParent() != null;
	}
}
