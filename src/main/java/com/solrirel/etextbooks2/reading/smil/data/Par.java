package com.solrirel.etextbooks2.reading.smil.data;

/**
 * One par of a SMIL document: its id, the text fragment it marks and the audio clip played with
 * it. Either part may be null when the par has none.
 */
public class Par {
	private String id;
	private Text text;
	private Audio audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Text getText() {
		return text;
	}

	public void setText(Text text) {
		this.text = text;
	}

	public Audio getAudio() {
		return audio;
	}

	public void setAudio(Audio audio) {
		this.audio = audio;
	}
}
