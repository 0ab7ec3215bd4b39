// Stand-in for the PDF SDK's PDFException (the vendored SDK ships without it): the checked error
// every SDK call throws, carrying the engine's error code (-6: a password is needed or wrong).
package com.zaltero.gsdk;

public class PDFException extends Exception
{
	private int mLastError = 0;

	public PDFException( int error )
	{
		super( "PDF error " + error );
		mLastError = error;
	}

	public int getLastError()
	{
		return mLastError;
	}
}
