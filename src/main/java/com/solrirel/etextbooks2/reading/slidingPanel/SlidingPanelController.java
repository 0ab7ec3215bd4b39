/*
 * Builds the search, book info, bookmarks, annotations and page view bar controllers on one layout
 * and keeps at most one of their panels open: showPanel toggles a panel and closes the others
 * first. Panel clicks return through two inner listeners that send the book controller to a page
 * number or an href. A SlidingPanelListener, set through setSlidingPanelListener, is told about
 * shows and hides. It must be set before showPanel or hide runs, since both call it
 * unconditionally. Save and restore go to every bar controller, while restart, stop and finish go
 * to the search controller only.
 */
package com.solrirel.etextbooks2.reading.slidingPanel;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.search.SearchBarController;

public class SlidingPanelController {
	private static final String LOG_TAG = SlidingPanelController.class
			.getSimpleName();
	/**
	 * The inner click listeners use this to navigate.
	 */
	private BookController bookController;
	private final BookInfoBarController bookInfoBarController;
	private final BookmarksBarController bookmarksBarController;
	private final SearchBarController searchBarController;
	private final AnnotationsBarController annotationsBarController;
	private final PageViewModeController pageViewModeController;
	private SlidingPanelListener slidingPanelListener;

	public enum Panel {
		SEARCH, BOOKINFO, BOOKMARKS, ANNOTATIONS, PAGEVIEWMODE
	};

	public SlidingPanelController(View ui, final Activity activity,
			BookController bookController) {
		this.bookController = bookController;
		// Search gets its own listener, which also closes the panels after a successful href jump.
		// The book info, bookmarks and annotations controllers each get the plain navigation
		// listener, and the page view controller takes none.
		searchBarController = new SearchBarController(ui, bookController,
			new SearchPanelListItemClickListener());
		bookInfoBarController = new BookInfoBarController(ui, bookController,
				new SlidingPanelListItemClickListener());
		bookmarksBarController = new BookmarksBarController(ui, bookController,
				new SlidingPanelListItemClickListener());
		annotationsBarController = new AnnotationsBarController(ui,
				bookController, new SlidingPanelListItemClickListener());
		pageViewModeController = new PageViewModeController(ui, bookController);
	}

	public void setSlidingPanelListener(SlidingPanelListener slidingPanelListener) {
		this.slidingPanelListener = slidingPanelListener;
	}

	public BookInfoBarController getBookInfoBarController() {
		return bookInfoBarController;
	}

	public BookmarksBarController getBookmarksBarController() {
		return bookmarksBarController;
	}

	public AnnotationsBarController getAnnotationsBarController() {
		return annotationsBarController;
	}

	public PageViewModeController getPageViewController() {
		return pageViewModeController;
	}

	/**
	 * Show/Hide the sliding panel for the panelType
	 */
	public void showPanel(Panel panelType) {
		SlidingPanel p = null;

		switch (panelType) {
		case SEARCH:
			p = searchBarController.getPanel();
			break;

		case BOOKINFO:
			p = bookInfoBarController.getPanel();
			break;

		case BOOKMARKS:
			p = bookmarksBarController.getPanel();
			break;

		case ANNOTATIONS:
			p = annotationsBarController.getPanel();
			break;

		case PAGEVIEWMODE:
			p = pageViewModeController.getPanel();
			break;

		}

		// If the panel is already shown, hide it. Else, show it
		if (p.isVisible()) {
			// A second showPanel call with the same type closes that panel and reports a single
			// hide.
			p.hide();
			slidingPanelListener.onSlidingPanelHide();
		} else {
			// The other panels are closed without their own hide notifications, because one
			// onSlidingPanelShow follows. Example: with bookmarks open, showPanel(SEARCH) slides
			// bookmarks out and search in, and the listener receives only one show call.
			hide(false);
			p.show();
			slidingPanelListener.onSlidingPanelShow();
		}
	}

	/**
	 * Check if any of the panels are currently visible.
	 * 
	 * @return true if one or more of them are visible.
	 */
	public boolean isShown() {
		// Checks the panels in a fixed order and returns at the first open one. A panel still
		// sliding in counts as closed until its animation ends.
		SlidingPanel panel;
		panel = searchBarController.getPanel();
		if (panel.isVisible()) {
			return true;
		}

		panel = bookInfoBarController.getPanel();
		if (panel.isVisible()) {
			return true;
		}

		panel = bookmarksBarController.getPanel();
		if (panel.isVisible()) {
			return true;
		}
		panel = annotationsBarController.getPanel();
		if (panel.isVisible()) {
			return true;
		}
		
		panel = pageViewModeController.getPanel();
		if (panel.isVisible()) {
			return true;
		}

		return false;
	}

	public void hide() {
		// This public form reports every panel it closes to the listener.
		hide(true);
	}

