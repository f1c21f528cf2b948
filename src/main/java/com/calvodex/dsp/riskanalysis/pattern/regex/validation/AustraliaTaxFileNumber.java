/*
 * Accepts a match when its digits, weighted left to right by 1, 4, 3, 7, 5, 8, 6, 9, 10, sum to a
 * multiple of 11. Spans under nine characters are rejected before any digit is read.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class AustraliaTaxFileNumber extends RegexFinder {

    public AustraliaTaxFileNumber(String pattern) {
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
        int startIndex = patternStartIndex;
        int endIndex = patternEndIndex - 1;
        
        int[] weights = {1, 4, 3, 7, 5, 8, 6, 9, 10};
        
        if((patternEndIndex - patternStartIndex) < 9){
            return false;
        }
        
        int sum = 0, j=0;
        // Separators inside the span are skipped without using a weight. Example: 123456782 gives
        // 1+8+9+28+25+48+42+72+20 = 253, which is 23*11, so it passes.
        for(int i = startIndex; i <= endIndex; i++) {
            if(arr[i] >= 48 && arr[i] <= 57) {     
                sum += (arr[i] - 48) * weights[j++];
            }
        }
        
        return sum%11 == 0;
    }

}
