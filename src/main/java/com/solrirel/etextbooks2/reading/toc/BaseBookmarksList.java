/*
 * Shows a vertical list of the current book's saved annotations under a clickable header. The
 * header layout comes from getHeaderId and the cursor-backed rows from createAdapter, both
 * supplied by a subclass. The chosen sort column and one descending flag per column are kept in
 * fields. A SortingListener click either switches to a column, keeping that column's last
 * direction, or flips the direction of the active column. It then updates the header arrows and
 * calls refreshAdapter, which builds a new adapter for the application's current book and unit.
 * onSaveInstanceState and onRestoreInstanceState carry the sorting state through a Bundle.
 */
package com.solrirel.etextbooks2.reading.toc;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.library.storage.LibraryManager.BookmarksSortingType;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.util.AndroidUtil;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.Extensions;

import java.util.Date;

public abstract class BaseBookmarksList extends LinearLayout {
    public static final String CURRENT_SORTING_TYPE_FIELD = "CURRENT_SORTING_TYPE_FIELD";
    public static final String SORT_DESC_BY_PAGE = "SORT_DESC_BY_PAGE";
    public static final String SORT_DESC_BY_DATE = "SORT_DESC_BY_DATE";
    public static final String SORT_DESC_BY_ANNOTATIONS = "SORT_DESC_BY_ANNOTATIONS";

    /**
     * Starts on Page with all three flags false. The page query therefore starts ascending, while
     * the annotations query starts descending because refreshAdapter inverts that flag.
     */
    private BookmarksSortingType currentSortingType = BookmarksSortingType.Page;
    private boolean sortDescByPage;
    private boolean sortDescByDate;
    private boolean sortDescByNotesAndHighlights;
    protected boolean isEditMode;
    private ListView listView;
    private CursorAdapter adapter;
    private CustomTypeFace customTypeface;

    public BaseBookmarksList(Context context) {
        super(context);
        init( context);
    }

