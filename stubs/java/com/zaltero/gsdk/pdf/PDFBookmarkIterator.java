// Stand-in for the PDF SDK's PDFBookmarkIterator (the vendored SDK ships without it): walks the
// document outline that the engine stand-in (standin.pdf.PdfBackend) read with PDFBox. Its moves
// answer false where there is nowhere to go, and nothing here throws.
package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.pdf.action.PDFAction;
import com.zaltero.gsdk.pdf.action.PDFGotoAction;

import standin.pdf.PdfBackend;

public class PDFBookmarkIterator
{
	private long mHandle = 0;
	private PDFDocument mDoc = null;

	protected PDFBookmarkIterator( PDFDocument doc, long handle )
	{
		mDoc = doc;
		mHandle = handle;
	}

	public static class BookmarkData
	{
		public String title = null;
	}

	/** Moves to the outline's root, which has no title of its own. */
	public void moveToRoot()
	{
		PdfBackend.iteratorMove( mHandle, PdfBackend.MOVE_ROOT );
	}

	public boolean moveToFirstChild()
	{
		return PdfBackend.iteratorMove( mHandle, PdfBackend.MOVE_FIRST_CHILD );
	}

	public boolean moveToNextSibling()
	{
		return PdfBackend.iteratorMove( mHandle, PdfBackend.MOVE_NEXT_SIBLING );
	}

	/** False at the root. */
	public boolean moveToParent()
	{
		return PdfBackend.iteratorMove( mHandle, PdfBackend.MOVE_PARENT );
	}

	public boolean hasChild()
	{
		return PdfBackend.iteratorHasChild( mHandle );
	}

	/** True when no sibling follows. */
	public boolean isLastChild()
	{
		return PdfBackend.iteratorIsLastChild( mHandle );
	}

	public BookmarkData getBookmarkData()
	{
		BookmarkData data = new BookmarkData();
		data.title = PdfBackend.iteratorTitle( mHandle );
		return data;
	}

	/**
	 * The bookmark's goto action (index 0), or null when it leads to no page.
	 */
	public PDFAction getAction( int index )
	{
		long action = PdfBackend.iteratorAction( mHandle, index );
		return action == 0 ? null : new PDFGotoAction( action );
	}
}
