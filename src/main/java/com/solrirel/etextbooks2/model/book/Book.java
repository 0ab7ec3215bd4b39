/*
 * Holds catalog metadata for one book, filled from a "book" XML element through Simple XML
 * annotations, and sits in the readable-unit tree with its packages as children. Several getters
 * derive a value from raw XML strings on first call and cache it in a separate field: subject
 * area, grade list, format (taken from the first package) and source (falling back to publisher
 * and author). The URL and thumbnail getters return placeholder constants while their fields are
 * unset. The nested enums give format, subject area, grade, audience type and lifecycle state, and
 * each string lookup among them falls back to a fixed default when nothing matches.
 */
package com.solrirel.etextbooks2.model.book;

import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "book")
public class Book extends ReadableUnit implements Serializable
{
	private static final long serialVersionUID = -8988139513296616700L;
	/**
	 * Not bound to XML; BundleData.setBundleCode writes it into every book of its collection.
	 */
	private String bundleCode;
	@Element(name = "productTitle")
	private String title;
	@Element(name = "category")
	private String category;
	@Element(name = "ISBN")
	private String isbn;
	@Element(name = "type")
	private Type type;
	@ElementList(entry = "keyword", inline = true)
	private List<String> keyword;
	@Element(name = "subjectArea")
	private String subjectAreaString;
	@ElementList(entry = "grade", inline = true)
	private List<String> gradesStringRepresentation;
	@ElementList(entry = "package", inline = true)
	private List<PackageType> packages = new ArrayList<PackageType>();
	@Element(name = "program")
	private String program;
	@Element(name = "language")
	private String language;
	@Element(name = "description")
	private String description;
	@Element(name = "publisherAndAuthor")
	private String publisherAndAuthor;
	/**
	 * Optional in the XML; stays 0 when the element is absent.
	 */
	@Element(name = "pageCount", required = false)
	private int pageCount;
	/**
	 * Optional in the XML; stays null when the element is absent.
	 */
	@Element(name = "copyrightYear", required = false)
	private String copyrightYear;
	@Element(name = "totalFileSize")
	private long totalFileSize;
	
	/**
	 * Runtime-only fields with no XML binding; they are filled through setters or addPermission
	 * after parsing.
	 */
	private Date lastReadDate;
	private final List<Permission> permissions = new ArrayList<Permission>();

	/**
	 * Raw thumbnail identifier from the XML; imageUrl below is a separate value set at runtime.
	 */
	@Element(name = "thumbnailURL")
	private String imageUrlId;
	private String imageUrl;

	private String url;

	/**
	 * Cache for getFormat; null means it has not been worked out yet.
	 */
	private Format format;
	/**
	 * Caches for getGrades and getSubjectArea, built from gradesStringRepresentation and
	 * subjectAreaString on first call.
	 */
	private List<Grade> grades;
	private SubjectArea subjectArea;

	private String source;
	private List<IndexEntry> index;
	/**
	 * Every new book starts in Common until setState changes it.
	 */
	private BookState state = BookState.Common;
	
	public Book()
	{
	}

	public BookState getState()
	{
		return state;
	}

	public void setState(BookState state)
	{
		this.state = state;
	}

	public String getImageUrl()
	{
		// Callers always get a non-null string; a null imageUrl becomes the
		// NON_DOWNLOADED_BOOK_THUMBNAIL_URL placeholder.
		return imageUrl == null ? NON_DOWNLOADED_BOOK_THUMBNAIL_URL : imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}
	
	public String getImageUrlId()
	{
		return imageUrlId;
	}
	
