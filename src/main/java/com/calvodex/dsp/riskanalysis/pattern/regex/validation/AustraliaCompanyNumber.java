/*
 * Accepts a match when the digits before its last character, weighted 8 down to 1 from the left,
 * plus that last character taken as a check digit, sum to a multiple of ten. Spans under 9
 * characters are rejected.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class AustraliaCompanyNumber extends RegexFinder {

    public AustraliaCompanyNumber(String pattern) {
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
        int endIndex = patternEndIndex-2;
        // The final character is the check digit; the weighted loop stops at patternEndIndex-2, so
        // it is added only once, unweighted.
        int checkDigit = arr[patternEndIndex-1] - 48 ;
        
        if((patternEndIndex - patternStartIndex) < 9){
            return false;
        }
        
        int sum = 0, j=8;
        for(int i = startIndex; i <= endIndex; i++) {
            if(arr[i] >= 48 && arr[i] <= 57) {     
                // The weight counts down once per digit found and separators are skipped. Example:
                // eight digits 0000 0001 give 1*1 = 1, so check digit 9 makes 10 and passes.
                sum += (arr[i] - 48) * j--;
            }
        }
        
        sum += checkDigit;
        
        return sum%10 == 0;
    }

}
