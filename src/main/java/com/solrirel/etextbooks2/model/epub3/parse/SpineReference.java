/*
 * Wraps a manifest Resource as a spine entry with a linear flag. The flag defaults to true, and
 * EpubReader clears it when an itemref says linear="no".
 */
package com.solrirel.etextbooks2.model.epub3.parse;

import java.io.Serializable;

public class SpineReference extends ResourceReference implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean linear = true;

	public SpineReference(Resource resource, boolean linear) {
		super(resource);
		this.linear = linear;
	}

	public SpineReference(Resource resource) {
		this(resource, true);
	}
	
	public boolean isLinear() {
		return linear;
	}
	
	public void setLinear(boolean linear) {
		this.linear = linear;
	}
}
