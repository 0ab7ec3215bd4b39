package com.solrirel.etextbooks2.reading.search.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the search hits: the text shown for the hit. Subclasses write their own fields after
 * the text, and their CREATORs read the text first.
 */
public abstract class SearchResult implements Parcelable {

    private final String text;

    protected SearchResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
    }
}
