/*
 * Manages the selection overlay of one rendered book page: the highlight/note popup, note buttons,
 * the bookmark toggle and the page number in the margin. Each instance wraps a layout that is also
 * a SelectionView, and notesHighlights holds the page's highlights and notes, filled by loadNotes.
 * Every change to a highlight or note is saved through LibraryManager. The change is then shown
 * either by calling functions in the page's JavaScript (when useJavaScript is true) or by adding
 * views and calling invalidateSelection. Touch handlers switch the MultiplePageControl's tap
 * handling off while a popup or button is pressed and back on afterwards, so the tap does not also
 * turn the page.
 */
package com.solrirel.etextbooks2.reading.rendering.selection;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.model.pdf.PDFView;
import com.solrirel.etextbooks2.reading.rendering.epub3.JavaScriptPerformer;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.BaseDialogFragment;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.HighlightDialogFragment;
import com.solrirel.etextbooks2.util.AndroidUtil;
import com.solrirel.etextbooks2.util.DeviceUtil;
import com.solrirel.etextbooks2.util.Extensions;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Is created for a layout that must also implement SelectionView, because the constructor casts
 * it. Popup sizes and note button sizes are read once here and reused for every placement.
 */
public class SelectionMethods {

    /**
     * Separator inside a coded note location, which has the form "x;y;hash" (see decode and
     * encodeHash).
     */
    protected static final String DELIMITER = ";";
    /**
     * Is static but is reassigned by every constructor from a dimension resource, so all instances
     * share the value loaded last. It is the gap between the right edge and the bookmark or note
     * buttons.
     */
    public static int NOTE_BOOKMARK_BUTTON_RIGHT_MARGIN;

    protected final AbsoluteLayout selectionViewLayout;
    protected final SelectionView selectionView;
    protected final Context context;

    protected final LayoutInflater inflater;
    protected final View highlightNoteView;

    protected final SharedPreferences sharedPreferences;

    protected final int noteBtnWidth, noteBtnHeight;
    protected final int highlightNoteViewWidth, highlightNoteViewHeight;

    /**
     * The highlight or note the open popup acts on. The popup getters, onHighlightClick and
     * addNote set it, and deleteSelectedNote and changeNote(String) read it.
     */
    protected HighlightObject selectedHighlight;
    /**
     * Is replaced wholesale by loadNotes, so callers that keep the returned set can end up holding
     * a stale one.
     */
    protected Set<HighlightObject> notesHighlights = new HashSet<HighlightObject>();
    /**
     * Maps each note to its button view so that the button can be moved or removed later. Only
     * notes added through addNoteBtn have an entry here.
     */
    protected final Map<HighlightObject, View> noteViews = new HashMap<HighlightObject, View>();

    protected TextView pageNumberView;

    /**
     * Is read by highlightNotePopupIsVisible. hideHighlightNotePopupSilently deliberately leaves
     * it true.
     */
    protected boolean highlightPopupIsShowing;
    protected ToggleButton addBookmarkBtn;

    public SelectionMethods(AbsoluteLayout selectionViewLayout) {
        this.selectionViewLayout = selectionViewLayout;
        this.selectionView = (SelectionView) selectionViewLayout;
        this.context = selectionViewLayout.getContext();
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        NOTE_BOOKMARK_BUTTON_RIGHT_MARGIN = (int) context.getResources().getDimension(R.dimen.dp_20_large_26_xlarge);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A single popup view is inflated per instance and reused; showHighlightNotePopup removes
        // it before adding it again.
        highlightNoteView = inflater.inflate(R.layout.note_highlight_popup, null);

	    /*  Keeps taps on the popup buttons from flipping pages  */
	    final MultiplePageControl mpc = getMultiplePageControl();
	    // Sets the button's pressed state by hand. On ACTION_UP it calls performClick and returns
	    // true, so that event is consumed. Every other action returns false, so the button's own
	    // handling still runs for them.
	    View.OnTouchListener dummyTouchListener = new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View view, MotionEvent event) {
			    mpc.setHandleTap(false);// set handleTap = false first to stop page flipping handing

			    boolean mpcPointerDown = false;
			    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				    ((Button)view).setPressed(true);
			    }
			    if (event.getAction() == MotionEvent.ACTION_UP) {
				    ((Button)view).setPressed(false);
			    	view.performClick();

					mpcPointerDown = true;
			    }

