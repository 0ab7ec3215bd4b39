package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;

/**
 * This class keeps a text pdf page, and can search anything in the page.
 * 
 * For one text page, can create a few searchText; and one searchText can only
 * process one search at one time. Then the page and the searchText should be
 * released.
 * 
 */
public class PDFTextSearch {

	/** Match case: It takes into considerations whether upper case letters and lower case letters are 
	 * different. Having this mode on means "Once" can match "once", 
	 * but not "ONCE" unless both are selected. */
	public static final int FLAG_MATCHCASE = 0x01;

	/** Match whole words: Search for stand alone word. Having this
	 * mode on means "win" can match "win", but not "Window".*/
	public static final int FLAG_MATCHWHOLEWORD = 0x02;

	/** Consecutive search: having this mode on means the search result is contiguous. */
	public static final int FLAG_CONSECUTIVE = 0x04;
	
	/**
	 * The text page is held but not released here; release frees only the search handle.
	 */
	private PDFTextPage mTextPage = null;
	private long mTextSearchHandle = 0;
	
	/**
	 * The construct function.
	 */
	public PDFTextSearch( PDFTextPage textPage ){
		mTextPage = textPage;
	}
	
	/**
	 * Get handle.
	 */
	public long getHandle(){
		return mTextSearchHandle;
	}
	
	/**
	 * Start searching for the found string. If there are some found results,moves the current position to 
	 * the first position of the found string.
	 * 
	 * @param findWhat
	 * 		[in] The string to search for.
	 * 
     * @param flags
	 * 		 [in] The flags for indicating search matching mode.
	 * 
	 * @param startPostion
	 * 		[in] The start position for the search. The index is the found string's start place, so the string in the index will 
	 * 		be searched. If startPostion is less than -1, false is returned.
     * 
     * @return true if a match was found, else false.
	 */
	public boolean startSearch( String findWhat, int flags, int startPostion )throws PDFException{
		if( mTextPage == null ){
			throw new PDFException(9999);
		}
		// flags must be a combination of the three FLAG_ bits, so 0 to 7; for example,
		// FLAG_MATCHCASE | FLAG_CONSECUTIVE is 5.
		if ( findWhat == null || findWhat.length() == 0 || flags < 0 || flags > 7 )
		{
			throw new PDFException( -9 );
		}
		boolean result;
		// -1 is accepted and passed on; anything lower returns false without a native call.
		if( startPostion < -1 ){
			result = false;
		}
		else{
			Long searchTextHandle = new Long( 0 );
			int ret = Na_startSearch(mTextPage.getHandle(),findWhat,flags,startPostion,searchTextHandle);
			if ( ret != 0 && ret != -14 )
				throw new PDFException(ret);
			// On -14 no handle is stored, so later calls still throw 9999 unless an earlier search
			// set one.
			if( ret == -14 )
				result = false;
			else{
				// A later successful search releases and replaces this handle.
				long oldHandle = mTextSearchHandle;
				mTextSearchHandle = searchTextHandle;
				result = true;
				if( oldHandle != 0 ){
					int relRet = Na_release(oldHandle);
					if ( relRet != 0 )
						throw new PDFException(relRet);
				}
			}
		}
		return result;
	}
	
	/**
     * Software must call "release" function to release the PDFTextSearch instance.
     */
	public void release()throws PDFException
	{
		if(mTextSearchHandle == 0)
			throw new PDFException(9999);
		int ret = Na_release(mTextSearchHandle);
		if ( ret != 0 )
			throw new PDFException(ret);
		mTextSearchHandle = 0;
	}
	
    /**
	 * Search the string defined in [startSearch] function. If there are some found results,moves the current position
	 * to the first position of the next found string.
	 * 
     * @return if return true, the start index and characters count will be moved to the next result position 
     * 
     */
    public boolean findNext()throws PDFException
    {
    	if( mTextSearchHandle == 0 )
    		throw new PDFException(9999);
    	Integer isfound = new Integer(0);
    	// true asks for the next match, and findPrev passes false. Any nonzero isfound counts as
    	// found.
    	int ret = Na_findText(mTextSearchHandle,true,isfound);

    	if ( ret != 0 )
    		throw new PDFException(ret);
    	return isfound == 0 ? false : true;
    }

    /**
	 * Search the string defined in [startSearch] function. If there are some found results,moves the current position
	 * to the first position of the previous found string.
     * 
     * @return true if a previous occurrence was found.
     */
    public boolean findPrev()throws PDFException
    {
    	if( mTextSearchHandle == 0 )
    		throw new PDFException(9999);
    	Integer isfound = new Integer(0);
    	int ret = Na_findText(mTextSearchHandle,false,isfound);
    	if ( ret != 0 )
    		throw new PDFException(ret);
    	return isfound == 0 ? false : true;
    }

    /**
	 * Get the current selection of the searchText instance.
     * 
     * @return a PDFTextSelection object.
     */
    public PDFTextSelection getSelection()throws PDFException
    {
    	if( mTextSearchHandle == 0 )
    		throw new PDFException(9999);
    	
    	Long textSelectionHandle = new Long(0);
    	int ret = Na_getSelection(mTextSearchHandle,textSelectionHandle);

    	if ( ret != 0 )
    		throw new PDFException(ret);
    	
    	// The selection wraps whatever handle the native call returned, with no check for 0.
    	return new PDFTextSelection(textSelectionHandle.longValue());
    }
	
    protected native int Na_findText( long searchHandle, boolean findNext, Integer isfound );

    protected native int Na_getSelection( long searchHandle, Long textSelectionHandle );

	protected native int Na_release( long handle );
	
	protected native int Na_startSearch( long textPageHandle, String findWhat, int flags, int startPostion, Long searchTextHandle );
}
