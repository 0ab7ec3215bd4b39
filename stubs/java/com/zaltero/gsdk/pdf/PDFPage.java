// Stand-in for the PDF SDK's PDFPage (the vendored SDK ships without it), written from its
// callers: a page of an open document, backed by the PDFBox engine stand-in
// (standin.pdf.PdfBackend). Parsing and rendering run to the end at once and hand back a finished
// Progress; rendering draws the page with PDFBox into the Renderer's bitmap.
package com.zaltero.gsdk.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.annots.Annot;
import com.zaltero.gsdk.pdf.annots.Highlight;
import com.zaltero.gsdk.pdf.annots.Link;
import com.zaltero.gsdk.utils.SizeF;

import standin.pdf.PdfBackend;

public class PDFPage
{
	boolean isNewCreated = false;

	private long mPageHandle = 0;
	private int mPageIndex = 0;
	private boolean mParsed = false;

	public PDFPage( long handle, int pageIndex )
	{
		mPageHandle = handle;
		mPageIndex = pageIndex;
	}

	/**
	 * Drops what the page has parsed and loaded; the handle stays.
	 */
	void empty()
	{
		mParsed = false;
		if ( mPageHandle != 0 )
			PdfBackend.unloadAnnots( mPageHandle );
	}

	void setHandle( long handle )
	{
		mPageHandle = handle;
	}

	public long getHandle()
	{
		return mPageHandle;
	}

	public int getIndex()
	{
		return mPageIndex;
	}

	private void check( int ret ) throws PDFException
	{
		if ( ret != 0 )
			throw new PDFException( ret );
	}

	private void checkHandle() throws PDFException
	{
		if ( mPageHandle == 0 )
			throw new PDFException( 9999 );
	}

	/**
	 * The page size in PDF points (the crop box).
	 */
	public SizeF getSize() throws PDFException
	{
		checkHandle();
		float[] size = new float[2];
		check( PdfBackend.pageSize( mPageHandle, size ) );
		return new SizeF( size[0], size[1] );
	}

	private Progress finished() throws PDFException
	{
		try
		{
			return Progress.createProgress( Progress.FINISHED_HANDLE );
		}
		catch ( Exception e )
		{
			throw new PDFException( -1 );
		}
	}

	/**
	 * Parses the page's content (its text) now; the returned progress is already finished.
	 */
	public Progress startParse( int flags ) throws PDFException
	{
		checkHandle();
		check( PdfBackend.parsePage( mPageHandle ) );
		mParsed = true;
		return finished();
	}

	public boolean isParsed()
	{
		return mParsed;
	}

	/**
	 * The matrix that maps page space (PDF points, y up) onto the device rectangle x, y, w, h,
	 * turned by rotate quarter turns clockwise.
	 */
	public Matrix getDisplayMatrix( int x, int y, int w, int h, int rotate ) throws PDFException
	{
		checkHandle();
		SizeF size = getSize();
		Matrix matrix = new Matrix();
		matrix.setValues( pageToDevice( 0, 0, size.getWidth(), size.getHeight(), x, y, w, h, rotate ) );
		return matrix;
	}

	/**
	 * The inverse: maps the device rectangle back onto the page rectangle.
	 */
	public Matrix transformDeviceToPage( Rect device, RectF page, int rotate ) throws PDFException
	{
		checkHandle();
		if ( device == null || page == null )
			throw new PDFException( -9 );
		float left = Math.min( page.left, page.right );
		float bottom = Math.min( page.top, page.bottom );
		float[] m = pageToDevice( left, bottom, Math.abs( page.width() ), Math.abs( page.height() ),
				device.left, device.top, device.width(), device.height(), rotate );
		float det = m[0] * m[4] - m[1] * m[3];
		if ( det == 0 )
			throw new PDFException( -9 );
		Matrix matrix = new Matrix();
		matrix.setValues( new float[] { m[4] / det, -m[1] / det, ( m[1] * m[5] - m[2] * m[4] ) / det,
				-m[3] / det, m[0] / det, ( m[2] * m[3] - m[0] * m[5] ) / det, 0, 0, 1 } );
		return matrix;
	}

