/*
 * One audio clip of a par: its source reference and the clip's start and end in seconds, as parsed
 * by SmilParser.
 */
package com.solrirel.etextbooks2.reading.smil.data;

public class Audio {
	private String src;
	private float clipBegin;
	private float clipEnd;
	
	public Audio(String src, float clipBegin, float clipEnd) {
		this.clipBegin = clipBegin;
		this.clipEnd = clipEnd;
		this.src = src;
	}

	public float getClipBegin() {
		return clipBegin;
	}

	public float getClipEnd() {
		return clipEnd;
	}
	
	public String getSrc() {
		return src;
	}

}
