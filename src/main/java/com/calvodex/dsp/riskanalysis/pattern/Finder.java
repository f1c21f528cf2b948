package com.calvodex.dsp.riskanalysis.pattern;

/**
 * Base type for searchers over a window of a char array. Subclasses may override the pre- and
 * post-validation hooks to accept or reject candidate matches.
 */
public abstract class Finder {

    protected Finder() {
    }

    /**
     * This is used to perform validation before matching the pattern in the
     * position.
     *
     * @param arr
     * @param index
     */
    public Boolean preValidation(char[] arr, int index) {
        return Boolean.TRUE;
    }

    /**
     * This method is used to perform validation after matching the pattern.
     *
     * @param violationResult
     * @return True when the violationResult is success else false.
     */
    public Boolean postValidation(ViolationResult violationResult) {
        return Boolean.TRUE;
    }

    /**
     * This method is used to find the pattern in the passed character array.
     *
     * @param arr
     * @return Boolean True when pattern found else false
     */
    public abstract Boolean findPattern(char[] arr);

    /**
     * This method is used to find the pattern in the passed character array
     * under specified startIndex and endIndex is used.
     *
     * @param arr
     * @param startIndex
     * @param endIndex
     * @param customMatcher
     * @return Boolean True when the pattern matched else false.
     */
    public abstract Boolean findPattern(char[] arr, int startIndex, int endIndex, CustomMatcher customMatcher);

    /**
     * This method is used to get a custom matcher which is used to search a
     * pattern in the character array.
     *
     * @param searchArr
     */
    public CustomMatcher getCustomMatcher(char[] searchArr) {
        // The returned matcher starts with the full array as its window.
        return new CustomMatcher(this, searchArr);
    }

}
