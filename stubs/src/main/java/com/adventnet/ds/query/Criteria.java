/* Stand-in for the platform's query criteria: column comparisons joined by AND/OR, with negation. */
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A leaf compares a column with a value (or another Column, an array or collection for IN and
 * BETWEEN, a sub-query through DerivedColumn). In LIKE, STARTS_WITH, ENDS_WITH and CONTAINS values
 * '*' matches any run of characters and a backslash makes the next character literal; the
 * comparators 20 and 21 compare a prefix and a suffix taken literally.
 */
public class Criteria implements QueryConstants, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int STARTS_WITH = 10;
    public static final int NOT_CONTAINS = 13;
    public static final int NOT_BETWEEN = 15;
    public static final int LITERAL_STARTS_WITH = 20;
    public static final int LITERAL_ENDS_WITH = 21;

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;

    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    private boolean negated;
    private boolean nullAsValue;

    /** An empty criteria: it holds for every row, and joined with another gives that other one. */
    public Criteria() {
    }

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null || criteria.isEmpty() ? this : isEmpty() ? criteria : new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return criteria == null || criteria.isEmpty() ? this : isEmpty() ? criteria : new Criteria(this, "OR", criteria);
    }

    /** True for the criteria made with no column. */
    public boolean isEmpty() {
        return operator == null && column == null;
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria negate() {
        Criteria copy = (Criteria) clone();
        copy.negated = !negated;
        return copy;
    }

    public void treatNullAsValue(boolean nullAsValue) {
        this.nullAsValue = nullAsValue;
        if (leftCriteria != null) {
            leftCriteria.treatNullAsValue(nullAsValue);
            rightCriteria.treatNullAsValue(nullAsValue);
        }
    }

    public boolean isNullAsValue() {
        return nullAsValue;
    }

    public boolean isLeaf() {
        return operator == null;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** "AND" or "OR" for a compound criteria, null for a leaf. */
    public String getOperator() {
        return operator;
    }

    public boolean isNegate() {
        return negated;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        String text;
        if (operator != null) {
            text = "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        } else {
            Object val = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
            text = "(" + column + " <" + comparator + "> " + val + ")";
        }
        return negated ? "NOT " + text : text;
    }
}
