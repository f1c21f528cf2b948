/*
 * Describes a character-class criterion for custom pattern search and turns it into a regex
 * fragment. Callers either add start/end character pairs to a plain instance or get one of four
 * nested fixed-class variants from getPreDefinedPattern, then set sizes and optionality and call
 * buildRegex. buildRegex first calls getPatternDetails, which exports the pairs as a list of maps
 * and throws for a plain CHAR_RANGE instance that has no pairs. The fixed variants change the
 * search type in their constructors, so that check never fires for them. The two lists are
 * parallel: index i of each forms one range.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;

import java.util.ArrayList;
import java.util.HashMap;

public class RangePatternCriteria extends PatternCriteria {
    /**
     * Start characters, paired by index with endRange; addRangeCharacters appends to both
     * together, so their sizes stay equal as long as entries are added through it.
     */
    ArrayList<Character> startRange = new ArrayList<Character>();
    ArrayList<Character> endRange = new ArrayList<Character>();

    /**
     * Calls the no-argument constructor first so the search type is CHAR_RANGE before the sizes
     * and optional flag are applied.
     */
    public RangePatternCriteria(int minCharSize, int maxCharSize, boolean isOptional) {
        this();
        setMinCharSize(minCharSize);
        setMaxCharSize(maxCharSize);
        setOptional(isOptional);
    }

    public RangePatternCriteria() {
        super(CustomPatternSearchType.CHAR_RANGE);
    }

    /**
     * Appends one pair and returns this for chaining, so two chained calls yield two ranges. No
     * order is checked between startChar and endChar, and duplicate pairs are kept. The throws
     * clause lets the fixed variants reject the call.
     */
    public RangePatternCriteria addRangeCharacters(char startChar, char endChar) throws Exception {
        startRange.add(startChar);
        endRange.add(endChar);
        return this;
    }

    /**
     * Returns the internal list itself, so a caller's changes to it affect later regex output.
     */
    public ArrayList<Character> getStartRangeCharacters() {
        return startRange;
    }

    public ArrayList<Character> getEndRangeCharacters() {
        return endRange;
    }

    /**
     * Adds rangeCharList to the parent's map, with one map per pair holding startRange and
     * endRange keys. With no pairs nothing is added, but a type still equal to CHAR_RANGE throws,
     * so a plain instance without ranges can be neither exported nor built.
     */
    @Override
    public HashMap<String, Object> getPatternDetails() throws Exception {
        HashMap<String, Object> values = super.getPatternDetails();
        if (startRange.size() > 0) {
            ArrayList<HashMap<String, Object>> rangeList = new ArrayList<HashMap<String, Object>>();
            for (int index = 0; index < startRange.size(); index++) {
                HashMap<String, Object> rangeMap = new HashMap<String, Object>();
                rangeMap.put("startRange", startRange.get(index));
                rangeMap.put("endRange", endRange.get(index));
                rangeList.add(rangeMap);
            }
            values.put("rangeCharList", rangeList);
        } else if(getFinderSearchType().equals(CustomPatternSearchType.CHAR_RANGE)) {
            throw new Exception("Range not set for the "+getFinderSearchType().toString());
        }
        return values;
    }

    /**
     * Maps each enum value to its fixed variant; a null argument falls through to the exception
     * because the constant is the receiver of equals.
     */
    public static PatternCriteria getPreDefinedPattern(RangePatternPreDefinedCriteria patternCriteria) throws Exception {
        if(RangePatternPreDefinedCriteria.NUMERIC.equals(patternCriteria)) {
            return new NumericRangeCriteria();
        } else if(RangePatternPreDefinedCriteria.ALPHABET.equals(patternCriteria)) {
            return new AlphaRangeCriteria();
        } else if(RangePatternPreDefinedCriteria.ALPHA_NUMERIC.equals(patternCriteria)) {
            return new AlphaNumericRangeCriteria();
        } else if(RangePatternPreDefinedCriteria.ASCII.equals(patternCriteria)) {
            return new ASCIIRangeCriteria();
        } else {
            throw new Exception("Invalid predefined Criteria type");
        }
    }

    /**
     * Joins every pair into one bracket class, escaping each end character through
     * PatternCriteriaUtil.getRegexCharacter, then appends a quantifier. Two pairs with min 2 and
     * max 4 give the shape [s1-e1s2-e2]{2 , 4}; min and max both 3 give {3}; optional adds a
     * trailing ?.
     */
    @Override
    public String buildRegex() throws Exception {
        // Called for its check: it throws for a plain instance with no ranges before an empty
        // bracket class could be produced; the returned map is discarded.
        getPatternDetails();
        String pattern = "[";
        int len = getStartRangeCharacters().size();
        for(int index = 0; index < len; index++) {
            pattern += PatternCriteriaUtil.getRegexCharacter(getStartRangeCharacters().get(index));
            pattern += "-";
            pattern += PatternCriteriaUtil.getRegexCharacter(getEndRangeCharacters().get(index));
        }
        pattern += "]";
        if(getMinCharSize() == getMaxCharSize()) {
            pattern += "{" + getMinCharSize() + "}";
        } else {
            pattern += "{" + getMinCharSize() + " , " + getMaxCharSize() + "}";
        }
        return isOptional() ? (pattern + "?") : pattern;
    }

    /**
     * Fixed variant that emits [0-9] with the configured quantifier; it has only a no-argument
     * constructor, so sizes and optionality are set through setters after getPreDefinedPattern
     * returns it.
     */
    private static class NumericRangeCriteria extends RangePatternCriteria {

        public NumericRangeCriteria() {
            super.setFinderSearchType(CustomPatternSearchType.RANGE_NUMERIC_ONLY);
        }

        @Override
        public RangePatternCriteria addRangeCharacters(char startChar, char endChar) throws Exception {
            throw new Exception("Unsupported Method exception");
        }

        @Override
        public String buildRegex() throws Exception {
            // The lists are empty and the type is not CHAR_RANGE, so this call returns without
            // throwing.
            getPatternDetails();
            String pattern = "";
            pattern += "[0-9]";
            if(getMinCharSize() == getMaxCharSize()) {
                pattern += "{" + getMinCharSize() + "}";
            } else {
                pattern += "{" + getMinCharSize() + " , " + getMaxCharSize() + "}";
            }
            return isOptional() ? (pattern + "?") : pattern;
        }

    }

    /**
     * Same scheme as the numeric variant, with the class [A-Za-z].
     */
    private static class AlphaRangeCriteria extends RangePatternCriteria {

        public AlphaRangeCriteria() {
            super.setFinderSearchType(CustomPatternSearchType.RANGE_ALPHA_ONLY);
        }

        @Override
        public RangePatternCriteria addRangeCharacters(char startChar, char endChar) throws Exception {
            throw new Exception("Unsupported Method exception");
        }

        @Override
        public String buildRegex() throws Exception {
            getPatternDetails();
            String pattern = "";
            pattern += "[A-Za-z]";
            if(getMinCharSize() == getMaxCharSize()) {
                pattern += "{" + getMinCharSize() + "}";
            } else {
                pattern += "{" + getMinCharSize() + " , " + getMaxCharSize() + "}";
            }
            return isOptional() ? (pattern + "?") : pattern;
        }

    }

    /**
     * Same scheme, with letters of both cases and digits in one class.
     */
    private static class AlphaNumericRangeCriteria extends RangePatternCriteria {

        public AlphaNumericRangeCriteria() {
            super.setFinderSearchType(CustomPatternSearchType.RANGE_ALPHA_NUMERIC_ONLY);
        }

        @Override
        public RangePatternCriteria addRangeCharacters(char startChar, char endChar) throws Exception {
            throw new Exception("Unsupported Method exception");
        }

        @Override
        public String buildRegex() throws Exception {
            getPatternDetails();
            String pattern = "";
            pattern += "[A-Za-z0-9]";
            if(getMinCharSize() == getMaxCharSize()) {
                pattern += "{" + getMinCharSize() + "}";
            } else {
                pattern += "{" + getMinCharSize() + " , " + getMaxCharSize() + "}";
            }
            return isOptional() ? (pattern + "?") : pattern;
        }

    }

    /**
     * Same scheme, with a class spanning code points 0x00 through 0x7F.
     */
    private static class ASCIIRangeCriteria extends RangePatternCriteria {

        public ASCIIRangeCriteria() {
            super.setFinderSearchType(CustomPatternSearchType.RANGE_ASCII_ONLY);
        }

        @Override
        public RangePatternCriteria addRangeCharacters(char startChar, char endChar) throws Exception {
            throw new Exception("Unsupported Method exception");
        }

        @Override
        public String buildRegex() throws Exception {
            getPatternDetails();
            String pattern = "";
            pattern += "[\\x00-\\x7F]";
            if(getMinCharSize() == getMaxCharSize()) {
                pattern += "{" + getMinCharSize() + "}";
            } else {
                pattern += "{" + getMinCharSize() + " , " + getMaxCharSize() + "}";
            }
            return isOptional() ? (pattern + "?") : pattern;
        }

    }
}
