/*
 * Cuts a short snippet of text around a search hit and returns it with the hit position rebased to
 * the snippet. getFoundedWordContext takes a window that starts 15 characters before the hit and
 * is 70 characters long, clamps it to the text, and drops partial words at any edge that was
 * actually cut. getContextAroundWord calls it and keeps the snippet only when the rebased position
 * falls inside it. It prefixes "..." when the snippet seems to start mid-sentence.
 */
package com.solrirel.etextbooks2.reading.search.engine;

import com.solrirel.etextbooks2.reading.search.beans.QueryContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultFormatter {
    public static final int CONTENT_SIZE_BEFORE_FOUNDED_WORD = 15;
    public static final int ALL_CONTENT_SIZE_AROUND_FOUNDED_WORD = 70;
    /**
     *	Pattern for any non-word character.
     */
    private static final Pattern NOT_WORD_PATTERN = Pattern.compile("[\\W]");

    public static QueryContext getContextAroundWord(QueryContext content) {
        QueryContext truncatedContext = getFoundedWordContext(content);
        String sentence = truncatedContext.getContext();
        if (isFoundedWordInThisSentence(sentence, truncatedContext.getQueryPosition())) {
            // Subtracting the snippet start back out gives the snippet-relative position, the same
            // value truncatedContext already holds.
            int startSentenceIndex = content.getQueryPosition() - truncatedContext.getQueryPosition();
            int queryPosition = content.getQueryPosition() - startSentenceIndex;
            if (isTruncatedSentence(sentence)) {
                // The three prepended dots push the hit three characters right, so the position is
                // shifted by 3 to keep it on the word.
                content = new QueryContext(String.format("...%s", sentence), queryPosition + 3, content.getQueryLength());
            } else {
                content = new QueryContext(sentence, queryPosition, content.getQueryLength());
            }
        }
        return content;
    }

    private static boolean isTruncatedSentence(String sentence) {
        char firstChar = sentence.charAt(0);
        // A snippet that starts with an uppercase letter, a double quote or character 65533 is
        // treated as a sentence start; anything else counts as cut.
        return !(firstChar >= 'A' && firstChar <= 'Z') && firstChar != '"' && firstChar != (char) 65533;
    }

    private static boolean isFoundedWordInThisSentence(String sentence, int foundedWordPosition) {
        // Equality with the length is accepted, so a hit ending exactly at the snippet end still
        // counts.
        return foundedWordPosition >= 0 && foundedWordPosition <= sentence.length();
    }

    public static QueryContext getFoundedWordContext(QueryContext content) {
        boolean trancateFirstWord = true;
        boolean trancateLastWord = true;

        int truncatedContextStartPosition = content.getQueryPosition() - CONTENT_SIZE_BEFORE_FOUNDED_WORD;
        if (truncatedContextStartPosition < 0) {
            truncatedContextStartPosition = 0;
            trancateFirstWord = false;
        }
        int truncatedContextEndPosition = truncatedContextStartPosition + ALL_CONTENT_SIZE_AROUND_FOUNDED_WORD;

        // Reaching or passing the text end clamps the window to the end, and the tail is then left
        // untrimmed.
        if (truncatedContextEndPosition > content.getContext().length() - 1) {
            truncatedContextEndPosition = content.getContext().length();
            trancateLastWord = false;
        }
        String truncatedContext = content.getContext().substring(truncatedContextStartPosition, truncatedContextEndPosition);
        Matcher matcher = NOT_WORD_PATTERN.matcher(truncatedContext);
        int firstWhitespaceCharacter = 0;
        int lastWhitespaceCharacter = truncatedContext.length();

        // The snippet starts at the first non-word character, and that delimiter is kept, so a
        // leading partial word is dropped.
        if (trancateFirstWord && matcher.find()) {
            firstWhitespaceCharacter = matcher.start();
        }

        if (trancateLastWord) {
            // The same matcher continues after the first match, and end() keeps the last
            // delimiter, so only a trailing partial word is dropped.
            while (matcher.find()) {
                lastWhitespaceCharacter = matcher.end();
            }
        }

        // Example: hit at 40, window start 25, first delimiter at 3 gives a snippet position of 40
        // - 25 - 3 = 12.
        return new QueryContext(truncatedContext.substring(firstWhitespaceCharacter, lastWhitespaceCharacter), content.getQueryPosition() - truncatedContextStartPosition - firstWhitespaceCharacter, content.getQueryLength());
    }
}
