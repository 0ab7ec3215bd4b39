/*
 * Provides static helpers for selection geometry and color. They turn a Region into a
 * "~"-separated string of Rect.flattenToString entries and back, find the topmost rectangle,
 * convert colors to rrggbb hex or an opaque int, and hit-test a note region on screen.
 */
package com.solrirel.etextbooks2.reading.rendering.selection;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;

public class SelectionUtils {
	
	private final static String REGION_FLATTEN_RECT_SEPARATOR = "~";
	@SuppressWarnings("unused")
	private final static String LOG_TAG = SelectionUtils.class.getSimpleName();
	
	private SelectionUtils() {
		//empty
	}
	
	public static String flattenToString(Region region) {
		StringBuilder regionStr = new StringBuilder();
		RegionIterator iterator = new RegionIterator(region);
		Rect r = new Rect();
		// Two rects give "0 0 10 10~0 20 10 30~", including a trailing separator.
		while (iterator.next(r)) {
			regionStr.append(r.flattenToString());
			regionStr.append(REGION_FLATTEN_RECT_SEPARATOR);
		}
		return regionStr.toString();
	}
	
	public static Region unflattenRegionFromString(String flattened) {
		Region region = new Region();
		// The trailing empty entry is dropped by split, and unparsable parts are skipped. An empty
		// string therefore yields an empty region.
		String[] rectStrings = flattened.split(REGION_FLATTEN_RECT_SEPARATOR);
		for (String rectString : rectStrings) {
			Rect rect = Rect.unflattenFromString(rectString);
			if (rect != null) {
				region.union(rect);
			}
		}
		return region;
	}
	
	public static Rect getTopLeftRect(Region region) {
		RegionIterator iterator = new RegionIterator(region);
		Rect r = new Rect();
		Rect result = new Rect();
		int y = Integer.MAX_VALUE;
		while (iterator.next(r)) {
			// Keeps the first rect with the smallest top. An empty region returns an empty Rect.
			if (r.top < y) {
				y = r.top;
				result.set(r);
			}
		}
		return result;
	}
	
	public static String stringColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		// 0xFFFF8000 gives "ff8000". The alpha channel is ignored.
		return parseOne(red) + parseOne(green) + parseOne(blue);
	}

	public static int intColor(int color) {
		int r = Color.red(color);
	    int g = Color.green(color);
	    int b = Color.blue(color);

	    // Alpha is forced to 255. For example, 0x80FF0000 becomes 0xFFFF0000.
	    int opaqueHighlightColor = (255 << 24) | (r << 16) | (g << 8) | b;
	    return opaqueHighlightColor;
	    
	}
	
	private static String parseOne(int oneComponent) {
		// Always two lowercase hex digits. For example, 128 gives "8" + "0" = "80", and 5 gives
		// "05".
		return Integer.toHexString(oneComponent / 16) + Integer.toHexString(oneComponent % 16);
	}
	
	public static boolean inRange(int x, int y, SelectionWebView selectionWebView, Region noteRegion) {
		RegionIterator regionIterator = new RegionIterator(noteRegion);
		Rect rect = new Rect();
		while (regionIterator.next(rect)) {
			// Each content rect is converted to view pixels before the test, and the first hit
			// returns true.
			if (selectionWebView.contentToDimension(rect).contains(x, y)) {
				return true;
			}
		}
		return false;
	}
	
	
}
