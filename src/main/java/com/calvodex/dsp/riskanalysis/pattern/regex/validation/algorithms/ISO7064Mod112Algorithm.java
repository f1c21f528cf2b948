/*
 * Confirms a matched span with the ISO 7064 MOD 11-2 scheme: the digits before the last character
 * are folded into a running value that doubles at each step. The check character, a digit or x/X
 * for 10, is added, and the span is valid when that total minus one is divisible by 11.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation.algorithms;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class ISO7064Mod112Algorithm extends RegexFinder {

    public ISO7064Mod112Algorithm(final String pattern) {
        super(pattern);
    }

    @Override
    public Boolean postValidation(final ViolationResult violationResult) {
        if(violationResult!=null){
            final char[] arr = violationResult.getArr();
            final int patternStartIndex = violationResult.getPatternStartIndex();
            final int patternEndIndex = violationResult.getPatternEndIndex();
            if(calculateCheckSum(arr, patternStartIndex, patternEndIndex)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private Boolean calculateCheckSum(final char[] arr,final int patternStartIndex,final int patternEndIndex) {
        int Mod = 11;
        int radix  = 2;
        int startIndex = patternStartIndex;
        // endIndex stops one before the check character, so the check character never enters the
        // loop.
        int endIndex = patternEndIndex-2;
        int checkDigit = arr[patternEndIndex-1];
        // 48-57 are the ASCII codes of '0'-'9'; any other check character except x/X fails at
        // once.
        if(checkDigit == 120 || checkDigit == 88){//120 is for 'x' --> 88 for 'X'
            checkDigit = 10;
        }else if(checkDigit < 48 || checkDigit > 57){
            return false;
        }else{
            checkDigit = checkDigit - 48;
        }
        int sum = 0;
        int product = 0;
        for(int i=startIndex;i<=endIndex;i++){
            if(arr[i]>='0' && arr[i]<='9'){
                // Horner-style step: add the digit, then double. Non-digits are skipped.
                sum = product + (arr[i]-48);
                product = sum * radix;
            }
        }
        product = product + checkDigit;
        // Example "124": 1 doubles to 2, then 2+2 doubles to 8; 8+4-1=11 is divisible by 11. For
        // "1X": 2+10-1=11 also passes.
        return (((product - 1) % Mod) == 0);
    }
}
