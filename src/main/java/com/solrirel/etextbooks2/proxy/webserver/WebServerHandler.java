/*
 * Serves requests: accept decides which URLs are taken, and handle writes their content to a
 * stream.
 */
package com.solrirel.etextbooks2.proxy.webserver;

import java.io.OutputStream;

public interface WebServerHandler {
	void handle(String url, OutputStream out);
	boolean accept(String url);
}
