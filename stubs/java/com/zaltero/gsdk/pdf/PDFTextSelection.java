// Stand-in for the PDF SDK's PDFTextSelection (the vendored SDK ships without it): the rectangles
// of a run of characters, one per line piece, in page space (PDF points, y up, top above bottom),
// computed by the engine stand-in (standin.pdf.PdfBackend).
package com.zaltero.gsdk.pdf;

import android.graphics.RectF;

import com.zaltero.gsdk.PDFException;

import standin.pdf.PdfBackend;

public class PDFTextSelection
{
	private long mHandle = 0;

	protected PDFTextSelection( long handle )
	{
		mHandle = handle;
	}

	public int countPieces() throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		int[] count = new int[1];
		int ret = PdfBackend.selectionCount( mHandle, count );
		if ( ret != 0 )
			throw new PDFException( ret );
		return count[0];
	}

	public RectF getPieceRect( int index ) throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		float[] rect = new float[4];
		int ret = PdfBackend.selectionRect( mHandle, index, rect );
		if ( ret != 0 )
			throw new PDFException( ret );
		return new RectF( rect[0], rect[1], rect[2], rect[3] );
	}

	public void release() throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		PdfBackend.releaseSelection( mHandle );
		mHandle = 0;
	}
}
