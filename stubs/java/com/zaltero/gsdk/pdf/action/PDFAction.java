// Stand-in for the PDF SDK's PDFAction (the vendored SDK ships without it): an action read by the
// engine stand-in (standin.pdf.PdfBackend) from an outline entry or a link; type 1 is goto.
package com.zaltero.gsdk.pdf.action;

import com.zaltero.gsdk.PDFException;

import standin.pdf.PdfBackend;

public class PDFAction
{
	private long mHandle = 0;

	public PDFAction( long handle )
	{
		mHandle = handle;
	}

	public long getHandle()
	{
		return mHandle;
	}

	public int getType() throws PDFException
	{
		int type = PdfBackend.actionType( mHandle );
		if ( type < 0 )
			throw new PDFException( 9999 );
		return type;
	}
}
