/*
 * Lists the current unit's highlights and notes, sortable by page, date or annotation type. Each
 * row shows the page, the date, and the text. Highlights get a colour swatch, and notes get a
 * localized "note" prefix. The delete button searches the pages rendered around the current one
 * for the SelectionView that holds the annotation. A highlight found there is deleted at once and
 * the list is requeried. A note is selected there instead, and its delete popup is shown.
 */
package com.solrirel.etextbooks2.reading.toc;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.library.storage.LibraryManager.BookmarksSortingType;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.BaseDialogFragment;
import com.solrirel.etextbooks2.util.AndroidUtil;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.Extensions;

public final class BookInfoNotesList extends BaseBookmarksList {
    private int highlightNotesWidth;
    private CustomTypeFace customTypeFace;

    public BookInfoNotesList(Context context) {
        super(context);
        // Runs after the base constructor has added the header, so the annotations column view
        // already exists.
        init();
    }

    public BookInfoNotesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookInfoNotesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Adds the third sortable column, which the base class does not wire.
        findViewById(R.id.highlight_and_notes_layout).setOnClickListener(new SortingListener(BookmarksSortingType.HIGHLIGHTS_NOTES));
    }

    @Override
    protected final BaseBookmarksAdapter createAdapter(int bookId, int unitId, BookmarksSortingType sortingType, boolean sortingIsDesc) {
        // LibraryManager supplies the highlight objects filtered by book and unit and ordered by
        // the requested column and direction.
        Cursor cursor = LibraryManager.get().getHighlightObjectsCursor(bookId, unitId, sortingType, sortingIsDesc);
        return new NotesAdapter(getContext(), cursor);
    }

    @Override
    protected int getHeaderId() {
        return R.layout.book_info_notes_list_header;
    }

    public final class NoteHolder extends BaseBookmarkHolder {
        public TextView noteTextView;
        public TextView noteColorView;
    }

    private class NotesAdapter extends BaseBookmarksAdapter {
        private final Activity activity;

        public NotesAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            // The context is cast to Activity, so this list must live in an Activity context;
            // onRemoveNote uses its fragment manager for the popup.
            activity = (Activity) context;
            // Sets the outer view's typeface field before any newView call uses it.
            customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
        }

        @Override
        protected void updateViews(BaseBookmarkHolder holder, Cursor cursor) {
            super.updateViews(holder, cursor);
            int noteTextBackground;
            String notePrefix = "";
            int gravity;
            HighlightObject ho = LibraryManager.createHighlightObjectFromCursor(cursor);
            boolean isHighlight = ho.isHighlight();
            int color = ho.getColor();

            if (isHighlight) {
                // Highlights use their stored colour, made fully opaque, as the swatch. Notes get
                // a transparent swatch and the prefix instead.
                noteTextBackground = removeTransparentcy(color);
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            } else {
                notePrefix = getContext().getResources().getString(R.string.note) + " ";
                noteTextBackground = Color.TRANSPARENT;
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }

            NoteHolder noteHolder = (NoteHolder) holder;
            final String noteText = ho.getText();

            // The header column width is measured once and cached; zero in highlightNotesWidth
            // means not yet measured.
            if (highlightNotesWidth == 0) {
                findViewById(R.id.highlight_and_notes_layout).measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                highlightNotesWidth = findViewById(R.id.highlight_and_notes_layout).getMeasuredWidth();
            }
            noteHolder.noteTextView.setText(notePrefix + noteText);
            noteHolder.noteColorView.setBackgroundColor(noteTextBackground);
            noteHolder.noteTextView.setGravity(gravity);

            // A new listener is set on each bind because rows are recycled. It reads holder.id and
            // holder.page at click time, which are the values of the record bound to the row at
            // that moment.
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemoveNote(holder.id, holder.page);
                }
            });
        }

        private int removeTransparentcy(int color) {
            // Keeps the low 24 RGB bits and forces alpha to 0xFF. For example, 0x80FF0000 becomes
            // 0xFFFF0000.
            return 0xFF000000 + (0xFFFFFF & color);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with attachToRoot false; the ListView attaches the row itself.
            View view = inflater.inflate(R.layout.book_info_notes_list_item, parent, false);
            NoteHolder holder = new NoteHolder();
            holder.pageTextView = (TextView) view.findViewById(R.id.note_item_page);
            holder.noteTextView = (TextView) view.findViewById(R.id.note_item_text);
            holder.noteColorView = (TextView) view.findViewById(R.id.note_item_color_view);
            holder.dateTextView = (TextView) view.findViewById(R.id.note_item_date);
            holder.deleteButton = (ImageView) view.findViewById(R.id.note_item_delete_btn);
            holder.pageTextView.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
            holder.noteTextView.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
            holder.dateTextView.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
            view.setTag(holder);
            return view;
        }

        private void onRemoveNote(int noteId, int page) {
            HighlightObject hoToRemove = LibraryManager.get().getHighlightObject(noteId);
            BookController bookController = ETextBooksApplication.getInstance().getBookController();
            MultiplePageControl multiplePageControl = bookController.getControl();
            // The current position is converted to view coordinates so that neighbouring pages can
            // be scanned by view index.
            int index = multiplePageControl.book2view(multiplePageControl.getCurrentIndex());
            SelectionView selectionView = null;
            // look through the pages around the current one for the view holding the annotation
            for (int i = index - multiplePageControl.getPageMode().getPageCount(); i <= index + multiplePageControl.getPageMode().getPageCount(); i++) {
                int bookIndex = multiplePageControl.view2book(i);
                // Skips indices outside the adapter's range, which can occur near the first or
                // last page.
                if (Extensions.inRange(bookIndex, 0, multiplePageControl.getAdapter().getCount())) {
                    selectionView = (SelectionView) AndroidUtil.findChildByClass((ViewGroup) multiplePageControl.getView(bookIndex), SelectionView.class);
                    if (selectionView != null && selectionView.getSelectionMethods().getNotesHighlights().contains(hoToRemove)) {
                        break;
                    }
                }
                // Reached only when there is no match, so after the loop selectionView is non-null
                // only if a page holds the annotation.
                selectionView = null;
            }
            if (selectionView == null) {
                // If no page holds it, the current page's SelectionView is used instead.
                selectionView = (SelectionView) AndroidUtil.findChildByClass((ViewGroup) multiplePageControl.getView(multiplePageControl.view2book(index)), SelectionView.class);
            }
            if (selectionView != null) {
                SelectionMethods selectionMethods = selectionView.getSelectionMethods();
                // Highlights are deleted at once and the list is requeried. Notes go through the
                // delete popup, and this method does not requery the list for them.
                if (hoToRemove.isHighlight()) {
                    selectionMethods.deleteHighlight(hoToRemove);
                    refreshDataSet();
                } else {
                    selectionMethods.setSelectedHighlight(hoToRemove);
                    BaseDialogFragment notePopup = selectionMethods.getNoteDeletePopup();
                    notePopup.show(activity.getFragmentManager(), "POPUP_TAG");
                }
            }
        }
    }
}
