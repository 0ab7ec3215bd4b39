/*
 * Abstract two-button popup shown over a selected passage. Factory code fills the arguments bundle
 * through init and the setters, and onCreateDialog reads it back, inflates the subclass layout,
 * wires the left and right buttons and hands the view to the subclass init(View). Button behaviour
 * comes from a TwoButtonsClickListener and cancel behaviour from an OnCancelListener, each picked
 * by an integer id that is also saved in the arguments. Because these listeners hold live
 * SelectionMethods references, onRestoreInstanceState rebuilds them from the saved ids, the
 * serialized highlight and the page index.
 */
package com.solrirel.etextbooks2.reading.rendering.selection.popups;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.reading.slidingPanel.AnnotationsBarController;
import com.solrirel.etextbooks2.util.CustomTypeFace;

public abstract class BaseDialogFragment extends DialogFragment {
	/**
	 * Keys into the fragment's arguments bundle, from which onCreateDialog and
	 * onRestoreInstanceState read the dialog's state back.
	 */
	private static final String PAGE_INDEX = "PAGE_INDEX";
	private  static final String LEFT_BTN_TEXT_TAG = "LEFT_BTN_TEXT_TAG";
	private static final String RIGHT_BTN_TEXT_TAG = "RIGHT_BTN_TEXT_TAG";
	private static final String SELECTED_HIGHLIGHT_OBJECT_TAG = "SELECTED_HIGHLIGHT_OBJECT_TAG";
	public static final String TEXT_TAG = "TEXT_TAG_NEW";
	public static final String LAYOUT_ID_TAG = "LAYOUT_ID_TAG";
	public static final String POPUP_TAG = "POPUP_TAG";
	public static final String ARG_RECT = "ARG_RECT";

	/**
	 * Text shown on the right button of the dialog.
	 */
	private String rightBtnText;

	/**
	 * Text shown on the left button of the dialog.
	 */
	private String leftBtnText;
	
	private int layoutId;
	/**
	 * Cancel behaviour id: 0 builds the add listener and 1 builds the edit listener; the -1
	 * default leaves no cancel listener.
	 */
	private int onCancelId;
	private HighlightObject highlightObject;

	private CustomTypeFace customTypeface;

	protected String text;

	private TwoButtonsClickListener twoButtonsClickListener;
	/**
	 * Selects which listener createListener builds (0 to 5); it is read from the arguments again
	 * on restore.
	 */
	private int twoButtonsId;
	private OnCancelListener onCancelListener;
	/**
	 * Set only when createListener builds the combined delete/edit note listener (id 5).
	 */
	protected BaseDialogFragment mNoteEditor;
	
	protected SelectionView selectionView;
	Dialog dialog;
	/**
	 * Stays -1 until init or the arguments supply a page; it picks which page's SelectionView
	 * refreshSelectionView fetches.
	 */
	private int pageIndex = -1;
	
