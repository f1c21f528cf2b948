/*
 * Accepts a match whose last two characters are check digits computed from the digits before them.
 * The first is 11 minus the weights1 sum modulo 11, with results of 10 or 11 mapped to 0. The
 * second repeats this with weights2 and adds twice the first check digit. When the first check
 * fails, the second is never computed.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class BrazilCNPJ extends RegexFinder {

    public BrazilCNPJ(String pattern) {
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
        // Covers everything before the two check characters; the loops skip separators inside it,
        // so j counts digits, not positions.
        int payloadSize = patternEndIndex - patternStartIndex - 2;
        int checkDigit1 = arr[patternEndIndex - 2] - 48;
        int checkDigit2 = arr[patternEndIndex - 1] -  48;
        int[] weights1 = {5,4,3,2,9,8,7,6,5,4,3,2};
        int[] weights2 = {6,5,4,3,2,9,8,7,6,5,4,3};
        int val1 = 0, val2 = 0, j=0;
        
        for(int i=0; i<payloadSize; i++) {
            if(arr[patternStartIndex + i] >= 48 && arr[patternStartIndex + i] <= 57) {
                val1 += (arr[patternStartIndex + i] - 48) * weights1[j++];
            }
        }
        // Example: a weighted sum of 100 leaves remainder 1, and 11 - 1 = 10 becomes 0; a sum of
        // 99 leaves remainder 0, giving 11, which also becomes 0.
        val1 = 11 - (val1%11);
        if(val1 >= 10) {
            val1 = 0;
        }
        if(val1 != checkDigit1) {
            return Boolean.FALSE;
        }
        
        // The weight index restarts so weights2 is applied from its first entry.
        j = 0;
        for(int i=0; i<payloadSize; i++) {
            if(arr[patternStartIndex + i] >= 48 && arr[patternStartIndex + i] <= 57) {
                val2 += (arr[patternStartIndex + i] - 48) * weights2[j++];
            }
        }
        // At this point val1 equals checkDigit1, and it joins the sum with weight 2.
        val2 += (val1 * 2);
        val2 = 11 - (val2%11);
        if(val2 >= 10) {
            val2 = 0;
        }
        if(val2 != checkDigit2) {
            return Boolean.FALSE;
        }
        
        return Boolean.TRUE;
    }

}
