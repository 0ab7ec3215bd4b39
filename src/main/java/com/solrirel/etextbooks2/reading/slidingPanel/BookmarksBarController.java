/*
 * Binds the bookmarks panel view from the layout to a SlidingPanel and routes two kinds of events
 * from it. Item clicks go to the listener passed in. Bookmark deletions go to the book
 * controller's control object, identified by page number. refreshBookmarksList redraws the list,
 * and save and restore keep the panel's open state across recreation.
 */
package com.solrirel.etextbooks2.reading.slidingPanel;

import android.os.Bundle;
import android.view.View;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.toc.BookmarksInfoPanel;
import com.solrirel.etextbooks2.reading.toc.BookmarksList;

public class BookmarksBarController {
	/**
	 * Bundle key for this panel's open flag. It is kept apart from the other panels' keys because
	 * all of them write into the same Bundle.
	 */
	private static final String IS_BOOKMARKS_SLIDING_PANEL_VISIBLE = "IS_BOOKMARKS_SLIDING_PANEL_VISIBLE";
	private final BookmarksInfoPanel bookmarksInfoPanelView;
	private final SlidingPanel bookmarksInfoSlidingPanel;

	public BookmarksBarController(View ui,
			final BookController bookController,
			SlidingPanelView.ListItemClickListener listItemClickListener) {

		// intantiate the views
		bookmarksInfoPanelView = (BookmarksInfoPanel) ui
				.findViewById(R.id.bookmarks_info_panel);

		bookmarksInfoSlidingPanel = SlidingPanelController.createSlidingPanel(
				ui, bookmarksInfoPanelView);

		bookmarksInfoPanelView.setListItemClickListener(listItemClickListener);

		// A delete in the list hands the bookmark's page number to the book controller, so the
		// removal goes through it and not through the list alone.
		bookmarksInfoPanelView.setBookmarkDeleteListener(new BookmarksList.BookmarkDeleteListener() {
			@Override
			public void onBookmarkDelete(int page) {
				bookController.getControl().onRemoveBookmarkFromSlidingPanel(page);
			}
		});
	}

	public SlidingPanel getPanel() {
		return bookmarksInfoSlidingPanel;
	}

	public void refreshBookmarksList(){
		bookmarksInfoPanelView.refreshBookmarksList();
	}

	public void onSaveInstanceState(Bundle state) {
		state.putBoolean(IS_BOOKMARKS_SLIDING_PANEL_VISIBLE,
				bookmarksInfoSlidingPanel.isVisible());
		bookmarksInfoPanelView.onSaveInstanceState(state);
	}

	public void onRestoreInstanceState(Bundle state) {
		boolean isSlidingPanelVisible = state.getBoolean(
				IS_BOOKMARKS_SLIDING_PANEL_VISIBLE, false);
		// A missing key reads as false, leaving the panel closed. An open panel is slid back in
		// before the view restores its own state.
		if (isSlidingPanelVisible) {
			bookmarksInfoSlidingPanel.show();
		}
		bookmarksInfoPanelView.onRestoreInstanceState(state);
	}
}
