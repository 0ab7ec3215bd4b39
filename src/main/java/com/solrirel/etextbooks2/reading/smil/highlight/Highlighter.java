/*
 * Adds or removes the highlight of the element that a text reference points to in a view.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

public interface Highlighter<UIView> {
	void highlight(UIView view, String highlightablePtr);
	void deHighlight(UIView view, String highlightablePtr);
}
