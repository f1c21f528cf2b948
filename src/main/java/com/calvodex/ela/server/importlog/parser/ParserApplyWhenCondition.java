/*
 * Tests whether a parsed record's field meets one configured apply-when condition of a parser
 * rule. setValue turns the raw configured text into an ordered set of values according to the
 * condition kind, expanding comma lists and numeric ranges, and clears cached regex state.
 * isConditionSatisfied reads the field named by keyField from the record map and compares it with
 * those values. The REGEX case compiles its pattern on first use and keeps the matcher for later
 * calls. The nested enum maps stored condition names to constants.
 */
package com.calvodex.ela.server.importlog.parser;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.common.Strings;

@SuppressWarnings("unchecked")
public class ParserApplyWhenCondition {

    private final Long ruleID;
    private final String keyField;
    private final CONDITION condition;
    /**
     * Keeps insertion order and drops duplicates; single-value conditions read only its first
     * element.
     */
    private ListOrderedSet values = new ListOrderedSet();
    private Pattern pattern = null;
    private Matcher matcher = null;

    public ParserApplyWhenCondition(Long ruleID, String keyField, CONDITION condition) {
        this.ruleID = ruleID;
        this.keyField = keyField;
        this.condition = condition;
    }

    public Long getRuleID() {
        return ruleID;
    }

    public String getKeyField() {
        return keyField;
    }

    public CONDITION getCondition() {
        return condition;
    }

    /**
     * Rebuilds the value set from scratch; clearing pattern and matcher makes a REGEX condition
     * recompile from the new value on its next test. Null or empty text leaves the set empty,
     * which makes every later test false.
     */
    public ParserApplyWhenCondition setValue(String value) {
        this.values.clear();
        this.pattern = null;
        this.matcher = null;
        if (Strings.isNullOrEmpty(value)) {
            return this;
        }
        switch (condition) {
            case EQUALS:
            case CONTAINS:
            case REGEX:
            case NOT_EQUALS:
            case LESS_THAN:
            case GREATER_THAN:
                this.values.add(value);
                break;
            case MULTI:
                // Splits on commas into a set, so repeated entries are stored once.
                this.values.addAll(Strings.commaDelimitedListToSet(value));
                break;
            case RANGE:
            case MULTI_RANGE:
                // Each comma entry of the form a-b expands to every integer between the bounds
                // inclusive, with reversed bounds swapped first; "12-10,20" stores 10, 11, 12 and
                // 20. Entries that do not split into exactly two parts are stored as written, and
                // non-numeric bounds become 0.
                Set<String> stringValues = Strings.commaDelimitedListToSet(value);
                for (String stringValue : stringValues) {
                    String[] pair = Strings.delimitedListToStringArray(stringValue, "-");
                    if (pair.length == 2) {
                        Long startFrom = NumberUtils.toLong(pair[0]);
                        Long endsAt = NumberUtils.toLong(pair[1]);
                        if (startFrom > endsAt) {
                            Long temp = startFrom;
                            startFrom = endsAt;
                            endsAt = temp;
                        }
                        for (long index = startFrom; index <= endsAt; index++) {
                            this.values.add(String.valueOf(index));
                        }
                    } else {
                        this.values.add(stringValue);
                    }
                }
                break;
        }
        return this;
    }

    public ListOrderedSet getValues() {
        return this.values;
    }

    /**
     * Returns false whenever no values are stored; a field missing from the map is compared as the
     * text "null".
     */
    public boolean isConditionSatisfied(final Map<String, Object> fields) {
        if (this.values.isEmpty()) {
            return false;
        }
        String fieldValue = String.valueOf(fields.get(this.keyField));
        String firstValue = String.valueOf(this.values.get(0));
        switch (this.condition) {
            case EQUALS:
                // Case-insensitive, while CONTAINS below is case-sensitive.
                return (fieldValue.equalsIgnoreCase(firstValue));
            case CONTAINS:
                return (fieldValue.contains(firstValue));
            case REGEX:
                // The pattern comes from the first value and is compiled once; later calls reset
                // the cached matcher to the new field text, so the instance keeps matcher state
                // between calls. find(0) succeeds when the pattern occurs anywhere in the field.
                if (this.pattern == null) {
                    this.pattern = Pattern.compile(firstValue);
                    this.matcher = this.pattern.matcher(fieldValue);
                }
                if (this.matcher == null) {
                    this.matcher = this.pattern.matcher(fieldValue);
                } else {
                    this.matcher = this.matcher.reset(fieldValue);
                }
                return this.matcher.find(0);
            case NOT_EQUALS:
                return (!fieldValue.equalsIgnoreCase(firstValue));
            case LESS_THAN:
                // Both sides parse as longs with 0 for non-numeric text; a field "abc" against "5"
                // compares 0 < 5 and returns true.
                return (NumberUtils.toLong(fieldValue) < NumberUtils.toLong(firstValue));
            case GREATER_THAN:
                return (NumberUtils.toLong(fieldValue) > NumberUtils.toLong(firstValue));
            case MULTI:
            case RANGE:
            case MULTI_RANGE:
                // Exact, case-sensitive string match, so a range 1-3 does not match a field "01".
                for (Object value : this.values) {
                    if (value.equals(fieldValue)) {
                        return true;
                    }
                }
                return false;
            case MULTI_CONTAINS:
                for (Object value : this.values) {
                    if (fieldValue.contains((String) value)) {
                        return true;
                    }
                }
                return false;
            case MULTI_STARTS_WITH:
                for (Object value : this.values) {
                    if (fieldValue.startsWith((String) value)) {
                        return true;
                    }
                }
                return false;
            case MULTI_ENDS_WITH:
                for (Object value : this.values) {
                    if (fieldValue.endsWith((String) value)) {
                        return true;
                    }
                }
                return false;
            case MULTI_NOT_EQUALS:
                // True only when the field equals none of the values, ignoring case.
                for (Object value : this.values) {
                    if (fieldValue.equalsIgnoreCase((String) value)) {
                        return false;
                    }
                }
                return true;
            case MULTI_NOT_CONTAINS:
                for (Object value : this.values) {
                    if (fieldValue.contains((String) value)) {
                        return false;
                    }
                }
                return true;
        }

        return false;
    }
    public enum CONDITION {
        EQUALS,
        MULTI,
        RANGE,
        MULTI_RANGE,
        CONTAINS,
        REGEX,
        NOT_EQUALS,
        GREATER_THAN,
        LESS_THAN,
        MULTI_NOT_EQUALS,
        MULTI_CONTAINS,
        MULTI_NOT_CONTAINS,
        MULTI_STARTS_WITH,
        MULTI_ENDS_WITH;

        /**
         * The listed names map directly; any other name falls back to valueOf, and a name matching
         * no constant returns null.
         */
        public static CONDITION getConditionType(final String type) {
            switch (type) {
                case "EQUALS":
                    return EQUALS;
                case "MULTI":
                    return MULTI;
                case "RANGE":
                    return RANGE;
                case "MULTI_RANGE":
                    return MULTI_RANGE;
                case "CONTAINS":
                    return CONTAINS;
                case "REGEX":
                    return REGEX;
                case "GREATER_THAN":
                    return GREATER_THAN;
                case "LESS_THAN":
                    return LESS_THAN;
                case "NOT_EQUALS":
                    return NOT_EQUALS;
            }
            try{
                return CONDITION.valueOf(type);
            }catch (Exception ignored){
                // unknown condition names map to null
            }
            return null;
        }
    }
}
