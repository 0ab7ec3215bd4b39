package com.solrirel.etextbooks2.model.pdf;

import android.util.Pair;

/**
 * Controller class for managing the text range of a PDF text selection
 * <p>
 * The left handle and right handle text indices should always be within the bounds of the maximum character count of a whole PDF page's content.
 * Although not checked, a negative index means an inappropriate reading to the text index. Additionally, for most of the methods provided, the
 * initial state refers to -1 and as such would denote that the text range hasn't been set yet.
 * <p>
 * This controller has no knowledge of what page is currently visible.
 */
public class PDFTextRangeManager {
    /**
     * -1 marks a handle as unset. The range counts as set only when neither handle is -1.
     */
    private int leftHandleTextIndex;
    private int rightHandleTextIndex;

    /**
     * Creates a manager with both handle indices unset (-1).
     */
    public PDFTextRangeManager() {
        leftHandleTextIndex = -1;
        rightHandleTextIndex = -1;
    }

    /**
     * Returns the Left Handle Text Index
     *
     * @return leftHandleTextIndex
     */
    public int getLeftHandleTextIndex() {
        return leftHandleTextIndex;
    }

    /**
     * Returns the Right Handle Text Index
     *
     * @return rightHandleTextIndex
     */
    public int getRightHandleTextIndex() {
        return rightHandleTextIndex;
    }

    /**
     * Sets the initial text range for a word object, if no range is set yet
     * @param word Word start index and count
     */
    protected void initializeTextRange(Pair<Integer, Integer> word) {
        // Only the first word takes effect; later calls are ignored until clearIndex. Example:
        // word (4,3) gives left 4 and right 6.
        if (!isTextRangeSet()) {
            leftHandleTextIndex = word.first;
            rightHandleTextIndex = leftHandleTextIndex + word.second - 1;
        }
    }

    /**
     * Modifies the text index of one of the two handles
     * <p>
     * Note that the right and left handle text indices can be negative if the text range isn't set
     *
     * @param textIndex Index to be placed in left or right handle
     * @param isLeftHandle Flag to determine which index to update
     */
    protected void updateTextRange(int textIndex, boolean isLeftHandle) {
        if (isLeftHandle) {
            leftHandleTextIndex = textIndex;
        } else if (!isLeftHandle) {
            rightHandleTextIndex = textIndex;
        }
    }

    /**
     * Returns the starting index of the text range
     *
     * @return the minimum of the two text indices
     */
    public int getStartingIndex() {
        // The handles may cross. Example: left 12 and right 5 give start 5 and count 8.
        return Math.min(leftHandleTextIndex, rightHandleTextIndex);
    }

    /**
     * Returns the number of characters in the text range
     *
     * @return the distance between the two text indices plus one
     */
    public int getCount() {
        // With both handles unset this returns 1 and getStartingIndex returns -1, so check
        // isTextRangeSet first.
        return Math.abs(leftHandleTextIndex - rightHandleTextIndex) + 1;
    }

    /**
     * Clears the current text indices
     * <p>
     * Used to reset state.
     */
    protected void clearIndex() {
        leftHandleTextIndex = -1;
        rightHandleTextIndex = -1;
    }

    /**
     * Checks if the text range of this text selection has been set
     * @return True if the text range has been set, otherwise false
     */
    protected boolean isTextRangeSet() {
        // If only one handle is set, the range still counts as unset.
        return (leftHandleTextIndex != -1 && rightHandleTextIndex != -1);
    }


}
