package com.calvodex.ela.server.common.logforwarder.core;

import com.calvodex.ela.server.common.logforwarder.LogForwarderUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enum for different criteria operations.
 */
public enum CriteriaOperator {
    /**
     * Case insensitive 'equals' operator.
     */
    EQUALS(1),
    /**
     * Case insensitive 'not equals' operator.
     */
    NOT_EQUALS(2),
    /**
     * 'starts with' operator.
     */
    STARTS_WITH(3),
    /**
     * 'contains' operator.
     */
    CONTAINS(4),
    /**
     * 'between' operator.
     */
    BETWEEN(5),
    /**
     * 'not starts with' operator.
     */
    NOT_STARTS(8),
    /**
     * 'not contains' operator.
     */
    NOT_CONTAINS(9),
    /**
     * 'not between' operator.
     */
    NOT_BETWEEN(10),
    /**
     * 'less than' operator.
     */
    LESS_THAN(11),
    /**
     * 'greater than' operator.
     */
    GREATER_THAN(12),
    /**
     * 'matches' operator.
     */
    MATCHES(13),
    /**
     * 'not matches' operator.
     */
    NOT_MATCHES(14),
    /**
     * 'ends with' operator.
     */
    ENDS_WITH(15),
    /**
     * 'not ends with' operator.
     */
    NOT_ENDS(16),
    ;

    private Integer operator = null;

    private static final Logger LOGGER = Logger.getLogger(CriteriaOperator.class.getName());
    private static final Map<Integer, CriteriaOperator> OPERATOR_MAP;

    static {
        OPERATOR_MAP = new HashMap<>();
        for(CriteriaOperator operatorVal : values())
            OPERATOR_MAP.put(operatorVal.operator, operatorVal);
    }

    private CriteriaOperator(Integer operator) {
        this.operator = operator;
    }

    /**
     * Getter for operator.
     *
     * @return operator
     */
    public Integer getOperator() {
        return operator;
    }

    /**
     * Gets a {@link CriteriaOperator} instance for the given operator.
     *
     * @param operator Criteria Operator
     *
     * @return {@link CriteriaOperator} instance
     */
    public static CriteriaOperator valueOf(Integer operator) {
        return OPERATOR_MAP.get(operator);
    }

    /**
     * Generates the condition String for the given operator.
     *
     * @param argumentIndex Argument Index
     * @param criteriaValue Criteria Value
     *
     * @return condition
     */
    public String generateCondition(int argumentIndex, String criteriaValue) {
        criteriaValue = LogForwarderUtils.getEscapedString(criteriaValue);

        try {
            switch (this) {
                case EQUALS:
                    return "arg[" + argumentIndex + "].equalsIgnoreCase(\"" + criteriaValue + "\")";
                case NOT_EQUALS:
                    return "!arg[" + argumentIndex + "].equalsIgnoreCase(\"" + criteriaValue + "\")";
                case STARTS_WITH:
                    return "arg[" + argumentIndex + "].startsWith(\"" + criteriaValue + "\")";
                case CONTAINS:
                    return "arg[" + argumentIndex + "].contains(\"" + criteriaValue + "\")";
                case NOT_STARTS:
                    return "!arg[" + argumentIndex + "].startsWith(\"" + criteriaValue + "\")";
                case NOT_CONTAINS:
                    return "!arg[" + argumentIndex + "].contains(\"" + criteriaValue + "\")";
                case LESS_THAN:
                    return "Long.parseLong(arg[" + argumentIndex + "]) < Long.parseLong(\"" + criteriaValue + "\")";
                case GREATER_THAN:
                    return "Long.parseLong(arg[" + argumentIndex + "]) > Long.parseLong(\"" + criteriaValue + "\")";
                case ENDS_WITH:
                    return "arg[" + argumentIndex + "].endsWith(\"" + criteriaValue + "\")";
                case NOT_ENDS:
                    return "!arg[" + argumentIndex + "].endsWith(\"" + criteriaValue + "\")";
                default:
                    return null;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "An error occurred while generating the condition.", exception);
            return null;
        }
    }

