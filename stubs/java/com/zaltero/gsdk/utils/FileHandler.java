// Stand-in for the PDF SDK's FileHandler (the vendored SDK ships without it): a file path and an
// access mode registered with the PDFBox engine stand-in (standin.pdf.PdfBackend), which the
// natives reach through the handle. Mode 0 writes, mode 1 reads, mode 2 reads and writes.
package com.zaltero.gsdk.utils;

import com.zaltero.gsdk.PDFException;

import java.io.File;

import standin.pdf.PdfBackend;

public class FileHandler
{
	private static final int FILEMODE_WRITE = 0;
	private static final int FILEMODE_READONLY = 1;
	private static final int FILEMODE_READWRITE = 2;

	private long mHandle = 0;
	private int mFileMode = FILEMODE_READONLY;

	private FileHandler( long handle, int mode )
	{
		mHandle = handle;
		mFileMode = mode;
	}

	/**
	 * Registers a file. A file opened for reading must exist (-1 otherwise).
	 */
	public static FileHandler create( String path, int mode ) throws PDFException
	{
		if ( path == null || path.length() == 0 || mode < FILEMODE_WRITE || mode > FILEMODE_READWRITE )
			throw new PDFException( -9 );
		if ( mode != FILEMODE_WRITE && !new File( path ).isFile() )
			throw new PDFException( -1 );
		return new FileHandler( PdfBackend.registerFile( path ), mode );
	}

	public long getHandle()
	{
		return mHandle;
	}

	/** Read by reflection in PDFDocument and PDFForm. */
	private int getFileMode()
	{
		return mFileMode;
	}
}
