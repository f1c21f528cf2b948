/*
 * Filters regex matches with a weighted digit checksum. preValidation screens a candidate start
 * position, and postValidation accepts a match only when its digits, read right to left with
 * repeating weights 1, 7, 3, sum to a multiple of ten.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class ABACsutomPatternValidation extends RegexFinder {

    public ABACsutomPatternValidation(String pattern) {
        super(pattern);
    }

    /**
     * The weights cycle every three positions; the modulo 9 in calculateCheckSum keeps the index
     * in range for any digit count.
     */
    int[] val = {1,7,3,1,7,3,1,7,3};
    
    @Override
    public Boolean preValidation(char[] arr,int index) {
        // Requires the character five places past the start to exist and compare at most '9'; any
        // character below '0', such as a space, also passes.
        int checkIndex = index + 5;
        if((arr.length > checkIndex) && (arr[checkIndex] <= '9')) {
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
        int sum = 0;
        int valIndex = 0;
        // Non-digit separators are skipped without using a weight. Example: digits 1 2 3, read
        // from the right as 3, 2, 1, give 3*1 + 2*7 + 1*3 = 20, which passes.
        for(int index = patternEndIndex-1; index >= patternStartIndex; index--) {
            if(arr[index] >= 48 && arr[index] <= 57) {
                sum += ((arr[index] - 48) * val[(valIndex++)%9]);
            }
        }
        return (sum%10 == 0);
    }

}
