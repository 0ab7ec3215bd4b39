/*
 * Slides a SlidingPanelView in and out with animations and tracks whether it is open. show and
 * hide only start animations. One shared listener flips the visible flag when each animation ends,
 * so isVisible reports the previous state until then. After a slide-out finishes, the view is made
 * invisible and the bottom action bar is asked to update the page view mode.
 */
package com.solrirel.etextbooks2.reading.slidingPanel;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.bars.BottomActionBarController;

public class SlidingPanel {
	private final SlidingPanelView contentView;
	private boolean visible;
	private final Animation.AnimationListener animListener;

	public SlidingPanel(SlidingPanelView contentView) {
		this.contentView = contentView;
		// Gives the view a back reference before any show or hide, so it can reach this panel
		// through getSlidingPanel.
		this.contentView.onAttachToSlidingPanel(this);
		// toggles the visible state when a show/hide animation ends
		animListener = new InfoPanelAnimationListener();
	}

	public void show() {
		if (!visible) {
			// onShow runs before the view becomes visible, letting the content update before the
			// slide-in starts.
			contentView.onShow();
			contentView.setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(
					contentView.getContext(), R.anim.push_left_in);

			anim.setAnimationListener(animListener);

			contentView.startAnimation(anim);
		}
	}

	public void hide() {
		if (visible) {
			// The view stays VISIBLE while the slide-out plays. It is set INVISIBLE only in
			// onAnimationEnd.
			Animation anim = AnimationUtils.loadAnimation(
					contentView.getContext(), R.anim.push_left_out);

			anim.setAnimationListener(animListener);

			contentView.startAnimation(anim);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public SlidingPanelView getContentView() {
		return contentView;
	}

	private class InfoPanelAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// One listener serves both animations, so the flag is toggled rather than set: false
			// becomes true after push_left_in, and true becomes false after push_left_out.
			visible = !visible;

			if (!visible) {
				contentView.setVisibility(View.INVISIBLE);
				// refresh page mode for page mode sliding panel hide
				BottomActionBarController bottomActionBarController = ETextBooksApplication
						.getInstance().getActionBarController()
						.getBottomActionBarController();
				// This runs after every panel's slide-out, not only the page view panel's.
				bottomActionBarController.changePageViewModeIfNeeded();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
