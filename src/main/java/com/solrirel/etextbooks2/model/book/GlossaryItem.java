/*
 * Serializable glossary entry for one term, holding its definition, paths to an audio file and an
 * image, and an extension string; only the definition can change after construction.
 */
package com.solrirel.etextbooks2.model.book;

import java.io.Serializable;

public class GlossaryItem implements Serializable
{
	private static final long	serialVersionUID	= -7068806821134241454L;

	private final String		term;
	private String				definition;

	private final String		pathToAudio;
	private final String		pathToImage;
	private final String		extension;

	public GlossaryItem(String term, String definition, String pathToAudio, String pathToImage, String extension)
	{
		this.term = term;
		this.definition = definition;

		this.pathToAudio = pathToAudio;
		this.pathToImage = pathToImage;
		this.extension = extension;
	}

	public String getTerm()
	{
		return term;
	}

	public String getDefinition()
	{
		return definition;
	}

	public void setDefinition(String mDefinition)
	{
		this.definition = mDefinition;
	}

	public String getPathToAudio()
	{
		return pathToAudio;
	}

	public String getPathToImage()
	{
		return pathToImage;
	}

	public String getExtension()
	{
		return extension;
	}
}
