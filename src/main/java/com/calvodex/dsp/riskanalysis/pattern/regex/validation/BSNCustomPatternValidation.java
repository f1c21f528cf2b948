/*
 * Screens candidate starts, then checks each match: the last character counts with weight -1 and
 * the others, right to left, with weights 2, 3, 4 and upward. The total must divide by 11.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class BSNCustomPatternValidation extends RegexFinder {

    public BSNCustomPatternValidation(String pattern) {
        super(pattern);
    }
    
    @Override
    public Boolean preValidation(char[] arr,int index) {
        int checkIndex = index + 8;
        // Needs nine characters from index, with the first and the ninth comparing at most '9'.
        if((arr.length > checkIndex) && (arr[index] <= '9') && (arr[index + 8] <= '9')) {
            return true;
        }
        return false;
    }

    @Override
    public Boolean postValidation(ViolationResult violationResult) {
        if (violationResult != null) {
            char[] arr = violationResult.getArr();
            int patternStartIndex = violationResult.getPatternStartIndex();
            int patternEndIndex = violationResult.getPatternEndIndex();
            if (calculateCheckSum(arr, patternStartIndex, patternEndIndex)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private Boolean calculateCheckSum(char[] arr, int patternStartIndex, int patternEndIndex) {
        int sum = ((arr[patternEndIndex-1] - 48) * -1);
        int count = 2;      
        // No digit filter is applied here, so every character in the span counts toward the sum.
        // Example: 111222333 gives -3+6+9+8+10+12+7+8+9 = 66, which is 6*11, so it passes.
        for(int index = patternEndIndex-2; index >= patternStartIndex; index--) {
            sum += (arr[index] - 48) * count++;
        }
        return (sum%11 == 0);
    }

}
