/*
 * Provides the EPUB2 WebView that pairs itself with an Epub2SelectionMethods, converts page
 * content coordinates to view pixels, and places note buttons. The page supplies a "#"-separated
 * list of note top offsets through setNotesTopOffset. redrawNotesControls adds buttons from that
 * list, and trueRedrawNotesControl moves existing ones. The view also holds the progress bar and
 * the left margin that Epub2SelectionMethods reads during its loading chain.
 */
package com.solrirel.etextbooks2.reading.rendering.selection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.GestureDetector;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.util.DeviceUtil;

import java.util.Timer;

public class Epub2SelectionWebView extends SelectionWebView {
	float density;
	int widthPixels, heightPixels;
	public static ReadingActivity context = null;
	ProgressBar pageLoadingBar;
	int leftMarginValue;

	/**
	 * Device metrics are cached once here for contentToDimension. Web contents debugging is
	 * enabled only on KitKat or later and only for debuggable builds.
	 */
	public Epub2SelectionWebView(Context c) {
		super(c);
		density = DeviceUtil.getDeviceDensity();
		widthPixels = DeviceUtil.getDeviceWidthInPixels();
		heightPixels = DeviceUtil.getDeviceHeightInPixels();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	@Override
	protected void init(Context context) {
		// The methods object gets this view as its layout, which the casts in
		// Epub2SelectionMethods depend on.
		selectionMethods = new Epub2SelectionMethods(this);
		setOnTouchListener(this);

		ETextBooksApplication app = ETextBooksApplication.getInstance();
		// The application's default highlight color is set only once.
		if (!app.wasHighlightColorInited()) {
			app.setDefaultHighlightColor(getDefaultHighlightColor());
		}

		timer = new Timer();
		fillPaint();

		gesture = new GestureDetector(getContext(), new SelectionGestureDetector());
	}

	@Override
	public int contentToDimension(int value) {

		// Density is applied only when the device is in portrait orientation
		return (int) Math.abs((widthPixels < heightPixels ? (int) (value * density) : value) * intrinsicScale);
	}

	@Override
	public void redrawNotesControls() {
		if (notesTopOffset != null) {
			// The i-th offset belongs to the i-th note in list order, and highlights consume no
			// offset. A trailing "#" adds no empty entry because split drops trailing empty
			// strings. A non-numeric entry makes parseInt throw.
			String[] tempNotesTopOffset = notesTopOffset.split("\\#");
			int i = 0;
			for (HighlightObject note : selectionMethods.getNotesHighlights()) {
				if (note.isNote() && tempNotesTopOffset.length > i) {
					// Places the button 10 pixels in from the right edge of the view.
					int x = getMeasuredWidth() - selectionMethods.getNoteBtnWidth() - 10;
					int yNoteControlInit = Integer.parseInt(tempNotesTopOffset[i]);
					int y = contentToDimension(yNoteControlInit);
					selectionMethods.addNoteBtn(note, x, y);
					i++;
				}
			}
		}
	}

	@Override
	protected void trueRedrawNotesControl() {
		// Unlike redrawNotesControls, this moves existing buttons, and i advances for every note
		// even when no offset is left.
		int i = 0;
		for (HighlightObject note : selectionMethods.getNotesHighlights()) {
			if (note.isNote()) {
				if (notesTopOffset == null) {
					break;
				}
				int x = getMeasuredWidth() - selectionMethods.getNoteBtnWidth() - 10;
				String[] tempNotesTopOffset = notesTopOffset.split("\\#");
				if (tempNotesTopOffset.length > i) {
					int yNoteControlInit = Integer.parseInt(tempNotesTopOffset[i]);
					int y = contentToDimension(yNoteControlInit);
					selectionMethods.changeNoteBtnPosition(note, x, y);
				}
				i++;
			}
		}
	}

	public static void setContext(ReadingActivity c) {
		context = c;
	}

	@Override
	public void setNotesTopOffset(String value) {
		notesTopOffset = value;
	}
	
	public void setProgressBarInstance(ProgressBar pageLoadingBar) {
		this.pageLoadingBar = pageLoadingBar;
	}
	
	public ProgressBar getProgressBarInstance() {
		return pageLoadingBar;
	}
	
	public void setLeftMarginValue(int leftMarginValue) {
		this.leftMarginValue = leftMarginValue;
	}
	
	public int getLeftMarginValue() {
		return leftMarginValue;
	}
	
}
