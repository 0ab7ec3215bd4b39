// Stand-in for the PDF SDK's PDFTextLink (the vendored SDK ships without it): the web addresses
// written in a page's text, found by the engine stand-in (standin.pdf.PdfBackend).
package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;

import standin.pdf.PdfBackend;

public class PDFTextLink
{
	private long mHandle = 0;

	protected PDFTextLink( long handle )
	{
		mHandle = handle;
	}

	public int countLinks() throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		int[] count = new int[1];
		int ret = PdfBackend.linkCount( mHandle, count );
		if ( ret != 0 )
			throw new PDFException( ret );
		return count[0];
	}

	/** The characters of the index-th link. */
	public PDFTextSelection getSelection( int index ) throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		long[] selection = new long[1];
		int ret = PdfBackend.linkSelection( mHandle, index, selection );
		if ( ret != 0 )
			throw new PDFException( ret );
		return new PDFTextSelection( selection[0] );
	}

	public String getLink( int index ) throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		int[] ret = new int[1];
		String url = PdfBackend.linkUrl( mHandle, index, ret );
		if ( ret[0] != 0 )
			throw new PDFException( ret[0] );
		return url;
	}

	public void release() throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		PdfBackend.releaseLinks( mHandle );
		mHandle = 0;
	}
}
