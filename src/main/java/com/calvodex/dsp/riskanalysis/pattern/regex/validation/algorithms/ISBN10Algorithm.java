package com.calvodex.dsp.riskanalysis.pattern.regex.validation.algorithms;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

/**
 * ISBN-10: weights 10 down to 1 from the left; a valid sum is divisible by 11.
 */
public class ISBN10Algorithm extends RegexFinder {

    public ISBN10Algorithm(final String pattern) {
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
        int startIndex = patternStartIndex;
        int endIndex = patternEndIndex-1;
        // Matches shorter than 10 characters are rejected before any digit is read.
        if(patternEndIndex - patternStartIndex < 10){//If the characters is less than 10 return false;
            return false;
        }
        int digitValue = 0;
        int sum = 0;
        int multiplier = 10;
        for(int i=startIndex;i<=endIndex;i++){
            if(arr[i]>='0' && arr[i]<='9'){
                digitValue = arr[i] - '0'; //connvert char to integer value.
            }else if(i==endIndex){ //Check 'x' or 'X' if it is at the last character.
                if(arr[i]=='x' || arr[i]=='X'){
                    digitValue = 10;
                }
            }else{
                continue;
            }
            sum += digitValue*multiplier;
            // An eleventh counted character drops the multiplier below zero and rejects the match.
            if(--multiplier < 0){ //first time multiplier is 10 --> in each iteration multiplier decreases by 1. Handle if more than 10(total ten digits in a isbn number) characters come
                return false;
            }
        }
        // For example 0306406152 sums to 132 = 11*12.
        return sum%11==0;
    }
}
