/*
 * Confirms a matched span as an EAN-13 code. Digits before the last character alternate between an
 * odd-position sum and an even-position sum. The even sum is tripled and added to the odd sum, and
 * the check digit is what brings that total up to a multiple of 10.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation.algorithms;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class EAN13Algorithm extends RegexFinder {

    public EAN13Algorithm(final String pattern) {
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
        int endIndex = patternEndIndex-1-1;//Skip 13th digit as it is a check digit. So decrement 1 from pattern end index. Decrement 1 more for Math.
        // The last character is taken as the check digit without testing that it is a digit.
        int checkDigit = arr[patternEndIndex-1]-'0';
        int evenSum = 0;
        int oddSum = 0;
        Boolean isOddPos = true;
        // Non-digit characters are skipped without switching the odd/even position, so separators
        // do not shift the weights.
        for(int startIndex=patternStartIndex;startIndex<=endIndex;startIndex++){
            if(arr[startIndex]>='0' && arr[startIndex]<='9'){
                if(isOddPos){
                    oddSum += arr[startIndex]-'0';
                }else{
                    evenSum += arr[startIndex]-'0';
                }
                isOddPos = !isOddPos; //Change the odd or even position for calculations
            }
        }
        // Example "4006381333931": odd digits sum to 20 and even digits to 23; 23*3+20=89,
        // 89%10=9, 10-9=1 equals the check digit.
        int val = (evenSum*3+oddSum)%10;
        // A remainder of 0 gives check digit 0, not 10.
        val = val==0?val:(10-val);
        if(val == checkDigit){
            return true;
        }
        return false;
    }
}
