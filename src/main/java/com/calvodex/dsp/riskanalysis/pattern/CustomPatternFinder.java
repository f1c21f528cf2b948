/*
 * Matches a pattern made of CharValidator steps against a char array, trying each start position
 * from left to right and returning the first match that passes every check. At each position it
 * runs, in order, preValidation, an optional leading word-boundary test, the validators with a
 * cursor that each accepted step advances, an optional trailing boundary test, and postValidation
 * on the built ViolationResult. When a CustomMatcher is given, it receives the match bounds, with
 * the end exclusive.
 */
package com.calvodex.dsp.riskanalysis.pattern;

import com.calvodex.dsp.riskanalysis.pattern.custompattern.CharValidator;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.PatternBuilder;

/**
 * This class extends Finder and used to create custom pattern to find on char
 * array.
 */
public class CustomPatternFinder extends Finder {

    private CharValidator[] validatorList = null;
    private boolean hasBoundaryAtLast;
    private boolean hasBoundaryAtFirst;

    /**
     * Constructor used to find the pattern that is build by the passed Pattern
     * Builder.
     *
     * @param builder with the custom pattern
     * @throws Exception
     */
    public CustomPatternFinder(PatternBuilder builder) throws Exception {
        setValidatorList(builder);
    }

    /**
     * Method used to set the Pattern that is built by the passed Pattern
     * Builder.
     *
     * @param builder with the custom pattern
     * @throws Exception when the pattern is not built properly the Exception is
     * thrown.
     */
    protected void setValidatorList(PatternBuilder builder) throws Exception {
        validatorList = builder.build();
        hasBoundaryAtFirst = builder.getHasWordBoundaryAtFirst();
        hasBoundaryAtLast = builder.getHasWordBoundaryAtLast();
    }

    @Override
    public Boolean findPattern(char[] arr) {
        return findPattern(arr, 0, arr.length, null);
    }

    @Override
    public Boolean findPattern(char[] arr, int startIndex, int endIndex, CustomMatcher customMatcher) {
        if (arr != null && startIndex < endIndex) {
            Boolean validatorStatus = Boolean.FALSE;
            int patternStartIndex;
            int patternEndIndex;
            int tempEndIndex;
            for (int index = startIndex; index < endIndex; index++) {
                patternStartIndex = index;
                patternEndIndex = index;
                validatorStatus = Boolean.TRUE;
                if (!preValidation(arr, index)) {
                    continue;
                }
                if (hasBoundaryAtFirst) {
                    // Only the character just before index counts, and only when it lies inside
                    // the range; at index == startIndex the test passes whatever precedes it. For
                    // "ab 12", index 4 is skipped because '1' precedes it, while index 3 passes
                    // because of the space.
                    if (!checkWordBoundaryAtFirst(arr, index - 1, startIndex)) {
                        continue;
                    }
                }
                patternStartIndex = index;
                patternEndIndex = index;
                if (validatorStatus) {
                    for (int x = 0; x < validatorList.length; x++) {
                        CharValidator validator = (CharValidator) validatorList[x];
                        // Reaching endIndex with validators still left fails this start position.
                        if (patternEndIndex >= endIndex) {
                            validatorStatus = Boolean.FALSE;
                            break;
                        }
                        // When the cursor's character is accepted, getEndIndex gives the end of
                        // the run. A result of -1 fails a required step and skips an optional one
                        // without moving the cursor.
                        if (validator.validateChar(arr[patternEndIndex])) {
                            tempEndIndex = validator.getEndIndex(arr, patternEndIndex, endIndex);
                            if (tempEndIndex != -1 || !validator.isOptional()) {
                                if (tempEndIndex != -1) {
                                    // Extends the run by at most getNoOfOptionalChar more accepted
                                    // characters before the whole span is validated. It stops
                                    // early at endIndex or at the first rejected character.
                                    if (validator.getNoOfOptionalChar() > 0) {
                                        int optionalLen = validator.getNoOfOptionalChar();
                                        while (tempEndIndex < endIndex && optionalLen > 0 && validator.validateChar(arr[tempEndIndex])) {
                                            optionalLen--;
                                            tempEndIndex++;
                                        }
                                    }
                                    // A span that fails validate moves nothing; an optional step
                                    // is then skipped and a required one ends the attempt.
                                    if (validator.validate(arr, patternEndIndex, tempEndIndex)) {
                                        patternEndIndex = tempEndIndex;
                                    } else if (!validator.isOptional()) {
                                        validatorStatus = Boolean.FALSE;
                                        break;
                                    }
                                } else {
                                    validatorStatus = Boolean.FALSE;
                                    break;
                                }
                            }

                        } else if (validator.isOptional()) {
                            // A first character the validator rejects skips an optional step at
                            // the same cursor position, and fails a required one.
                            validatorStatus = Boolean.TRUE;
                            continue;
                        } else {
                            validatorStatus = Boolean.FALSE;
                            break;
                        }
                    }
                }
                if (validatorStatus) {
                    if (hasBoundaryAtLast) {
                        // The character at patternEndIndex, the first one after the match, must be
                        // a non-word character unless the match ends exactly at endIndex.
                        if (!checkWordBoundaryAtLast(arr, patternEndIndex, endIndex)) {
                            continue;
                        }
                    }
                    ViolationResult result = new ViolationResult(arr, startIndex, endIndex, patternStartIndex, patternEndIndex);
                    if (!postValidation(result)) {
                        continue;
                    }
                    if (customMatcher != null) {
                        customMatcher.setViolationResult(result);
                        customMatcher.setStart(patternStartIndex);
                        customMatcher.setEnd(patternEndIndex);
                        return Boolean.TRUE;
                    } else if (validatorStatus) {
                        return Boolean.TRUE;
                    }
                }
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    private boolean checkWordBoundaryAtLast(char[] arr, int patternEndIndex, int arrEndIndex) {
        if (arrEndIndex != patternEndIndex && !checkWordBoundary(arr[patternEndIndex])) {
            return false;
        }
        return true;
    }

    private boolean checkWordBoundaryAtFirst(char[] arr, int patternStartIndex, int arrStartIndex) {
        if (patternStartIndex >= arrStartIndex && !checkWordBoundary(arr[patternStartIndex])) {
            return false;
        }
        return true;
    }

    /**
     * Any character other than an ASCII letter, digit or underscore counts as a boundary, so
     * accented and other non-ASCII letters separate words here.
     */
    protected boolean checkWordBoundary(char ch) {
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == '_')) {
            return false;
        }
        return true;
    }
}