    public BaseBookmarksList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context);
    }

    public BaseBookmarksList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init( context);
    }

    /**
     * Order matters: initHeader looks up ids inside the header that initLayout adds, and
     * refreshAdapter needs the ListView. This runs inside the base constructor, before any
     * subclass constructor body, so createAdapter must not rely on state a subclass sets in its
     * own constructor.
     */
    private void init( final Context context) {
        setOrientation(VERTICAL);
        initLayout();
        initHeader();
        refreshAdapter();
    }

    private void initLayout() {
        customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
        final LayoutInflater inflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the header's size comes from headerLP below and not from
        // the layout's root attributes.
        View header = inflater.inflate(getHeaderId(), null);
        // Only the two known header layouts get the custom typeface. The notes header has one more
        // label, highlight_and_notes_text, than the bookmarks header.
        if (header != null) {
            if (getHeaderId() == R.layout.book_info_notes_list_header) {
                ((TextView)header.findViewById(R.id.tv_page_book_info_header_page)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
                ((TextView)header.findViewById(R.id.highlight_and_notes_text)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
                ((TextView)header.findViewById(R.id.tv_date_book_info_header_date)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
                ((TextView)header.findViewById(R.id.delete)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
            } else if (getHeaderId() == R.layout.bookmarks_list_header) {
                ((TextView)header.findViewById(R.id.tv_page_book_info_header_page)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
                ((TextView)header.findViewById(R.id.tv_date_book_info_header_date)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
                ((TextView)header.findViewById(R.id.delete)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
            }
        }
        LayoutParams headerLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The bottom margin equals the list divider height, so the gap under the header matches
        // the gap between rows.
        headerLP.bottomMargin = getResources().getDimensionPixelSize(R.dimen.book_info_panel_list_divider_height);// make margin for list item widget
        addView(header, headerLP);
        listView = new ListView(getContext());
        // The divider is transparent; only its height shows, as spacing between rows.
        listView.setDivider(getResources().getDrawable(android.R.color.transparent));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.book_info_panel_list_divider_height));// make margin for list item widget
        listView.setBackgroundResource(android.R.color.transparent);
        addView(listView);
    }

    private void initHeader() {
        // Every header layout must contain page_layout and date_layout, because the lookups are
        // used without a null check. The annotations column listener is attached by the subclass.
        findViewById(R.id.page_layout).setOnClickListener(new SortingListener(BookmarksSortingType.Page));
        findViewById(R.id.date_layout).setOnClickListener(new SortingListener(BookmarksSortingType.Date));
    }

    protected abstract int getHeaderId();

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Reads the book and unit from the application singleton on each call, so a refresh also
     * follows a change of current book or unit.
     */
    public final void refreshAdapter() {
        ETextBooksApplication app = ETextBooksApplication.getInstance();
        Book book = app.getCurrentBook();
        int unitId = app.getCurrentUnitId();

        boolean sortDesc;
        if (currentSortingType == BookmarksSortingType.Page) {
            sortDesc = sortDescByPage;
        } else if (currentSortingType == BookmarksSortingType.Date) {
            sortDesc = sortDescByDate;
        } else { //annotation notes and highlights
            // The annotations flag is passed inverted. With sortDescByNotesAndHighlights false,
            // the query gets sortDesc true, while the arrow shows page_up and the label shows
            // notes_and_highlights.
            sortDesc = !sortDescByNotesAndHighlights;
        }

        // The new adapter is installed before the old one is detached. changeCursor(null) closes
        // the old adapter's cursor, so the ListView never holds a closed cursor.
        CursorAdapter oldAdapter = adapter;
        adapter = createAdapter(book.getId(), unitId, currentSortingType, sortDesc);
        listView.setAdapter(adapter);
        if (oldAdapter != null) {
            oldAdapter.changeCursor(null);
        }
    }

    /**
     * Must return an adapter over a cursor for the given book, unit, column and direction. It is
     * first called from the constructor.
     */
    protected abstract BaseBookmarksAdapter createAdapter(int bookId, int unitId, BookmarksSortingType sortingType, boolean sortingIsDesc);

    public void onSaveInstanceState(Bundle state) {
        // The sorting type is stored as its getField string, and onRestoreInstanceState maps that
        // string back to an enum value.
        state.putString(CURRENT_SORTING_TYPE_FIELD, currentSortingType.getField());
        state.putBoolean(SORT_DESC_BY_PAGE, sortDescByPage);
        state.putBoolean(SORT_DESC_BY_DATE, sortDescByDate);
        state.putBoolean(SORT_DESC_BY_ANNOTATIONS, sortDescByNotesAndHighlights);
    }

    public void onRestoreInstanceState(Bundle state) {
        String currentSortingTypeField = state.getString(CURRENT_SORTING_TYPE_FIELD);
        BookmarksSortingType tempBookmarksSortingType;
        // "CREATION_DATE" maps to Date, "IS_NOTE" to HIGHLIGHTS_NOTES, and any other string falls
        // back to Page. A missing key yields null, so the Bundle must come from
        // onSaveInstanceState.
        if (currentSortingTypeField.equals("CREATION_DATE")) {
            tempBookmarksSortingType = BookmarksSortingType.Date;
        } else if (currentSortingTypeField.equals("IS_NOTE")) {
            tempBookmarksSortingType = BookmarksSortingType.HIGHLIGHTS_NOTES;
        } else {
            tempBookmarksSortingType = BookmarksSortingType.Page;
        }

        currentSortingType = tempBookmarksSortingType;
        sortDescByPage = state.getBoolean(SORT_DESC_BY_PAGE);
        sortDescByDate = state.getBoolean(SORT_DESC_BY_DATE);
        sortDescByNotesAndHighlights = state.getBoolean(SORT_DESC_BY_ANNOTATIONS);
        // Arrows and label are set from the restored fields before the list is requeried with
        // them.
        restoreStatesOfImageViews();
        refreshAdapter();
    }

    /**
     * Sets the arrow of the active sort column. When sorting by annotations, the page and date
     * arrows are hidden and the annotations arrow and label are set.
     */
    private void restoreStatesOfImageViews() {
        final ImageView imageView = (ImageView) findViewById(R.id.header_page_sort_arrow);
        final ImageView imageViewDate = (ImageView) findViewById(R.id.header_date_sort_arrow);

        if (currentSortingType == BookmarksSortingType.Page) {
            imageView.setVisibility(View.VISIBLE);
            imageViewDate.setVisibility(View.INVISIBLE);
            imageView.setImageResource(sortDescByPage ? R.drawable.page_down : R.drawable.page_up);
        } else if (currentSortingType == BookmarksSortingType.Date) {
            imageView.setVisibility(View.INVISIBLE);
            imageViewDate.setVisibility(View.VISIBLE);
            imageViewDate.setImageResource(sortDescByDate ? R.drawable.page_down : R.drawable.page_up);
        } else {
            imageView.setVisibility(View.INVISIBLE);
            imageViewDate.setVisibility(View.INVISIBLE);
            // The annotations arrow is looked up only in this branch, so only headers used with
            // HIGHLIGHTS_NOTES need to contain it.
            final ImageView imageViewNotes = (ImageView) findViewById(R.id.header_highlights_notes_sort_arrow);
            imageViewNotes.setVisibility(View.VISIBLE);
            imageViewNotes.setImageResource(sortDescByNotesAndHighlights ? R.drawable.page_down : R.drawable.page_up);
            ((TextView) findViewById(R.id.highlight_and_notes_text)).setText(getResources().getText(sortDescByNotesAndHighlights ? R.string.highlights_and_notes : R.string.notes_and_highlights));
        }
    }

    /**
     * One instance is bound to each header column. The column's sorting type is fixed at
     * construction and compared with currentSortingType on each click.
     */
    public final class SortingListener implements OnClickListener {
        private final BookmarksSortingType sortingType;

        public SortingListener(BookmarksSortingType sortingType) {
            this.sortingType = sortingType;
        }

        @Override
        public void onClick(View v) {
            int prevField;
            boolean desc;
            int currField;
            // Switching columns keeps the new column's stored direction. For example, going from
            // Page to Date hides header_page_sort_arrow, and desc becomes sortDescByDate
            // unchanged.
            if (currentSortingType != sortingType) {
                if (sortingType == BookmarksSortingType.Page) {
                    if (currentSortingType == BookmarksSortingType.Date) {
                        prevField = R.id.header_date_sort_arrow;
                    } else {
                        // This else covers the case where HIGHLIGHTS_NOTES is the current column.
                        prevField = R.id.header_highlights_notes_sort_arrow;
                    }
                    desc = sortDescByPage;
                    currField = R.id.header_page_sort_arrow;
                } else if (sortingType == BookmarksSortingType.Date) {
                    if (currentSortingType == BookmarksSortingType.Page) {
                        prevField = R.id.header_page_sort_arrow;
                    } else {
                        prevField = R.id.header_highlights_notes_sort_arrow;
                    }
                    desc = sortDescByDate;
                    currField = R.id.header_date_sort_arrow;
                } else {
                    if (currentSortingType == BookmarksSortingType.Date) {
                        prevField = R.id.header_date_sort_arrow;
                    } else {
                        // This else covers the case where Page is the current column.
                        prevField = R.id.header_page_sort_arrow;
                    }
                    desc = sortDescByNotesAndHighlights;
                    currField = R.id.header_highlights_notes_sort_arrow;
                }
                ImageView prevSortArrow = (ImageView) findViewById(prevField);
                prevSortArrow.setVisibility(View.INVISIBLE);
                // The field changes only after the previous arrow id has been chosen from the old
                // value.
                currentSortingType = sortingType;
            } else {
                // A click on the active column only flips its flag. The other columns' flags stay
                // as they were.
                if (sortingType == BookmarksSortingType.Page) {
                    sortDescByPage = !sortDescByPage;
                    desc = sortDescByPage;
                    currField = R.id.header_page_sort_arrow;
                } else if (sortingType == BookmarksSortingType.Date) {
                    sortDescByDate = !sortDescByDate;
                    desc = sortDescByDate;
                    currField = R.id.header_date_sort_arrow;
                } else { //annotation notes and highlights
                    sortDescByNotesAndHighlights = !sortDescByNotesAndHighlights;
                    desc = sortDescByNotesAndHighlights;
                    currField = R.id.header_highlights_notes_sort_arrow;
                }
            }

            // The label follows the flag: true shows highlights_and_notes, false shows
            // notes_and_highlights, matching restoreStatesOfImageViews.
            if (currentSortingType == BookmarksSortingType.HIGHLIGHTS_NOTES) {
                if (desc) {
                    ((TextView) findViewById(R.id.highlight_and_notes_text)).setText(getResources().getText(R.string.highlights_and_notes));
                } else {
                    ((TextView) findViewById(R.id.highlight_and_notes_text)).setText(getResources().getText(R.string.notes_and_highlights));
                }
            }

            // page_down marks descending and page_up ascending, for every column.
            final int drawableId = desc ? R.drawable.page_down : R.drawable.page_up;
            final ImageView sortArrow = (ImageView) findViewById(currField);
            sortArrow.setVisibility(View.VISIBLE);
            sortArrow.setImageResource(drawableId);

            // Runs after the state change, so the new adapter uses the updated column and flag.
            refreshAdapter();
        }
    }

    /**
     * An inner class of the list, so subclasses can reach the outer view's fields and
     * findViewById. DATE_FORMAT is read once per adapter, from the application's default date
     * format.
     */
    public abstract class BaseBookmarksAdapter extends CursorAdapter {
        protected final LayoutInflater inflater;
        private final String DATE_FORMAT = AndroidUtil.getDefaultDateFormat(ETextBooksApplication.getInstance().getApplicationContext());


        public BaseBookmarksAdapter(Context context, Cursor cursor) {
            // Flags 0 turn off automatic requery, so data changes reach the list only through
            // refreshDataSet or refreshAdapter.
            super(context, cursor, 0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            // Relies on newView having stored a BaseBookmarkHolder, or a subclass of it, as the
            // row's tag. Subclasses must do this in newView.
            BaseBookmarkHolder holder = (BaseBookmarkHolder) view.getTag();
            updateViews(holder, cursor);
        }

        protected void updateViews(BaseBookmarkHolder holder, Cursor cursor) {
            // id and page are kept in the holder so that row click handlers can read them later.
            holder.id = LibraryManager.getId(cursor);
            holder.page = LibraryManager.getPage(cursor);
            // Pages are stored zero-based and shown one-based: page 0 displays as "1".
            holder.pageTextView.setText(String.valueOf(holder.page + 1));

            Date creationDate = LibraryManager.getCreationDate(cursor);
            holder.dateTextView.setText(Extensions.dateToString(creationDate, DATE_FORMAT));
        }

        /**
         * Reloads the existing cursor in place instead of building a new adapter. The sort order
         * and the scroll position are kept.
         */
        protected void refreshDataSet() {
            getCursor().requery();
            notifyDataSetInvalidated();
        }
    }

    /**
     * Holds a recycled row's views plus the database id and page of the record currently bound to
     * it.
     */
    public class BaseBookmarkHolder {
        public TextView pageTextView;
        public TextView dateTextView;
        public ImageView deleteButton;
        public int id;
        public int page;
    }
}
