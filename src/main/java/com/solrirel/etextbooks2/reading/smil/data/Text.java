/*
 * Text reference of a par, which the highlighters turn into an element id.
 */
package com.solrirel.etextbooks2.reading.smil.data;

public class Text {
	private final String src;

	public Text(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
}
