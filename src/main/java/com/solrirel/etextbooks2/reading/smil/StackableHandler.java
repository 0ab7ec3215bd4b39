/*
 * SAX handler base that keeps a stack of XmlReadable delegates, the top one receiving nested
 * element events. delegate and popDelegate return null on an empty stack instead of throwing, and
 * all three methods synchronize on the handler.
 */
package com.solrirel.etextbooks2.reading.smil;

import java.util.Stack;

import org.xml.sax.helpers.DefaultHandler;

public class StackableHandler extends DefaultHandler {
	private final Stack<XmlReadable> delegateStack = new Stack<XmlReadable>();
	
	public synchronized XmlReadable delegate() {
		XmlReadable result = null;
		if (!delegateStack.empty()) {
			result = delegateStack.peek();
		}
		return result;
	}
	
	public synchronized void pushDelegate(XmlReadable delegate) {
		delegateStack.push(delegate);
	}
	
	public synchronized XmlReadable popDelegate() {
		XmlReadable result = null;
		if (!delegateStack.isEmpty()) {
			result = delegateStack.pop();
		}
		return result;
	}
}
