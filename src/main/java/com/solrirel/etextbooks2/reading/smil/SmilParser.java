/*
 * Reads a SMIL document with a SAX parser into a Smil of Par entries. The parser is itself the SAX
 * handler: a par element creates a Par, appends it and pushes a ParLoader as the current delegate,
 * which then receives the start and end tags until the par end pops it. Text and audio tags inside
 * a par fill in its Text and Audio. Each call replaces the shared smil field, so one instance
 * parses one document at a time.
 */
package com.solrirel.etextbooks2.reading.smil;

import com.solrirel.etextbooks2.reading.smil.data.Audio;
import com.solrirel.etextbooks2.reading.smil.data.Par;
import com.solrirel.etextbooks2.reading.smil.data.Smil;
import com.solrirel.etextbooks2.reading.smil.data.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SmilParser extends StackableHandler {

	private Smil smil;

	/**
	 * The stream is closed even when parsing fails; an error while closing is only printed.
	 */
	public Smil parseSmil(File smilFile) throws FileNotFoundException {
		InputStream in = new FileInputStream(smilFile);
		try {
			return parseSmil(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parse errors are printed, not thrown, and the Smil built up to that point is returned,
	 * possibly empty.
	 */
	public Smil parseSmil(InputStream smilInputStream) {
		smil = new Smil(); 
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try{
			// external entities are never resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(smilInputStream, this);
		}catch(ParserConfigurationException e){
			e.printStackTrace();
		}catch(SAXException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return smil;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Elements are matched on qName; tags outside any par, such as the root, find no delegate
		// and are ignored.
		if (qName.equals("par")) {
			Par par = new Par();
			ParLoader parLoader = new ParLoader(par);
			smil.addElement(par);
			// parseElement stores the id and pushes the loader, so the following child tags go to
			// it.
			parLoader.parseElement(localName, qName, attributes, this);
		} else {
			XmlReadable delegate = delegate();
			if (delegate != null) {
				delegate.startElement(localName, qName, attributes, this);
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		XmlReadable delegate = delegate();
		if (delegate != null) {
			delegate.endElement(localName, qName, this);
		}
	}
	
	private static class ParLoader extends StackableHandler implements XmlReadable {

		private final Par par;
		
		public ParLoader(Par par) {
			this.par = par;
		}
		
		@Override
		public void startElement(String localElementName, String qName,
									Attributes attributes,
									StackableHandler parentHandler) {
			// Other child tags are ignored; a second text or audio in the same par replaces the
			// first.
			if (qName.equals("text")) {
				String src = attributes.getValue("src");
				Text t = new Text(src);
				par.setText(t);
			} else if (qName.equals("audio")) {
				String src = attributes.getValue("src");
				float begin = parseTime(attributes.getValue("clipBegin"));
				float end = parseTime(attributes.getValue("clipEnd"));
				Audio a = new Audio(src, begin, end);
				par.setAudio(a);
			}
		}
		
		/**
		 * Accepts "hh:mm:ss.fff" or seconds, plain or with an "s" or "ms" suffix. For example,
		 * "0:01:02.5" gives 62.5. A missing value, or a clock value with other than three parts,
		 * yields 0.
		 */
		private float parseTime(String time) {
			float result = 0;
			if (time == null) {
				return result;
			}
			if (time.contains(":")) {
				String[] parts = time.split(":");
				if (parts.length == 3) {
					int hh = Integer.parseInt(parts[0]);
					int mm = Integer.parseInt(parts[1]);
					float ss = Float.parseFloat(parts[2]);
					result = hh * 3600 + mm * 60 + ss;
				}
			} else if (time.endsWith("ms")) {
				// "ms" is tested before "s" because "500ms" also ends in s; "500ms" gives 0.5 and
				// "2.5s" gives 2.5.
				result = Float.parseFloat(time.substring(0, time.length() - 2)) / 1000;
			} else if (time.endsWith("s")) {
				result = Float.parseFloat(time.substring(0, time.length() - 1));
			} else {
				result = Float.parseFloat(time);
			}
			return result;
		}

		@Override
		public void endElement(String localElementName, String qName, StackableHandler parentHandler) {
			// Only the par end pops the loader; the end tags of text and audio leave it in place.
			if (qName.equalsIgnoreCase("par")) {
				parentHandler.popDelegate();
			}
		}

		@Override
		public void parseElement(String localElementName, String qName,
				Attributes attributes, StackableHandler parentHandler) {
			// id is null when the attribute is absent.
			String id = attributes.getValue("id");
			par.setId(id);
			parentHandler.pushDelegate(this);
		}
	}
}
