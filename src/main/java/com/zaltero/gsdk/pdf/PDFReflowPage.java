package com.zaltero.gsdk.pdf;

import android.graphics.Matrix;
import android.graphics.Point;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.utils.SizeF;

public class PDFReflowPage {
	
	public static final int REFLOWFLAG_NORMAL = 0; //Text reflow page.
	public static final int REFLOWFLAG_IMAGE = 1; //Graphical reflow page.
	/**
	 * 0 means not created or already released, and every instance method throws 9999 while it is
	 * 0.
	 */
	private long mReflowPageHandle = 0;
	
	/**
	 * Don't use this constructor, use static methods {@link #create} instead.
	 *
	 */
	protected PDFReflowPage(long reflowPageHandle){
		mReflowPageHandle = reflowPageHandle;
	}
	
	/**
	 * Get the handle.
	 *
	 */
	public long getHandle(){
		return mReflowPageHandle;
	}
	
	/**
	 * Create a PDFReflowPage instance from a PDFPage instance.
	 *
	 * @param page
	 * 			[in] An PDFPage instance.
     *
	 * @return A PDFReflowPage instance.
	 *
	 */
	public static PDFReflowPage create(PDFPage page) throws PDFException
	{
		if ( page == null || page.getHandle() == 0 )
			throw new PDFException( -9 );
		
		// This receives the native handle. No PDFReflowPage is built when the status is nonzero.
		Long handle = new Long( 0 );
		int errCode = Na_create(page.getHandle(), handle);
		if ( errCode != 0 )
			throw new PDFException(errCode);
		return new PDFReflowPage(handle);
	}
	
	/**
	 * Software must call "release" function to release the PDFReflowPage instance.
	 *
	 */
	public void release() throws PDFException
	{
		// A second release throws 9999 because the first one zeroed the handle.
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		int ret = Na_release( mReflowPageHandle );

		if ( ret != 0 )
			throw new PDFException( ret );
		// The handle is cleared only after the native release succeeds, so a failed release leaves
		// it set.
		mReflowPageHandle = 0;
	}
	
