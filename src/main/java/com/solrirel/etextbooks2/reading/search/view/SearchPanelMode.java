/*
 * Lists the search panel's five display states, each with a fixed int code so the state can be
 * saved in a Bundle; getMode(int) maps a code back and returns null for any code outside 0 to 4.
 */
package com.solrirel.etextbooks2.reading.search.view;

/**
 * Enum for search panel mode.
 */
public enum SearchPanelMode {
    PREPARE_TO_SEARCH(0), SEARCHING_IN_PROGRESS(1), SEARCH_INTERRUPTED(2), RESULTS_ARE_FOUND(3), NO_RESULTS(4);

    private int mode;

    SearchPanelMode(int mode) {
        this.mode = mode;
    }

    public int getInt() {
        return mode;
    }

    public static SearchPanelMode getMode(int mode) {
        switch (mode) {
        case 0:
            return PREPARE_TO_SEARCH;
        case 1:
            return SEARCHING_IN_PROGRESS;
        case 2:
            return SEARCH_INTERRUPTED;
        case 3:
            return RESULTS_ARE_FOUND;
        case 4:
            return NO_RESULTS;
        }

        return null;
    }
}
