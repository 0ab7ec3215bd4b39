// Stand-in for the PDF SDK's Annot (the vendored SDK ships without it): an annotation of a page
// as the engine stand-in (standin.pdf.PdfBackend) keeps it: a link from the file, or a highlight
// kept for the document.
package com.zaltero.gsdk.pdf.annots;

import com.zaltero.gsdk.PDFException;

import standin.pdf.PdfBackend;

public class Annot
{
	private long mAnnotHandle = 0;

	protected Annot( long handle )
	{
		mAnnotHandle = handle;
	}

	public long getHandle()
	{
		return mAnnotHandle;
	}

	/** The engine's record of this annotation. */
	protected PdfBackend.AnnotRecord record() throws PDFException
	{
		PdfBackend.AnnotRecord record = PdfBackend.annot( getHandle() );
		if ( record == null )
			throw new PDFException( 9999 );
		return record;
	}

	/** "Link" or "Highlight". */
	public String getType() throws PDFException
	{
		return record().type;
	}

	/** One quadrilateral of a markup: its four corners. */
	public static class QuadpointsF
	{
		public float x1 = 0.f;
		public float y1 = 0.f;
		public float x2 = 0.f;
		public float y2 = 0.f;
		public float x3 = 0.f;
		public float y3 = 0.f;
		public float x4 = 0.f;
		public float y4 = 0.f;

		public QuadpointsF()
		{
		}
	}
}
