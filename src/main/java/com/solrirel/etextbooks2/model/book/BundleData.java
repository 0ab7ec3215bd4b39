/*
 * Describes one bundle of books parsed from a "bundleData" XML element: id, title, three date
 * strings and a nested book collection. The date strings are parsed on first access into cached
 * Date fields, using one pattern for all three, and setters can preset those Dates so that no
 * parsing happens. BundleState maps to Book.BookState and classifies states as updatable or
 * expired. setBundleCode copies the code into each book already in the collection, so the
 * collection has to be set before it. createEmptyBundle builds a book-less bundle with id
 * BUNDLE_ID_UNSPECIFIED and all three dates set to the time of creation.
 */
package com.solrirel.etextbooks2.model.book;

import com.solrirel.etextbooks2.util.Extensions;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "bundleData")
public class BundleData
{
	/**
	 * Id given to bundles that have no server id, as in createEmptyBundle.
	 */
	public static final int		BUNDLE_ID_UNSPECIFIED	= -1;
	public static final String	FAKE_BUNDLE_CODE		= "fakeBundleCode";

	public enum BundleSource
	{
		PDC, EnterpriseDeployment
	};

	public enum BundleState
	{
		Available,

		Unavailable,

		Corrupted,

		Expired,
		Deleted,

		NotEnoughSpace,

		@Deprecated
		Restored,

		UnavailableDepleted,
		UnavailableExpired,
		UnavailableRecalled,
		UnavailableCorrupted,

		Downloading;

		/**
		 * Available and Restored map to Common, and the three matching Unavailable* states map to
		 * their namesakes; every other state, including Expired, Deleted, Corrupted and
		 * Downloading, maps to plain Unavailable; a null argument makes the switch throw
		 * NullPointerException.
		 */
		public static Book.BookState toBookState(BundleState bundleState)
		{
			Book.BookState state;
			switch (bundleState)
			{
				case Available:
				case Restored:
					state = Book.BookState.Common;
					break;
				case UnavailableDepleted:
					state = Book.BookState.UnavailableDepleted;
					break;
				case UnavailableExpired:
					state = Book.BookState.UnavailableExpired;
					break;
				case UnavailableRecalled:
					state = Book.BookState.UnavailableRecalled;
					break;
				default:
					state = Book.BookState.Unavailable;
					break;
			}
			return state;
		}

		// returns true if a book/bundle can be considered as updated
		public boolean isUpdatable()
		{
			// Five states block updates; all others, including the expired and unavailable ones,
			// count as updatable.
			boolean result;
			switch (this)
			{
				case NotEnoughSpace:
				case Deleted:
				case UnavailableCorrupted:
				case Corrupted:
				case Downloading:
					result = false;
					break;
				default:
					result = true;
					break;
			}
			return result;
		}

		public boolean isExpired()
		{
			// Expired and three of the Unavailable* states count as expired; Unavailable and
			// UnavailableCorrupted do not.
			boolean result;
			switch (this)
			{
				case Expired:
				case UnavailableDepleted:
				case UnavailableExpired:
				case UnavailableRecalled:
					result = true;
					break;
				default:
					result = false;
			}
			return result;
		}
	}

	@Element(name = "bundleID")
	private long					budnleID;

	@Element(name = "title", required = false)
	private String					title;

	/**
	 * Not read from the XML; it defaults to PDC until setSource changes it.
	 */
	private BundleSource		source	= BundleSource.PDC;

	private Date					startDate;
	private Date					expiryDate;
	private Date					lastupdatedDate;

	/**
	 * Raw date strings as they appear in the XML; the matching Date fields above cache their
	 * parsed values.
	 */
	@Element(name = "expiryDate")
	private String					expiryDateStr;
	@Element(name = "lastupdatedDate")
	private String					lastupdateDateStr;
	@Element(name = "startDate")
	private String					startDateStr;

	@Element(name = "bookCollectionDetails")
	private BookCollectionDetails	bookCollectionDetails;

	private String					bundleCode;

	/**
	 * Runtime flag with no XML binding.
	 */
	private boolean					restored;

	private BundleState	state = BundleState.Available;

