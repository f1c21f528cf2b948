/*
 * Accepts a match when its first eight digits, weighted 1, 3, 7, 9 repeating, sum modulo ten to
 * the digit that follows them. Spans under 11 characters are rejected.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class AustraliaMedicareNumber extends RegexFinder {

    public AustraliaMedicareNumber(String pattern) {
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
        if((patternEndIndex - patternStartIndex) < 11 ){
            return false;
        }
        int count = 0;
        // A non-digit at offset 4 counts as one separator, widening the weighted window and moving
        // the check digit one place right. Example: in "2123 45670", offset 4 is a space, so the
        // digits run to start+8 and the check digit is the 0 at start+9.
        if((arr[patternStartIndex + 4]) < 48 || (arr[patternStartIndex + 4] > 57)){
            count++;
        }
        int startIndex = patternStartIndex;
        int endIndex = patternStartIndex+7+count;
        int checkDigit = arr[startIndex + 8 + count] - 48;
        int[] weights = {1,3,7,9,1,3,7,9};
        
        int sum = 0, j=0;
        for(int i = startIndex; i <= endIndex; i++) {
            if(arr[i] >= 48 && arr[i] <= 57) {
                sum += (arr[i] - 48) * weights[j++];
            }
        }
        // Only the check-digit position is compared; characters after it in the span are not read.
        return sum%10 == checkDigit;
    }

}
