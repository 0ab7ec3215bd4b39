/*
 * Extends the platform media controller with two image buttons: a fullscreen toggle at the top
 * right and a close button at the top left. Listeners can be set before or after the buttons
 * exist. Each setter stores the listener and also applies it to the button if the button is
 * already there, and setAnchorView applies the stored listeners when it builds the buttons.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.video;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.solrirel.etextbooks2.R;

public class VideoMediaController extends MediaController {
    private ImageButton fullscreenButton;
    private ImageButton closeButton;
    private OnClickListener fullscreenListener;
    private OnClickListener closeListener;

    public VideoMediaController(Context context) {
        super(context);
    }

    /**
     * The buttons are built here, so they exist only after the controller is anchored. Afterwards
     * the controller itself is made to span the full width of its parent.
     */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        fullscreenButton = new ImageButton(getContext());
        // A null background leaves only the icon visible, with no button frame.
        fullscreenButton.setBackgroundDrawable(null);
        fullscreenButton.setImageResource(R.drawable.ic_media_fullscreen);
        fullscreenButton.setOnClickListener(fullscreenListener);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT;
        addView(fullscreenButton, frameParams);

        closeButton = new ImageButton(getContext());
        closeButton.setBackgroundDrawable(null);
        closeButton.setImageResource(R.drawable.ic_clear_normal);
        closeButton.setOnClickListener(closeListener);

        FrameLayout.LayoutParams frameParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams2.gravity = Gravity.LEFT;
        addView(closeButton, frameParams2);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
    }

    public void setFullscreenButtonListener(OnClickListener listener) {
        fullscreenListener = listener;
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(listener);
        }
    }

    public void setCloseButtonListener(OnClickListener listener) {
        closeListener = listener;
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }
}
