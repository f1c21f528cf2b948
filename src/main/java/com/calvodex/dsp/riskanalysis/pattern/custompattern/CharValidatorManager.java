package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;

import java.util.HashMap;

/**
 * This class represent the validator manager. Finder will use this class to get validator specific class.
 */
public class CharValidatorManager {

    /**
     * This method will create the validator as per the search type.
     *
     * @param type
     * @param values
     * @return
     * @throws Exception
     */
    public static CharValidator getValidator(CustomPatternSearchType type, HashMap<String, Object> values) throws Exception {
    	// Enum constants are compared with equals, so a null type matches no branch and also ends
    	// in the exception. FixedLengthStringsIn throws Error from its constructor, and a catch of
    	// Exception does not catch it.
    	if(CustomPatternSearchType.RANGE_ASCII_ONLY.equals(type)){
    		return new CharacterRangeASCII(values);
    	}else if(CustomPatternSearchType.CHAR_IN.equals(type)){
			return new CharacterIn(values);
		}else if(CustomPatternSearchType.CHAR_RANGE.equals(type)){
			return new CharacterRange(values);
		}else if(CustomPatternSearchType.CHAR_EQUAL.equals(type)){
			return new CharcterEqual(values);
		}else if(CustomPatternSearchType.RANGE_ALPHA_ONLY.equals(type)){
			return new CharacterRangeAlpha(values);
		}else if(CustomPatternSearchType.RANGE_ALPHA_NUMERIC_ONLY.equals(type)){
			return new CharacterRangeAlphaNumeric(values);
		}else if(CustomPatternSearchType.RANGE_NUMERIC_ONLY.equals(type)){
			return new CharacterRangeNumeric(values);
		}else if(CustomPatternSearchType.DATE.equals(type)) {
    			return new CharactersDate(values);
		}else if(CustomPatternSearchType.FIXED_LENGTH_STRING_IN.equals(type)){
			return new FixedLengthStringsIn(values);
		}else {
			throw new Exception("Invalid Validator Id");
		}
    }
}
