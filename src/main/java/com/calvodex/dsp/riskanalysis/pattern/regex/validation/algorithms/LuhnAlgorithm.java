/*
 * Confirms a matched span with the Luhn checksum. Digits are scanned from the right, and the first
 * digit found is the check digit. Every other digit after it is doubled, its digits summed, and
 * added, starting with the digit next to the check digit. The span is valid when that total plus
 * the check digit is a multiple of 10.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation.algorithms;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class LuhnAlgorithm extends RegexFinder {

    public LuhnAlgorithm(final String pattern) {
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
        int checkSum = -1;
        int count = 0;
        boolean isMultiDigit = false;
        // Non-digit characters are skipped, so separators do not disturb the alternation.
        for(int index=(patternEndIndex-1);index>=patternStartIndex;index--){
            if(arr[index]>='0' && arr[index]<='9'){
                if(checkSum==-1){
                    checkSum = arr[index]-'0'; //get the int value.
                }else{
                    // isMultiDigit starts false, so the digit just left of the check digit is
                    // doubled.
                    if(isMultiDigit){//undoubled position, add the digit as it is
                        count+= arr[index]-'0';
                    }else{//doubled position, add the digit sum of 2*x, which is x/5 + (x%5)*2
                        int x = arr[index]-'0';
                        // Example x=8: 16 has digit sum 7, and 8/5 + (8%5)*2 = 1+6 = 7.
                        count += (x/5)*1 + (x%5)*2;
                    }
                    isMultiDigit = !isMultiDigit;//change the multidigit for next iteration
                }
            }
        }
        // Example "79927398713": the doubled positions give 28, the others 39, and 28+39+3=70
        // passes. With no digits, checkSum stays -1 and the result is false.
        if((count+checkSum)%10==0){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
