// Stand-in for the PDF SDK's PDFAttachments (the vendored SDK ships without it): a handle tied to
// its document, as PDFDocument.loadAttachments builds it; the app never loads attachments.
package com.zaltero.gsdk.pdf;

public class PDFAttachments
{
	private long mHandle = 0;
	private PDFDocument mDoc = null;

	protected PDFAttachments( long handle )
	{
		mHandle = handle;
	}

	protected void setDocument( PDFDocument doc )
	{
		mDoc = doc;
	}
}
