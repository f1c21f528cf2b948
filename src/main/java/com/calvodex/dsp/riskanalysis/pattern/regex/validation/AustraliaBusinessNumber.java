/*
 * Accepts a regex match only when its digits pass a weighted check. The first digit is lowered by
 * one, digits are multiplied left to right by 10, 1, 3, 5 and so on up to 19, and the total must
 * divide by 89. A match spanning fewer than 11 characters is rejected before any digit is read.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class AustraliaBusinessNumber extends RegexFinder {

    public AustraliaBusinessNumber(String pattern) {
        super(pattern);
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
        int val=0;
        int startIndex = patternStartIndex;
        int endIndex = patternEndIndex-1;
        int[] weights = {10, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19};
        
        // The span is measured in characters, separators included.
        if((patternEndIndex - patternStartIndex) < 11){
            return false;
        }
        
        int sum = 0, j=0;
        for(int i = startIndex; i <= endIndex; i++) {
            if(arr[i] >= 48 && arr[i] <= 57) {
                val = arr[i] - 48;
                // the first digit is reduced by one before weighting
                if(j == 0){
                    val--;
                }
                // Separators do not advance j. Example: a leading digit 5 becomes 4 and, weighted
                // by 10, adds 40 to the sum.
                sum += val * weights[j++];
            }
        }
        
        return sum%89 == 0;
    }

}
