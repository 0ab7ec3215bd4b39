// Stand-in for the PDF SDK's PDFDestination (the vendored SDK ships without it): the page a goto
// action leads to.
package com.zaltero.gsdk.pdf.action;

public class PDFDestination
{
	private int mPageIndex = 0;

	protected PDFDestination( int pageIndex )
	{
		mPageIndex = pageIndex;
	}

	public int getPageIndex()
	{
		return mPageIndex;
	}
}
