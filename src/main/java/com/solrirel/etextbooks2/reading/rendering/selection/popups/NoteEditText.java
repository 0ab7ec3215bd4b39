package com.solrirel.etextbooks2.reading.rendering.selection.popups;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * EditText that moves its dialog back to the old position when the keyboard is hiding,
 * after the dialog was shifted up to stay visible above the keyboard.
 * Limitations:
 * 		1)this class must be created in xml Dialog layout
 * 		2)method setValueToRetranslateView should be invoked before EditText gain focus.
 * 
 */
public class NoteEditText extends EditText {

	private int valueToRetranslateView;
	private Dialog dialog;
	private boolean onceRestored = false;

	
	public NoteEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
 @Override
 public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
	 // Any key-down that reaches the view before the IME moves the dialog back down by the stored
	 // shift, once per shift. Toggling focusable drops focus, so a later tap re-enters
	 // onFocusChange and lifts the dialog again.
	 if(event.getAction() == KeyEvent.ACTION_DOWN && dialog != null) {
		 if(!onceRestored) {
			 final Window window = dialog.getWindow();
				final android.view.WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
				windowLayoutParams.y += valueToRetranslateView;
				window.setAttributes(windowLayoutParams);
				setFocusable(false);
				setFocusableInTouchMode(false);
				setFocusable(true);
				setFocusableInTouchMode(true);
				onceRestored = true;
		}		
	}
	// The event is still passed on so the keyboard handles it normally.
	return super.onKeyPreIme(keyCode, event);
 }
 
 /**
  * This method sets the value of translation along Y axis and dialog to be retranslated
  */
 public void setValueToRetranslateView(final int valueToRetranslateView, final Dialog dialog) {
	 this.valueToRetranslateView = valueToRetranslateView;
	 this.dialog = dialog;
	 // A new shift re-arms the one-time restore.
	 onceRestored = false;
 }
	
}
