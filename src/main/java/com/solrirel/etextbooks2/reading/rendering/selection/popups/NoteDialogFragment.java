/*
 * Shows a note in a popup dialog, either as read-only scrolling text or as an editable field, and
 * writes edits back to the selected note when the dialog pauses. get stores the editable flag,
 * init(View) reads it and fills the matching view, onCreateDialog places the window beside the
 * selection using getPosition, and a focus listener lifts the window above the keyboard.
 * setCancelClicked lets the next onPause skip saving.
 */
package com.solrirel.etextbooks2.reading.rendering.selection.popups;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.DeviceUtil;

public class NoteDialogFragment extends BaseDialogFragment
{
	private static final String IS_TEXT_EDITABLE_TAG = "IS_TEXT_EDITABLE_TAG";
	private float percentageCoveredByKeyBoardLandscape;
	private float percentageCoveredByKeyBoardPortriat;
	private CustomTypeFace customTypeface;
	private boolean isTextEditable;
	private EditText editText;
	private TextView textView;
	private boolean cancelClicked;
	private int mWidth;

	/**
	 * Stores the editable flag in the arguments so init(View) can read it, passes the note_popup
	 * layout and the texts to the inherited init, and retains the instance across configuration
	 * changes.
	 */
	public static NoteDialogFragment get(final int pageIndex, final String text, final String leftText, final String rightText, final boolean isTextEditable)
	{
        final NoteDialogFragment noteDialogFragment = new NoteDialogFragment();
        final Bundle arg = new Bundle();
        arg.putBoolean(IS_TEXT_EDITABLE_TAG, isTextEditable);
        noteDialogFragment.setArguments(arg);
		noteDialogFragment.init(R.layout.note_popup, pageIndex, text, leftText, rightText);
		noteDialogFragment.setRetainInstance(true);
		return noteDialogFragment;
	}

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        getArguments().putString("TEXT_TAG_NEW", getText());
    }

	@Override
	public void onPause()
	{
		// Saves only an editable note that was not cancelled: empty text deletes the selected note
		// and any other text replaces it. Exceptions are printed, not thrown, so super.onPause
		// still runs.
		if (selectionView != null && isTextEditable && !cancelClicked)
		{
			final String text = getText();
            final SelectionMethods methods = selectionView.getSelectionMethods();
            if (TextUtils.isEmpty(text))
			{
                try
				{
                    methods.deleteSelectedNote();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
                try
				{
                    methods.changeNote(text);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Clears the flag so a cancel skips only one save; read-only notes and a null
			// selectionView also reach this branch.
			setCancelClicked(false);
		}
		super.onPause();
	}

	@Override
	public String getText()
	{
		// Relies on isTextEditable having been set in init(View) before any call.
		return !isTextEditable ? super.getText() : editText.getText().toString();
	}

	@Override
	void init(final View view)
	{
        // Measures the layout so that mWidth, used to centre the popup, and mHeight, used by the
        // keyboard shift, are known.
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
		mWidth = view.getMeasuredWidth();
		textView = (TextView) view.findViewById(R.id.simple_text);
		textView.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
		textView.setMovementMethod(new ScrollingMovementMethod());

		editText = (NoteEditText) view.findViewById(R.id.edit_text);
		editText.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
		if (text.equalsIgnoreCase(getResources().getString(R.string.delete_note_accept)))
		{
			((LinearLayout) view.findViewById(R.id.container)).setBackgroundResource(R.drawable.note_delete_pop_up_bg);
			textView.setPadding((int) getResources().getDimension(R.dimen.dp_12_large_16_xlarge), (int) getResources().getDimension(R.dimen.dp_41_large_55_xlarge),
					(int) getResources().getDimension(R.dimen.dp_25_large_34_xlarge), (int) getResources().getDimension(R.dimen.dp_12_large_16_xlarge));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
			lp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.dp_27_large_35_xlarge));
			textView.setLayoutParams(lp);
		}
		final int mHeight = view.getMeasuredHeight();

		// When the field gains focus, shifts the window up so its bottom stays above the part
		// assumed to be covered by the keyboard. Example: a portrait height of 1920 with fraction
		// 0.4 gives desiredY 1152. A y of 1000 plus an mHeight of 300 overshoots by 148, so y
		// becomes 852 and NoteEditText is told to add 148 back.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (hasFocus)
				{
					// Covered fractions are 0.6 landscape and 0.35 portrait below density 1.5.
					// Otherwise they are 0.55 landscape, with 0.3 portrait on 10-inch tablets or
					// 0.4 elsewhere.
					if (DeviceUtil.getDeviceDensity() < 1.5f)
					{
						percentageCoveredByKeyBoardLandscape = 0.6f;
						percentageCoveredByKeyBoardPortriat = 0.35f;
					}
					else
					{
						percentageCoveredByKeyBoardLandscape = 0.55f;
						if (DeviceUtil.is10InchTablet())
							percentageCoveredByKeyBoardPortriat = 0.3f;
						else
							percentageCoveredByKeyBoardPortriat = 0.4f;
					}

					if (dialog != null)
					{
						final Window window = dialog.getWindow();
						final android.view.WindowManager.LayoutParams windowLayoutParams = window.getAttributes();

						final int deviceHeight = DeviceUtil.getDeviceHeightInPixels();
						final int deviceWidth = DeviceUtil.getDeviceWidthInPixels();
						if (deviceWidth > deviceHeight)
						{
							final int desiredY = (int) (deviceHeight - deviceHeight * percentageCoveredByKeyBoardLandscape);

							if ((windowLayoutParams.y + mHeight) > desiredY)
							{
								final int differenceY = (windowLayoutParams.y + mHeight) - desiredY;
								windowLayoutParams.y -= differenceY;
								((NoteEditText) editText).setValueToRetranslateView(differenceY, dialog);
							}
						}
						else
						{
							final int desiredY = (int) (deviceHeight - deviceHeight * percentageCoveredByKeyBoardPortriat);

							if ((windowLayoutParams.y + mHeight) > desiredY)
							{
								final int differenceY = (windowLayoutParams.y + mHeight) - desiredY;
								windowLayoutParams.y -= differenceY;
								((NoteEditText) editText).setValueToRetranslateView(differenceY, dialog);
							}
						}
						window.setAttributes(windowLayoutParams);
					}
				}
			}
		});

		// Decides which of the two views is shown and which text getText returns.
		isTextEditable = getArguments().getBoolean(IS_TEXT_EDITABLE_TAG);
		if (!isTextEditable)
		{
			editText.setVisibility(View.GONE);
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
		else
		{
			textView.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			editText.setText(text);
		}
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();

		final Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		final Point point = getPosition();
		// With a positive popup height, the 0,0,2,2 fallback rect gives a y of 2. It also gives an
		// x at or below zero once the measured width is at least 2, so in that case the window
		// keeps its default placement.
		if ((point.x > 0) || (point.y > 2))
		{
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.x = point.x;
			params.y = point.y;

			if (mNoteEditor != null)
			{
				mNoteEditor.setShowRect(getPositionRect());
			}
		}
		dialogWindow.setAttributes(params);

		return dialog;
	}

    /**
     * Places the popup above the selection when its height fits above rect.top, and otherwise
     * below rect.bottom, centred on the selection's width. Example: rect 100,600,300,640 with
     * height 250 and width 400 gives y 350 and x 100 + (200 - 400) / 2 = 0.
     */
    protected Point getPosition()
	{

		Rect rect = getPositionRect();
		if (rect == null)
		{
			rect = new Rect(0, 0, 2, 2);
		}
		final int widthPixels = getResources().getDisplayMetrics().widthPixels;
		final int dWidth = mWidth;
		int dHeight = getResources().getDimensionPixelSize(R.dimen.dp_223_large_297_xlarge) + getResources().getDimensionPixelSize(R.dimen.dp_12_large_16_xlarge);

		int x = rect.left;
		int y = rect.top;

		if (dHeight > y)
		{
			// not enough room above the block, draw the note view below it
			y = rect.bottom;
		}
		else
		{
			// draw the note view above the block
			y = rect.top - dHeight;
		}
		// center the popup horizontally over the block
		int d = (rect.width() - dWidth) / 2;
		x += d;
		return new Point(x, y);
	}

	/**
	 * EditNoteTwoButtonsClickListener sets this on decline so that the next onPause skips saving.
	 */
	public void setCancelClicked(final boolean cancelClicked)
	{
		this.cancelClicked = cancelClicked;
	}
}
