/*
 * Mutable holder of a context string with a query position and length;
 * Epub2SearchEngine.searchNext gets one from getContext for each match and copies its three values
 * into a TextSearchResult.
 */
package com.solrirel.etextbooks2.reading.search.beans;

public class QueryContext {

	private String context;
	private int queryPosition;
	private int queryLength;

	/**
	 * Leaves context null, so toString also returns null until setContext is called.
	 */
	public QueryContext() {
	}

	public QueryContext(String context, int queryPosition, int queryLength) {
		this.context = context;
		this.queryPosition = queryPosition;
		this.queryLength = queryLength;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public int getQueryPosition() {
		return queryPosition;
	}

	public void setQueryPosition(int queryPosition) {
		this.queryPosition = queryPosition;
	}

	public int getQueryLength() {
		return queryLength;
	}

	public void setQueryLength(int queryLength) {
		this.queryLength = queryLength;
	}

	@Override
	public String toString() {
		return context;
	}
}
