/*
 * Feeds library book rows from a database cursor into grid or list item views. The constructor
 * gets the sorted cursor and the filter query provider from LibraryManager, reads the current book
 * id, and computes a cover size from the screen width. newView inflates an item, sizes its cover,
 * and stores its child views in a holder set as the view's tag. bindView fills that holder from
 * the current row. filter swaps in a cursor from the provider, and refreshDataSet requeries the
 * current one.
 */
package com.solrirel.etextbooks2.library.storage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.cache.ImageCache;
import com.solrirel.etextbooks2.library.ui.LibraryViewType;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.util.CustomTypeFace;

public final class LibraryItemsCursorAdapter extends CursorAdapter {

    private final LibraryViewType viewType;
    private final LayoutInflater inflater;

    private Context context;
    private boolean isEditMode;
    private CustomTypeFace customTypeFace;

    private int currentBookId;
    private int bookCoverWidth;
    private int bookCoverHeight;

    public LibraryItemsCursorAdapter(Activity context, LibraryManager.SortingType sortType, LibraryViewType viewType) {
        // The true flag asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, LibraryManager.get().getBooksCursor(sortType), true);

        this.context = context;
        this.viewType = viewType;
        this.customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setFilterQueryProvider(LibraryManager.get().getFilterQueryAdapter());
        // Read only once here, so the reading label marks whichever book was current when the
        // adapter was built.
        this.currentBookId = ETextBooksApplication.getInstance().getStoredCurrentBookId();
        // Must run after context is assigned, since it reads resources through it, and before
        // newView uses the resulting size.
        this.countCorrectedCoverSize();
    }

    /**
     * according to number of columns in grid view and their inner margins, we count what will be the cover width and
     * height after grid will be resized.
     * */
    private void countCorrectedCoverSize() {
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int gridColumns = context.getResources().getInteger(R.integer.library_grid_view_columns_number);
        final float gridInnerMargin = context.getResources().getDimension(R.dimen.dp_21_large_28_xlarge);
        final float gridLeftMargin = context.getResources().getDimension(R.dimen.dp_52_large_69_xlarge);
        final float gridRightMargin = context.getResources().getDimension(R.dimen.dp_53_large_70_xlarge);

        final float defaultWidth = context.getResources().getDimension(R.dimen.dp_108_large_144_xlarge);
        final float defaultHeight = context.getResources().getDimension(R.dimen.dp_143_large_181_xlarge);

        // Subtracting the gaps between columns and the outer margins leaves the width the covers
        // share. For example, a 1080 px screen with 3 columns and margins of 21, 52 and 53 px
        // gives 1080 - 42 - 52 - 53 = 933, so each cover is 311 wide.
        float freeSpaceWidth = screenWidth - (gridColumns - 1) * gridInnerMargin - gridLeftMargin - gridRightMargin;
        this.bookCoverWidth = (int) (freeSpaceWidth / gridColumns);
        // Keeps the default cover's aspect ratio. With defaults of 108 by 143, 311 * 143 / 108 =
        // 411.8, which the int cast truncates to 411.
        this.bookCoverHeight = (int) (bookCoverWidth * defaultHeight / defaultWidth);
    }

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        // The holder is the tag set in newView, so every view bound here must have been created
        // there.
        final LibraryItemHolder holder = (LibraryItemHolder) view.getTag();
        updateHolderView(holder, cursor, isEditMode);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        final View view = inflater.inflate(viewType.getItemLayoutId(), parent, false);
        final LibraryItemHolder holder = new LibraryItemHolder();

        holder.coverImageView = (ImageView) view.findViewById(R.id.cover);
        // Sizing happens once per inflated view and recycled views keep it. updateHolderView reads
        // these layout params back as the size to request from the image cache.
        this.applyCoverSize(holder.coverImageView);
        holder.titleTextView = (TextView) view.findViewById(R.id.title);
        holder.readingLabel = (ImageView) view.findViewById(R.id.reading);

