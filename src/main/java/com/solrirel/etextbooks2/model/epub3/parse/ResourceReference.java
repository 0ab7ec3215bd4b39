package com.solrirel.etextbooks2.model.epub3.parse;

/**
 * A reference to a manifest resource, such as a spine item.
 */
public class ResourceReference {

	protected Resource resource;

	public ResourceReference(Resource resource) {
		this.resource = resource;
	}

	public Resource getResource() {
		return resource;
	}
}
