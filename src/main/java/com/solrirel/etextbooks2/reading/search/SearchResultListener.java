/*
 * Engine-to-controller callbacks for a batch of text hits, a stop and an interrupt.
 */
package com.solrirel.etextbooks2.reading.search;

import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;

import java.util.List;

public interface SearchResultListener {
    void searchResultFound(List<TextSearchResult> result);

    void searchStopped();

    void searchInterrupt();
}