	/**
	 * Writes into the existing arguments bundle, so setArguments must already have been called;
	 * get() in HighlightDialogFragment does this first.
	 */
	protected void init(int layoutId, int pageIndex, String text, String leftBtnText, String rightBtnText) {
		Bundle args = getArguments();
		args.putInt(LAYOUT_ID_TAG, layoutId);
		args.putString(TEXT_TAG, text);
		args.putString(LEFT_BTN_TEXT_TAG, leftBtnText);
		args.putString(RIGHT_BTN_TEXT_TAG, rightBtnText);
		args.putInt(PAGE_INDEX, pageIndex);
		this.pageIndex = pageIndex;
		setCancelable(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle b = getArguments();
		if (b != null) {
			leftBtnText = b.getString(LEFT_BTN_TEXT_TAG);
			rightBtnText = b.getString(RIGHT_BTN_TEXT_TAG);
			text = b.getString(TEXT_TAG);
			twoButtonsId = b.getInt("two_buttons_tag");
			highlightObject = (HighlightObject) b.getSerializable(SELECTED_HIGHLIGHT_OBJECT_TAG);
			layoutId = b.getInt(LAYOUT_ID_TAG);
			// The -1 default means no cancel id was stored, so no cancel listener is built.
			onCancelId = b.getInt("CANCEL_TAG", -1);
			pageIndex = b.getInt(PAGE_INDEX, -1);
		}

		customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
		// The layout must contain views with ids left_button and right_button, because both are
		// cast and dereferenced below.
		View view = getActivity().getLayoutInflater().inflate(layoutId, null);
		
		Button leftButton = (Button) view.findViewById(R.id.left_button);
		leftButton.setTypeface(customTypeface.MARIAD_PRO_BOLD);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// A listener returning true lets the dialog close, while false keeps it open and
				// shows that button's warning; with no listener the button only dismisses.
				if(twoButtonsClickListener != null) {
					if(twoButtonsClickListener.onLeftBtnClicked()) {
						dismiss();
					} else {
						twoButtonsClickListener.onShowWarningForLeftBtn();
					}
				} else {
					dismiss();
				}
			}
		});
		leftButton.setText(leftBtnText);

		Button rightButton = (Button) view.findViewById(R.id.right_button);
		rightButton.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if(twoButtonsClickListener != null) {
					if(twoButtonsClickListener.onRightBtnClicked()) {
						dismiss();
					} else {
						twoButtonsClickListener.onShowWarningForRightBtn();
					}
				} else {
					dismiss();
				}
			}
		});
		rightButton.setText(rightBtnText);

		// The subclass hook runs after both buttons are wired but before the Dialog exists, so
		// subclasses change only the content view here.
		init(view);

		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		Window dialogWindow = dialog.getWindow();
		// Transparent background and no dimming leave only the inflated layout visible over the
		// page.
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}
	
	/**
	 * Maps a button id to its listener: 0 add highlight, 1 edit highlight, 2 add note, 3 edit
	 * note, 4 delete note, 5 delete-or-edit note. Any other id returns null, and the buttons then
	 * simply dismiss. selectionView must be non-null for every handled id.
	 */
	private TwoButtonsClickListener createListener(int id, HighlightObject highlightObject, int previousColor) {
		TwoButtonsClickListener listener = null;
		switch(id) {
			case 0:
				listener = new TwoButtonsClickListener.AddHighlightTwoButtonsClickListener(this.selectionView.getSelectionMethods(), highlightObject);
				break;
			case 1:
				listener = new TwoButtonsClickListener.EditHighlightTwoButtonsClickListener(this.selectionView.getSelectionMethods(), highlightObject, previousColor);
				break;
			case 2:
				listener = new TwoButtonsClickListener.AddNoteTwoButtonsClickListener(this.selectionView.getSelectionMethods(), this, ETextBooksApplication.getInstance().getApplicationContext(), highlightObject);
				break;
			case 3:
				listener = new TwoButtonsClickListener.EditNoteTwoButtonsClickListener(this.selectionView.getSelectionMethods(), this, highlightObject, getAnnotationsBarController(), ETextBooksApplication.getInstance().getApplicationContext());
				break;
			case 4:
				listener = new TwoButtonsClickListener.DeleteNoteTwoButtonsClickListener(this.selectionView.getSelectionMethods(), getAnnotationsBarController(), highlightObject);
				break;
			case 5:
				mNoteEditor = this.selectionView.getSelectionMethods().getNoteEditPopup(highlightObject);
				listener = new TwoButtonsClickListener.DeleteEditNoteTwoButtonsClickListener(mNoteEditor, this.selectionView.getSelectionMethods().getNoteDeletePopup(highlightObject),
						ETextBooksApplication.getInstance().getDialogFragmentsController().getFragmentManager());
				break;
		}
		return listener;
	}
			
	/**
	 * Subclass hook that fills the inflated layout; called from onCreateDialog with the view that
	 * becomes the dialog content.
	 */
	abstract void init(View view);
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(this.onCancelListener != null) {
			this.onCancelListener.onCancel();
		}
	}
	
	private AnnotationsBarController getAnnotationsBarController() {
		return ETextBooksApplication.getInstance().getActionBarController().getSlidingPanelController().getAnnotationsBarController();
	}
	
	/**
	 * Rebuilds the non-serializable listeners after recreation. The SelectionView is fetched
	 * first, then the saved highlight is marked selected before the listeners that act on it are
	 * created. If no SelectionView exists for the page, nothing is rebuilt.
	 */
	public void onRestoreInstanceState() {
		this.refreshSelectionView();
		
		if(selectionView != null) {
			selectionView.getSelectionMethods().setSelectedHighlight(highlightObject);

			// The restored highlight must be non-null, since its colour is read here as the
			// previous colour.
			this.twoButtonsClickListener = createListener(twoButtonsId, highlightObject, highlightObject.getColor());
			onRestoreCancelListener(onCancelId);
		}	
	}
	
	private void refreshSelectionView() {
		
		// The view is looked up by page index each time rather than stored in the arguments.
		this.selectionView = SelectionMethods.getCurrentViewOfMPC(this.pageIndex);
	}
	
	public SelectionView getSelectionView() {
		return selectionView;
	}
	
	/**
	 * Stores the id and the currently selected highlight in the arguments so a restore can rebuild
	 * the same listener. The highlight's colour at this moment becomes the previous colour passed
	 * to the edit listener.
	 */
	public void setTwoButtonsId(int twoButtonsId) {
		getArguments().putInt("two_buttons_tag", twoButtonsId);
		// Lazily fetches the page view, because this setter can run before any restore.
		if(this.selectionView == null)  {
			this.refreshSelectionView();
		}
		
		HighlightObject highlightObject = this.selectionView.getSelectionMethods().getSelectedHighlight();
		getArguments().putSerializable(SELECTED_HIGHLIGHT_OBJECT_TAG, highlightObject);

		this.twoButtonsClickListener = createListener(twoButtonsId, highlightObject, highlightObject.getColor());
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * selectionView must already be set, for example by setTwoButtonsId, because ids 0 and 1
	 * dereference it.
	 */
	public void setOnCancelId(int onCancelId) {
		getArguments().putInt("CANCEL_TAG", onCancelId);
		onRestoreCancelListener(onCancelId);
	}
	
	/**
	 * Ids other than 0 and 1 leave any existing cancel listener unchanged.
	 */
	private void onRestoreCancelListener(int onCancelId) {
		if(onCancelId == 0) {
			onCancelListener = new OnCancelListener.AddCancelListener(this.selectionView.getSelectionMethods(), ETextBooksApplication.getInstance().getApplicationContext(), this);
		} else if (onCancelId == 1) {
			onCancelListener = new OnCancelListener.EditCancelListner(this.selectionView.getSelectionMethods(), this);
		}
	}
	
	/**
	 * Stored as a Parcelable in the arguments, so the anchor rectangle survives recreation and
	 * getPositionRect returns null if it was never set.
	 */
	public void setShowRect(Rect rect) {
		getArguments().putParcelable(ARG_RECT, rect);
	}
	
	public Rect getPositionRect() {
		return (Rect) getArguments().getParcelable(ARG_RECT);
	}
}
