/*
 * Ordered list of pars in document order with index access and count; getElements returns the live
 * list, not a copy. smilPath is only stored and returned.
 */
package com.solrirel.etextbooks2.reading.smil.data;

import java.util.ArrayList;
import java.util.List;

public class Smil {
	private final List<Par> elements = new ArrayList<Par>();
	private String smilPath;
	
	public void addElement(Par par) {
		elements.add(par);
	}

	public List<Par> getElements() {
		return elements;
	}
	
	public Par getPar(int index) {
		return elements.get(index);
	}
	
	public int count() {
		return elements.size();
	}

	public void setSmilPath(String smilPath) {
		this.smilPath = smilPath;
	}

	public String getSmilPath() {
		return this.smilPath;
	}
}
