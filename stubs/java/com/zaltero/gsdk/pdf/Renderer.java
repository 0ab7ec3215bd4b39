// Stand-in for the PDF SDK's Renderer (the vendored SDK ships without it): the target bitmap that
// PDFPage.startRender draws into, registered with the engine stand-in (standin.pdf.PdfBackend).
package com.zaltero.gsdk.pdf;

import android.graphics.Bitmap;

import com.zaltero.gsdk.PDFException;

import standin.pdf.PdfBackend;

public class Renderer
{
	private long mHandle = 0;
	private Bitmap mBitmap = null;

	private Renderer( Bitmap bitmap )
	{
		mBitmap = bitmap;
		mHandle = PdfBackend.register( this );
	}

	public static Renderer create( Bitmap bitmap ) throws PDFException
	{
		if ( bitmap == null || !bitmap.isMutable() )
			throw new PDFException( -9 );
		return new Renderer( bitmap );
	}

	public long getHandle()
	{
		return mHandle;
	}

	Bitmap getBitmap()
	{
		return mBitmap;
	}

	public void release()
	{
		if ( mHandle != 0 )
			PdfBackend.unregister( mHandle );
		mHandle = 0;
		mBitmap = null;
	}
}
