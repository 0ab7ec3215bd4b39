// Stand-in for the PDF SDK's RenderContext (the vendored SDK ships without it): holds the matrix
// PDFPage.startRender draws the page through; registered with the engine stand-in.
package com.zaltero.gsdk.pdf;

import android.graphics.Matrix;

import com.zaltero.gsdk.PDFException;

import standin.pdf.PdfBackend;

public class RenderContext
{
	private long mHandle = 0;
	private Matrix mMatrix = null;

	private RenderContext()
	{
		mHandle = PdfBackend.register( this );
	}

	public static RenderContext create() throws PDFException
	{
		return new RenderContext();
	}

	public long getHandle()
	{
		return mHandle;
	}

	public void setMatrix( Matrix matrix ) throws PDFException
	{
		if ( mHandle == 0 )
			throw new PDFException( 9999 );
		if ( matrix == null )
			throw new PDFException( -9 );
		mMatrix = new Matrix( matrix );
	}

	Matrix getMatrix()
	{
		return mMatrix;
	}

	public void release()
	{
		if ( mHandle != 0 )
			PdfBackend.unregister( mHandle );
		mHandle = 0;
		mMatrix = null;
	}
}
