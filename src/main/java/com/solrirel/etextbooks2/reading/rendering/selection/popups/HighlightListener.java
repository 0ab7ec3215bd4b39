/*
 * Callback for colour choices in the highlight popup. The default implementation recolours
 * whatever highlight SelectionMethods currently holds as selected, and getId returns the id the
 * popup stores for this listener.
 */
package com.solrirel.etextbooks2.reading.rendering.selection.popups;

import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;

public interface HighlightListener {
	public static final String HIGHLIGHT_LISTENER_TAG = "HIGHLIGHT_LISTENER_TAG";
	/**
	 * The only listener id the popup maps to an implementation; any other stored id leaves the
	 * popup without a listener.
	 */
	public static final int HIGHLIGHT_INEX_DEFAULT = 0;
	
	public void onClick(int color);
	public int getId();
	
	final class DefaultHighlightListener implements HighlightListener {

		private final SelectionMethods selectionMethods;
		
		public DefaultHighlightListener(SelectionMethods selectionMethods) {
			this.selectionMethods = selectionMethods;
		}
		
		@Override
		public void onClick(int color) {
			// Looks up the selection at click time rather than at construction, so each click
			// recolours the highlight that is selected at that moment.
			HighlightObject selectedHighlight = selectionMethods.getSelectedHighlight();
			selectionMethods.changeHighlight(selectedHighlight, color);
		}

		@Override
		public int getId() {
			return HIGHLIGHT_INEX_DEFAULT;
		}
		
	}
}
