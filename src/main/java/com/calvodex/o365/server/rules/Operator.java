/*
 * Gives each rule operator an integer code, grouped by hundreds into comparisons, further matches
 * and defaults, aggregations, paging, joins, and local and UTC date intervals, and keeps a static
 * map from code back to constant.
 */
package com.calvodex.o365.server.rules;

import java.util.HashMap;

public enum Operator {

    EQUAL(0),
    NOT_EQUAL(1),
    LIKE(2),
    NOT_LIKE(3),
    GREATER_EQUAL(4),
    GREATER_THAN(5),
    LESS_EQUAL(6),
    LESS_THAN(7),
    IN(8),
    NOT_IN(9),
    STARTS_WITH(10),
    ENDS_WITH(11),
    CONTAINS(12),
    NOT_CONTAINS(13),
    BETWEEN(14),
    NOT_BETWEEN(15),
    CONTAINS_IGNORE_CASE(16),
    IS_EMPTY(16),
    IS_NOT_EMPTY(17),
    EQUALS_IGNORE_CASE(18),
    NOT_STARTS_WITH(19),
    REGEX_MATCH(20),
    REGEX_CUSTOM(21),
    CHARS_LESS_EQUAL(22),
    MATCHES(23),
    IS_EMPTY_OR_CHARS_LESS_EQUAL(24),

    REGEX_NOT_MATCH(101),
    IN_KEYWORDS(102),
    NOT_IN_KEYWORDS(103),
    DEFAULT_TRUE(200),
    NOT_CONTAINS_IGNORE_CASE(200),
    DEFAULT_FALSE(201),
    NOT_EQUALS_IGNORE_CASE(202),

    COUNT(300),
    MAX(301),
    AVG(302),
    MIN(303),
    TERMS(304),
    SUM(305),

    PREV_ALL(400),
    PREV(401),
    NEXT_ALL(402),
    NEXT(403),
    PAGE(404),

    LEFT_JOIN(500),
    INNER_JOIN(501),

    DATE_INTERVAL_YEAR(601),
    DATE_INTERVAL_MONTH(602),
    DATE_INTERVAL_WEEK(603),
    DATE_INTERVAL_DAY(604),
    DATE_INTERVAL_HOUR(605),
    DATE_INTERVAL_MINUTE(606),
    DATE_INTERVAL_SECOND(607),

    DATE_INTERVAL_YEAR_UTC(701),
    DATE_INTERVAL_MONTH_UTC(702),
    DATE_INTERVAL_WEEK_UTC(703),
    DATE_INTERVAL_DAY_UTC(704),
    DATE_INTERVAL_HOUR_UTC(705),
    DATE_INTERVAL_MINUTE_UTC(706),
    DATE_INTERVAL_SECOND_UTC(707);

    int operator;
    Operator(int operator) {

        this.operator = operator;
    }

    /**
     * Constants are built before this map exists, so the constructor cannot use it; the static
     * block below fills it.
     */
    public static final HashMap<Integer, Operator> VALUES_MAP = new HashMap<>();

    static {
        // values() yields constants in declaration order, so if two share a code the later one
        // replaces the earlier in the map.
        for (Operator value : values()) {
            VALUES_MAP.put(value.getOperator(), value);
        }
    }

    /**
     * Map lookup: 8 gives IN, while a code with no constant, such as 25, gives null.
     */
    public static Operator getOperator(int operator) {
        return VALUES_MAP.get(operator);
    }

    public int getOperator() {
        return operator;
    }
}
