/*
 * A value object that carries the outcome of one content update: three flags fixed at construction
 * plus an optional count of new books, which the update service reads to decide which listener
 * callbacks to fire.
 */
package com.solrirel.etextbooks2.downloadCenter;

class ContentUpdateResult {
    private final boolean newBooksWasAdded;
    private final boolean booksUnitsWasUpdated;
    private final boolean booksStateUpdated;
    /**
     * Stays 0 when the three-argument constructor is used, as the enterprise package task does, so
     * listeners then get a count of 0.
     */
    private int mNewBooksCount = 0;

    public ContentUpdateResult(boolean newBooksWasAdded,
                               boolean booksUnitsWasUpdated,
                               boolean booksStateUpdated) {
        this.newBooksWasAdded = newBooksWasAdded;
        this.booksUnitsWasUpdated = booksUnitsWasUpdated;
        this.booksStateUpdated = booksStateUpdated;
    }

    public ContentUpdateResult(boolean newBooksWasAdded,
                               boolean booksUnitsWasUpdated,
                               boolean booksStateUpdated,
                               int newBooksCount) {
        this(newBooksWasAdded,booksUnitsWasUpdated,booksStateUpdated);
        mNewBooksCount = newBooksCount;
    }

    public boolean newBooksWasAdded() {
        return newBooksWasAdded;
    }

    public boolean booksUnitsWasUpdated() {
        return booksUnitsWasUpdated;
    }

    public boolean booksStateUpdated() {
        return booksStateUpdated;
    }

    public int getNewBooksCount() {
        return mNewBooksCount;
    }
}
