/*
 * Callbacks for a delegate of a StackableHandler: SmilParser calls parseElement on the opening
 * tag, then startElement and endElement while it is on top.
 */
package com.solrirel.etextbooks2.reading.smil;

import org.xml.sax.Attributes;

public interface XmlReadable {
	public void parseElement(String localElementName, String qName, Attributes attributes, StackableHandler parentHandler);
	public void startElement(String localElementName, String qName, Attributes attributes, StackableHandler parentHandler);
	public void endElement(String localElementName, String qName, StackableHandler parentHandler);
}
