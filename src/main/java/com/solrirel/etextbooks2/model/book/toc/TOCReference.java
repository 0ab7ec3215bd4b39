package com.solrirel.etextbooks2.model.book.toc;

import java.io.Serializable;

/**
 * Represents an item in the Table of Contents
 */
public class TOCReference implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private final String title;
	/**
	 * Depth is the only mutable field, so an entry's title and pointer stay fixed while its level
	 * can change.
	 */
	private int depth;
	private final String pointer;

	public TOCReference(String title, int depth, String pointer) {
		this.title = title;
		this.depth = depth;
		this.pointer = pointer;
	}

	/**
	 * The "depth" of a Table of Contents item is how deep in the index hierarchy
	 * this item is.
	 * 
	 * @return "the depth" of a Table of Contents item
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * A pointer to a specific part/anchor/page etc in the referenced document.
	 * 
	 * @return a pointer to a specific part/anchor/page etc in the referenced
	 *         document
	 */
	public String getPointer() {
		return pointer;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * No range check is made, so negative depths or skipped levels are stored as given.
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	@Override
	public String toString() {
		return "TOCReference [title=" + title + ", depth=" + depth
				+ ", pointer=" + pointer + "]";
	}
}
