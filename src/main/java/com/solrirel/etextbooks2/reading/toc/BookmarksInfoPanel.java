/*
 * Hosts the bookmarks list inside a sliding panel and forwards taps on its rows to the panel's
 * list-item click listener. init inflates the layout, styles the header and keeps the
 * BookmarksList. The other public methods delegate to that list, so they rely on init having run
 * first. onShow rebuilds the list each time the panel appears, and saved instance state is passed
 * straight through to the list.
 */
package com.solrirel.etextbooks2.reading.toc;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelView;
import com.solrirel.etextbooks2.util.CustomTypeFace;

/**
 * Extension of SlidingPanelView with list of book bookmarks.
 *
 */
public class BookmarksInfoPanel extends SlidingPanelView {

    /**
     * Set in init from the inflated layout and null before that.
     */
    private BookmarksList bookmarksList;
    private CustomTypeFace customTypeface;

    public BookmarksInfoPanel(Context context) {
        super(context);
    }

    public BookmarksInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksInfoPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates with this panel as the attached parent, so the header text and the list are found
     * among this view's own children.
     */
    protected void init(Context context) {
    	customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
    	
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = vi.inflate(R.layout.bookmarks_info_panel, this, true);
        TextView bookmarksTv = (TextView) contentView.findViewById(R.id.bookmarks_tv);
        bookmarksTv.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        bookmarksList = (BookmarksList) contentView.findViewById(R.id.bookmarks_tab_content);
        bookmarksList.setOnItemClickListener(new BookmarksItemClickListener());
    }

    /**
     * Refreshes on every show rather than once at creation, so changes made while the panel was
     * hidden are picked up.
     */
    public void onShow() {
        refreshBookmarksList();
    }
    
    public void setBookmarkDeleteListener(BookmarksList.BookmarkDeleteListener listener) {
    	bookmarksList.setBookmarkDeleteListener(listener);
    }
    
    /**
     * Refreshes bookmarks list view.
     */
    public void refreshBookmarksList() {
        bookmarksList.refreshAdapter();
    }

    public void onSaveInstanceState(Bundle outState) {
        bookmarksList.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        bookmarksList.onRestoreInstanceState(savedInstanceState);
    }

    private class BookmarksItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The tag is the holder that BookmarksList.newView attaches to each row; its page
            // field identifies which bookmark was tapped.
            final BaseBookmarksList.BaseBookmarkHolder holder = (BaseBookmarksList.BaseBookmarkHolder) view.getTag();
            if (listItemClickListener != null) {
                // When the page's target cannot be resolved, the stack trace is logged and the tap
                // otherwise has no effect.
                try {
                    listItemClickListener.onListItemClick(holder.page);
                } catch (HrefNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
