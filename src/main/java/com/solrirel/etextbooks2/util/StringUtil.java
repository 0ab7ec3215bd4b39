package com.solrirel.etextbooks2.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers. The bold and line break helpers build markup for Html.fromHtml.
 */
public final class StringUtil {

    private static final String BOLD_OPEN = "<b>";
    private static final String BOLD_CLOSE = "</b>";
    private static final String LINE_BREAK = "<br/>";
    private static final Pattern TRAILING_CLOSING_TAGS = Pattern.compile("(\\s*</[^<>]+>)*$");

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return Extensions.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return Extensions.isNotEmpty(text);
    }

    /**
     * Null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String text) {
        return Extensions.isEmptyOrWhitespace(text);
    }

    public static boolean isNotBlank(String text) {
        return Extensions.isNotEmptyOrWhitespace(text);
    }

    /**
     * Two nulls are equal; null and "" are not.
     */
    public static boolean equals(String text1, String text2) {
        return text1 == null ? text2 == null : text1.equals(text2);
    }

    public static String nullIfEmpty(String text) {
        return isEmpty(text) ? null : text;
    }

    /**
     * The part before the first separator, or the whole text when there is none: "a.xhtml#b"
     * with '#' gives "a.xhtml".
     */
    public static String substringBefore(String text, char separator) {
        if (isEmpty(text)) {
            return text;
        }
        int index = text.indexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * The part after the first separator, or "" when there is none: "a.xhtml#b" with '#' gives
     * "b".
     */
    public static String substringAfter(String text, char separator) {
        if (isEmpty(text)) {
            return text;
        }
        int index = text.indexOf(separator);
        return index < 0 ? "" : text.substring(index + 1);
    }

    /**
     * The part before the last separator, or the whole text when there is none: "/a/b.zip" with
     * '.' gives "/a/b".
     */
    public static String substringBeforeLast(String text, char separator) {
        if (isEmpty(text)) {
            return text;
        }
        int index = text.lastIndexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * "BUNDLE1.zip" gives "BUNDLE1"; a name with no '.' is returned as it is.
     */
    public static String getNameWithoutExtention(String fileName) {
        return substringBeforeLast(fileName, '.');
    }

    /**
     * Bundle codes are compared in lower case, so "BUNDLE1.zip" gives "bundle1".
     */
    public static String getBundleCodeFromFileName(String fileName) {
        String name = getNameWithoutExtention(fileName);
        return name == null ? null : name.toLowerCase(Locale.ENGLISH);
    }

    public static Set<String> toLowerCase(Set<String> texts) {
        Set<String> result = new HashSet<String>();
        if (texts != null) {
            for (String text : texts) {
                result.add(text == null ? null : text.toLowerCase(Locale.ENGLISH));
            }
        }
        return result;
    }

    /**
     * Adds a '.' unless the trimmed text already ends with '.', '!' or '?'. In HTML such as
     * "&lt;p&gt;Text&lt;/p&gt;" the dot goes before the trailing closing tags. Empty text is
     * returned as it is.
     */
    public static String addSentenceEndingDot(String text) {
        if (isBlank(text)) {
            return text;
        }
        String result = text.trim();
        Matcher closingTags = TRAILING_CLOSING_TAGS.matcher(result);
        closingTags.find();
        int end = closingTags.start();
        char last = end > 0 ? result.charAt(end - 1) : '.';
        if (last != '.' && last != '!' && last != '?') {
            result = result.substring(0, end) + "." + result.substring(end);
        }
        return result;
    }

    /**
     * Upper-cases the first character only: "photosynthesis" gives "Photosynthesis".
     */
    public static String getWordCapitalized(String word) {
        if (isEmpty(word)) {
            return word;
        }
        return word.substring(0, 1).toUpperCase(Locale.ENGLISH) + word.substring(1);
    }

    /**
     * Turns every run of whitespace, line breaks included, into one space, so a text node becomes
     * one vocabulary line. Leading and trailing spaces stay.
     */
    public static String normalizeString(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\s+", " ");
    }

    /**
     * Wraps every case-insensitive occurrence of query in bold tags, keeping the text's own case.
     */
    public static String addBoldTagsToWord(String query, String text) {
        if (isEmpty(query) || isEmpty(text)) {
            return text;
        }
        Matcher matcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text);
        return matcher.replaceAll(Matcher.quoteReplacement(BOLD_OPEN) + "$0" + Matcher.quoteReplacement(BOLD_CLOSE));
    }

    /**
     * Wraps the length characters starting at position in bold tags. A range outside the text
     * throws StringIndexOutOfBoundsException.
     */
    public static String addBoldWordToContext(String context, int position, int length) {
        return context.substring(0, position) + BOLD_OPEN + context.substring(position, position + length)
                + BOLD_CLOSE + context.substring(position + length);
    }

    /**
     * Line breaks ("\r\n", "\n" or "\r") become HTML breaks, which Html.fromHtml keeps.
     */
    public static String replaceNewCarret(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\r\n|\n|\r", LINE_BREAK);
    }
}
