package com.solrirel.etextbooks2.model.epub3.parse;

/**
 * A dc:creator of the book. A single-word name is kept as the last name with an empty first name.
 */
public class Author {

	private final String firstname;
	private final String lastname;

	public Author(String firstname, String lastname) {
		this.firstname = firstname;
		this.lastname = lastname;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}
}
