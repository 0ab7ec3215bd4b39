/*
 * Classifies URLs as internal or external links and wraps a URL into another string form.
 */
package com.solrirel.etextbooks2.proxy.webserver;

public interface UrlProcessor {
	public boolean isInternalLink(String url);
	public boolean isExternalLink(String url);
	public String wrap(String url);
}
