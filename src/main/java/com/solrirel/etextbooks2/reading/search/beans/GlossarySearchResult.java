/*
 * Glossary hit that carries only its text; the base writeToParcel parcels it and CREATOR rebuilds
 * it from a single string.
 */
package com.solrirel.etextbooks2.reading.search.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class GlossarySearchResult extends SearchResult {

    public GlossarySearchResult(String text) {
        super(text);
    }

    /**
     * Reads exactly one string, so this only lines up if the base writeToParcel writes the text as
     * its first value.
     */
    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public GlossarySearchResult createFromParcel(Parcel in) {
            String text = in.readString();
            return new GlossarySearchResult(text);
        }

        public GlossarySearchResult[] newArray(int size) {
            return new GlossarySearchResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }
}
