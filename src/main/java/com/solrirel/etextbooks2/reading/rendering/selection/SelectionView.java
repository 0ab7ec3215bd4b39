/*
 * Declares the contract for a view that shows selectable page content: coordinate conversion,
 * selection queries, note button redraw, bookmark toggling and access to its SelectionMethods. The
 * color constants are shared by all implementations.
 */
package com.solrirel.etextbooks2.reading.rendering.selection;

import android.graphics.Color;
import android.graphics.Rect;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.HighlightDialogFragment;

public interface SelectionView extends Disposable {

	final static int UNSELECTED_COLOR = Color.WHITE;
	final static int DEFAULT_HIGHLIGHT_COLOR = HighlightDialogFragment.getColor(0);
	
	/**
	 * This is read from application resources when the interface is initialized, so the
	 * ETextBooksApplication instance must already exist.
	 */
	final static int DEFAULT_NOTE_COLOR = ETextBooksApplication.getInstance().getResources().getColor(R.color.dull_yellow);
	
	int contentToDimension(int value);

	void removeSelection();

	void invalidateSelection();
	
	String getSelectedText();
 
	/**
	 * Epub2SelectionMethods parses this with SelectionUtils.unflattenRegionFromString, so it must
	 * use the "~"-separated rect format.
	 */
	String getLastSelectionBounds();
	
	Rect getTopLeftSelectionRect();

	int getPageNumber();

	void transformIntrinsicCoordsToScreen(Rect rect);

	float getIntrinsicScale();

	SelectionMethods getSelectionMethods();
	
	boolean useJavaScript();
	
	void redrawNotesControls();
	
	void toggleBookmarkBtn();

	boolean isSelectionInProgress();

}
