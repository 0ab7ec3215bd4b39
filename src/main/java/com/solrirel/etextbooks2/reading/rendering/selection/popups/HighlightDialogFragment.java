/*
 * Highlight colour picker built on the two-button popup. get() creates it with the current
 * colour's palette index. init(View) adds one round button per palette colour, using the palette
 * index as each button's view id, and onClick turns that id back into a colour, repaints the
 * preview text, moves the selection marker and forwards the colour to a HighlightListener.
 * onCreateDialog positions the window near the selected text from the rectangle stored with
 * setShowRect.
 */
package com.solrirel.etextbooks2.reading.rendering.selection.popups;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionUtils;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.ui.CircleView;

import java.util.ArrayList;

public class HighlightDialogFragment extends BaseDialogFragment implements
		View.OnClickListener {

	private static final String SELECTED_ITEM_TAG = "SELECTED_ITEM_TAG";
	/**
	 * Resources and the palette are read once, when the class loads, from the application context.
	 */
	private static Resources resources = ETextBooksApplication.getInstance().getApplicationContext().getResources();
	private static ArrayList<Integer> colors = new ArrayList<Integer>() {
		private static final long serialVersionUID = 1L;

		{
			add(resources.getColor(R.color.highlight_color1_new));
			add(resources.getColor(R.color.highlight_color2_new));
			add(resources.getColor(R.color.highlight_color3_new));
			add(resources.getColor(R.color.highlight_color4_new));
		}
	};
	
	/**
	 * Out-of-range indexes fall back to the first palette colour; for example, getColor(7) with
	 * four colours returns colours.get(0).
	 */
	public static final int getColor(int ind) {
		return (ind >= 0 && ind < colors.size()) ? colors.get(ind) : colors.get(0);
	}

	private TextView textView;
	private CustomTypeFace customTypeface;
	/**
	 * Palette index of the marked colour; it also equals the id of the matching button view.
	 */
	private int selectedItem;
	private int highlightListenerId;
	private HighlightListener highlightListener;
	/**
	 * Set by setHighlightListenerId so that the next init clicks the stored colour once and
	 * applies it through the listener.
	 */
	private boolean isInitColorSet;

	public static HighlightDialogFragment get(int pageIndex, String text, String leftBtnText, String rightBtnText, int selectedColor) {
		
		HighlightDialogFragment highlightDialogFragment = new HighlightDialogFragment();
		Bundle arg = new Bundle();
		// indexOf gives -1 for a colour not in the palette; then no button shows its selection
		// background.
		arg.putInt(SELECTED_ITEM_TAG, colors.indexOf(selectedColor));
		highlightDialogFragment.setArguments(arg);
		// setArguments must precede init, because init writes into the arguments bundle.
		highlightDialogFragment.init(R.layout.highlight_popup, pageIndex,  text,  leftBtnText,  rightBtnText);
		// A retained instance keeps its listener fields across configuration changes, even though
		// those fields are not in the arguments.
		highlightDialogFragment.setRetainInstance(true);
		return highlightDialogFragment;
	}

	@Override
	public void onClick(View view) {
		// Button ids were assigned as palette indexes in init, so the id is used directly as the
		// index.
		selectedItem = view.getId();

		if (colors == null || !(selectedItem >= 0 && selectedItem < colors.size())) {
			return;
		}
		
		final int selectedColor = colors.get(selectedItem);
		textView.setBackgroundColor(SelectionUtils.intColor(selectedColor));

		if (getDialog() != null) {
			ViewGroup colorsContainer = (ViewGroup) getDialog().findViewById(R.id.colors_container);
			// Shows the selection background on the clicked button only and hides it on the rest.
			for(int id = 0; id < colors.size(); id++) {
				colorsContainer.findViewById(id).findViewById(R.id.background).setVisibility(id == selectedItem ? View.VISIBLE : View.INVISIBLE);
			}
		}

		// Without a listener the click only changes the popup's look and no highlight is
		// recoloured.
		if (highlightListener != null) {
			highlightListener.onClick(selectedColor);
		} 
	}

	@Override
	void init(View contentView) {
		customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
		selectedItem = getArguments().getInt(SELECTED_ITEM_TAG);
		highlightListenerId = getArguments().getInt(HighlightListener.HIGHLIGHT_LISTENER_TAG);
		
		textView = (TextView) contentView.findViewById(R.id.text);
		textView.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
		textView.setText(text);

		LayoutInflater layoutInflater = LayoutInflater.from(contentView.getContext());
		ViewGroup colorsContainer = (ViewGroup) contentView.findViewById(R.id.colors_container);
		final int margin = contentView.getResources().getDimensionPixelOffset(R.dimen.dp_14_large_19_xlarge);
		final int buttonSize = contentView.getResources().getDimensionPixelOffset(R.dimen.dp_39_large_52_xlarge);

		if (colors != null) {
			int countColors = 0;
			for (Integer color : colors) {
				View view = layoutInflater.inflate(R.layout.highlight_color_button_layout, null);
				// Before any click, only the stored color's button shows its selection background.
				if(countColors != selectedItem) {
					view.findViewById(R.id.background).setVisibility(View.INVISIBLE);
				}
				// The post-increment gives the first button id 0 and the fourth id 3, matching the
				// palette positions onClick reads.
				view.setId(countColors++);
				CircleView circleView = (CircleView) view.findViewById(R.id.colorView);
				circleView.setCircleColor(SelectionUtils.intColor(color));
				view.setOnClickListener(this);
				view.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));
				colorsContainer.addView(view);

				// не добавляем после последней кнопки дополнительный отступ
				View marginView = new View(contentView.getContext());
				marginView.setLayoutParams(new ViewGroup.LayoutParams(margin, buttonSize));
				if (colors.get(colors.size()-1) != color) {
					colorsContainer.addView(marginView);
				}
			}
		}
		
		// Simulating a click on the stored colour reuses onClick, so the preview, marker and
		// listener all update. Resetting the flag stops a later init from applying it again.
		if(isInitColorSet) {
			final View colorView = contentView.findViewById(selectedItem);
			if (colorView != null) {
				colorView.performClick();
			}
			isInitColorSet = false;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		Point point = getPosition();
		// Custom coordinates are applied only when x > 0 or y > 1; otherwise the window keeps its
		// default placement.
		if (point.x > 0 || point.y > 1) {
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.x = point.x;
			params.y = point.y;
		}
		dialogWindow.setAttributes(params);
		return dialog;
	}
	
	/**
	 * Example with a 200 px popup height and 400 px width: for a selection rect (100, 300, 500,
	 * 340), y = 300 - 200 = 100 and x = 100 + (400 - 400) / 2 = 100. If rect.top were 150, then
	 * 200 > 150 and y becomes rect.bottom, 340.
	 */
	protected Point getPosition() {
		Rect rect = getPositionRect();
		if (rect == null) {
			rect = new Rect(0, 0, 0, 0);
		}

		int screenWidth = getResources().getDisplayMetrics().widthPixels;

		int dHeight = getResources().getDimensionPixelSize(R.dimen.dp_145_large_193_xlarge);
		int dWidth = getResources().getDimensionPixelSize(R.dimen.dp_338_large_450_xlarge);

		// Select start coordinates. Show above selected area:
		int x = rect.left;
		int y = rect.top - dHeight;

		if(dHeight > rect.top) {
			// Show under selection if  popup will not fit in top of screen:
			y = rect.bottom;
		}

		// Center the popup horizontally over the selection
		int marginX = (rect.width() - dWidth) / 2;
		x += marginX;

		return new Point(x, y);
	}
	
	/**
	 * Only the default id creates a listener, and that path needs selectionView to be set already.
	 * The flag is raised for any id.
	 */
	public void setHighlightListenerId(int highlightListenerId) {
		getArguments().putInt(HighlightListener.HIGHLIGHT_LISTENER_TAG, highlightListenerId);
		
		if(highlightListenerId == HighlightListener.HIGHLIGHT_INEX_DEFAULT) {
			highlightListener = new HighlightListener.DefaultHighlightListener(this.selectionView.getSelectionMethods());
		}

		this.isInitColorSet = true;
	}
	
}
