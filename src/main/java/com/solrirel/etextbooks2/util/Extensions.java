/*
 * Static helpers used independently of each other: null-safe emptiness and first-element checks,
 * stream copying and reading, string tweaks, hashing to hex, date formatting and parsing, calendar
 * validation, recursive deletion and enum lookup. The two date methods share one rule: try the
 * caller's pattern, then OLD_DATE_FORMAT1, then OLD_DATE_FORMAT2.
 */
package com.solrirel.etextbooks2.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Extensions
{
	private static final String LOG_TAG = Extensions.class
			.getSimpleName();

	public static final String DATABASE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final String BUNDLE_DATA_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static final String OLD_DATE_FORMAT1 = "yyyy-MM-dd-HH:mm";
	private static final String OLD_DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";

	public static <T> boolean isEmpty(T[] arg)
	{
		return ( arg == null ) || ( arg.length == 0 );
	}

	public static <T> boolean isEmpty(Iterable<T> arg)
	{
		// Empty means the iterator has no first element; isNotEmpty(Collection) resolves to this
		// overload.
		return ( arg == null ) || ( !arg.iterator()
				.hasNext() );
	}

	public static <T> boolean isNotEmpty(Collection<T> arg)
	{
		return !isEmpty( arg );
	}

	public static <T> boolean isNotEmpty(T[] arg)
	{
		return !isEmpty( arg );
	}

	public static boolean isEmpty(String arg)
	{
		return arg == null || arg.isEmpty();
	}

	public static boolean isNotEmpty(String arg)
	{
		return !isEmpty( arg );
	}

	public static boolean isEmptyOrWhitespace(String arg)
	{
		return arg == null || arg.trim()
				.isEmpty();
	}

	public static boolean isNotEmptyOrWhitespace(String arg)
	{
		return !isEmptyOrWhitespace( arg );
	}

	public static <T> T first(T[] arg)
	{
		// Arrays.asList throws NullPointerException on a null array, so unlike the Iterable
		// overload this one needs a non-null argument.
		return first( Arrays.asList( arg ) );
	}

	public static <T> T first(Iterable<T> arg)
	{
		T result = null;
		if ( arg != null )
		{
			Iterator<T> i = arg.iterator();
			if ( i.hasNext() )
				result = i.next();
		}

		return result;
	}

	public static <E> void ensureListCapacity(List<E> list, int minCapacity)
	{
		// Pads with nulls up to minCapacity so lower indexes can be used with set; size 2 with
		// minCapacity 5 adds three nulls, and a list already that large is left alone.
		if ( list.size() < minCapacity )
		{
			int initialSize = list.size();
			for ( int i = initialSize; i < minCapacity; i++ )
			{
				list.add( null );
			}
		}
	}

	public static final int BUFFER_SIZE = 65536;

	public static void copy(InputStream is, OutputStream os) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		// read returns at least one byte or -1 at end of stream, so the loop ends at end of
		// stream; neither stream is closed here.
		while ( ( read = is.read( buffer ) ) > 0 )
		{
			os.write( buffer, 0, read );
		}
		os.flush();
	}

	public static String concat(String base, String... concats)
	{
		StringBuilder buf = new StringBuilder( base );
		for ( String s : concats )
			buf.append( s );
		return buf.toString();
	}

	public static boolean isValidJSONString(String jsonCandidate)
	{
		// Only the outer characters are checked, not the content; a null candidate fails the
		// "null" comparison and then throws at startsWith.
		return "null".equals( jsonCandidate ) || ( jsonCandidate.startsWith( "{" ) && jsonCandidate.endsWith( "}" ) )
				|| ( jsonCandidate.startsWith( "[" ) && jsonCandidate.endsWith( "]" ) );
	}

	public static String changeExtension(String file, String newExtension)
	{
		int dot = file.lastIndexOf( '.' );
		// Keeps everything up to and including the last dot: "notes.txt" with "pdf" gives
		// "notes.pdf", and "notes" also gives "notes.pdf".
		return ( dot == -1 ? file + "." : file.substring( 0, dot + 1 ) ) + newExtension;
	}

	public static String extractNumber(String s)
	{
		StringBuilder result = new StringBuilder();
		// Stops at the first non-digit, so only a leading run is kept: "12ab3" gives "12" and
		// "ab12" gives an empty string.
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			if ( Character.isDigit( c ) )
				result.append( c );
			else
				break;
		}
		return result.toString();
	}

	/**
	 * URL 디코딩
	 * 
	 * @param str
	 * @return 디코딩된 스트링
	 */
	public static String decode(String str)
	{
		String res = str;

		try
		{
			res = str.replace( "%s", "%22s" );
			// Integer.toHexString(43) is "2b", so each plus becomes %2b and decodes back to a plus
			// instead of a space.
			res = res.replace( "+", "%" + Integer.toHexString( 43 ) );
			res = new String( URLDecoder.decode( res, "UTF-8" ) );

		}
		catch ( IllegalArgumentException e )
		{
			// If decoding fails, res still holds the string after the replacements above, and that
			// string is what the method returns.
			Log.e( LOG_TAG, e.getMessage(), e );
		}
		catch ( UnsupportedEncodingException e )
		{
			Log.e( LOG_TAG, e.getMessage(), e );
		}

		return res;
	}

	/**
	 * InputStream을 String형태로 변환한다.
	 * 
	 * @param is
	 * @return String
	 */
	public static String toString(InputStream is)
	{
		String out = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			// Uses the platform default charset; readLine drops line terminators, so lines are
			// joined with no separator, and null is returned if reading fails.
			BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
			String line;
			while ( ( line = br.readLine() ) != null )
				sb.append( line );
			out = sb.toString();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
		return out;
	}

	/**
	 * SHA-256 방식으로 암호화한다.
	 * 
	 * @param target
	 * @return sha256 encrypted string
	 * @throws Exception
	 */
	public static String sha256(String target) throws Exception
	{
		MessageDigest digester = MessageDigest.getInstance( "SHA-256" );
		digester.update( target.getBytes() );
		// Signum 1 keeps the digest positive; toString(16) drops leading zeros, so the hex text
		// can be shorter than 64 characters (32 for md5 below).
		return new BigInteger( 1, digester.digest() ).toString( 16 );
	}

	/**
	 * MD5 방식으로 암호화한다.
	 * 
	 * @param target
	 * @return md5 encrypted string
	 * @throws Exception
	 */
	public static String md5(String target) throws Exception
	{
		MessageDigest digester = MessageDigest.getInstance( "MD5" );

		digester.update( target.getBytes() );
		return new BigInteger( 1, digester.digest() ).toString( 16 );
	}

	/**
	 * Date 타입을 String으로 변환한다.
	 * 
	 * @param date
	 * @return String
	 */
	public static String dateToString(Date date, String format)
	{
		String result = "";
		if ( date == null )
			return result;

		SimpleDateFormat sdf;
		try
		{
			// The SimpleDateFormat constructor throws on a null or invalid pattern, which is what
			// sends control to the fallback patterns; a null date already returned an empty
			// string.
			sdf = new SimpleDateFormat( format, Locale.ENGLISH );
			result = sdf.format( date );
		}
		catch ( Exception ex )
		{
			// FIX : old format
			try
			{
				sdf = new SimpleDateFormat( OLD_DATE_FORMAT1, Locale.ENGLISH );
				result = sdf.format( date );
			}
			catch ( Exception ex2 )
			{
				try
				{
					sdf = new SimpleDateFormat( OLD_DATE_FORMAT2, Locale.ENGLISH );
					result = sdf.format( date );
				}
				catch ( Exception ex3 )
				{
					ex3.printStackTrace();
					Log.e( LOG_TAG, "Failed try to parse date. Unparsable date format..." );
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * String 타입을 Date 형태로 변환한다.
	 * 
	 * @param dateStr
	 * @return Date
	 */
	public static Date stringToDate(String dateStr, String format)
	{
		Date date = null;

		if ( !isNotEmpty( dateStr ) )
			return null;

		SimpleDateFormat sdf;
		try
		{
			sdf = new SimpleDateFormat( format, Locale.ENGLISH );
			// parse throws when no prefix of dateStr matches the pattern, and trailing text after
			// a match is ignored; each fallback is tried in turn and null comes back only when all
			// three fail.
			date = sdf.parse( dateStr );
		}
		catch ( Exception ex )
		{
			// FIX : old format
			try
			{
				sdf = new SimpleDateFormat( OLD_DATE_FORMAT1, Locale.ENGLISH );
				date = sdf.parse( dateStr );
			}
			catch ( Exception ex2 )
			{
				try
				{
					sdf = new SimpleDateFormat( OLD_DATE_FORMAT2, Locale.ENGLISH );
					date = sdf.parse( dateStr );
				}
				catch ( Exception ex3 )
				{
					ex2.printStackTrace();
					Log.e( LOG_TAG, "Failed try to parse date. Unparsable date format..." );
					return null;
				}
			}
		}

		return date;
	}

	/**
	 * 지정된 날짜가 유효한 날짜인지 확인한다.
	 * 
	 * @param date
	 * @return 유효한 날짜인 경우 true, 아닌 경우 false
	 */
	public static boolean dateIsReal(Calendar date)
	{
		boolean lenient = date.isLenient();
		date.setLenient( false );
		try
		{
			// A non-lenient calendar throws from getTime when a field is out of range, such as day
			// 30 in February, giving false; finally restores the caller's leniency either way.
			date.getTime();
		}
		catch ( final Exception e )
		{
			return false;
		}
		finally
		{
			date.setLenient( lenient );
		}
		return true;
	}

	/**
	 * File/Directory를 재귀적으로 삭제
	 * 
	 * @param target
	 */
	public static void deleteFile(File target)
	{
		if ( target.exists() )
		{
			// listFiles returns null for a plain file, so a file skips the loop; children are
			// removed first because a directory must be empty before delete succeeds.
			File[] files = target.listFiles();
			if ( files != null )
			{
				for ( File file : files )
				{
					if ( file.isDirectory() )
						deleteFile( file );
					else
						file.delete();
				}
			}
		}
		target.delete();
	}

	/**
	 * 문자열의 길이가 조건보다 길면 true
	 * 
	 * @param str
	 * @param condidition
	 * @return 문자열의 길이가 조건보다 길면 true
	 */
	public static boolean isLengthMoreThan(String str, int condidition)
	{
		return isNotEmpty( str ) && ( str.length() > condidition );
	}

	/**
	 * 문자열의 길이가 조건보다 짧으면 true
	 * 
	 * @param str
	 * @param condition
	 * @return 문자열의 길이가 조건보다 짧으면 true
	 */


	public static boolean isLengthLessThan(String str, int condition)
	{
		// Null or empty always counts as shorter, whatever condition is.
		return isEmpty( str ) || str.length() < condition;
	}

	/**
	 * 범위 비교
	 * 
	 * @param value
	 * @param min
	 * @param max
	 *            (exclusive)
	 * @return value가 범위 내일 경우 true
	 */
	public static boolean inRange(int value, int min, int max)
	{
		// max is exclusive: inRange(5, 0, 5) is false and inRange(0, 0, 5) is true.
		return value >= min && value < max;
	}

	public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name)
	{
		if ( name == null || enumType == null )
			return null;

		try
		{
			// Enum.valueOf throws for an unknown name; that case and null inputs both yield null.
			return Enum.valueOf( enumType, name );
		}
		catch ( IllegalArgumentException e )
		{
			//noop
		}

		return null;
	}

}
