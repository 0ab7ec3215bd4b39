/*
 * Binds the annotations panel view from the layout to its own SlidingPanel and sends its list item
 * clicks to the listener passed in. The owning controller opens and closes the panel through
 * getPanel and redraws the notes list through refreshNotesList. It forwards save and restore calls
 * so the panel's open state survives the activity being recreated.
 */
package com.solrirel.etextbooks2.reading.slidingPanel;

import android.os.Bundle;
import android.view.View;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.toc.AnnotationsInfoPanel;

public class AnnotationsBarController {
	/**
	 * Bundle key for this panel's open flag. It must differ from the other bar controllers' keys
	 * because all of them write into the same Bundle.
	 */
	private static final String IS_ANNOTATIONS_SLIDING_PANEL_VISIBLE = "IS_ANNOTATIONS_SLIDING_PANEL_VISIBLE";
	private final AnnotationsInfoPanel annotationsInfoPanelView;
	private final SlidingPanel bookmarksInfoSlidingPanel;

	public AnnotationsBarController(View ui,
			final BookController bookController,
			SlidingPanelView.ListItemClickListener listItemClickListener) {

		// intantiate the views
		annotationsInfoPanelView = (AnnotationsInfoPanel) ui
				.findViewById(R.id.annotations_info_panel);

		bookmarksInfoSlidingPanel = SlidingPanelController.createSlidingPanel(
				ui, annotationsInfoPanelView);

		annotationsInfoPanelView.setListItemClickListener(listItemClickListener);
	}

	public SlidingPanel getPanel() {
		return bookmarksInfoSlidingPanel;
	}

	public void refreshNotesList(){
		annotationsInfoPanelView.refreshNotesList();
	}

	public void onSaveInstanceState(Bundle state) {
		state.putBoolean(IS_ANNOTATIONS_SLIDING_PANEL_VISIBLE,
				bookmarksInfoSlidingPanel.isVisible());
		annotationsInfoPanelView.onSaveInstanceState(state);
	}

	public void onRestoreInstanceState(Bundle state) {
		boolean isSlidingPanelVisible = state.getBoolean(
				IS_ANNOTATIONS_SLIDING_PANEL_VISIBLE, false);
		// A Bundle without this key falls back to false, so the panel stays closed. show only
		// starts the slide-in; the panel counts as visible once that animation ends.
		if (isSlidingPanelVisible) {
			bookmarksInfoSlidingPanel.show();
		}
		annotationsInfoPanelView.onRestoreInstanceState(state);
	}
}