	public BundleData()
	{
	}

	public void setState(BundleState state)
	{
		this.state = state;
	}

	public BundleState getState()
	{
		return state;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public BundleSource getSource()
	{
		return source;
	}

	public void setSource(BundleSource source)
	{
		this.source = source;
	}

	public long getBundleID()
	{
		return budnleID;
	}

	public void setBudnleID(long budnleID)
	{
		this.budnleID = budnleID;
	}

	public Date getStartDate()
	{
		// Parses only when no Date is cached and the string is non-empty, so a Date set through
		// setStartDate always wins; the same rule applies to the expiry and last-updated getters.
		if (startDate == null && Extensions.isNotEmpty(startDateStr))
		{
			startDate = Extensions.stringToDate(startDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		}
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getExpiryDate()
	{
		if (expiryDate == null && Extensions.isNotEmpty(expiryDateStr))
		{
			expiryDate = Extensions.stringToDate(expiryDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		}
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public Date getLastupdatedDate()
	{
		if (lastupdatedDate == null && Extensions.isNotEmpty(lastupdateDateStr))
		{
			lastupdatedDate = Extensions.stringToDate(lastupdateDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		}
		return lastupdatedDate;
	}

	public void setLastupdatedDate(Date lastupdatedDate)
	{
		this.lastupdatedDate = lastupdatedDate;
	}

	public BookCollectionDetails getBookCollectionDetails()
	{
		return bookCollectionDetails;
	}

	public void setBookCollectionDetails(BookCollectionDetails bookCollectionDetails)
	{
		this.bookCollectionDetails = bookCollectionDetails;
	}

	public void setBundleCode(String bundleCode)
	{
		this.bundleCode = bundleCode;

		// Only books present at this moment receive the code; books in a collection set later keep
		// their old value.
		if (bookCollectionDetails != null)
		{
			for (Book book : bookCollectionDetails.getBookProducts())
			{
				book.setBundleCode(bundleCode);
			}
		}
	}

	public String getBundleCode()
	{
		return bundleCode;
	}
	
	
	/**
	 * compares dates of current data set with other bundle data set
	 * @param bundleData
	 * @return true - if dates of both bundles are equal 
	 */
	public boolean hasSameDates(BundleData bundleData)
	{
		// Both sides go through the getters so their strings are parsed first; a null date on this
		// bundle throws NullPointerException, while a null on the other bundle just gives false.
		return this.getStartDate().equals(bundleData.getStartDate()) &&
				this.getExpiryDate().equals(bundleData.getExpiryDate()) &&
				this.getLastupdatedDate().equals(bundleData.getLastupdatedDate());
	}

	public Book getBook(String isbn)
	{
		// Linear scan that returns the first book whose ISBN matches without regard to case; a
		// null isbn always gives null, and the collection must not be null.
		Iterator<Book> iterator = getBookCollectionDetails().getBookProducts().iterator();
		while (iterator.hasNext())
		{
			Book book = iterator.next();
			if (isbn != null && isbn.equalsIgnoreCase(book.getIsbn()))
			{
				return book;
			}
		}
		
		return null;
	}

	public boolean isRestored()
	{
		return restored;
	}

	public void setRestored(boolean restored)
	{
		this.restored = restored;
	}

	public static BundleData createEmptyBundle(String bundleCode, BundleSource source, BundleState state)
	{
		BundleData bundleData = new BundleData();
		bundleData.setBundleCode(bundleCode);
		bundleData.setSource(source);
		bundleData.setBudnleID(BUNDLE_ID_UNSPECIFIED);
		bundleData.setState(state);
		bundleData.setBookCollectionDetails(new BookCollectionDetails());
		// An empty list keeps getBookProducts, getSize and getBook working on this placeholder
		// bundle.
		bundleData.getBookCollectionDetails().setBookProducts(Collections.<Book>emptyList());

		// The setters store the reference, so all three date fields share this one Date object.
		Date now = new Date();

		bundleData.setExpiryDate(now);
		bundleData.setLastupdatedDate(now);
		bundleData.setStartDate(now);

		return bundleData;
	}
}
