/*
 * Loads four typefaces of one font family from the app's assets when constructed and exposes them
 * as public fields, so every new instance reads all four font files again.
 */
package com.solrirel.etextbooks2.util;

import android.content.Context;
import android.graphics.Typeface;

public class CustomTypeFace
{
	public Typeface MARIAD_PRO_LIGHT;
	public Typeface MARIAD_PRO_BOLD;
	public Typeface MARIAD_PRO_REGULAR;
	public Typeface MARIAD_PRO_ITALIC;
		
	public CustomTypeFace(Context context)
	{
		// Typeface.createFromAsset throws a runtime exception if an asset path is missing, so
		// construction fails as a whole.
		MARIAD_PRO_LIGHT = Typeface.createFromAsset( context.getAssets(), "fonts/Myriad-Pro-Light.ttf" );
		MARIAD_PRO_BOLD 	= Typeface.createFromAsset( context.getAssets(), "fonts/MyriadPro-Bold.otf" );
		MARIAD_PRO_REGULAR = Typeface.createFromAsset( context.getAssets(), "fonts/MyriadPro-Regular.otf" );
		MARIAD_PRO_ITALIC	= Typeface.createFromAsset( context.getAssets(), "fonts/MyriadPro-It.otf" );
	}	
}