	/**
	 * Hide all of the visible sliding panels. There won't be more than one.
	 */
	private void hide(boolean postListener) {
		// Each of the five panels is checked on its own. The listener therefore gets one
		// onSlidingPanelHide per open panel when postListener is true, and none when nothing was
		// open.
		SlidingPanel panel = searchBarController.getPanel();
		if (panel.isVisible()) {
			panel.hide();
			if(postListener)
			slidingPanelListener.onSlidingPanelHide();
		}

		panel = bookInfoBarController.getPanel();
		if (panel.isVisible()) {
			panel.hide();
			if(postListener)
			slidingPanelListener.onSlidingPanelHide();
		}

		panel = bookmarksBarController.getPanel();
		if (panel.isVisible()) {
			panel.hide();
			if(postListener)
			slidingPanelListener.onSlidingPanelHide();
		}
		
		panel = annotationsBarController.getPanel();
		if (panel.isVisible()) {
			panel.hide();
			if(postListener)
			slidingPanelListener.onSlidingPanelHide();
		}

		panel = pageViewModeController.getPanel();
		if (panel.isVisible()) {
			panel.hide();
			if(postListener)
			slidingPanelListener.onSlidingPanelHide();
		}
	}

	public static SlidingPanel createSlidingPanel(View ui,
			SlidingPanelView contentView) {
		Log.d(LOG_TAG, "createSlidingPanel");
		// The new SlidingPanel attaches itself to contentView, so each call binds the view to a
		// new panel and replaces any earlier binding.
		return new SlidingPanel(contentView);
	}

	/**
	 * 
	 * Represents a listener for the sliding panel events.
	 * It is notified when a panel is shown or hidden
	 * 
	 */
	public interface SlidingPanelListener {
		/**
		 * Called when the sliding panel is hidden
		 */
		void onSlidingPanelHide();
		
		/**
		 * Called when the sliding panel is shown
		 */
		void onSlidingPanelShow();
	}
	
	public void onSaveInstanceState(Bundle state) {
		// All controllers write into this one Bundle under distinct keys. Restore calls them in
		// the same order, and any panel saved as open starts its slide-in again.
		searchBarController.onSaveInstanceState(state);
		bookInfoBarController.onSaveInstanceState(state);
		bookmarksBarController.onSaveInstanceState(state);
		annotationsBarController.onSaveInstanceState(state);
		pageViewModeController.onSaveInstanceState(state);
	}

	public void onRestoreInstanceState(Bundle state) {
		searchBarController.onRestoreInstanceState(state);
		bookInfoBarController.onRestoreInstanceState(state);
		bookmarksBarController.onRestoreInstanceState(state);
		annotationsBarController.onRestoreInstanceState(state);
		pageViewModeController.onRestoreInstanceState(state);
	}

	/**
	 * Only the search controller has restart, stop and finish handling here. The other controllers
	 * keep no state that needs these calls.
	 */
	public void onRestart() {
		if (searchBarController != null) {
			searchBarController.onRestart();
		}
	}
	
	public void onStopActivity() {
		if(searchBarController != null){
			searchBarController.onStopActivity();
		}
	}
	
	public void onFinishActivity() {
		if (searchBarController != null) {
			searchBarController.onFinishActivity();
		}
	}
	
	private class SlidingPanelListItemClickListener implements
			SlidingPanelView.ListItemClickListener {

		@Override
		public void onListItemClick(Object page) {
			// Integer values are page numbers, shown with the flag true. String values are hrefs;
			// an href that cannot be found is only logged and the panel stays open. Other types
			// are ignored.
			if (page instanceof Integer) {
				Integer integerPage = (Integer) page;
				bookController.showPage(integerPage.intValue(), true);
			} else if (page instanceof String) {

				try {
					bookController.showPage((String) page);
				} catch (HrefNotFoundException e) {
					// TODO show error (bar?)
					Log.e(LOG_TAG, e.getMessage());
				}
			}
		}
	}
	
	private class SearchPanelListItemClickListener implements
			SlidingPanelView.ListItemClickListener {

		@Override
		public void onListItemClick(Object page) throws HrefNotFoundException {
			// Navigates like the shared listener, but a found href also closes all panels with
			// listener notification. An unknown href is logged, and a new HrefNotFoundException is
			// thrown to the search panel's caller. Page numbers leave the panel open.
			if (page instanceof Integer) {
				Integer integerPage = (Integer) page;
				bookController.showPage(integerPage.intValue(), true);
			} else if (page instanceof String) {

				try {
					bookController.showPage((String) page);
					hide();
				} catch (HrefNotFoundException e) {
					// TODO show error (bar?)
					Log.e(LOG_TAG, e.getMessage());

					throw new HrefNotFoundException();
				}
			}
		}
	}
}
