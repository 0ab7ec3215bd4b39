/*
 * Offers two buttons that switch the reader between one-page and two-page view by telling the
 * bottom action bar controller which mode was chosen. The controller is reached through the
 * application instance. The panel keeps no state of its own, so its save and restore methods do
 * nothing.
 */
package com.solrirel.etextbooks2.reading.toc;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelView;

/**
 * Extension of SlidingPanelView with buttons for changing page view.
 *
 */
public class PageViewPanel extends SlidingPanelView {

    public PageViewPanel(Context context) {
        super(context);
    }

    public PageViewPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageViewPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The controller is looked up at click time and not cached, so each tap reaches whichever
     * controller the application holds at that moment.
     */
    protected void init(Context context) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this panel, so the two buttons below are found among its children.
        final View contentView = vi.inflate(R.layout.page_view_panel, this, true);

        contentView.findViewById(R.id.one_page_view_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// switch to one page view
            	ETextBooksApplication.getInstance().getActionBarController().getBottomActionBarController().onPageViewModeChanged(false);
            }
        });
        contentView.findViewById(R.id.two_page_view_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// switch to two page view
            	ETextBooksApplication.getInstance().getActionBarController().getBottomActionBarController().onPageViewModeChanged(true);
            }
        });
    }

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
}
