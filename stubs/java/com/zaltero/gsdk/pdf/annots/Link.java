// Stand-in for the PDF SDK's Link annotation (the vendored SDK ships without it): a link read
// from the file, with its goto or web action.
package com.zaltero.gsdk.pdf.annots;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.action.PDFAction;
import com.zaltero.gsdk.pdf.action.PDFGotoAction;

import standin.pdf.PdfBackend;

public class Link extends Annot
{
	public Link( long handle )
	{
		super( handle );
	}

	/**
	 * The link's action for index 0 (the trigger is not used: a link has only its activation
	 * action); null when it has none.
	 */
	public PDFAction getAction( int trigger, int index ) throws PDFException
	{
		record();
		long action = PdfBackend.linkAction( getHandle(), index );
		if ( action == 0 )
			return null;
		if ( PdfBackend.actionType( action ) == PdfBackend.ACTION_GOTO )
			return new PDFGotoAction( action );
		return new PDFAction( action );
	}
}
