/*
 * Confirms candidate Spanish identity numbers: preValidation screens a start index for the second
 * and eighth characters, and postValidation checks the matched span. The digits among the first
 * eight characters form an integer, whose remainder modulo 23 picks the expected letter from a
 * fixed table. That letter must equal the span's last character after upper-casing.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class SpainIdentityNumberValidation extends RegexFinder {

    public SpainIdentityNumberValidation(final String pattern) {
        super(pattern);
    }

    @Override
    public Boolean preValidation(final char[] arr, final int index) {
        final int checkIndex = index+8;
        // Requires nine characters from index; the digit tests compare only against '9', so
        // letters fail them.
        if(arr.length>checkIndex && arr[index+1]<='9' && arr[index+7]<='9'){//Length Check up to end index and 2nd and 8th index should be numeric.
            return true;    //then the real algorithm will go through
        }else{
            return false;   //else no possibility
        }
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
        final char[] checkChars = {'T', 'R', 'W', 'A', 'G', 'M', 'Y', 'F', 'P', 'D', 'X', 'B', 'N', 'J', 'Z', 'S', 'Q', 'V', 'H', 'L', 'C', 'K', 'E'};
        int startIndex = patternStartIndex;
        int endIndex = startIndex+8;
        // Spans of eight characters or fewer are rejected before any character is read.
        if(endIndex>=patternEndIndex){
            return false;
        }
        int val = 0;
        // Only digits build val, so a leading letter is skipped. Example "X1234567L": val=1234567,
        // 1234567%23=19, entry 19 is 'L', so it passes.
        for(;startIndex<endIndex;startIndex++){
            if(arr[startIndex]>='0' && arr[startIndex]<='9'){
                val = val*10 + (arr[startIndex]-'0');
            }
        }
        char checkChar = arr[patternEndIndex-1];
        // Subtracting 32 turns ASCII 'a'-'z' into 'A'-'Z', so a lower-case check letter still
        // matches.
        if(checkChar>='a' && checkChar<='z'){
            checkChar -= 32; //Convert the check char to upper case for the valid check char should be uppercase always.
        }
        final int index = val%23;
        return checkChars[index] == checkChar;
    }
}