	private static float[] pageToDevice( float pl, float pb, float pw, float ph, float dx, float dy, float dw, float dh, int rotate ) throws PDFException
	{
		if ( pw <= 0 || ph <= 0 )
			throw new PDFException( -9 );
		switch ( rotate )
		{
		case 0:
			return new float[] { dw / pw, 0, dx - dw * pl / pw, 0, -dh / ph, dy + dh + dh * pb / ph, 0, 0, 1 };
		case 1:
			return new float[] { 0, dw / ph, dx - dw * pb / ph, dh / pw, 0, dy - dh * pl / pw, 0, 0, 1 };
		case 2:
			return new float[] { -dw / pw, 0, dx + dw + dw * pl / pw, 0, dh / ph, dy - dh * pb / ph, 0, 0, 1 };
		case 3:
			return new float[] { 0, -dw / ph, dx + dw + dw * pb / ph, -dh / pw, 0, dy + dh + dh * pl / pw, 0, 0, 1 };
		default:
			throw new PDFException( -9 );
		}
	}

	/**
	 * Draws the page over the renderer's bitmap through the context's matrix (the whole bitmap when
	 * no matrix was set); the returned progress is already finished.
	 */
	public Progress startRender( RenderContext context, Renderer renderer, int flags ) throws PDFException
	{
		checkHandle();
		if ( context == null || renderer == null || renderer.getBitmap() == null )
			throw new PDFException( -9 );
		Bitmap bitmap = renderer.getBitmap();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = context.getMatrix();
		if ( matrix == null )
			matrix = getDisplayMatrix( 0, 0, w, h, 0 );
		float[] values = new float[9];
		matrix.getValues( values );
		int[] pixels = new int[w * h];
		bitmap.getPixels( pixels, 0, w, 0, 0, w, h );
		check( PdfBackend.renderPage( mPageHandle, pixels, w, h, values ) );
		bitmap.setPixels( pixels, 0, w, 0, 0, w, h );
		return finished();
	}

	public void loadAnnots() throws PDFException
	{
		checkHandle();
		check( PdfBackend.loadAnnots( mPageHandle ) );
	}

	public void unloadAnnots() throws PDFException
	{
		checkHandle();
		check( PdfBackend.unloadAnnots( mPageHandle ) );
	}

	/**
	 * Counts the loaded annotations of a type ("Highlight", "Link"; null for all).
	 */
	public int countAnnots( String filter ) throws PDFException
	{
		checkHandle();
		int[] count = new int[1];
		check( PdfBackend.countAnnots( mPageHandle, filter, count ) );
		return count[0];
	}

	/**
	 * The index-th loaded annotation of a type, or null when it has been removed.
	 */
	public Annot getAnnot( String filter, int index ) throws PDFException
	{
		checkHandle();
		long[] annot = new long[1];
		check( PdfBackend.getAnnot( mPageHandle, filter, index, annot ) );
		return wrap( annot[0] );
	}

	/**
	 * Adds an annotation of the given type (highlights only) at index among the page's own.
	 */
	public Annot addAnnot( RectF rect, String type, String filter, int index ) throws PDFException
	{
		checkHandle();
		if ( rect == null || type == null )
			throw new PDFException( -9 );
		long[] annot = new long[1];
		check( PdfBackend.addAnnot( mPageHandle, new float[] { rect.left, rect.top, rect.right, rect.bottom }, type, filter, index, annot ) );
		return wrap( annot[0] );
	}

	public void removeAnnot( Annot annot ) throws PDFException
	{
		checkHandle();
		if ( annot == null || annot.getHandle() == 0 )
			throw new PDFException( -9 );
		check( PdfBackend.removeAnnot( mPageHandle, annot.getHandle() ) );
	}

	/**
	 * The top annotation of a type (null for any) under a device point, the page mapped to the
	 * device by matrix; null when there is none.
	 */
	public Annot getAnnotAtDevicePos( String filter, Matrix matrix, Point point, float tolerance ) throws PDFException
	{
		checkHandle();
		if ( matrix == null || point == null || tolerance < 0 )
			throw new PDFException( -9 );
		float[] values = new float[9];
		matrix.getValues( values );
		long[] annot = new long[1];
		check( PdfBackend.getAnnotAtDevicePos( mPageHandle, filter, values, point.x, point.y, tolerance, annot ) );
		return wrap( annot[0] );
	}

	private static Annot wrap( long handle )
	{
		PdfBackend.AnnotRecord record = PdfBackend.annot( handle );
		if ( record == null )
			return null;
		if ( PdfBackend.TYPE_LINK.equals( record.type ) )
			return new Link( handle );
		return new Highlight( handle );
	}
}
