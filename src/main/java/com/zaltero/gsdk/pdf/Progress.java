package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;

import java.lang.reflect.Constructor;

/**
 * This class indicates the progress status of some specific action.
 *
 */
public class Progress 
{
	/**
	 * This marks an action with no native work left: continueProgress reports FINISHED, getPercent
	 * reports 100, and release skips the native call.
	 */
	protected static final long FINISHED_HANDLE = -1;
	public static final int TOBECONTINUED = 1;
	public static final int FINISHED = 2;
	public static final int ROLLBACK = 3;
	private long mProgressHandle = 0;
	private long mAnnotHandle = 0;
	private long mFormControlHandle = 0;
	
	private Progress( long ProgressHandle )
	{
		mProgressHandle = ProgressHandle;
	}
	
	/**
	 * Set the annotation handle released together with the progress.
	 * 
	 * @param annotHandle
	 * 		  [in] the annotation's handle.
	 */
	protected void setAnnotHandle(long annotHandle){
		mAnnotHandle = annotHandle;
	}
	
	/**
	 * Set the form control handle released together with the progress.
	 * 
	 * @param formControlHandle
	 * 		  [in] the form control's handle.
	 */
	protected void setFormControlHandle(long formControlHandle){
		mFormControlHandle = formControlHandle;
	}
	
	/**
	 * Interrupt the progress-based action for a period of time.
	 * 
	 * @param milliseconds
	 * 			[in] A variable of type Integer which specifies the time to run for this round before interrupting.
	 * 
	 * @return a value controls the further operations, in following values:
	 * Progress.TOBECONTINUED: the operation which is running now needs to inturrupt and to be continued.
     * Progress.FINISHED: the operation is finished.
	 **/
	public int continueProgress(int milliseconds) throws PDFException
	{
		// The time is checked before the handle, so a negative value throws -9 even on a released
		// progress.
		if ( milliseconds < 0 )
		{
			throw new PDFException( -9 );
		}
		
		if( mProgressHandle == 0 )
			throw new PDFException( 9999 );
		int ret;
		if( mProgressHandle == FINISHED_HANDLE )
			ret = FINISHED;
		else
		{
			ret = Na_continue( mProgressHandle, milliseconds );
			// Only TOBECONTINUED and FINISHED are returned. Any other result, ROLLBACK included,
			// is thrown as an error code.
			if( ret != TOBECONTINUED && ret != FINISHED )
				throw new PDFException( ret );
		}
		return ret;
	}
	
	/**
	 * Get action progress percent.
	 * 
	 * @return the progress percent.
	 **/
	public int getPercent() throws PDFException
	{
		if( mProgressHandle == 0 )
			throw new PDFException( 9999 );
		int percent;
		if( mProgressHandle == FINISHED_HANDLE )
			percent = 100;
		else
		{
			Integer ppercent = new Integer( 0 );
			int ret = Na_getPercent(mProgressHandle,ppercent);
			if ( ret != 0 )
				throw new PDFException( ret );
			percent = ppercent;
		}
		return percent;
	}
	
	/**
	 * Destroy the progress-based action.
	 **/
	public void release() 
	{
		// This never throws. After the first call the handle is 0, so a repeat call skips the
		// native release and only clears the fields again.
		if( mProgressHandle != 0 && mProgressHandle != FINISHED_HANDLE)
			Na_release(mProgressHandle,mAnnotHandle,mFormControlHandle);
		mProgressHandle = 0;
		mAnnotHandle = 0;
		mFormControlHandle = 0;
	}
	
	/**
	 * Internal API: creates a Progress through its private constructor.
	 * */
	protected static Progress createProgress(long hanle) throws Exception
	{
		Progress progress = null;
		// Reflection reaches the private constructor, and access is reset afterwards. Any
		// reflection failure goes to the caller, which in PDFReflowPage turns it into a null
		// result.
		Class[] argsClass = new Class[1];
		argsClass[0] = long.class;
		Constructor constructor = Progress.class.getDeclaredConstructor(argsClass);
		constructor.setAccessible(true);
		Object [] argsObject = new Object[]{hanle};
		progress = (Progress)constructor.newInstance(argsObject);
		constructor.setAccessible(false);
		return progress;
	}
	
	protected native int Na_release( long handle, long annotHandle, long formControlHandle );

	protected native int Na_continue( long handle, int millisecond );

	protected native int Na_getPercent( long handle, Integer percent );
}
