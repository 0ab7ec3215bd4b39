/*
 * Callbacks for following external and internal links and reporting the current page number.
 */
package com.solrirel.etextbooks2.reading.rendering;

import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;

public interface LinkHandler {
	void handleExternalLink(String url);
	void handleInternalLink(String url) throws HrefNotFoundException;
	void setCurrentPageNumber(int pageNumber);
}
