// Stand-in for the PDF SDK's SizeF (the vendored SDK ships without it): a width and height in
// PDF points, as PDFPage.getSize returns them.
package com.zaltero.gsdk.utils;

public class SizeF
{
	private float mWidth = 0.f;
	private float mHeight = 0.f;

	public SizeF()
	{
	}

	public SizeF( float width, float height )
	{
		mWidth = width;
		mHeight = height;
	}

	public float getWidth()
	{
		return mWidth;
	}

	public float getHeight()
	{
		return mHeight;
	}
}