        holder.downloadingLabel = (TextView) view.findViewById(R.id.downloadingLabel);
        holder.downloadingLabel.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        holder.downloadingLabel_layout = (RelativeLayout) view.findViewById(R.id.downloadingLabel_layout);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.downloadingProgress);

        holder.unavailableLabel = view.findViewById(R.id.unavailable);
        holder.bookNewLabel = view.findViewById(R.id.bookNew);
        holder.bookNewVersionLabel = view.findViewById(R.id.bookNewVersion);

        // Stored on the view so later binds reach the children without repeating findViewById.
        view.setTag(holder);
        return view;
    }

    private void applyCoverSize(ImageView imageView) {
        imageView.getLayoutParams().width = bookCoverWidth;
        imageView.getLayoutParams().height = bookCoverHeight;
        imageView.setMaxWidth(bookCoverWidth);
        imageView.setMaxHeight(bookCoverHeight);
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    private void updateHolderView(final LibraryItemHolder holder, final Cursor cursor, boolean isEditMode) {
        holder.bookId = LibraryManager.getId(cursor);
        holder.titleTextView.setText(LibraryManager.getTitle(cursor));

        int width = holder.coverImageView.getLayoutParams().width;
        int height = holder.coverImageView.getLayoutParams().height;

        // The marker means there is no cover to fetch. In that case, or on a cache miss, the image
        // view shows the default cover.
        holder.coverImageView.setImageResource(R.drawable.book_default);
        // Because the default was set first, a recycled view never keeps the previous row's cover
        // when this branch is skipped.
        if (!"NON_DOWNLOADED_BOOK_THUMBNAIL".equalsIgnoreCase(LibraryManager.getImageUrl(cursor))) {
            // The bitmap is requested at the cover's layout size, which applyCoverSize set in
            // newView.
            Bitmap bm = ImageCache.get().get(LibraryManager.getImageUrl(cursor), width, height);
            if (bm != null) {
                holder.coverImageView.setImageBitmap(bm);
            }
        }
        final Book.BookState bookState = LibraryManager.getBookState(holder.bookId);

        final boolean isUnavailable = Book.BookState.isUnavailable(bookState);
        holder.unavailableLabel.setVisibility(isUnavailable ? View.VISIBLE : View.GONE);

        final boolean isNew = Book.BookState.New.equals(bookState);
        holder.bookNewLabel.setVisibility(isNew ? View.VISIBLE : View.GONE);
        
        final boolean isNewVersion = Book.BookState.Updated.equals(bookState);
        holder.bookNewVersionLabel.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);

        boolean isReading = holder.bookId == currentBookId;
        // The reading label is shown only for the current book and only when it is neither
        // unavailable nor New. An Updated book can still show it.
        isReading = (isReading && !isUnavailable && !isNew);
        holder.readingLabel.setVisibility(isReading ? View.VISIBLE : View.GONE);

        // Download indicators are hidden on every bind. INVISIBLE keeps their space in the layout,
        // unlike the GONE used for the labels above.
        holder.downloadingLabel_layout.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.INVISIBLE);
    }

    public void filter(final String constraint, Filter.FilterListener filterListener) {
        // Filtering runs through the query provider set in the constructor, which supplies the
        // replacement cursor. The listener is told when filtering ends.
        getFilter().filter(constraint, filterListener);
    }

    public void refreshDataSet() {
        // Reloads the existing cursor in place, then the invalidation makes the attached view
        // rebuild its items.
        getCursor().requery();
        notifyDataSetInvalidated();
    }

    // ====================================================================================================
    // View holder class
    // ====================================================================================================
    public static final class LibraryItemHolder {

        /**
         * These fields are filled once in newView and then rewritten by bindView for each row the
         * view displays.
         */
        public TextView titleTextView;
        public TextView downloadingLabel;
        public RelativeLayout downloadingLabel_layout;
        public ImageView coverImageView;
        public ProgressBar progressBar;
        public ImageView readingLabel;
        public ImageView formatImageView;
        public int bookId;
        public View unavailableLabel;
        public View bookNewLabel;
        public View bookNewVersionLabel;
    }
}
