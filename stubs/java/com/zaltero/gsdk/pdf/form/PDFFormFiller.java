// Stand-in for the PDF SDK's PDFFormFiller (the vendored SDK ships without it): a handle tied to
// its form, as PDFForm.beginFormFiller builds it; the app never loads a form.
package com.zaltero.gsdk.pdf.form;

public class PDFFormFiller
{
	private long mHandle = 0;
	private PDFForm mForm = null;

	PDFFormFiller( PDFForm form, long handle )
	{
		mForm = form;
		mHandle = handle;
	}

	public long getHandle()
	{
		return mHandle;
	}
}
