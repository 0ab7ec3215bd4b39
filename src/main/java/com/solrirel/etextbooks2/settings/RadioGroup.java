/*
 * Shows a horizontal row of clickable views, of which one is marked as selected. Each added child
 * gets its add order as its view id and is stored under that number in views. A click swaps the
 * rounded selected and unselected backgrounds and saves the page transition at the same position
 * to the default shared preferences.
 */
package com.solrirel.etextbooks2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.util.ShapeUtil;

public class RadioGroup extends LinearLayout implements OnClickListener {

	/**
	 * Next id to hand out, so ids follow the order in which children are added and start at 0.
	 */
	private int countViews;

	/**
	 * Key of the selected child in views, or -1 when none is selected yet.
	 */
	private int currentIndex;

	private static final int INDEX_UNSELECTED = -1;

	private SparseArray<View> views = new SparseArray<View>();

	public RadioGroup(Context context) {
		super(context);
		init(context);
	}

	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RadioGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		countViews = 0;
		currentIndex = INDEX_UNSELECTED;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// The id comes from countViews and not from index, so a child inserted at position 0 still
		// gets the next add-order number.
		child.setId(countViews);
		child.setOnClickListener(this);
		views.put(countViews, child);

		if (child instanceof RadioButton) {
			// sync up on xml items
			RadioButton radioButton = (RadioButton) child;
			if (radioButton.isChecked()) {
				currentIndex = countViews;
			}
		}
		countViews++;
	}

	@Override
	public void onClick(View v) {
		View oldView = views.get(currentIndex);
		// Returns when the clicked view is already the selected one. When nothing is selected,
		// index -1 has no entry in views and there is no old view to reset.
		if (oldView != null && oldView.getId() == v.getId()) {
			return;
		}
		// set old view background to normal
		@SuppressWarnings("deprecation")
		Drawable unselectedBg = ShapeUtil.getRoundedDrawable(ShapeUtil.TYPE.ROUNDED_ALL,
				getResources().getColor(R.color.page_turn_unselected),
				(int) getResources().getDimension(R.dimen.settings_tab_corner_radius));
		if (oldView != null) {
			oldView.setBackgroundDrawable(unselectedBg);
		}

		currentIndex = v.getId();
		View newView = views.get(currentIndex);

		@SuppressWarnings("deprecation")
		Drawable selectedBg = ShapeUtil.getRoundedDrawable(ShapeUtil.TYPE.ROUNDED_ALL,
				getResources().getColor(R.color.page_turn_selected),
				(int) getResources().getDimension(R.dimen.settings_tab_corner_radius));
		newView.setBackgroundDrawable(selectedBg);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The child id is used as an index into Transition.values(), so child i must stand for the
		// i-th declared transition. For example, clicking the third child stores the name of
		// values()[2]. commit writes synchronously on the UI thread.
		sharedPreferences.edit()
				.putString("transition", MultiplePageControl.Transition.values()[currentIndex].toString()).commit();

	}
}
