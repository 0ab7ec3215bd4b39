package com.solrirel.etextbooks2.reading.slidingPanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;

/**
 * An abstract class to define an interace for the content view inside a
 * SlidingPanel.
 * 
 */
public abstract class SlidingPanelView extends LinearLayout {
	/**
	 * Set by the SlidingPanel constructor through onAttachToSlidingPanel, and null before that.
	 */
	private SlidingPanel slidingPanel;

	protected ListItemClickListener listItemClickListener;

	public SlidingPanelView(Context context) {
		super(context);
		// abstract method auto-calling
		init(context);
	}

	/**
	 * Consumes every touch so taps on the panel do not reach views beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	public SlidingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// abstract method auto-calling
		init(context);
	}

	public SlidingPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// abstract method auto-calling
		init(context);
	}

	/**
	 * Runs from every constructor before the subclass's field initializers, so implementations
	 * cannot rely on their own fields being set yet.
	 */
	protected abstract void init(Context context);

	/**
	 * Called when the sliding panel becomes visible
	 */
	public void onShow() {
		// does nothing by default, subclasses may override
	}

	/**
	 * Register a callback to be invoked when an item in this panel has
	 * been clicked.
	 * 
	 * @param l
	 *            The callback that will be invoked.
	 */
	public void setListItemClickListener(ListItemClickListener l) {
		listItemClickListener = l;
	}

	/**
	 * Called when this content view is attached to a SlidingPanel
	 */
	public void onAttachToSlidingPanel(SlidingPanel panel) {
		this.slidingPanel = panel;
	}

	protected SlidingPanel getSlidingPanel() {
		return this.slidingPanel;
	}

	/**
	 * Callback invoked when a list item of the panel is clicked
	 * 
	 */
	public interface ListItemClickListener {
		/**
		 * The controller's listeners treat page as an Integer page number or a String href and
		 * ignore any other type.
		 */
		void onListItemClick(Object page) throws HrefNotFoundException;
	}
}
