/*
 * Shows the bookmarks of one book unit as rows with a page, a date and a delete button, read
 * through a cursor from LibraryManager. createAdapter is the hook through which BaseBookmarksList
 * asks for a cursor-backed adapter with the requested sort. newView builds each row once and tags
 * it with a holder, and updateViews rebinds the row and wires its delete button. A delete tap
 * reports the bookmark's page to the optional BookmarkDeleteListener and then refreshes the
 * adapter's data.
 */
package com.solrirel.etextbooks2.reading.toc;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.util.CustomTypeFace;

/**
 * List of bookmarks presented to user.
 *
 */
public final class BookmarksList extends BaseBookmarksList {
	
	/**
	 * Assigned when an adapter is constructed, so it is already set before newView first uses it.
	 */
	private CustomTypeFace customTypeface;
	/**
	 * Optional; when null, a delete tap only refreshes the list.
	 */
	private BookmarkDeleteListener bookmarkDeleteListener;
	
    public BookmarksList(final Context context) {
        super(context);
    }

    public BookmarksList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksList(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected int getHeaderId() {
        return R.layout.bookmarks_list_header;
    }

    @Override
    protected final BaseBookmarksAdapter createAdapter(final int bookId, final int unitId,
            final LibraryManager.BookmarksSortingType sortingType, final boolean sortingIsDesc) {
        // The query takes the book id, unit id, sort field and direction, so a change to any of
        // them needs a new adapter.
        final Cursor bookmarksCursor = LibraryManager.get().getBookmarksCursor(bookId, unitId, sortingType, sortingIsDesc);
        return new BookmarksAdapter(getContext(), bookmarksCursor);
    }
    
    public void setBookmarkDeleteListener(BookmarkDeleteListener bookmarkDeleteListener) {
    	this.bookmarkDeleteListener = bookmarkDeleteListener;
    }
    
    /**
     * Receives the page index of the bookmark whose delete button was tapped.
     */
    public interface BookmarkDeleteListener {
    	void onBookmarkDelete(int pageIndex);
    }

    private class BookmarksAdapter extends BaseBookmarksAdapter {
        
        public BookmarksAdapter(final Context context, final Cursor cursor) {
        	super(context, cursor);
        	customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
        }
        
        @Override
        protected void updateViews(final BaseBookmarkHolder holder, final Cursor cursor) {
        	super.updateViews(holder, cursor);
        	// Reinstalled on every bind because rows are recycled. The listener reads holder.page
        	// at tap time, so it reports the page last bound to that row.
        	holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	if (bookmarkDeleteListener != null) {
						bookmarkDeleteListener.onBookmarkDelete(holder.page);
					}
					// Runs whether or not a delete listener is set.
					BookmarksAdapter.this.refreshDataSet();	
                }
            });
        }

        @Override
        public View newView(final Context context, final Cursor cursor,
                final ViewGroup parent) {
            final View view = inflater.inflate(R.layout.bookmarks_list_item,
                    parent, false);

            // Keeping the row's views in a tag avoids repeated lookups on rebind and lets
            // BookmarksInfoPanel read the page on a tap.
            final BaseBookmarkHolder holder = new BaseBookmarkHolder();
            holder.pageTextView = (TextView) view.findViewById(R.id.bookmark_item_page);
            holder.dateTextView = (TextView) view.findViewById(R.id.bookmark_item_date);
            holder.deleteButton = (ImageView) view.findViewById(R.id.bookmark_item_delete_btn);

            holder.pageTextView.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
            holder.dateTextView.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
            view.setTag(holder);

            return view;
        }

    }
}
