// Stand-in for the PDF SDK's Highlight annotation (the vendored SDK ships without it): a highlight
// kept for its document by the engine stand-in (standin.pdf.PdfBackend), which exports and imports
// these through its FDF-like text.
package com.zaltero.gsdk.pdf.annots;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.utils.DateTime;

import standin.pdf.PdfBackend;

public class Highlight extends Annot
{
	public Highlight( long handle )
	{
		super( handle );
	}

	public DateTime getCreationDateTime() throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			if ( record.creation == null )
				return null;
			DateTime dateTime = new DateTime();
			dateTime.year = record.creation[0];
			dateTime.month = record.creation[1];
			dateTime.day = record.creation[2];
			dateTime.hour = record.creation[3];
			dateTime.minute = record.creation[4];
			dateTime.second = record.creation[5];
			return dateTime;
		}
	}

	public void setCreationDateTime( DateTime dateTime ) throws PDFException
	{
		if ( dateTime == null )
			throw new PDFException( -9 );
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			record.creation = new int[] { dateTime.year, dateTime.month, dateTime.day, dateTime.hour, dateTime.minute, dateTime.second };
		}
	}

	public String getContents() throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			return record.contents;
		}
	}

	public void setContents( String contents ) throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			record.contents = contents;
		}
	}

	public String getSubject() throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			return record.subject;
		}
	}

	public void setSubject( String subject ) throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			record.subject = subject;
		}
	}

	public long getBorderColor() throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			return record.color;
		}
	}

	public void setBorderColor( long color ) throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			record.color = color;
		}
	}

	public QuadpointsF[] getQuadPoints() throws PDFException
	{
		PdfBackend.AnnotRecord record = record();
		synchronized ( record )
		{
			QuadpointsF[] quads = new QuadpointsF[record.quads.length / 8];
			for ( int i = 0; i < quads.length; i++ )
			{
				float[] q = record.quads;
				int o = i * 8;
				quads[i] = new QuadpointsF();
				quads[i].x1 = q[o];
				quads[i].y1 = q[o + 1];
				quads[i].x2 = q[o + 2];
				quads[i].y2 = q[o + 3];
				quads[i].x3 = q[o + 4];
				quads[i].y3 = q[o + 5];
				quads[i].x4 = q[o + 6];
				quads[i].y4 = q[o + 7];
			}
			return quads;
		}
	}

	/** The annotation's rectangle becomes the bounds of the quads. */
	public void setQuadPoints( QuadpointsF[] quads ) throws PDFException
	{
		if ( quads == null || quads.length == 0 )
			throw new PDFException( -9 );
		float[] values = new float[quads.length * 8];
		for ( int i = 0; i < quads.length; i++ )
		{
			QuadpointsF q = quads[i];
			int o = i * 8;
			values[o] = q.x1;
			values[o + 1] = q.y1;
			values[o + 2] = q.x2;
			values[o + 3] = q.y2;
			values[o + 4] = q.x3;
			values[o + 5] = q.y3;
			values[o + 6] = q.x4;
			values[o + 7] = q.y4;
		}
		record().setQuads( values );
	}
}
