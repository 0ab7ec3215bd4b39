package com.solrirel.etextbooks2.model.epub3.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The OPF metadata the app reads. The lists keep document order and are filled through the
 * getters. Other meta values are keyed by a QName holding the property or name as its local part
 * only, e.g. new QName("media:active-class").
 */
public class Metadata {

	private final List<String> titles = new ArrayList<String>();
	private final List<Author> authors = new ArrayList<Author>();
	private final List<String> publishers = new ArrayList<String>();
	private final Map<QName, String> otherProperties = new HashMap<QName, String>();
	private String coverImageId;

	public List<String> getTitles() {
		return titles;
	}

	public List<Author> getAuthors() {
		return authors;
	}

	public List<String> getPublishers() {
		return publishers;
	}

	/**
	 * The manifest id of the cover image, or null when the book names none.
	 */
	public String getCoverImageId() {
		return coverImageId;
	}

	public void setCoverImageId(String coverImageId) {
		this.coverImageId = coverImageId;
	}

	public Map<QName, String> getOtherProperties() {
		return otherProperties;
	}
}