	public void setImageUrlId(String imageUrlId)
	{
		this.imageUrlId = imageUrlId;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSource()
	{
		// The fallback is copied once and kept, so a later setPublisherAndAuthor does not change
		// an already cached source; if both are null the check repeats on every call.
		if (source == null)
		{
			source = publisherAndAuthor;
		}
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	@Override
	public String getDownloadUrl()
	{
		// A book has no download address of its own; those come from its PackageType children.
		return null;
	}
	
	@Override
	public String getDownloadUrlId()
	{
		return null;
	}
	
	@Override
	public String getUrl()
	{
		// A null url is reported as the NON_DOWNLOADED_BOOK_URL placeholder instead.
		return url == null ? NON_DOWNLOADED_BOOK_URL : url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public Format getFormat()
	{
		// Worked out only once; setFormat can preset or override the cached value.
		if (format == null)
			findFormatInChildrenPackages();
		return format;
	}

	private void findFormatInChildrenPackages()
	{
		// With no packages the format is Epub3; otherwise only the first package decides, so
		// packages [Pdf, Epub2] give Pdf.
		format = Format.Epub3;
		
		if (packages.size() > 0)
		{
			format = packages.get(0).getFormat();
		}
	}

	public void setFormat(Format format)
	{
		this.format = format;
	}

	public Date getLastReadDate()
	{
		return lastReadDate;
	}

	public void setLastReadDate(Date lastReadDate)
	{
		this.lastReadDate = lastReadDate;
	}

	public void addPermission(Permission p)
	{
		permissions.add(p);
	}

	public List<Permission> getPermissions()
	{
		// Read-only view over the live list, so permissions added later through addPermission
		// still show up in views handed out earlier.
		return Collections.unmodifiableList(permissions);
	}
	
	public List<PackageType> getPackages()
	{
		// Returns the live list, not a copy; changes made by the caller change this book.
		return packages;
	}
	public void setPackages(List<PackageType> packages)
	{
		this.packages = packages;
	}

	public String getProgram()
	{
		return program;
	}

	public void setProgram(String program)
	{
		this.program = program;
	}

	public String getIsbn()
	{
		return isbn;
	}

	public void setIsbn(String isbn)
	{
		this.isbn = isbn;
	}
	
	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCopyrightYear()
	{
		return copyrightYear;
	}

	public void setCopyrightYear(String copyrightYear)
	{
		this.copyrightYear = copyrightYear;
	}
	
	public long getTotalFileSize()
	{
		return totalFileSize;
	}
	
	public void setTotalFileSize(long totalFileSize)
	{
		this.totalFileSize = totalFileSize;
	}

	public int getPackagesSize()
	{
		int size = 0;
		// Adds up every package size; for packages of 100, 250 and 50 the result is 400.
		for (PackageType packageType : packages)
		{
			size += packageType.getSize();
		}
		return size;
	}

	@Override
	public List<? extends ReadableUnit> children()
	{
		// The same list getPackages returns, so the tree and the getter see the same objects.
		return packages;
	}

	@Override
	public boolean hasChild()
	{
		return !packages.isEmpty();
	}

	@Override
	public boolean isDownloaded()
	{
		// A book always reports true here, whatever the download state of its packages.
		return true;
	}

	public SubjectArea getSubjectArea()
	{
		// A null subjectAreaString gives null; an unrecognised string gives Math_K_6 through
		// SubjectArea.fromString.
		if (subjectArea == null && subjectAreaString != null)
		{
			subjectArea = SubjectArea.fromString(subjectAreaString);
		}

		return subjectArea;
	}
	
	public List<Grade> getGrades()
	{
		if (grades == null && gradesStringRepresentation != null)
		{
			// The list is built once; each unknown grade string becomes PK, so ["K", "3", "x"]
			// gives [K, G3, PK].
			grades = new ArrayList<Grade>();

			for (String strGrade : gradesStringRepresentation)
			{
				grades.add(Grade.fromString(strGrade));
			}

		}
		return grades;
	}
	
	public String getPublisherAndAuthor()
	{
		return publisherAndAuthor;
	}

	public void setPublisherAndAuthor(String publisherAndAuthor)
	{
		this.publisherAndAuthor = publisherAndAuthor;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public List<String> getKeyword()
	{
		return keyword;
	}

	public void setKeyword(List<String> keyword)
	{
		this.keyword = keyword;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public List<IndexEntry> getIndex()
	{
		return index;
	}

	public void setIndex(List<IndexEntry> index)
	{
		this.index = index;
	}
	
	public String getBundleCode()
	{
		return bundleCode;
	}
	
	public void setBundleCode(String bundleCode)
	{
		this.bundleCode = bundleCode;
	}


	/**
	 * Placeholder values returned by getUrl and getImageUrl while the real values are unset.
	 */
	public static final String	NON_DOWNLOADED_BOOK_URL				= "NON_DOWNLOADED_BOOK";
	public static final String	NON_DOWNLOADED_BOOK_THUMBNAIL_URL	= "NON_DOWNLOADED_BOOK_THUMBNAIL";
	public static final String	PDF_SUFIX							= "pdf";
	public static final String	EPUB_SUFIX							= "epub";

	public static enum Format
	{
		/**
		 * The string in brackets is a display label; fromNonFormattedString does not match against
		 * it.
		 */
		Epub2("ePub2"), Epub3("ePub3"), Pdf("PDF"), ;

		private final String	stringRepresentation;

		private Format(String stringRep)
		{
			stringRepresentation = stringRep;
		}

		public String getStringRepresentation()
		{
			return stringRepresentation;
		}

		public static Format fromNonFormattedString(String str)
		{
			for (Format format : Format.values())
			{
				// Matches on the constant name without regard to case, so "pdf" and "PDF" give Pdf
				// and "epub2" gives Epub2; equalsIgnoreCase returns false for null, so null and
				// any other text fall through to Epub3.
				if (format.toString().equalsIgnoreCase(str))
				{
					return format;
				}
			}

			return Epub3;
		}
	}

	public static enum SubjectArea
	{
		Math_K_6("Math K-6"),
		Math_6_12("Math 6-12"),
		Reading_and_Language_Arts_K_6("Reading & Language Arts K-6"),
		Language_Arts_and_Lit_6_12("Language Arts & Lit 6-12"),
		Science("Science"),
		Social_Studies("Social Studies"),
		World_Languages("World Languages"),
		Alternative_Markets("Alternative Markets");

		private final String	stringRepresentation;

		private SubjectArea(String stringRep)
		{
			stringRepresentation = stringRep;
		}

		public String getStringRepresentation()
		{
			return stringRepresentation;
		}

		public static SubjectArea fromString(String subjectAreaStr)
		{
			// Default returned when no label matches.
			SubjectArea subjectArea = SubjectArea.Math_K_6;

			for (SubjectArea area : SubjectArea.values())
			{
				// Matches the display label without regard to case, so "science" gives Science,
				// while "Math" matches nothing and yields Math_K_6.
				if (area.stringRepresentation.equalsIgnoreCase(subjectAreaStr))
				{
					subjectArea = area;
					break;
				}
			}

			return subjectArea;
		}
	}

	public static enum Grade
	{
		PK("PK"), K("K"), G1("1"), G2("2"), G3("3"), G4("4"), G5("5"), G6("6"), G7("7"), G8("8"), G9("9"), G10("10"), G11("11"), G12("12");

		private final String	stringRepresentation;

		private Grade(String stringRep)
		{
			stringRepresentation = stringRep;
		}

		public String getStringRepresentation()
		{
			return stringRepresentation;
		}

		public static Grade fromString(String gradeStr)
		{
			// Default returned when no label matches; null also ends here.
			Grade grade = Grade.PK;

			for (Grade g : Grade.values())
			{
				// Matches on the label, not the constant name: "10" gives G10, but "G10" matches
				// nothing and yields PK.
				if (g.stringRepresentation.equalsIgnoreCase(gradeStr))
				{
					grade = g;
					break;
				}
			}

			return grade;
		}
	}
	
	public static enum Type
	{
		Student,
		Teacher 
	}
	
	public static enum BookState
	{
		New,
		Unavailable,
		Updated,
		Common,
		Deleted,
		UnavailableDepleted,
		UnavailableExpired,
		UnavailableRecalled;

		public static boolean isUnavailable(BookState state)
		{
			// Four states count as unavailable; Deleted does not, and a null state gives false.
			final boolean isUnavailable  = Unavailable.equals(state);
			final boolean isDepleted     = UnavailableDepleted.equals(state);
			final boolean isExpired      = UnavailableExpired.equals(state);
			final boolean isRecalled     = UnavailableRecalled.equals(state);
			return isUnavailable || isDepleted || isExpired || isRecalled;
		}
	}
}
