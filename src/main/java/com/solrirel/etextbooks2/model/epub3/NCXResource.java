/*
 * Holds the top-level table-of-contents entries read from an NCX file.
 */
package com.solrirel.etextbooks2.model.epub3;

import java.util.ArrayList;
import java.util.List;

public class NCXResource {
	
	private List<EpubTOCReference> references;
	
	public NCXResource()
	{
		references = new ArrayList<EpubTOCReference>();
	}
	
	public NCXResource(List<EpubTOCReference> references)
	{
		this.references = references;
	}
	
	public void addTocReference(EpubTOCReference tocReference)
	{
		checkReferences();
		references.add(tocReference);
	}

	public List<EpubTOCReference> getReferences()
	{
		checkReferences();
		return references;
	}

    /**
     * Replaces a null list, e.g. one passed to the list constructor, with an empty one, so adding
     * and reading never see null.
     */
    private void checkReferences() {
        if (references == null) {
		    references = new ArrayList<EpubTOCReference>();
	    }
    }
}
