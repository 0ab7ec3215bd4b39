package com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup;

import android.graphics.Rect;

/**
 * What a glossary or footnote link hands its popup manager: the term or footnote source, and the
 * link's rectangle in screen coordinates, which the popup is placed against.
 */
public class PopupData {

	private String content;
	private Rect rect;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}
}
