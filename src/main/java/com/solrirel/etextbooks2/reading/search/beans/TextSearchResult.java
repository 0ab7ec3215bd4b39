/*
 * Immutable hit from the page-text search. Its text, position and length come from the
 * QueryContext that searchNext builds for each match, and page is the columnText index where the
 * match was found. Parcelling appends the three ints after the base fields.
 */
package com.solrirel.etextbooks2.reading.search.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class TextSearchResult extends SearchResult {

    private final int page;
    private final int searchQueryPosition;
    private final int searchQueryLength;

    public TextSearchResult(int page, String text, int searchQueryPosition, int searchQueryLength) {
        super(text);
        this.page = page;
        this.searchQueryPosition = searchQueryPosition;
        this.searchQueryLength = searchQueryLength;
    }

    public int getPage() {
        return page;
    }

    public int getSearchQueryPosition() {
        return searchQueryPosition;
    }

    public int getSearchQueryLength() {
        return searchQueryLength;
    }

    /**
     * Reads text, page, position and length in the same order that writeToParcel writes them;
     * changing one side without the other misreads every field that follows.
     */
    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public TextSearchResult createFromParcel(Parcel in) {
            String text = in.readString();
            int page = in.readInt();
            int searchQueryPosition = in.readInt();
            int searchQueryLength = in.readInt();
            return new TextSearchResult(page, text, searchQueryPosition, searchQueryLength);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(page);
        out.writeInt(searchQueryPosition);
        out.writeInt(searchQueryLength);
    }
}
