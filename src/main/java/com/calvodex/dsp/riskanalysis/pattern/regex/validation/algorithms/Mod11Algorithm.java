package com.calvodex.dsp.riskanalysis.pattern.regex.validation.algorithms;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

/**
 * Weighted mod 11: weights 1, 2, 3 from the right; 'X' in the last position counts as 10.
 */
public class Mod11Algorithm extends RegexFinder {

    public Mod11Algorithm(final String pattern) {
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

    private Boolean calculateCheckSum(final char[] arr,final int patternStartIndex,final int patternEndIndex){
        int startIndex = patternStartIndex;
        int endIndex = patternEndIndex-1;
        int val = 0;
        int sum = 0;
        int multiplier = 1;
        // Non-digits other than a final 'X' are skipped without taking a weight.
        for(int i=endIndex;i>=startIndex;i--){
            if(arr[i]>='0' && arr[i]<='9'){
                val = arr[i]-'0'; //connvert char to integer value.
            }else if(i==endIndex){ //Check 'x' or 'X' if it is at the last character.
                if(arr[i]=='x' || arr[i]=='X'){
                    val = 10;
                }
            }else{
                continue;
            }
            sum += val*multiplier;
            multiplier +=1;//first time multiplier is 1 --> in each iteration multiplier increases by 1.
            // A twelfth weighted character pushes the multiplier to 13, so at most 11 are
            // accepted.
            if(multiplier>12){// more than 11 weighted characters, not a valid number
                return false;
            }
        }
        // For example 0306406152 weighted from the right gives 132 = 11*12.
        return sum%11==0;
    }
}
