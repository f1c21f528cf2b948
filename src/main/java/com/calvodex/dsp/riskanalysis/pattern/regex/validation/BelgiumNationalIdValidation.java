/*
 * Accepts a match when its last two characters, read as a two-digit number, equal 97 minus the
 * remainder of its first nine digits divided by 97.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class BelgiumNationalIdValidation extends RegexFinder {

    public BelgiumNationalIdValidation(String pattern) {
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
    
    private Boolean calculateCheckSum(char[] arr, int patternStartIndex, int patternEndIndex){
        
        int filteredVal = 0, val = 0, valIndex = 0, index = patternStartIndex;
        // Two-digit check value from the final two characters; for example '9' then '7' gives 97.
        int checkDigit = ((arr[patternEndIndex-2] - 48) * 10) + (arr[patternEndIndex-1] - 48) ;
        
        // Separators are skipped and only the first nine digits are collected, so val stays below
        // one billion and fits in an int.
        while(index < patternEndIndex && valIndex < 9){
            if(arr[index] >= 48 && arr[index] <= 57){
                val = val * 10 + (arr[index] - 48);
                valIndex++;
            }
            index++;
        }
        
        // Example: digits 000000001 give val 1, so 96 is required. A remainder of zero yields 97,
        // never 0.
        filteredVal = 97 - (val%97);
        return filteredVal == checkDigit;
    }

}
