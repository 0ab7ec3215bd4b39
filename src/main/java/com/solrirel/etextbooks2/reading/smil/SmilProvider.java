/*
 * Per-page lookup, by book index, of media overlay and dual audio state and of the highlight and
 * audio queues, plus access to the book.
 */
package com.solrirel.etextbooks2.reading.smil;

import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.smil.operation.OperationsQueue;

public interface SmilProvider {

	boolean hasPageMediaOverlay(int bookIndex);
	boolean hasPageDualAudio(int bookIndex);
	
	OperationsQueue getHighlightQueueForPage(int bookIndex, boolean isWebViewPage);
	OperationsQueue getAudioQueueForPage(int bookIndex, boolean isWebViewPage);
	
	EpubBook getEpubBook();
}
