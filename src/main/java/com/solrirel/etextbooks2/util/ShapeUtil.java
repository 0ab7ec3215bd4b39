/*
 * Builds a solid-colour rounded rectangle drawable, choosing which corners get the radius from the
 * enum value.
 */
package com.solrirel.etextbooks2.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

public class ShapeUtil
{
	public enum TYPE
	{
		ROUNDED_TOP,
		ROUNDED_BOTTOM,
		ROUNDED_ALL
	};

	public static Drawable getRoundedDrawable(TYPE type, int color, int radius)
	{
		// RoundRectShape reads eight values as x and y radius pairs for top-left, top-right,
		// bottom-right and bottom-left, so indexes 0 to 3 are the top corners and 4 to 7 the
		// bottom ones; unset entries stay 0, a square corner.
		float[] outerRadiuses = new float[8];

		switch ( type )
		{
		case ROUNDED_ALL :
			for ( int i = 0; i < outerRadiuses.length; i++ )
				outerRadiuses[i] = radius;
			break;
		case ROUNDED_TOP :
			for ( int i = 0; i < outerRadiuses.length / 2; i++ )
				outerRadiuses[i] = radius;
			break;
		case ROUNDED_BOTTOM :
			for ( int i = outerRadiuses.length / 2; i < outerRadiuses.length; i++ )
				outerRadiuses[i] = radius;
			break;
		default :
			break;
		}

		// Null inset and inner radii give a filled shape with no hole.
		Shape shape = new RoundRectShape( outerRadiuses, null, null );
		ShapeDrawable shapeDrawable = new ShapeDrawable( shape );
		shapeDrawable.getPaint().setColor( color );

		return shapeDrawable;
	}
}
