package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternConstant;

import java.util.HashMap;

/**
 * This class represent the validator type. Ex: Special character, number, date, range, etc.... This abstract class
 *         will define the how many characters validator can validate, number of optional characters that can be ignored,
 *         etc....And also validate the text(validate character and length). Every character validator will identify
 *         typically by the intersection characters. Rank attribute will hold this intersection characters value. Validator
 *         will use noOfChar, noOfOptionalChar attributes to validate the given text. All sub class must implement validateChar()method.
 */
public abstract class CharValidator {


    /**
     * This is the mandatory length. validate also accepts up to noOfOptionalChar extra characters.
     */
    private int noOfChar;
    private int noOfOptionalChar;
    private boolean isOptional = Boolean.FALSE;
    /**
     * Stays Integer.MAX_VALUE unless a subclass sets a rank.
     */
    private int rank = Integer.MAX_VALUE;


    // this abstract class will set number of char checks and optional char check property
    protected CharValidator(HashMap<String, Object> values) {
        // All three keys must be present, because unboxing a missing value throws
        // NullPointerException.
        this.noOfChar = (Integer) values.get(CustomPatternConstant.NO_OF_CHARS);
        this.noOfOptionalChar = (Integer) values.get(CustomPatternConstant.NO_OF_OPTIONAL_CHARS);
        this.isOptional = (Boolean) values.get(CustomPatternConstant.IS_OPTIONAL);
    }

    public int getNoOfChar() {
        return noOfChar;
    }

    public void setNoOfChar(int noOfChar) {
        this.noOfChar = noOfChar;
    }

    public int getNoOfOptionalChar() {
        return noOfOptionalChar;
    }

    public void setNoOfOptionalChar(int noOfOptionalChar) {
        this.noOfOptionalChar = noOfOptionalChar;
    }

    public boolean isOptional() {
        return isOptional;
    }

    public void setOptional(boolean isOptional) {
        this.isOptional = isOptional;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * This method should implement for character validation.
     *
     * @param ch
     *
     * @return boolean value
     */
    public abstract boolean validateChar(char ch);

    /**
     * This method validates the text length. The length must be at least the number of characters and at most the
     * number of characters plus the number of optional characters.
     *
     * @param arr
     * @param startIndex
     * @param endIndex
     *
     * @return
     */
    public boolean validate(final char[] arr, final int startIndex, final int endIndex) {
        // endIndex is exclusive. With noOfChar 3 and noOfOptionalChar 2, lengths 3 to 5 pass.
        int len = endIndex - startIndex;
        if ((len >= getNoOfChar())
                && len <= (getNoOfChar() + getNoOfOptionalChar())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * This method return the character validation end index using number of character value.This number occurrence of characters
     * represents the next validator end index. Returns -1 if the fixed length exceeds the array end index.
     *
     * @param arr
     *
     * @param startIndex
     *
     * @param arrEndIndex
     *
     * @return
     */
    public int getEndIndex(final char[] arr, final int startIndex, final int arrEndIndex) {
        // Scanning starts at startIndex + 1, so the character at startIndex is not checked here,
        // and only mandatory characters are scanned. With startIndex 5 and noOfChar 4, indexes 6
        // to 8 are checked and 9 is returned if all pass. Otherwise the first failing index is
        // returned.
        int end = startIndex + 1;
        int fixedLen = startIndex + getNoOfChar();
        if (fixedLen > arrEndIndex) {
            return -1;
        }
        while (end < fixedLen) {
            if (!validateChar(arr[end])) {
                break;
            }
            end++;
        }
        return end;
    }

    /**
     * This method return the character validation start index using number of character value.This number occurrence of characters
     * represents the next validator start index. Returns -1 if the fixed length goes before the array start index.
     *
     * @param arr
     *
     * @param endIndex
     *
     * @param arrStartIndex
     *
     * @return
     */
    public int getStartIndex(final char[] arr, final int endIndex, final int arrStartIndex) {
        // endIndex is exclusive, and every mandatory character is checked from endIndex - 1
        // downward. With endIndex 10 and noOfChar 4, indexes 9 down to 6 are checked and 6 is
        // returned if all pass.
        int start = endIndex;
        int fixedLen = start - getNoOfChar();
        if (fixedLen < arrStartIndex) {
            return -1;
        }
        while (start > fixedLen) {
            if (!validateChar(arr[start - 1])) {
                break;
            }
            start--;
        }
        return start;
    }
}
