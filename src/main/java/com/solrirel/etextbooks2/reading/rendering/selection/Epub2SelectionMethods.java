/*
 * Sends a page's stored highlights and notes to the JavaScript of an EPUB2 WebView, and keeps the
 * store, the inherited notesHighlights list and the page in step when annotations are added,
 * recolored or deleted. On loading, each annotation becomes a "location##timestamp##color##isNote"
 * record, and the batch goes to app.plotAllAnnotations. The public callbacks then run a fixed
 * chain: annotationsPlotted requests note icon positions or the CSS check, noteIconsPlotted
 * requests the CSS check, and cssApplied hides the preloader. The page identifies annotations by
 * creation time in milliseconds. selectionViewLayout is cast to Epub2SelectionWebView, so the
 * layout passed in must be one.
 */
package com.solrirel.etextbooks2.reading.rendering.selection;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.epub3.JavaScriptPerformer;

import java.util.ArrayList;

public class Epub2SelectionMethods extends SelectionMethods {

	/**
	 * Fills the color slot of note records, so notes and highlights both have four "##"-separated
	 * fields.
	 */
	private final static String dummyParameter = "dummyParameter";
	private final static String pipeSeparator = "||";
	private final static String singleHashSeparator = "#";
	private final static String doubleHashSeparator = "##";
	/**
	 * Each record is appended with a leading "||". For example, a yellow highlight at "loc1"
	 * created at 1000 ms gives "||loc1##1000##ffff00##false".
	 */
	private StringBuilder allAnnotationData = new StringBuilder("");
	int counterForNotesNHighlights;
    ArrayList<HighlightObject> notesNHighlightsArrayList;
	/**
	 * Stays false when notesHighlights is empty. In that case the CSS check is requested directly,
	 * because no plotting round trip is started.
	 */
	boolean annotationsPresent = false;
	/**
	 * Note timestamps, each followed by "#", for example "1000#2000#". This is the argument of
	 * app.getAnnotationTopValue.
	 */
	String notesTimeStamp = "";
	
	public Epub2SelectionMethods(AbsoluteLayout selectionViewLayout) {
		super(selectionViewLayout);		
	}

	@Override
	public void sendJavaScriptRequestOnLoading() {
		for (HighlightObject ho : notesHighlights) {
			annotationsPresent = true;
			if (ho.isHighlight()) {
				String color = SelectionUtils.stringColor(ho.getColor()); //String representation of color 
				// The color comes from SelectionUtils.stringColor as six hex digits without "#",
				// and the trailing flag "false" marks a highlight.
				String paramData = ho.getLocation() + doubleHashSeparator + Long.toString(ho.getCreationDate().getTime()) + doubleHashSeparator + color + doubleHashSeparator + "false"; //(highlight_location##timeStamp##color##isNote)
				allAnnotationData.append(pipeSeparator+paramData);
			} else {
				String highLoc = ho.getLocation();
				String timestamp = Long.toString(ho.getCreationDate().getTime());
				String noteHash = highLoc + doubleHashSeparator + timestamp + doubleHashSeparator + dummyParameter + doubleHashSeparator + "true";
				// Notes also record their timestamp here, so the page can later report one top
				// offset per note.
				notesTimeStamp += timestamp + singleHashSeparator;
				allAnnotationData.append(pipeSeparator+noteHash);
			}
		}
		//Separator is "||" and each highlight is concatenated using "##" in java side
		if(allAnnotationData.length() != 0){
			JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.plotAllAnnotations", allAnnotationData.toString());
		}
		
		if(!annotationsPresent){
			sendCallToCheckCssApplied();
		}
	}

	@Override
	public void sendRequestOnAddHighlight() {
		// The default color is set before saving, so the new highlight is saved in that color.
		String color = SelectionUtils.stringColor(SelectionView.DEFAULT_HIGHLIGHT_COLOR);
		JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setHighlightColor", color);

		// In JavaScript mode the page saves its own current selection. Otherwise the last
		// selection bounds are converted and the page saves at those rectangles.
		if (selectionView.useJavaScript()) {
			JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.saveHighlight");
		} else {
			Rect rect = new Rect();
			Region region = new Region();
			String rects = selectionView.getLastSelectionBounds();
			
			Region highlightRegion = SelectionUtils.unflattenRegionFromString(rects);
			
			// Shift the selection rects by the current scroll offset
			RegionIterator iterator = new RegionIterator(highlightRegion);
			while (iterator.next(rect)) {
				// Scroll is divided by the intrinsic scale to get content units before
				// subtracting. With scrollY 300 and scale 1.5, a top of 500 becomes 300. Only top
				// and bottom shift; left and right are unchanged.
				rect.top = (int)(rect.top - ((View)selectionView).getScrollY() / selectionView.getIntrinsicScale());
				rect.bottom = (int)(rect.bottom - ((View)selectionView).getScrollY() / selectionView.getIntrinsicScale());
				region.union(rect);
			}
			
			String finalRects = SelectionUtils.flattenToString(region);
			JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.saveHighlightAtPosition", finalRects);
		}
	}

