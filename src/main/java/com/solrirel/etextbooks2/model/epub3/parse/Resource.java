package com.solrirel.etextbooks2.model.epub3.parse;

/**
 * A manifest item. id, href, mediaOverlayId and properties are fixed at construction; the other
 * fields start null (or 0) and are set later, e.g. printedPageHref while the book is read.
 */
public class Resource {

	private String name;

	private String cfi;
	private String characterOffset;

	private String[] bookmarks;

	/**
	 * Package-private, so classes in this package can change it without going through the setter.
	 */
	int offsetMultiplier;

	private String printedPageHref;

	private final String id;
	private final String href;
	private final String mediaOverlayId;
	private final String properties;

	/**
	 * The manifest parser passes DOM attribute values here, so an attribute missing from the item
	 * arrives as an empty string, not null.
	 */
	public Resource(String id, String href, String mediaOverlayId, String properties) {
		this.id = id;
		this.href = href;
		this.mediaOverlayId = mediaOverlayId;
		this.properties = properties;
	}

	/**
	 * get name of this resource.
	 */
	public String getName() {
		return name;
	}

	/**
	 * set name of this resource.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * get CFI of this resource.
	 */
	public String getCfi() {
		return cfi;
	}

	/**
	 * set CFI of this resource.
	 * 
	 * @param cfi
	 */
	public void setCfi(String cfi) {
		this.cfi = cfi;
	}

	/**
	 * get character offset of this resource.
	 */
	public String getCharacterOffset() {
		return characterOffset;
	}

	/**
	 * set character offset of this resource.
	 * 
	 * @param characterOffset
	 */
	public void setCharacterOffset(String characterOffset) {
		this.characterOffset = characterOffset;
	}

	/**
	 * get all bookmarks from this resource.
	 */
	public String[] getBookmarks() {
		// Returns the stored array itself, not a copy, so changes made by the caller show up in
		// this resource.
		return bookmarks;
	}

	/**
	 * set bookmarks of this resource.
	 * 
	 * @param bookmarks
	 */
	public void setBookmarks(String[] bookmarks) {
		this.bookmarks = bookmarks;
	}

	public void setOffsetMultiplier(int offsetMultiplier) {
		this.offsetMultiplier = offsetMultiplier;
	}

	public int getOffsetMultiplier() {
		return offsetMultiplier;
	}

	public String getId() {
		return id;
	}

	public String getHref() {
		return href;
	}

	public String getMediaOverlayId() {
		return mediaOverlayId;
	}

	public String getProperties() {
		return properties;
	}

	/**
	 * Holds the title of the first span with epub:type "pagebreak" in this resource's file; it
	 * stays null when no such span exists.
	 */
	public void setPrintedPageHref(String printedPageHref) {
		this.printedPageHref = printedPageHref;
	}

	public String getPrintedPageHref() {
		return printedPageHref;
	}

	@Override
	public String toString() {
		// Lists only id and href; the manifest log line uses it.
		return "id: " + id + " | href: " + href + " | ";
	}

}
