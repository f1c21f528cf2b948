/*
 * Checks candidate Polish passport numbers: preValidation screens a start index for two leading
 * letters and a ninth character, and postValidation confirms the matched span with a weighted
 * mod-10 checksum. The third character is the check digit, carried inside the sum with weight 9,
 * so a valid number gives a total divisible by 10.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class PolandPassportNumberValidation extends RegexFinder {

    public PolandPassportNumberValidation(final String pattern) {
        super(pattern);
    }

    @Override
    public Boolean preValidation(final char[] arr, final int index) {
        final int checkIndex = index+8;
        // Requires nine characters from index; the letter and digit tests each compare against one
        // bound only.
        if(arr.length>checkIndex && arr[index]>='A' && arr[index+1]>='A' && arr[index+8]<='9'){//Length Check Up to end index & Letter Check for first two chars & Number Check for 9th Char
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
            // Both a null result and a failed checksum yield FALSE.
            if(calculateCheckSum(arr,patternStartIndex,patternEndIndex)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private Boolean calculateCheckSum(final char[] arr,final int patternStartIndex,final int patternEndIndex){
        int index = patternStartIndex;
        int sum = 0;
        int first = getCharValue(arr[index++]);
        int second = getCharValue(arr[index++]);
        int third = getCharValue(arr[index++]);
        // Weight 9 equals -1 mod 10, so the total is divisible by 10 exactly when the other
        // weighted characters sum, mod 10, to the third character.
        sum = first*7+second*3+third*9;
        // The weights after the check digit run 1,7,3,1,7,3. Example "AA1123456": 70+30+9 plus
        // 1+14+9+4+35+18 gives 190, and 190%10==0.
        int mulitplier = 1;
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
        return sum % 10 == 0;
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
