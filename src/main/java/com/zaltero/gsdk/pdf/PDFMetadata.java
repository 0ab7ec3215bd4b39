package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.utils.DateTime;

// This class supplies some metadata to application.
public class PDFMetadata
{
	/**
	 * Every accessor throws 9999 before any native call when this document is null.
	 */
	private PDFDocument mdoc = null;
	
	/**
	 * The constructor.
	 * */
	protected PDFMetadata( PDFDocument doc )
	{
		mdoc = doc;
	}
	
	 /**
     * Get a String data about document.
     * 
     * @param key 
     *     [in] Meta data key. 
     *     Recommended description key: "Title", "Author", "Subject", "Keywords", "Creator", "Producer", 
     *                                 "CreationDate", "ModDate", "Version", "FileSize".
     *     
     * @return, if there are entries for this key, return the value of the key; else return null.
     * */
	public String getString( String key )throws PDFException
	{
		// Only this getter also rejects a document handle of 0. The setters and getDateTime check
		// only for a null document.
		if ( null == mdoc || 0 == mdoc.getHandle() )
		{
			throw new PDFException( 9999 );
		}
		if ( null == key || key.length() == 0 )
		{
			throw new PDFException( -9 );
		}

		// ret carries the native status. 0 is success, -14 means the key has no entry and gives
		// null, and any other value is thrown.
		Integer ret = new Integer( 0 );
		String data = Na_getString( mdoc.getHandle(), key, ret );

		if ( 0 != ret && -14 != ret )
		{
			throw new PDFException( ret );
		}

		// -14: no data for this key
		if ( -14 == ret )
		{
			data = null;
		}

		return data;
	}

	/**
	 * Get a date time data about document. 
	 * 
	 * @param key 
	 *     [in] Meta data key.
	 *     Recommended description key: "CreationDate", "ModDate".
	 * 
	 * @return, if there are entries for this key, return the value of the key; else return null.
	 * */
	public DateTime getDateTime( String key ) throws PDFException
	{
		if ( null == mdoc )
		{
			throw new PDFException( 9999 );
		}

		if ( null == key || key.length() == 0 )
		{
			throw new PDFException( -9 );
		}

		// This is returned as filled by the native call, or replaced by null when the status is
		// -14.
		DateTime date = new DateTime();
		int ret = Na_getDateTime( mdoc.getHandle(), key, date );
		if ( 0 != ret && -14 != ret )
		{
			throw new PDFException( ret );
		}

		if ( -14 == ret )
		{
			date = null;
		}

		return date;
	}

	/**
	 * Set a metadata from date document. 
	 * 
	 * @param key 
	 *     [in] Meta data key. 
	 *     Recommended description key: "Title", "Author", "Subject", "Keywords", "Creator", "Producer". 
	 *     
	 * @param value
	 *     [in] The value of the key.
	 * */
	public void setString( String key, String value ) throws PDFException
	{
		if ( null == mdoc )
		{
			throw new PDFException( 9999 );
		}

		// An empty value is passed on; only a null value or an empty key is rejected.
		if ( null == key || key.length() == 0 || null == value )
		{
			throw new PDFException( -9 );
		}

		// Unlike the getters, -14 is not special here, so any nonzero status is thrown.
		int ret = Na_setString( mdoc.getHandle(), key, value );
		if ( 0 != ret )
		{
			throw new PDFException( ret );
		}
	}

	/**
	 * Set a metadata from date document.
	 * 
	 * @param key 
	 *     [in] Meta data key.
	 * Recommended description key: "CreationDate", "ModDate".
	 * 
	 * @param date
	 *     [in] A DateTime structure.
	 * */
	public void setDateTime( String key, DateTime date ) throws PDFException
	{
		if ( null == mdoc )
		{
			throw new PDFException( 9999 );
		}

		if ( null == key || key.length() == 0 || null == date )
		{
			throw new PDFException( -9 );
		}

		int ret = Na_setDateTime( mdoc.getHandle(), key, date );
		if ( 0 != ret )
		{
			throw new PDFException( ret );
		}
	}

	protected native String Na_getString( long handle, String key, Integer ret );

	protected native int Na_getDateTime( long handle, String key, DateTime date );

	protected native int Na_setString( long handle, String key, String value );

	protected native int Na_setDateTime( long handle, String key, DateTime date );
}
