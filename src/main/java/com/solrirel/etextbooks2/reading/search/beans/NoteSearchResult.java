/*
 * Note hit that carries the note's page and date along with its text; SearchBarController hands
 * these lists to the adapter with setNoteEntries. Parcelling writes the base fields, then the
 * page, then the date as epoch milliseconds, and CREATOR reads them back in that order.
 */
package com.solrirel.etextbooks2.reading.search.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class NoteSearchResult extends SearchResult {

    private int page;
    private Date date;

    public NoteSearchResult(int page, String text, Date date) {
        super(text);
        this.page = page;
        this.date = date;
    }

    public int getPage() {
        return page;
    }

    public Date getDate() {
        return date;
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public NoteSearchResult createFromParcel(Parcel in) {
            String text = in.readString();
            int page = in.readInt();
            Date date = new Date(in.readLong());
            return new NoteSearchResult(page, text, date);
        }

        public NoteSearchResult[] newArray(int size) {
            return new NoteSearchResult[size];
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
        // getTime is called on date, so a note needs a non-null date to be parcelled;
        // createFromParcel turns the long back into a Date.
        out.writeLong(date.getTime());
    }
}
