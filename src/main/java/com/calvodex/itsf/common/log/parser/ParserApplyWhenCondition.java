/*
 * Tests one field of a parsed record against a rule's condition. setValue turns the raw condition
 * text into a set of values according to the CONDITION kind, and isConditionSatisfied reads the
 * field named by keyField from a map and compares it with those values. A regex pattern and its
 * matcher are built lazily and cached between calls. With no values stored every test returns
 * false, so setValue must come first.
 */
package com.calvodex.itsf.common.log.parser;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.math.NumberUtils;

public class ParserApplyWhenCondition implements Serializable {
    private final Long ruleID;
    private final String keyField;
    private final CONDITION condition;
    @SuppressWarnings("unchecked")
    private ListOrderedSet<String>values = new ListOrderedSet();
    private Pattern pattern = null;
    /**
     * Cached for REGEX and cleared by setValue, so a new value compiles a new pattern.
     */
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
     * Clears the old values and the regex cache first, so each call replaces rather than adds;
     * null or empty text leaves no values. Returns this for chaining.
     */
    public ParserApplyWhenCondition setValue(String conditionValue) {
        values.clear();
        pattern = null;
        matcher = null;
        if (Strings.isNullOrEmpty(conditionValue)) {
            return this;
        }
        switch (condition) {
            case EQUALS:
            case CONTAINS:
            case REGEX:
            case NOT_EQUALS:
            case LESS_THAN:
            case GREATER_THAN: {
                values.add(conditionValue);
                break;
            }
            case MULTI:
            case MULTI_CONTAINS: {
                // Splits on commas with no trimming, so "a, b" keeps " b" with its space; the
                // HashSet removes duplicates but also loses the input order.
                HashSet<String> conditionValues = new HashSet<>(Arrays.asList(conditionValue.split(",")));
                values.addAll(conditionValues);
                break;
            }
            case RANGE:
            case MULTI_RANGE: {
                Set<String> stringValues = new HashSet<>(Arrays.asList(conditionValue.split(",")));
                for (String stringValue : stringValues) {
                    // A two-part piece expands to every whole number in the range, both ends
                    // included: "3-5,9" gives 3, 4, 5 and 9, and "5-3" is swapped to give 3, 4, 5.
                    // NumberUtils.toLong turns a non-number into 0, so "-2" splits into an empty
                    // part and 2 and gives 0, 1, 2; a piece without exactly two parts is kept as
                    // written.
                    String[] pair = stringValue.split("-");
                    if (pair.length == 2) {
                        long startFrom = NumberUtils.toLong(pair[0]);
                        long endsAt = NumberUtils.toLong(pair[1]);
                        if (startFrom > endsAt) {
                            long temp = startFrom;
                            startFrom = endsAt;
                            endsAt = temp;
                        }
                        for (long index = startFrom; index <= endsAt; index++) {
                            values.add(String.valueOf(index));
                        }
                    } else {
                        values.add(stringValue);
                    }
                }
                break;
            }
            case MULTI_NOT_EQUALS:
                break;
            case MULTI_NOT_CONTAINS:
                break;
            case MULTI_STARTS_WITH:
                break;
            case MULTI_ENDS_WITH:
                break;

        }
        return this;
    }

    public ListOrderedSet<String> getValues() {
        return values;
    }

    @SuppressWarnings("unchecked")
    public boolean isConditionSatisfied(Map<String, Object> fieldsVsValue) {
        if (values.isEmpty()) {
            return false;
        }
        // String.valueOf turns a missing or null field into the text "null", so NOT_EQUALS is then
        // true and EQUALS matches only a condition value of null in any case.
        String fieldName = String.valueOf(fieldsVsValue.get(keyField));
        String conditionValue = String.valueOf(values.get(0));
        switch (condition) {
            case EQUALS:
                // EQUALS, NOT_EQUALS and MULTI_NOT_EQUALS ignore case; the other comparisons are
                // case-sensitive.
                return fieldName.equalsIgnoreCase(conditionValue);
            case CONTAINS:
                return fieldName.contains(conditionValue);
            case REGEX:
                // The pattern is compiled from the first value on first use and then reused; the
                // matcher is reset to each new field text instead of being rebuilt.
                if (pattern == null) {
                    pattern = Pattern.compile(conditionValue);
                    matcher = pattern.matcher(fieldName);
                }
                if (matcher == null) {
                    matcher = pattern.matcher(fieldName);
                } else {
                    matcher.reset(fieldName);
                }
                // find(0) looks for a match anywhere in the text, so the regex need not cover the
                // whole field unless it is anchored.
                return matcher.find(0);
            case NOT_EQUALS:
                return !fieldName.equalsIgnoreCase(conditionValue);
            case LESS_THAN:
                // NumberUtils.toLong gives 0 for text that is not a whole number, so a field "abc"
                // against LESS_THAN 5 compares 0 < 5 and is true.
                return NumberUtils.toLong(fieldName) < NumberUtils.toLong(conditionValue);
            case GREATER_THAN:
                return NumberUtils.toLong(fieldName) > NumberUtils.toLong(conditionValue);
            case MULTI:
            case RANGE:
            case MULTI_RANGE: {
                // Exact, case-sensitive match against each stored value; for ranges the field must
                // equal the plain decimal, so "04" does not match 4.
                for (Object conditionValues : values) {
                    if (conditionValues.equals(fieldName)) {
                        return true;
                    }
                }
                return false;
            }
            case MULTI_CONTAINS:
                for (String conditionValues : values) {
                    if (fieldName.contains(conditionValues)) {
                        return true;
                    }
                }
                // Breaking out of the switch reaches the final return false when no value matched.
                break;

            case MULTI_STARTS_WITH:
                for (String conditionValues : values) {
                    if (fieldName.startsWith(conditionValues)) {
                        return true;
                    }
                }
                break;
            case MULTI_ENDS_WITH:
                for (String conditionValues : values) {
                    if (fieldName.endsWith(conditionValues)) {
                        return true;
                    }
                }
                break;
            case MULTI_NOT_EQUALS:
                for (String conditionValues : values) {
                    if (fieldName.equalsIgnoreCase(conditionValues)) {
                        return false;
                    }
                }
                return true;
            case MULTI_NOT_CONTAINS:
                for (String conditionValues : values) {
                    if (fieldName.contains(conditionValues)) {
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
        MULTI_ENDS_WITH,
        ;

        /**
         * A null key makes the String switch throw NullPointerException; any name not listed is
         * tried with valueOf, and an unknown name returns null instead of throwing.
         */
        public static CONDITION getConditionType(String key) {
            switch (key) {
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
                default:
                    try {
                        return CONDITION.valueOf(key);
                    } catch (Exception e) {
                        return null;
                    }
            }
        }
    }
}
