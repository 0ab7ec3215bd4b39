/*
 * Callbacks the search panel uses to start a query or to stop the running search.
 */
package com.solrirel.etextbooks2.reading.search;

public interface SearchListener {
    void onSearchStarted(String query);

    void onSearchStop();
}
