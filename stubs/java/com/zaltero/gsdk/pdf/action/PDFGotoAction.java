// Stand-in for the PDF SDK's PDFGotoAction (the vendored SDK ships without it): a goto action
// whose destination is a page of the same document.
package com.zaltero.gsdk.pdf.action;

import com.zaltero.gsdk.PDFException;

import standin.pdf.PdfBackend;

public class PDFGotoAction extends PDFAction
{
	public PDFGotoAction( long handle )
	{
		super( handle );
	}

	public PDFDestination getDestination() throws PDFException
	{
		int pageIndex = PdfBackend.actionPageIndex( getHandle() );
		if ( pageIndex < 0 )
			throw new PDFException( 9999 );
		return new PDFDestination( pageIndex );
	}
}
