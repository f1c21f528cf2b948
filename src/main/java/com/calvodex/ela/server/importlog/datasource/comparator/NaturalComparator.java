/*
 * Compares two strings chunk by chunk, where a chunk is a maximal run of digits or of non-digits.
 * Digit runs lose their leading zeros and are compared first by length, then character by
 * character, so no parsing takes place and any length of number works. Text runs are compared with
 * the locale's collator. The first differing chunk decides. If every chunk matches, the string
 * with fewer characters left sorts first.
 */
package com.calvodex.ela.server.importlog.datasource.comparator;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders file names as a person would: runs of digits compare by their numeric value, so
 * "log2" comes before "log10"; other text compares with the collator of the locale.
 */
public class NaturalComparator implements Comparator<String> {

    private final Collator collator;

    public NaturalComparator(Locale locale) {
        // A null locale falls back to the JVM default locale.
        this.collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
    }

    @Override
    public int compare(String first, String second) {
        int i = 0;
        int j = 0;
        while (i < first.length() && j < second.length()) {
            char a = first.charAt(i);
            char b = second.charAt(j);
            // Only a digit run is compared with a digit run. If just one side starts with a digit,
            // endOfText gives that side an empty chunk, and the collator puts "" first, so "5a"
            // sorts before "a5".
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int endA = endOfDigits(first, i);
                int endB = endOfDigits(second, j);
                String numberA = stripZeros(first.substring(i, endA));
                String numberB = stripZeros(second.substring(j, endB));
                // With leading zeros gone, the longer number is the larger one: "10" against "2"
                // returns 2 - 1 = 1. "007" and "7" both become "7" and count as equal.
                if (numberA.length() != numberB.length()) {
                    return numberA.length() - numberB.length();
                }
                int result = numberA.compareTo(numberB);
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            } else {
                int endA = endOfText(first, i);
                int endB = endOfText(second, j);
                int result = collator.compare(first.substring(i, endA), second.substring(j, endB));
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            }
        }
        // When one string runs out, the shorter remainder sorts first: "log" against "log2" gives
        // 0 - 1 = -1. Strings whose chunks match fully, such as "a007" and "a7", return 0.
        return (first.length() - i) - (second.length() - j);
    }

    private static int endOfDigits(String text, int start) {
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int endOfText(String text, int start) {
        int end = start;
        while (end < text.length() && !Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripZeros(String digits) {
        int index = 0;
        // Stops one short of the end so an all-zero run keeps one digit, e.g. "000" becomes "0".
        while (index < digits.length() - 1 && digits.charAt(index) == '0') {
            index++;
        }
        return digits.substring(index);
    }
}
