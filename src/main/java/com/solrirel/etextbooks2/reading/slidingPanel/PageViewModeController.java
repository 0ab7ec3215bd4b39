/*
 * Binds the page view panel from the layout to a SlidingPanel and saves and restores whether it is
 * open. Unlike the other bar controllers, it sets no list item click listener on its view.
 */
package com.solrirel.etextbooks2.reading.slidingPanel;

import android.os.Bundle;
import android.view.View;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.toc.PageViewPanel;

public class PageViewModeController {
	private static final String IS_PAGE_VIEW_SLIDING_PANEL_VISIBLE = "IS_PAGE_VIEW_SLIDING_PANEL_VISIBLE";
	private final PageViewPanel pageModePanelView;
	private final SlidingPanel pageViewSlidingPanel;

	public PageViewModeController(View ui,
			final BookController bookController 
			) {

		// intantiate the views
		pageModePanelView = (PageViewPanel) ui
				.findViewById(R.id.page_view_panel);

		pageViewSlidingPanel = SlidingPanelController.createSlidingPanel(
				ui, pageModePanelView);
	}

	public SlidingPanel getPanel() {
		return pageViewSlidingPanel;
	}

	public void onSaveInstanceState(Bundle state) {
		state.putBoolean(IS_PAGE_VIEW_SLIDING_PANEL_VISIBLE,
				pageViewSlidingPanel.isVisible());
		pageModePanelView.onSaveInstanceState(state);
	}

	public void onRestoreInstanceState(Bundle state) {
		// With no saved state the default false keeps the panel closed. A true value starts the
		// slide-in animation before the view restores its own state.
		boolean isSlidingPanelVisible = state.getBoolean(
				IS_PAGE_VIEW_SLIDING_PANEL_VISIBLE, false);
		if (isSlidingPanelVisible) {
			pageViewSlidingPanel.show();
		}
		pageModePanelView.onRestoreInstanceState(state);
	}
}
