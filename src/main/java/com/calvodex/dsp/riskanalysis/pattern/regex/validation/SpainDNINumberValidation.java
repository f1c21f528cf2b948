/*
 * Confirms a matched span as a Spanish DNI number: the digits among its first eight characters
 * form an integer, whose remainder modulo 23 selects the expected check letter from a fixed table.
 * That letter is compared with the span's last character, upper-cased first.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class SpainDNINumberValidation extends RegexFinder {

    public SpainDNINumberValidation(final String pattern) {
        super(pattern);
    }

    @Override
    public Boolean postValidation(final ViolationResult violationResult) {
        if(violationResult!=null){
            final char[] arr = violationResult.getArr();
            final int patternStartIndex = violationResult.getPatternStartIndex();
            final int patternEndIndex = violationResult.getPatternEndIndex();
            if(calculateCheckSum(arr,patternStartIndex,patternEndIndex)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private Boolean calculateCheckSum(final char[] arr,final int patternStartIndex,final int patternEndIndex) {
        final char[] checkChars = {'T', 'R', 'W', 'A', 'G', 'M', 'Y', 'F', 'P', 'D', 'X', 'B', 'N', 'J', 'Z', 'S', 'Q', 'V', 'H', 'L', 'C', 'K', 'E'};
        int startIndex = patternStartIndex;
        // The span must hold more than eight characters, otherwise the result is false.
        int endIndex = startIndex+8;
        final char checkChar = arr[patternEndIndex-1];
        if(endIndex>=patternEndIndex){
            return false;
        }
        int val = 0;
        // Non-digits in the first eight positions are skipped; eight digits give at most 99999999,
        // which fits in an int.
        for(;startIndex<endIndex;startIndex++){
            if(arr[startIndex]>='0' && arr[startIndex]<='9'){
                val = val*10 + (arr[startIndex]-'0');
            }
        }
        char checkCharUppercase = checkChar;
        if(checkCharUppercase >='a' && checkCharUppercase<='z'){
            checkCharUppercase -= 32; //Convert the check char to upper case for the valid check char should be uppercase always.
        }
        // The table has 23 entries, so val%23 always indexes it. Example "12345678Z":
        // 12345678%23=14, and entry 14 is 'Z'.
        final int index = val%23;
        return checkChars[index] == checkCharUppercase;
    }
}
