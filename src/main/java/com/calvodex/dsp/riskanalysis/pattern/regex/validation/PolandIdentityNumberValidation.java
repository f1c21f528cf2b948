/*
 * Checks candidate Polish identity card numbers: preValidation screens a start index in the raw
 * array, and postValidation takes the matched span from a ViolationResult and confirms it with a
 * weighted mod-10 checksum. calculateCheckSum weights the three leading letters 7,3,1 and reads
 * the fourth character as the check digit, stepping over one separator if present. It then weights
 * the remaining characters 7,3,1 in a repeating cycle and compares the sum modulo 10 with that
 * check digit.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class PolandIdentityNumberValidation extends RegexFinder {

    public PolandIdentityNumberValidation(final String pattern) {
        super(pattern);
    }

    @Override
    public Boolean preValidation(final char[] arr, final int index) {
        final int checkIndex = index+8;
        // Requires nine characters from index (index+8 inside the array); each letter or digit
        // test compares only one bound, so any char at or above 'A' passes as a letter here.
        if(arr.length>checkIndex && arr[index]>='A' && arr[index+2]>='A' && arr[index+8]<='9'){//Length Check Up to end index & Letter Check for first and third chars & Number Check for 9th Char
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
            // A null result and a failed checksum both yield FALSE.
            if(calculateCheckSum(arr,patternStartIndex,patternEndIndex)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private Boolean calculateCheckSum(final char[] arr,final int patternStartIndex,final int patternEndIndex){
        int index = patternStartIndex;
        int sum = 0;
        // Example "ABA300000": A=10, B=11, A=10 gives 70+33+10=113, the check digit is 3, the five
        // zeros add nothing, and 113%10=3 matches, so it passes.
        int first = getCharValue(arr[index++]);
        int second = getCharValue(arr[index++]);
        int third = getCharValue(arr[index++]);
        sum = first*7+second*3+third*1; 
        // Peeks at the fourth character without advancing; a value of -1 means it is neither a
        // digit nor a letter, so one separator such as a space is skipped before the check digit
        // is read.
        third = getCharValue(arr[index]);
        if(third == -1){
            index++;
        }//skip a separator between the letters and the check digit
        int checkValue = getCharValue(arr[index++]);
        int mulitplier = 7;
        // Covers the characters up to patternEndIndex (exclusive), cycling the weights 7,3,1 as
        // the letters did.
        while(index < patternEndIndex){
            sum += getCharValue(arr[index++])*mulitplier;
            if(mulitplier == 7){
                mulitplier = 3;
            }else if(mulitplier == 3){
                mulitplier = 1;
            }else{
                mulitplier = 7;
            }
        }
        return sum % 10 == checkValue;
    }

    /**
     * Maps '0'-'9' to 0-9 and A-Z or a-z to 10-35 regardless of case; any other char gives -1.
     */
    private int getCharValue(final char ch){
        if(ch>='A' && ch<='Z'){
            return (int)(ch-'A')+10;
        }else if(ch>='a' && ch<='z'){
            return (int)(ch-'a')+10;
        }else if(ch>='0' && ch<='9'){
            return (int)(ch-'0');
        }else{
            return -1;
        }
    }
}
