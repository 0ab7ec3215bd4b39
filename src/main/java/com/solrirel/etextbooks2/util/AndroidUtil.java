package com.solrirel.etextbooks2.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public final class AndroidUtil
{
	private AndroidUtil()
	{
		// no-op
	}

	/**
	 * The context is not used; every device gets the same English pattern.
	 */
	public static String getDefaultDateFormat( Context context )
	{
		return "MMM d, yyyy";
	}

	/**
	 * Return <code>true</code> for API level equals or greater to <code>sdkVersion</code> parameter.
	 * 
	 * @param sdkVersion
	 *         Android SDK version
	 * @return <code>true</code> for API level equals or greater to <code>sdkVersion</code> parameter
	 */
	public static boolean sdkVersionGreaterOrEquals( int sdkVersion )
	{
		return Build.VERSION.SDK_INT >= sdkVersion;
	}

	/**
	 * Try to find <code>View</code> object of <code>classOfChild</code> class recursively. Android <br>
	 * <code>inflate()</code> method creates <code>View ((Container)</code> object. <br>
	 * So I need parse all childs to get needed <br>
	 * <code>View</code> object.
	 * 
	 * @param viewGroup
	 *         Root <code>View</code> for searching
	 * @param classOfChild
	 *         Class of needed <code>View</code>
	 * @return Found <code>View</code> of the specified class, or <code>null</code>
	 */
	public static Object findChildByClass( ViewGroup viewGroup, Class<?> classOfChild )
	{
		Object result = viewGroup;

		if ( viewGroup == null )
			result = null;
		else if ( classOfChild.isInstance( viewGroup ) )
			result = viewGroup;
		else
		{
			result = null;
			// Depth-first, pre-order: each child is tested before its subtree, so the first match
			// in layout order wins.
			for ( int i = 0; i < viewGroup.getChildCount(); ++i )
			{
				View child = viewGroup.getChildAt( i );
				if ( classOfChild.isInstance( child ) )
					return child;
				if ( child instanceof ViewGroup )
				{
					Object found = findChildByClass( ( ViewGroup ) child, classOfChild );
					if ( found != null )
						return found;
				}
			}
		}
		return result;
	}

	/**
	 * The view itself counts as a match. Otherwise this walks up through ViewGroup parents and
	 * returns the nearest ancestor of the class, or null.
	 */
	public static Object findParentByClass( View view, Class<?> classOfParent )
	{
		Object result = view;

		if ( view == null )
			result = null;
		else if ( classOfParent.isInstance( view ) )
			result = view;
		else
			// the root view's parent is not a ViewGroup
			result = ( view.getParent() instanceof ViewGroup )
					? findParentByClass( ( ViewGroup ) view.getParent(), classOfParent )
					: null;

		return result;
	}
}
