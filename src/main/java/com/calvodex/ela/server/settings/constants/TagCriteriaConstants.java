/*
 * Translates tag comparison operators between the text users see, an enum and integer codes, so a
 * criterion can be parsed from text, stored as a number and shown again as text.
 */
package com.calvodex.ela.server.settings.constants;

public class TagCriteriaConstants {
    /**
     * The codes from getValue do not follow declaration order (LESS_THAN_EQUAL is 6 and
     * GREATER_THAN_EQUAL is 5), so ordinal() cannot stand in for them.
     */
    public enum TagCriteria {EQUALS, NOT_EQUALS, GREATER_THAN, LESS_THAN,
        LESS_THAN_EQUAL, GREATER_THAN_EQUAL, STARTS_WITH, ENDS_WITH, CONTAINS;

        public static TagCriteria getCriteria(String criteria) {
            // The text is lowercased first, so "Starts With" matches; "=" and any unknown text
            // fall back to EQUALS, and a null argument throws NullPointerException.
            switch (criteria.toLowerCase()) {
                case "!=":
                    return NOT_EQUALS;
                case ">":
                    return GREATER_THAN;
                case "<":
                    return LESS_THAN;
                case ">=":
                    return GREATER_THAN_EQUAL;
                case "<=":
                    return LESS_THAN_EQUAL;
                case "starts with":
                    return STARTS_WITH;
                case "ends with":
                    return ENDS_WITH;
                case "contains":
                    return CONTAINS;
                default:
                    return EQUALS;
            }
        }

        /**
         * Stored code for the operator, from 1 to 9, which getCriteriaString(int) turns back into
         * text: CONTAINS gives 9, and 9 gives "contains".
         */
        public int getValue() {
            switch (this) {
                case NOT_EQUALS: return 2;
                case GREATER_THAN: return 3;
                case LESS_THAN: return 4;
                case GREATER_THAN_EQUAL: return 5;
                case LESS_THAN_EQUAL: return 6;
                case STARTS_WITH: return 7;
                case ENDS_WITH: return 8;
                case CONTAINS: return 9;
                default:
                    return 1;
            }
        }

        /**
         * Gives the same text that getCriteria parses, so text to enum to text returns the
         * lowercased input for every known operator.
         */
        public String getCriteriaString() {
            switch (this) {
                case NOT_EQUALS: return "!=";
                case GREATER_THAN: return ">";
                case LESS_THAN: return "<";
                case GREATER_THAN_EQUAL: return ">=";
                case LESS_THAN_EQUAL: return "<=";
                case STARTS_WITH: return "starts with";
                case ENDS_WITH: return "ends with";
                case CONTAINS: return "contains";
                default:
                    return "=";
            }
        }

        /**
         * Any code outside 2 to 9, including 0 or a negative number, reads as "=".
         */
        public static String getCriteriaString(int comparator) {
            switch (comparator) {
                case 2: return "!=";
                case 3: return ">";
                case 4: return "<";
                case 5: return ">=";
                case 6: return "<=";
                case 7: return "starts with";
                case 8: return "ends with";
                case 9: return "contains";
                default:
                    return "=";
            }
        }
    }
}
