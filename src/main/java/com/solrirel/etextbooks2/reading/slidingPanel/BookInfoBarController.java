/*
 * Binds the book info panel view from the layout to a SlidingPanel, passes list item clicks on to
 * the given listener, and saves and restores whether the panel is open.
 */
package com.solrirel.etextbooks2.reading.slidingPanel;

import android.os.Bundle;
import android.view.View;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.toc.BookInfoPanel;

public class BookInfoBarController {
	/**
	 * Bundle key for this panel's open flag. It is distinct from the other bar controllers' keys
	 * because all of them share one Bundle.
	 */
	private static final String IS_BOOK_INFO_SLIDING_PANEL_VISIBLE = "IS_BOOK_INFO_SLIDING_PANEL_VISIBLE";
	private final BookInfoPanel bookInfoPanelView;
	private final SlidingPanel bookInfoSlidingPanel;

	public BookInfoBarController(View ui, BookController bookController,
			SlidingPanelView.ListItemClickListener listItemClickListener) {
		// intantiate the views
		bookInfoPanelView = (BookInfoPanel) ui
				.findViewById(R.id.book_info_panel);
		bookInfoSlidingPanel = SlidingPanelController.createSlidingPanel(ui,
				bookInfoPanelView);
		bookInfoPanelView.setListItemClickListener(listItemClickListener);
	}

	public SlidingPanel getPanel() {
		return bookInfoSlidingPanel;
	}

	public void onSaveInstanceState(Bundle state) {
		state.putBoolean(IS_BOOK_INFO_SLIDING_PANEL_VISIBLE,
				bookInfoSlidingPanel.isVisible());
		bookInfoPanelView.onSaveInstanceState(state);
	}

	public void onRestoreInstanceState(Bundle state) {
		boolean isSlidingPanelVisible = state.getBoolean(
				IS_BOOK_INFO_SLIDING_PANEL_VISIBLE, false);
		// The default false keeps the panel closed when no state was saved. The panel view
		// restores its own contents afterwards from the same Bundle.
		if (isSlidingPanelVisible) {
			bookInfoSlidingPanel.show();
		}
		bookInfoPanelView.onRestoreInstanceState(state);
	}

}