			    return mpcPointerDown;
		    }
	    };
	    // Both popup buttons share the touch listener, so tap handling is off from the first touch
	    // on either button until its click listener turns it back on.
	    highlightNoteView.findViewById(R.id.left_button).setOnTouchListener(dummyTouchListener);
        highlightNoteView.findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
	            mpc.setHandleTap(false);// set handleTap = false first to stop page flipping handing
                // Highlights the current selection first, then removes the popup.
                sendRequestOnAddHighlight();
                hideHighlightNotePopup();
	            // set handleTap = true to enable page flipping handing
	            mpc.setHandleTap(true);
            }
        });

	    highlightNoteView.findViewById(R.id.right_button).setOnTouchListener(dummyTouchListener);
	    highlightNoteView.findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For web pages this asks the script to create the note. Otherwise it saves the
                // note, adds its button and opens the note editor (see addNote).
                addNote();
                hideHighlightNotePopup();
	            // set handleTap = true to enable page flipping handing
	            mpc.setHandleTap(true);
            }
        });

        // Both sizes come from the application's resources. showHighlightNotePopup uses them to
        // keep the popup inside the layout.
        highlightNoteViewWidth = (int) ETextBooksApplication.getInstance().getResources().getDimension(R.dimen.dp_78_large_104_xlarge);
        highlightNoteViewHeight = (int) ETextBooksApplication.getInstance().getResources().getDimension(R.dimen.dp_35_large_44_xlarge);

        final View noteBtn = inflater.inflate(R.layout.note_btn, null);
        // One throwaway note button is measured here so that addNoteBtn and changeNoteBtnPosition
        // can size every real button without measuring again.
        noteBtn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteBtnWidth = noteBtn.getMeasuredWidth();
        noteBtnHeight = noteBtn.getMeasuredHeight();

    }

    public HighlightObject getSelectedHighlight() {
        return selectedHighlight;
    }

    public void setSelectedHighlight(HighlightObject selectedHighlight) {
        this.selectedHighlight = selectedHighlight;
    }

    /**
     * scaleFactor is not read. The button is created only once, and only after the layout has been
     * measured; while the width is still 0 the call does nothing, so it can be repeated safely
     * until layout has happened.
     */
    public void addBookmarkBtn(float scaleFactor) {
        int selectionViewLayoutWidth = selectionViewLayout.getMeasuredWidth();

        if (addBookmarkBtn == null && selectionViewLayoutWidth != 0) {
            addBookmarkBtn = (ToggleButton) inflater.inflate(R.layout.add_bookmark_btn, null);

            addBookmarkBtn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int btnWidth = addBookmarkBtn.getMeasuredWidth();
            int btnHeight = addBookmarkBtn.getMeasuredHeight();

            // Pins the button to the top-right corner. For example, a width of 800, a button of 60
            // and a margin of 20 give x = 720, y = 0.
            int x = selectionViewLayoutWidth - btnWidth - NOTE_BOOKMARK_BUTTON_RIGHT_MARGIN;
            int y = 0;
            AbsoluteLayout.LayoutParams bookmartButtonLayoutParams = new AbsoluteLayout.LayoutParams(btnWidth, btnHeight, x, y);

            addBookmarkBtn.setLayoutParams(bookmartButtonLayoutParams);

            selectionViewLayout.addView(addBookmarkBtn);
            final MultiplePageControl mpc = getMultiplePageControl();

            // The initial checked state is set before the change listener is attached, so it does
            // not trigger handleBookmarkChange.
            addBookmarkBtn.setChecked(mpc.isBookmarked(selectionView.getPageNumber()));
            addBookmarkBtn.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
		            mpc.setHandleTap(false);// set handleTap = false first to stop page flipping handing
		            // Returns false so that the ToggleButton still processes the touch and toggles
		            // itself. The only effect here is to turn off page-flip tap handling.
		            return false;
	            }
            });
            addBookmarkBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Runs for user taps and for toggleBookmarkBtn alike, so each toggle switches
                    // the bookmark state of the page in MultiplePageControl.
                    mpc.handleBookmarkChange(selectionView.getPageNumber());
                    mpc.setHandleTap(true);// set handleTap = true to enable page flipping handing
                }
            });
        }
    }

	/**
	 * Last intrinsicScale seen. A change means the page was rescaled, so the margin number must be
	 * placed again.
	 */
	private float oldIntrinsicScale = 0;
    /**
     * Shows the 1-based page number near the bottom corner of the page when the "page_numbers"
     * preference is on (default off). It builds the view only when none exists, so repeated calls
     * are cheap until a rescale clears it.
     */
    public void addPageNumberInMarginIfNeed() {
        final boolean addPageNumber = sharedPreferences.getBoolean("page_numbers", false);

        // Clearing pageNumberView forces the block below to rebuild the number at a position
        // computed for the new scale.
        if (selectionViewLayout instanceof SelectionWebView && oldIntrinsicScale != ((SelectionWebView)selectionViewLayout).intrinsicScale) {
			pageNumberView = null;
	        oldIntrinsicScale = ((SelectionWebView)selectionViewLayout).intrinsicScale;
        }
        if (pageNumberView == null && addPageNumber) {
            int pageNumber = selectionView.getPageNumber();

            pageNumberView = (TextView) inflater.inflate(R.layout.page_number_in_margin, null);
            // Page numbers are 0-based internally, so page 0 is shown as "1".
            pageNumberView.setText(String.valueOf(pageNumber + 1));

            pageNumberView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int pageNumberViewWidth = pageNumberView.getMeasuredWidth();
            int pageNumberViewHeight = pageNumberView.getMeasuredHeight();

            final int inset = context.getResources().getDimensionPixelSize(R.dimen.page_number_in_margin_inset);
            int x, y;

            // For PDFs the position comes from the resized page size rather than the layout size.
            // In double-page mode a left page gets its number in the left corner, and every other
            // page in the right corner.
            if (selectionViewLayout instanceof PDFView) {
            	Pair<Integer, Integer> pair = ((PDFView)selectionViewLayout).getResizePageDimens();
                y = pair.second - pageNumberViewHeight - inset;

                MultiplePageControl.PageMode pageMode = getMultiplePageControl().getPageMode();
                if (pageMode == MultiplePageControl.PageMode.Double && pageMode.isPageLeft(pageNumber)) {
                    x = inset;
                } else {
                    x = pair.first - pageNumberViewWidth - inset;
                }
            } else {
                final MultiplePageControl.PageMode pageMode = getMultiplePageControl().getPageMode();
                if (selectionViewLayout instanceof Epub2SelectionWebView) {
                    if (pageMode == MultiplePageControl.PageMode.Double) {
	                    y = selectionViewLayout.getMeasuredHeight() - pageNumberViewHeight - inset;
                    } else {
                        float htmlWidth = ((SelectionWebView)selectionViewLayout).getHtmlWidth();
	                    // The HTML height is scaled by deviceWidth/htmlWidth, because 1 +
	                    // (deviceWidth − htmlWidth)/htmlWidth equals that ratio. For example,
	                    // htmlWidth 600 on a 1200-pixel device gives a factor of 1.0, so an
	                    // htmlHeight of 800 becomes y = 1600 − viewHeight − inset.
	                    float fDifferenceFactor = (DeviceUtil.getDeviceWidthInPixels() - htmlWidth) / htmlWidth;
	                    int htmlHeight = ((SelectionWebView)selectionViewLayout).getHtmlHeight();
                        y = htmlHeight + (int)((fDifferenceFactor) * htmlHeight) - pageNumberViewHeight - inset;
                    }
				} else {
					float htmlHeight = ((SelectionWebView)selectionViewLayout).getHtmlHeight();
                	// Other web views scale the HTML height by their own intrinsicScale instead.
                	y = (int)(((SelectionWebView)selectionViewLayout).intrinsicScale * htmlHeight) - pageNumberViewHeight - inset;
				}

				if (pageMode == MultiplePageControl.PageMode.Double && pageMode.isPageLeft(pageNumber)) {
	                x = inset;
	            } else {
	                x = selectionViewLayout.getMeasuredWidth() - pageNumberViewWidth - inset;
	            }
            }

            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(pageNumberViewWidth, pageNumberViewHeight, x, y);
            pageNumberView.setLayoutParams(lp);

            // With exactly two children, the one at index 1 is removed before the new number is
            // added, so a rebuild does not stack a second number view.
            if (selectionViewLayout.getChildCount() == 2) {
                selectionViewLayout.removeViewAt(1);
            }

            selectionViewLayout.addView(pageNumberView);
        }
    }

    protected MultiplePageControl getMultiplePageControl() {
        return ETextBooksApplication.getInstance().getBookController().getControl();
    }

    /**
     * Toggling fires the checked-change listener, so this also changes the bookmark in
     * MultiplePageControl. It does nothing before addBookmarkBtn has created the button.
     */
    public void toggleBookmarkBtn() {
        if (addBookmarkBtn != null) {
            addBookmarkBtn.toggle();
        }
    }

    /**
     * Replaces notesHighlights with the stored highlights and notes for the current book, unit and
     * page.
     */
    public void loadNotes() {
        notesHighlights = LibraryManager.get().getHighlightObjectsForPage(getBookId(), getUnitId(), selectionView.getPageNumber());
    }

    /**
     * Replays the stored items into a freshly loaded web page. Each highlight sets the color
     * before it is saved with its location, the same pair of calls that changeHighlight uses. Each
     * note passes only the hash part of its "x;y;hash" location.
     */
    public void sendJavaScriptRequestOnLoading() {
        for (HighlightObject ho : notesHighlights) {
            if (ho.isHighlight()) {
                JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setHighlightColor",
                        SelectionUtils.stringColor(ho.getColor()));

                JavaScriptPerformer
                    .callFunctionFromPage((WebView) selectionView, "app.saveHighlight", ho.getLocation());
            } else {
                String coded = ho.getLocation();
                String hash = encodeHash(coded);
                JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setNote", hash);
            }
        }
    }

    /**
     * Removes the note only from this view: its button and its entry in the set. Unlike
     * deleteNote, nothing is removed from LibraryManager or from the page script.
     */
    public void removeNote(HighlightObject note) {
        View noteView = noteViews.get(note);
        if (noteView != null) {
            noteViews.remove(note);
            selectionViewLayout.removeView(noteView);
        }
        notesHighlights.remove(note);
    }

    protected int getBookId() {
        return ETextBooksApplication.getInstance().getCurrentBookId();
    }

    protected int getUnitId() {
        return ETextBooksApplication.getInstance().getCurrentUnitId();
    }

    protected int getChapterNumber() {
        return ETextBooksApplication.getInstance().getChapterNumber();
    }

    public Set<HighlightObject> getNotesHighlights() {
        return notesHighlights;
    }

    public int getNoteBtnWidth() {
        return noteBtnWidth;
    }

    public void hideHighlightNotePopup() {
        selectionViewLayout.removeView(highlightNoteView);
        highlightPopupIsShowing = false;
    }

    /**
     * Takes the popup off screen but keeps highlightPopupIsShowing true, so
     * highlightNotePopupIsVisible still reports it as visible.
     */
    public void hideHighlightNotePopupSilently() {
        selectionViewLayout.removeView(highlightNoteView);
        highlightPopupIsShowing = true;
    }

    /**
     * Finds the SelectionView inside the page view at pageIndex. It returns null when there is no
     * page control, when the index is outside the adapter range, or when the page has no such
     * child.
     */
    public static SelectionView getCurrentViewOfMPC(int pageIndex) {
        MultiplePageControl mpc = ETextBooksApplication.getInstance().getBookController().getControl();
        if (mpc == null) {
            return null;
        }

	    if (Extensions.inRange(pageIndex, 0, (mpc.getAdapter().getCount()))) {
		    ViewGroup page =  (ViewGroup) mpc.getView(pageIndex);
		    SelectionView selView = (SelectionView) AndroidUtil.findChildByClass(page, SelectionView.class);
			return selView != null ? selView : null;
	    }
        else {
	        return null;
        }
    }

    public static SelectionView getCurrentViewOfMPC() {
        MultiplePageControl mpc = ETextBooksApplication.getInstance().getBookController().getControl();
        if (mpc == null) {
            return null;
        }

        return getCurrentViewOfMPC(mpc.getCurrentIndex());
    }

    /**
     * Walks view indices from pageCount before the current view to pageCount after it. For
     * example, a page count of 2 gives five indices. On each other page it clears the selection
     * and removes the popup, so only one page shows a selection at a time.
     */
    protected void removeAllSelectionsExceptCurrent() {
        int pageNumber = selectionView.getPageNumber();
        MultiplePageControl mpc = getMultiplePageControl();
        int viewIndex = mpc.book2view(pageNumber);
        for (int book = viewIndex - mpc.getPageMode().getPageCount(); book <= viewIndex + mpc.getPageMode().getPageCount(); book++) {
            // The view index is converted back with view2book before the range check and the
            // getView call.
            int page = mpc.view2book(book);
            // checked first: getView can throw for an index outside the adapter
            if (Extensions.inRange(page, 0, mpc.getAdapter().getCount())) {
                ViewGroup v = (ViewGroup) mpc.getView(page);
	            SelectionView selView = (SelectionView) AndroidUtil.findChildByClass(v, SelectionView.class);
                if (selView != null && selView.getPageNumber() != pageNumber) {
                    selView.removeSelection();
                    selView.getSelectionMethods().hideHighlightNotePopup();
                }
            }
        }
    }

    /**
     * Clears selections on the neighbouring pages and removes any earlier popup first, so only one
     * popup exists.
     */
    public void showHighlightNotePopup(Point point) {
        removeAllSelectionsExceptCurrent();
        hideHighlightNotePopup();

        int popupY;

        // Places the popup above the point when it fits. For example, a height of 35 and point.y
        // 20 give −15, so it goes at point.y for web pages, or at the bottom of the top-left
        // selection rectangle otherwise.
        if (point.y - highlightNoteViewHeight < 0) {
            if (selectionView.useJavaScript()) {
                popupY = point.y;
            } else {
                Rect topLeftRect = selectionView.getTopLeftSelectionRect();
                popupY = topLeftRect.bottom;
            }
        } else {
            popupY = point.y - highlightNoteViewHeight;
        }

        // Shifts the popup left so that it ends 5 pixels inside the right edge. For example, width
        // 800, popup 78 and x 760 give a difference of 38, so x becomes 717. This changes the
        // caller's Point object.
        if (point.x + highlightNoteViewWidth > selectionViewLayout.getMeasuredWidth()) {
            int difference = point.x + highlightNoteViewWidth - selectionViewLayout.getMeasuredWidth();
            point.x -= difference + 5;
        }

        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, point.x, popupY);

        selectionViewLayout.addView(highlightNoteView, layoutParams);
        Book book = ETextBooksApplication.getInstance().getCurrentBook();
        // Registers this view with the application as the active selection view, cast to the class
        // that matches the book format.
        if (book.getFormat() != Book.Format.Pdf) {
            ETextBooksApplication.getInstance().setSelectionView((SelectionWebView) selectionViewLayout);
        } else {
            ETextBooksApplication.getInstance().setSelectionView((PDFView) selectionViewLayout);
        }
        highlightPopupIsShowing = true;
    }

    public boolean highlightNotePopupIsVisible() {
        return highlightPopupIsShowing;
    }

    /**
     * New note buttons are disabled and placed at the given absolute position. The map entry lets
     * changeNoteBtnPosition and deleteNote find the button later.
     */
    public void addNoteBtn(HighlightObject note, int left, int top) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View noteBtn = inflater.inflate(R.layout.note_btn, null);
        noteBtn.setEnabled(false);
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(noteBtnWidth, noteBtnHeight, left,
                top);
        noteBtn.setLayoutParams(layoutParams);
        selectionViewLayout.addView(noteBtn);
        noteViews.put(note, noteBtn);
    }

    /**
     * Does nothing for notes without a button. Otherwise it replaces the layout params with the
     * same size at the new position.
     */
    public void changeNoteBtnPosition(HighlightObject note, int left, int top) {
        View noteBtn = noteViews.get(note);
        if (noteBtn != null) {
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(noteBtnWidth, noteBtnHeight, left,
                    top);
            noteBtn.setLayoutParams(layoutParams);
            noteBtn.invalidate();
        }
    }

    /**
     * The dialog is positioned from rect and works on note, which becomes the selected highlight.
     */
    public void showNoteDeleteEditPopup(HighlightObject note, Rect rect) {
        setSelectedHighlight(note);
        BaseDialogFragment notePopup = getNoteDeleteEditPopup(note);
        notePopup.setShowRect(rect);
        notePopup.show(getFragmentManager(), "POPUP_TAG");
    }

    protected FragmentManager getFragmentManager() {
        // Requires the layout's context to be an Activity.
        return ((Activity) context).getFragmentManager();
    }

    /**
     * Each note dialog kind passes PopupCreator its own fixed number and button labels. The edit
     * kind passes the note's current text and marks a cancel id of 1.
     */
    public BaseDialogFragment getNoteEditPopup(HighlightObject note) {
        setSelectedHighlight(note);
        BaseDialogFragment editNotePopup = PopupCreator.getInstance(highlightNoteView).createNoteDialogFragment(getCurrentPage(), note.getText(),
                getString(R.string.save_1), getString(R.string.cancel), true, 3,
                new Rect(0, 0, 1, 1));
        editNotePopup.setOnCancelId(1);
        return editNotePopup;
    }

    public BaseDialogFragment getNoteDeletePopup() {
        return getNoteDeletePopup(selectedHighlight);
    }

    /**
     * Shows a confirmation text instead of the note text, and cannot be dismissed by canceling.
     */
    public BaseDialogFragment getNoteDeletePopup(HighlightObject ho) {
        setSelectedHighlight(ho);
        BaseDialogFragment deleteNotePopup = PopupCreator.getInstance(highlightNoteView).createNoteDialogFragment(getCurrentPage(), context.getString(R.string.delete_note_accept),
                getString(R.string.delete), getString(R.string.cancel), false, 4, new Rect(0, 0, 1, 1));
        deleteNotePopup.setCancelable(false);
        return deleteNotePopup;
    }

    public BaseDialogFragment getNoteDeleteEditPopup(HighlightObject note) {
        setSelectedHighlight(note);
        BaseDialogFragment newDialogFragment = PopupCreator.getInstance(highlightNoteView).createNoteDialogFragment(getCurrentPage(), note.getText(),
                getString(R.string.edit_1), getString(R.string.delete), false, 5,
                new Rect());
        return newDialogFragment;
    }

	public int getCurrentPage() {
		return selectionView.getPageNumber();
	}

	/**
	 * Used right after a note is created. It has the same buttons as the edit dialog but a cancel
	 * id of 0.
	 */
	public BaseDialogFragment getNoteAddPopup(HighlightObject note) {
        setSelectedHighlight(note);
        BaseDialogFragment newDialogFragment = PopupCreator.getInstance(highlightNoteView).createNoteDialogFragment(getCurrentPage(), note.getText(),
                getString(R.string.save_1), getString(R.string.cancel), true, 2,
                new Rect(0, 0, 1, 1));
        newDialogFragment.setOnCancelId(0);
        return newDialogFragment;
    }

    public void deleteSelectedNote() {
        deleteNote(getSelectedHighlight());
    }

    /**
     * Removes the note everywhere: from the set, from storage, from the page script (for web
     * pages), and its button from the layout. Views without JavaScript are then redrawn so the
     * note mark disappears.
     */
    public void deleteNote(HighlightObject note) {
        notesHighlights.remove(note);
        LibraryManager.get().removeHighlightObject(note.getId());
        if (selectionView.useJavaScript()) {
            JavaScriptPerformer
                .callFunctionFromPage((WebView) selectionView, "app.unsetNote", note.getLocation(), String
                    .valueOf(true));
        }
        View v = noteViews.get(note);
        if (v != null) {
            selectionViewLayout.removeView(v);
            noteViews.remove(note);
        }

        if (!selectionView.useJavaScript()) {
            selectionView.invalidateSelection();
        }
    }

    /**
     * Opens the highlight dialog for a just-created highlight, starting at the default color, at
     * rect.
     */
    public void saveHighlight(HighlightObject curHighlight, Rect rect) {
	    HighlightDialogFragment highlightPopup = PopupCreator.getInstance(highlightNoteView).createHighlightDialogFragment(getCurrentPage(), curHighlight.getText(),
                SelectionView.DEFAULT_HIGHLIGHT_COLOR, false, 0, rect);
        highlightPopup.show(getFragmentManager(), "POPUP_TAG");
    }

	/**
	 * Sets the selected highlight even when the argument is null. The dialog opens only for a real
	 * highlight, starting at its current color.
	 */
	public void onHighlightClick(HighlightObject lastHighlight, Rect rect) {
		setSelectedHighlight(lastHighlight);
        if (lastHighlight != null) {
	        int previousColor = lastHighlight.getColor();
			HighlightDialogFragment highlightPopup = PopupCreator.getInstance(highlightNoteView).createHighlightDialogFragment(getCurrentPage(), lastHighlight.getText(),
                    previousColor, true, 1, rect);
            highlightPopup.show(getFragmentManager(), "POPUP_TAG");
        }
    }

    /**
     * For pages without JavaScript the note starts with empty text. It is saved at once and then
     * added to the set and given a button.
     */
    public void addNote() {
        if (selectionView.useJavaScript()) {
            JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setNote");
        } else {

            HighlightObject note = new HighlightObject("", getChapterNumber(), selectionView.getPageNumber(), selectionView.getLastSelectionBounds(), new Date(), true);
            note.setColor(SelectionView.DEFAULT_NOTE_COLOR);
            LibraryManager.get().addHighlightObject(note, getBookId(), getUnitId());
            notesHighlights.add(note);
            Rect topLeftRect = selectionView.getTopLeftSelectionRect();
            // The button sits at the right edge, matching the bookmark layout, at the height of
            // the selection's top converted from content coordinates.
            int x = selectionViewLayout.getMeasuredWidth() - noteBtnWidth - NOTE_BOOKMARK_BUTTON_RIGHT_MARGIN;
            int y = selectionView.contentToDimension(topLeftRect.top);

            setSelectedHighlight(note);
            // The rectangle is converted to screen coordinates so the dialog opens next to the
            // selection.
            Rect rect =  selectionView.getTopLeftSelectionRect();
	        selectionView.transformIntrinsicCoordsToScreen(rect);
            addNoteBtnAndShowPopup(x, y, rect);
            selectionView.invalidateSelection();
        }
	    // The selection is cleared in both paths once the note request has been made.
	    selectionView.removeSelection();
	    selectionViewLayout.invalidate();
    }

    /**
     * Uses selectedHighlight for both the button and the dialog, so it must be set before this is
     * called, as addNote does.
     */
    public void addNoteBtnAndShowPopup(int x, int y, Rect rect) {
        addNoteBtn(selectedHighlight, x, y);
        BaseDialogFragment notePopup = getNoteAddPopup(selectedHighlight);
        notePopup.setShowRect(rect);
        notePopup.show(getFragmentManager(), "POPUP_TAG");
    }

    /**
     * Null input does nothing. Otherwise the highlight is removed from storage, from the page
     * script when one is used, and from the set. Views without JavaScript are redrawn.
     */
    public void deleteHighlight(HighlightObject lastHighlight) {
        if (lastHighlight == null) {
            return;
        }
        LibraryManager.get().removeHighlightObject(lastHighlight.getId());
        boolean useJavaScript = selectionView.useJavaScript();
        if (useJavaScript) {
            JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.removeHighlight", lastHighlight
                    .getLocation());
        }

        if (lastHighlight != null) {
            notesHighlights.remove(lastHighlight);
            if (!useJavaScript) {
                selectionView.invalidateSelection();
            }
        }
    }

    /**
     * The web path relies on the page script to store the selection with the default color. The
     * other path creates and saves the highlight here.
     */
    public void sendRequestOnAddHighlight() {
        if (selectionView.useJavaScript()) {
            String color = SelectionUtils.stringColor(SelectionView.DEFAULT_HIGHLIGHT_COLOR);
            JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setHighlightColor", color);
            JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.saveHighlight");
        } else {
	        // The rectangle and the selected text are read while the selection still exists,
	        // before removeSelection runs below.
	        Rect rect = selectionView.getTopLeftSelectionRect();
	        selectionView.transformIntrinsicCoordsToScreen(rect);
	        HighlightObject highlight = new HighlightObject(selectionView.getSelectedText(), getChapterNumber(), selectionView.getPageNumber(), selectionView.getLastSelectionBounds(), new Date(), false);
	        highlight.setColor(SelectionView.DEFAULT_HIGHLIGHT_COLOR);
	        LibraryManager.get().addHighlightObject(highlight, getBookId(), getUnitId());
	        notesHighlights.add(highlight);
	        selectionView.removeSelection();
	        selectionViewLayout.invalidate();
	        selectedHighlight = highlight;
	        saveHighlight(selectedHighlight, rect);
        }
    }

    /**
     * Updates the color on the given object and in storage. It also updates the equal entry in
     * notesHighlights, which can be a different instance. For web pages the highlight is saved
     * again under its location with the new color.
     */
    public void changeHighlight(HighlightObject lastHighlight, int color) {
        setSelectedHighlight(lastHighlight);

        if (lastHighlight != null) {
            lastHighlight.setColor(color);
            LibraryManager.get().updateHighlightColor(lastHighlight.getId(), color);
            for(HighlightObject ho : notesHighlights) {
                if (ho.equals(lastHighlight)){
                    ho.setColor(color);
                    break;
                }
            }
            if (selectionView.useJavaScript()) {
                String highlightId = lastHighlight.getLocation();
                JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setHighlightColor",
                        SelectionUtils.stringColor(color));

                JavaScriptPerformer
                    .callFunctionFromPage((WebView) selectionView, "app.saveHighlight", highlightId);
            } else {
                selectionView.invalidateSelection();
            }
        }
    }

    public void changeNote(String text) {
        changeNote(getSelectedHighlight(), text);
    }

    /**
     * Null input does nothing. Like changeHighlight, it updates the object, the equal set entry
     * and the stored text.
     */
    public void changeNote(HighlightObject note, String text) {
        if (note != null) {
            note.setText(text);
            for(HighlightObject ho : notesHighlights) {
                if (ho.equals(note)){
                    ho.setText(text);
                    break;
                }
            }
            LibraryManager.get().updateNoteText(note.getId(), text);
        }
    }

    /**
     * Builds "x;y;hash". For example, point (10, 20) and hash "abc" give "10;20;abc".
     */
    public static String decode(String hash, Point point) {
        String coded = String.format("%s%s%s%s%s", point.x, DELIMITER, point.y, DELIMITER, hash);
        return coded;
    }

    /**
     * Returns everything after the second delimiter, so "10;20;abc" gives "abc" and a hash that
     * itself contains ';' stays whole. With no delimiter both indexes are −1, so the whole string
     * is returned.
     */
    public static String encodeHash(String coded) {
        int ind = coded.indexOf(DELIMITER);
        int secondInd = coded.indexOf(DELIMITER, ind + 1);
        return coded.substring(secondInd + 1);
    }

    /**
     * Parses the text before the first delimiter: "10;20;abc" gives 10. Input without a delimiter
     * throws, because the end index is −1.
     */
    public static int encodeX(String coded) {
        return Integer.parseInt(coded.substring(0, coded.indexOf(DELIMITER)));
    }

    /**
     * Parses the text between the first and second delimiters: "10;20;abc" gives 20.
     */
    public static int encodeY(String coded) {
        int ind = coded.indexOf(DELIMITER);
        return Integer.parseInt(coded.substring(ind + 1, coded.indexOf(DELIMITER, ind + 1)));
    }

    /**
     * Reads strings from the application's resources rather than from this view's context.
     */
    public String getString(int id) {
        return ETextBooksApplication.getInstance().getResources().getString(id);
    }
}