	/**
	 * Get the display matrix when the reflow page is rendered to device.
	 *
	 * @param start_x
	 * 			[in] The left pixel position of the display area in the device coordinates.
	 * 
	 * @param start_y
	 * 			[in] The top pixel position of the display area in the device coordinates.
	 *
	 * @param width
	 * 			[in] The maximum width to be rendered pixels on the device.
	 * 
	 * @param height
	 * 			[in] The maximum height to be rendered pixels on the device.
	 *
	 * @param rotate
	 * 			[in] The rotate value of reflow page. 0: rotated 0 degrees clockwise; 1: rotated 90 degrees clockwise; 2:
	 * 				 rotated 180 degrees clockwise; 3: rotated 270 degrees clockwise.
	 *
	 * @return the matrix for the display.
	 */
	public Matrix getMatrix(int start_x, int start_y, int width, int height, int rotate) throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		// rotate counts quarter turns clockwise, 0 to 3; for example, 2 is 180 degrees. Position
		// and size are passed on unchecked.
		if ( rotate < 0 || rotate > 3 )
			throw new PDFException( -9 );
		Matrix matrix = new Matrix();
		int ret = Na_getMatrix( mReflowPageHandle, start_x, start_y, width, height, rotate, matrix );
		if ( ret != 0 )
			throw new PDFException( ret );
		return matrix;
	}
	
	/**
	 * Set line spacing of text.
	 *
	 * @param lineSpace
	 * 			[in] the line spacing.
	 */
	public void setLineSpace(float lineSpace ) throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		// lineSpace is passed on without a range check.
		int ret = Na_setLineSpace( mReflowPageHandle, lineSpace );
		if ( ret != 0 )
		{
			throw new PDFException( ret );
		}
	}
	
	/**
	 * Set the display size on the device.
	 *
	 * @param width
	 * 			[in] Page width on the device, must be greater than 20.
	 * 
	 * @param height
	 * 			[in] Page height on the device, must be greater than 20.
     *
	 */
	public void setSize( float width, float height )
		throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		// The bound is strict: a width or height of exactly 20 is rejected, while 20.5 passes.
		if ( width <= 20.0f || height <= 20.0f )
		{
			throw new PDFException( -9 );
		}
		
		int ret = Na_setSize( mReflowPageHandle, width, height );
		if ( ret != 0 )
		{
			throw new PDFException( ret );
		}
	}
	
	/**
	 * Get the page content size, for scrollable page in the scrolling view.
	 *
	 * @return the page content size.
	 */
	public SizeF getContentSize() throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		SizeF size = new SizeF();
		int ret = Na_getContentSize( mReflowPageHandle, size );
		if ( ret != 0 )
		{
			throw new PDFException( ret );
		}
		return size;
	}
	
	/**
	 * Get a focus data string in the page for scrolling back after page rotated.
	 *
	 * @param matrix
	 * 			[in] The matrix of the reflow page.
	 * 
	 * @param point
	 * 			[in] The position (point instance) of the focus to get data from, the unit is pixel. [getMatrix] returns the matrix
	 *               for device pixel unit.
	 *
	 * @return the focus data string.
	 */
	public String getFocusData( Matrix matrix, Point point ) throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		if ( matrix == null || point == null )
			throw new PDFException( -9 );
			
		Integer ret = new Integer(0);
		String focusData = Na_getFocusData( mReflowPageHandle, matrix, point, ret );
		if ( ret != 0 )
			throw new PDFException( ret );
		
		return focusData;
	}
	
	/**
	 * Get the position of point from the focus data.
	 *
	 * @param matrix
	 * 			[in] The matrix of the reflow page.
	 * 
	 * @param focus_data
	 * 			[in] The focus data.
	 *
	 * @return the position (Point instance) of point.
	 */
	public Point getFocusPos(Matrix matrix, String focus_data) throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		// An empty focus string is rejected as well as a null one.
		if ( matrix == null || focus_data == null || focus_data.length() < 1 )
		{
			throw new PDFException( -9 );
		}
		
		Point point = new Point();
   		int ret = Na_getFocusPos( mReflowPageHandle, matrix, focus_data, point );
		if ( ret != 0 )
			throw new PDFException( ret );
		return point;
	}
	
	/**
	 * Start parsing pdf pages for reflowing.
	 *
	 * @param flags
	 *			[in] Specify a graphical reflow or a text reflow page. PDFReflowPage.REFLOWFLAG_NORMAL: a text reflow page; 
	 * 				 PDFReflowPage.REFLOWFLAG_IMAGE: a graphical reflow page.
	 * 
	 * @return the progress instance, for getting progress information and interrupting parsing.
    */
	public Progress startParse(int flags) throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		Long reflowProgressHandle = new Long( 0 );
		// flags is not checked against the REFLOWFLAG_ values here.
		int ret = Na_startParse( mReflowPageHandle, flags, reflowProgressHandle );
		if ( ret != 0 )
		{
			throw new PDFException( ret );
		}
		// If wrapping the handle fails, the exception is only printed and null is returned, so
		// callers must check for null even after a zero status.
		Progress progress = null;
		try {
			progress = Progress.createProgress( reflowProgressHandle );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return progress;
	}
	
	/**
	 * Start rendering information of reflow page. After rendering, application can get the bitmap from the renderer instance.
	 *
	 * @param rendercontext
	 * 			[in] The context for this progress-based rendering.
	 * 
	 * @param renderer
	 * 			[in] The renderer instance, for getting render results.
	 * 
	 * @return the progress instance, for getting progress information and interrupting rendering.
    */
	public Progress startRender( RenderContext rendercontext, Renderer renderer ) throws PDFException
	{
		if ( mReflowPageHandle == 0 )
			throw new PDFException( 9999 );
		
		if ( rendercontext == null || renderer == null )
		{
			throw new PDFException( -9 );
		}
		
		Long renderProgress = new Long( 0 );
		int ret = Na_startRender( mReflowPageHandle, rendercontext.getHandle(), renderer.getHandle(), renderProgress );
		if ( ret != 0 )
		{
			throw new PDFException( ret );
		}
		
		// This can be null for the same reason as in startParse.
		Progress progress = null;
		try {
			progress = Progress.createProgress(renderProgress);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return progress;
	}
	
	protected static native int Na_create( long pageHandle, Long refReflowPageHandle );

	protected native int Na_release( long reflowPageHandle );

	protected native int Na_getMatrix( long reflowPageHandle, int start_x, int start_y, int width, int height, int rotate, Matrix matrix );

	protected native int Na_setLineSpace( long reflowPageHandle, float lineSpace);
	
	protected native int Na_setSize( long reflowPageHandle, float width, float height );

	protected native int Na_getContentSize( long reflowPageHandle, SizeF size );

	protected native String Na_getFocusData( long reflowPageHandle, Matrix matrix, Point point, Integer ret );

	protected native int Na_getFocusPos( long reflowPageHandle, Matrix matrix, String focusData, Point point );

	protected native int Na_startParse( long reflowPageHandle, int flags, Long reflowProgressHandle );

	protected native int Na_startRender( long reflowPageHandle, long rendererContextHandle, long rendererHandle, Long renderProgress );
}
