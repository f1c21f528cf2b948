/*
 * Accepts a match whose last character is a check letter derived from the digits and the character
 * before it. Digits up to the third-last position are weighted 3, 5, 8, 4, 2, 1, and the
 * second-last character's index in locationChars is weighted 6. The sum modulo 11 picks the
 * expected letter from checkLetterArr. Lowercase letters are raised to uppercase by subtracting
 * 32, so case does not matter.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class AustraliaMedicareProviderNumber extends RegexFinder{

    public AustraliaMedicareProviderNumber(String pattern) {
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

    private Boolean calculateCheckSum(char[] arr, int patternStartIndex, int patternEndIndex) {
        int startIndex = patternStartIndex;
        int endIndex = patternEndIndex-3;
        // Held as an int so the case shift and the indexOf lookup work on its code point.
        int locationChar = arr[patternEndIndex - 2];
        char checkLetter = arr[patternEndIndex - 1];
        
        if((patternEndIndex - patternStartIndex) < 7){
            return false;
        }
        if(locationChar >= 97 && locationChar <= 122){
            locationChar -= 32;
        }
        if(checkLetter >= 97 && checkLetter <= 122){
            checkLetter -= 32;
        }
        int[] weights = {3, 5, 8, 4, 2, 1};
        // A character's index in this string is its location value; the letters I, O, S and Z do
        // not appear in it.
        String locationChars = "0123456789ABCDEFGHJKLMNPQRTUVWXY";
        char[] checkLetterArr = {'Y', 'X', 'W', 'T', 'L', 'K', 'J', 'H', 'F', 'B', 'A'};
        int sum = 0, r;
        
        int j = 0;
        for(int i = startIndex; i <= endIndex; i++) {
            if(arr[i] >= 48 && arr[i] <= 57) {     
                sum += (arr[i] - 48) * weights[j++];
            }
        }
        
        sum += (locationChars.indexOf(locationChar) * 6);
        // Example: digits 2 4 7 1 8 1 give 6+20+56+4+16+1 = 103, and location 'A' at index 10 adds
        // 60 for 163. 163 % 11 is 9, so the letter must be B.
        r = sum%11;
        
        return checkLetterArr[r] == checkLetter;
    }
}