	@Override
	public void deleteHighlight(HighlightObject lastHighlight) {
		// A null highlight returns before the store or the page is touched.
		if (lastHighlight == null) {
			return;
		}
		LibraryManager.get().removeHighlightObject(lastHighlight.getId());
		// The page removes the highlight whose creation time in milliseconds matches.
		JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.removeHighlight", Long.toString(lastHighlight.getCreationDate().getTime()));
		if (lastHighlight != null) {
			notesHighlights.remove(lastHighlight);
		}

	}

	@Override
	public void changeHighlight(HighlightObject lastHighlight, int color) {
		setSelectedHighlight(lastHighlight);
		if (lastHighlight != null) {
			lastHighlight.setColor(color);
			LibraryManager.get().updateHighlightColor(lastHighlight.getId(), color);
			// The list entry equal to lastHighlight also gets the new color, in case the list
			// holds a separate instance.
			for (HighlightObject ho : notesHighlights) {
				if (ho.equals(lastHighlight)) {
					ho.setColor(color);
					break;
				}
			}
			
			String highLoc = lastHighlight.getLocation();
			String timestamp = Long.toString(lastHighlight.getCreationDate().getTime());
			// The id is "location##timestamp". It goes to app.saveHighlight after
			// app.setHighlightColor, so the existing highlight is saved again in the new color.
			String highlightId = highLoc + doubleHashSeparator + timestamp;
			JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setHighlightColor", SelectionUtils.stringColor(color));
			JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.saveHighlight", highlightId);
		}
	}

	@Override
	public void addNote() {
		// Follows the same two paths as sendRequestOnAddHighlight, with the note functions
		// instead.
		if (selectionView.useJavaScript()) {
			JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setNote");
		} else {
			Rect rect = new Rect();
			Region region = new Region();
			String rects = selectionView.getLastSelectionBounds();
			
			Region highlightRegion = SelectionUtils.unflattenRegionFromString(rects);
			
			// Shift the selection rects by the current scroll offset
			RegionIterator iterator = new RegionIterator(highlightRegion);
			while (iterator.next(rect)) {
				rect.top = (int)(rect.top - ((View)selectionView).getScrollY() / selectionView.getIntrinsicScale());
				rect.bottom = (int)(rect.bottom - ((View)selectionView).getScrollY() / selectionView.getIntrinsicScale());
				region.union(rect);
			}
			
			String finalRects = SelectionUtils.flattenToString(region);
			JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.setNoteAtPosition", finalRects);
		}
	}

	@Override
	public void deleteNote(HighlightObject note) {
		// note must be non-null. It is removed from the list, the store and the page, and then its
		// button view is detached if one exists.
		notesHighlights.remove(note);
		LibraryManager.get().removeHighlightObject(note.getId());
		// The second argument is the string "true".
		JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.unsetNote", Long.toString(note.getCreationDate().getTime()), String.valueOf(true));
		View v = noteViews.get(note);
		if (v != null) {
			selectionViewLayout.removeView(v);
			noteViews.remove(note);
		}
	}

	@Override
	public void changeNote(String text) {
		super.changeNote(text);
	}
	
	public void annotationsPlotted() {
		// The accumulated records decide whether note icons need positions before the CSS check.
		if (atLeastOneNoteExists()) {
			sendCallToJsForPlottingNoteIcons();
		} else {
			sendCallToCheckCssApplied();
		}
	}
	
	/* Asks the page whether its CSS has been applied, passing the left margin value. */
	private void sendCallToCheckCssApplied() {
		JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.checkCssApplied", String.valueOf(((Epub2SelectionWebView)selectionViewLayout).getLeftMarginValue()));
	}

	private boolean atLeastOneNoteExists() {
		// Looks for the "true" isNote flag in the accumulated records.
		return allAnnotationData.indexOf("true") != -1;
	}

	private void sendCallToJsForPlottingNoteIcons() {
		// Sends every note timestamp gathered during loading in one call.
		JavaScriptPerformer.callFunctionFromPage((WebView) selectionView, "app.getAnnotationTopValue", notesTimeStamp);
	}

	public void noteIconsPlotted() {
		sendCallToCheckCssApplied();
	}
	
	/**
	 * setProgressBarInstance must have been called beforehand, because the bar is dereferenced
	 * here.
	 */
	public void hidePreloader() {
		((Epub2SelectionWebView)selectionViewLayout).getProgressBarInstance().setVisibility(View.GONE);
		((Epub2SelectionWebView)selectionViewLayout).setVisibility(View.VISIBLE);
	}

	public void cssApplied() {
		hidePreloader();
	}

}
