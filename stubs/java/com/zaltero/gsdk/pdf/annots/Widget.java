// Stand-in for the PDF SDK's Widget annotation (the vendored SDK ships without it): the base the
// SDK's form controls extend; the app never loads a form.
package com.zaltero.gsdk.pdf.annots;

public class Widget extends Annot
{
	protected Widget( long handle )
	{
		super( handle );
	}
}
