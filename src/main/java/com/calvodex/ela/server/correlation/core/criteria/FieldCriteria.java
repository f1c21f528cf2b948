/*
 * Builds boolean criteria over log fields as a binary tree. The public constructor makes a leaf
 * that holds one case-insensitive FieldCriterion. and() and or() build a new connector node with
 * the receiver as left child and the argument as right child, and leave both operands as they
 * were. Readers tell the node kinds apart with isConnector and walk the children; toString prints
 * the whole tree with full parentheses.
 */
package com.calvodex.ela.server.correlation.core.criteria;

import com.calvodex.ela.server.correlation.core.constants.CriteriaConstants;

/**
 * Binary criteria tree over log fields. Leaves hold a FieldCriterion; nodes built by and() or
 * or() hold a connector and two children.
 */
public class FieldCriteria {
    private FieldCriteria leftCriteria = null;
    private FieldCriteria rightCriteria = null;
    private FieldCriterion criterion = null;
    private boolean connectorNode = false;
    /**
     * Only meaningful on connector nodes; leaves keep the default 0.
     */
    private int connector;

    /**
     * Used only by join, so a connector node never carries a criterion.
     */
    private FieldCriteria() {
    }

    /**
     * A case-insensitive criterion on the field.
     *
     * @param comparator operation ID, e.g. CriteriaConstants.EQUAL or CriteriaConstants.CONTAINS
     */
    public FieldCriteria(String field, Object fieldValue, int comparator) {
        // This constructor never makes a case-sensitive criterion; only the FieldCriterion
        // constructor can.
        this.criterion = new FieldCriterion(field, fieldValue, comparator, false);
    }

    public FieldCriteria and(FieldCriteria criteria) {
        return join(criteria, CriteriaConstants.AND);
    }

    public FieldCriteria or(FieldCriteria criteria) {
        return join(criteria, CriteriaConstants.OR);
    }

    private FieldCriteria join(FieldCriteria criteria, int connector) {
        FieldCriteria newCriteria = new FieldCriteria();
        // Calls nest from the left: a.and(b).or(c) gives OR(AND(a, b), c), so grouping follows
        // call order, not an AND-before-OR precedence.
        newCriteria.leftCriteria = this;
        newCriteria.rightCriteria = criteria;
        newCriteria.connector = connector;
        newCriteria.connectorNode = true;
        return newCriteria;
    }

    public int getConnector() {
        return connector;
    }

    public FieldCriteria getLeftCriteria() {
        return leftCriteria;
    }

    public FieldCriteria getRightCriteria() {
        return rightCriteria;
    }

    public FieldCriterion getCriterion() {
        return criterion;
    }

    public boolean isConnector() {
        return connectorNode;
    }

    @Override
    public String toString() {
        if (connectorNode) {
            // Any connector other than AND prints as OR.
            return "(" + leftCriteria + (connector == CriteriaConstants.AND ? " AND " : " OR ") + rightCriteria + ")";
        }
        // The comparator prints as its integer ID, not as a name.
        return "(" + criterion.getField() + " " + criterion.getComparator() + " " + criterion.getFieldvalue() + ")";
    }

    /**
     * One comparison of a field against a value.
     */
    public static class FieldCriterion {
        private final String field;
        private final Object fieldvalue;
        private final int comparator;
        private final boolean caseSensitive;

        public FieldCriterion(String field, Object value, int comparator, boolean caseSensitive) {
            this.field = field;
            this.fieldvalue = value;
            this.comparator = comparator;
            this.caseSensitive = caseSensitive;
        }

        public Object getFieldvalue() {
            return fieldvalue;
        }

        public String getField() {
            return field;
        }

        public int getComparator() {
            return comparator;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }
    }
}
