// Stand-in for the PDF SDK's PDFLibrary (the vendored SDK ships without it). initialize() sets the
// library up; unlock() is the SDK's licence check and always refuses: no key passes it here.
// Nothing else checks the unlock, so the engine stand-in runs behind it.
package com.zaltero.gsdk;

public class PDFLibrary
{
	// The licence unlock was refused.
	private static final int ERR_LICENSE = -10;

	private static PDFLibrary sInstance = null;

	private boolean mInitialized = false;

	private PDFLibrary()
	{
	}

	public static synchronized PDFLibrary getInstance()
	{
		if ( sInstance == null )
			sInstance = new PDFLibrary();
		return sInstance;
	}

	/**
	 * Sets the library up. The cache size and the flag are accepted as given.
	 */
	public void initialize( int cacheSize, boolean enableAsyncLoading ) throws PDFException
	{
		mInitialized = true;
	}

	/**
	 * The licence check: it refuses every license id and unlock code.
	 */
	public void unlock( String licenseId, String unlockCode ) throws PDFException
	{
		if ( !mInitialized )
			throw new PDFException( 9999 );
		throw new PDFException( ERR_LICENSE );
	}

	public void destroy()
	{
		mInitialized = false;
	}
}
