/*
 * Tells highlight operations whether text highlighting is currently switched on.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

public interface HighlightStateProvider {
	boolean isTextHighlightEnabled();
}
