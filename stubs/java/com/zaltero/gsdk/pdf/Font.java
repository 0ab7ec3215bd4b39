// Stand-in for the PDF SDK's Font (the vendored SDK ships without it): only a handle, which the
// SDK's text and form wrappers carry; the app never reaches them.
package com.zaltero.gsdk.pdf;

public class Font
{
	private long mHandle = 0;

	protected Font( long handle )
	{
		mHandle = handle;
	}

	public long getHandle()
	{
		return mHandle;
	}
}
