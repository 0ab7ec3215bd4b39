/*
 * Sliding panel that shows the book's notes list. init inflates the layout into the panel, applies
 * the app's custom typeface to the title text, and routes item clicks to the listItemClickListener
 * from SlidingPanelView with the page held in the clicked row. The list adapter is refreshed
 * whenever the panel is shown or refreshNotesList is called.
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

public class AnnotationsInfoPanel extends SlidingPanelView {

	private BookInfoNotesList notesList;

	private CustomTypeFace customTypeface;

	public AnnotationsInfoPanel(Context context) {
		super(context);
	}

	public AnnotationsInfoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnnotationsInfoPanel(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void init(final Context context) {
		customTypeface = ETextBooksApplication.getInstance()
				.getCustomTypeface();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the panel becomes the parent, so the returned view is the panel
		// and the lookups search its new children.
		View view = inflater.inflate(R.layout.annotations_info_panel, this,
				true);
		TextView tv = (TextView) view.findViewById(R.id.annotations_tv);
		tv.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
		// Initialize target tab
		notesList = (BookInfoNotesList) view.findViewById(R.id.notes_tab_content);
		notesList.setOnItemClickListener(new BookmarksItemClickListener());
	}

	public void onSaveInstanceState(Bundle out) {
	}

	public void onRestoreInstanceState(Bundle state) {
	}

	private class BookmarksItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The row's tag must be the BaseBookmarkHolder set by the list's adapter. A
			// HrefNotFoundException from navigation is only printed, so a page that cannot be
			// resolved leaves the reader where it is.
			BaseBookmarksList.BaseBookmarkHolder holder = (BaseBookmarksList.BaseBookmarkHolder) view.getTag();

			if (listItemClickListener != null) {
				try {
					listItemClickListener.onListItemClick(holder.page);
				} catch (HrefNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Refreshing on show makes notes added while the panel was hidden appear.
	 */
	@Override
	public void onShow() {
		notesList.refreshAdapter();
	}

	public void refreshNotesList() {
		notesList.refreshAdapter();
	}

}