    /**
     * Generates the number condition String for the given operator.
     *
     * @param argumentIndex Argument Index
     * @param criteriaValue Criteria Value
     *
     * @return condition
     */
    public String generateNumberCondition(int argumentIndex, String criteriaValue) {
        criteriaValue = LogForwarderUtils.getEscapedString(criteriaValue);

        try {
            switch (this) {
                case EQUALS:
                    return "Long.parseLong(arg[" + argumentIndex + "]) == Long.parseLong(\"" + criteriaValue + "\")";
                case NOT_EQUALS:
                    return "Long.parseLong(arg[" + argumentIndex + "]) != Long.parseLong(\"" + criteriaValue + "\")";
                case LESS_THAN:
                    return "Long.parseLong(arg[" + argumentIndex + "]) < Long.parseLong(\"" + criteriaValue + "\")";
                case GREATER_THAN:
                    return "Long.parseLong(arg[" + argumentIndex + "]) > Long.parseLong(\"" + criteriaValue + "\")";
                default:
                    return null;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "An error occurred while generating the number condition.", exception);
            return null;
        }
    }

    /**
     * Generates the number condition String for the given operator.
     *
     * @param argumentIndex  Argument Index
     * @param criteriaValue1 Criteria Value 1
     * @param criteriaValue2 Criteria Value 2
     *
     * @return condition
     */
    public String generateNumberCondition(int argumentIndex, String criteriaValue1, String criteriaValue2) {
        criteriaValue1 = LogForwarderUtils.getEscapedString(criteriaValue1);
        criteriaValue2 = LogForwarderUtils.getEscapedString(criteriaValue2);

        try {
            switch (this) {
                case BETWEEN:
                    return "Long.parseLong(arg[" + argumentIndex + "]) >= Long.parseLong(\"" + criteriaValue1 + "\") && " + "Long.parseLong(arg[" + argumentIndex + "]) <= Long.parseLong(\"" + criteriaValue2 + "\")";
                case NOT_BETWEEN:
                    return "Long.parseLong(arg[" + argumentIndex + "]) < Long.parseLong(\"" + criteriaValue1 + "\") || " + "Long.parseLong(arg[" + argumentIndex + "]) > Long.parseLong(\"" + criteriaValue2 + "\")";
                default:
                    return null;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "An error occurred while generating the number condition.", exception);
            return null;
        }
    }

    /**
     * Generates the condition String for the given operator.
     *
     * @param argumentIndex Argument Index
     * @param criteriaList  Criteria Value List
     *
     * @return condition
     */
    public String generateCondition(int argumentIndex, List<String> criteriaList) {
        try {
            switch (this) {
                case EQUALS:
                    String condition = "(arg[" + argumentIndex + "].equalsIgnoreCase(\"" + LogForwarderUtils.getEscapedString(criteriaList.get(0)) + "\")";

                    for (int index = 1; index < criteriaList.size(); index++) condition += " || arg[" + argumentIndex + "].equalsIgnoreCase(\"" + LogForwarderUtils.getEscapedString(criteriaList.get(index)) + "\")";

                    return condition + ")";
                case NOT_EQUALS:
                    condition = "!(arg[" + argumentIndex + "].equalsIgnoreCase(\"" + LogForwarderUtils.getEscapedString(criteriaList.get(0)) + "\")";

                    for (int index = 1; index < criteriaList.size(); index++) condition += " || arg[" + argumentIndex + "].equalsIgnoreCase(\"" + LogForwarderUtils.getEscapedString(criteriaList.get(index)) + "\")";

                    return condition + ")";
                default:
                    return null;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "An error occurred while generating the condition.", exception);
            return null;
        }
    }
}
