/*
 * Builds the note and highlight dialog fragments with their button labels and listener ids. If the
 * view given at creation is visible, it also hides the highlight/note popup. getInstance returns a
 * new creator on every call, and labels come from the application context.
 */
package com.solrirel.etextbooks2.reading.rendering.selection;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.HighlightDialogFragment;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.NoteDialogFragment;

public class PopupCreator {

	private final View highlightNoteView;
	private final Context context;
	
	public static PopupCreator getInstance(View highlightNoteView) {
		return new PopupCreator(highlightNoteView);
	}
	
	private PopupCreator(View highlightNoteView) {
		super();
		this.highlightNoteView = highlightNoteView;
		this.context = ETextBooksApplication.getInstance().getApplicationContext();
	}
	
	public NoteDialogFragment createNoteDialogFragment(int pageId, String noteText, String positiveButtonText, String negativeButtonText, boolean isTextEditable, int listenerId, Rect showRect) {
		NoteDialogFragment noteDialogFragment = NoteDialogFragment.get(pageId, noteText, positiveButtonText, negativeButtonText, isTextEditable);
		// The listener id is attached to both buttons of the dialog.
		noteDialogFragment.setTwoButtonsId(listenerId);
		// The popup is hidden only when a view was given and that view is currently visible.
		if ((highlightNoteView != null) && (highlightNoteView.getVisibility() == View.VISIBLE)) {
			// Hide the highlight/note popup if it is showing
			noteDialogFragment.getSelectionView().getSelectionMethods().hideHighlightNotePopup();
		}
		return noteDialogFragment;
	}
	
	public HighlightDialogFragment createHighlightDialogFragment(int pageId, String noteText,
			int selectedColor, boolean isChangeMode, int listenerId, Rect showRect) {
		
		// The positive label is save_1 in both modes. Only the negative label switches: delete in
		// change mode and cancel otherwise.
		HighlightDialogFragment highlightDialogFragment = HighlightDialogFragment.get(pageId, noteText, isChangeMode ? context.getString(R.string.save_1) : context.getString(R.string.save_1), isChangeMode ? context.getString(R.string.delete) : context.getString(R.string.cancel), selectedColor);
		highlightDialogFragment.setTwoButtonsId(listenerId);
		// The highlight listener id is fixed at 0.
		highlightDialogFragment.setHighlightListenerId(0);
		// Only the highlight dialog receives showRect.
		highlightDialogFragment.setShowRect(showRect);
		if ((highlightNoteView != null) && (highlightNoteView.getVisibility() == View.VISIBLE)) {
			// Hide the highlight/note popup if it is showing
			highlightDialogFragment.getSelectionView().getSelectionMethods().hideHighlightNotePopup();
		}
		return highlightDialogFragment;
	}
	
}
