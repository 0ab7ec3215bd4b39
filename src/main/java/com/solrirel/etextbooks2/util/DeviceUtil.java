/*
 * Keeps the display metrics and density of one Activity in static fields, filled by setContext,
 * and derives pixel sizes, bar heights and a tablet check from them. Until setContext runs, the
 * sizes read 0, density is 0 and both bar heights come out 0.
 */
package com.solrirel.etextbooks2.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

public class DeviceUtil
{
	public static Activity context;
	static DisplayMetrics displayMetrics;
	static float density;

	public static void setContext( Activity con )
	{
		context = con;

		displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );

		density = displayMetrics.density;
	}

	public static int getDeviceHeightInPixels()
	{
		return ( displayMetrics != null ) ? displayMetrics.heightPixels : 0;
	}

	public static int getDeviceWidthInPixels()
	{
		return ( displayMetrics != null ) ? displayMetrics.widthPixels : 0;
	}

	public static float getDeviceDensity()
	{
		return density;
	}

	/**
	 * Return <code>true</code> if context is null or navigation bar is present on
	 * device
	 * 
	 * @return <code>true</code> if navigation bar is present on device.
	 */
	public static boolean isNavigationBarPresent()
	{
		return context == null || !ViewConfiguration.get( context ).hasPermanentMenuKey();
	}

	public static int navigationBarHeight()
	{
		// 48 dp scaled by density; at density 2.0 this is 96 px.
		return ( int ) ( 48 * density );
	}

	public static int upperBarHeight()
	{
		return is10InchTablet() ? ( int ) ( 87 * density ) : ( int ) ( 65 * density );
	}

	public static boolean is10InchTablet()
	{
		int width  = ( displayMetrics != null ) ? displayMetrics.widthPixels : 0;
		int height = ( displayMetrics != null ) ? displayMetrics.heightPixels : 0;
		
		// Before setContext both sides are 0 / 0f, which is NaN, and NaN >= 720 is false, so the
		// check returns false.
		float widthDP = width / density;
		float heightDP = height / density;

		// Compares the shorter side in dp: 1600x2560 px at density 2.0 is 800x1280 dp, and 800 >=
		// 720 gives true.
		return ( Math.min( widthDP, heightDP ) >= 720 ) ? true : false;
	}
}
