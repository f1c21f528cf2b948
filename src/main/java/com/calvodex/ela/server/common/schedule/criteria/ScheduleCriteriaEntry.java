/*
 * An immutable criterion: all five fields are set once in the constructor, and order is read only
 * by toString.
 */
package com.calvodex.ela.server.common.schedule.criteria;

/**
 * One criterion of a scheduled export: field, value, operation, the link to the criterion before
 * it and its order in the group.
 */
public class ScheduleCriteriaEntry {

    private final String field;
    private final String fieldValue;
    private final ScheduleCriteria.ScheduleCriteriaOperation operation;
    private final ScheduleCriteria.ScheduleCriteriaLink link;
    private final int order;

    public ScheduleCriteriaEntry(String field, String fieldValue, ScheduleCriteria.ScheduleCriteriaOperation operation,
            ScheduleCriteria.ScheduleCriteriaLink link, int order) {
        this.field = field;
        this.fieldValue = fieldValue;
        this.operation = operation;
        this.link = link;
        this.order = order;
    }

    public String getField() {
        return field;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public ScheduleCriteria.ScheduleCriteriaOperation getOperation() {
        return operation;
    }

    public ScheduleCriteria.ScheduleCriteriaLink getLink() {
        return link;
    }

    @Override
    public String toString() {
        // With order 2 the text starts "2:", followed by the link, field, operation and value
        // separated by single spaces; a null part prints as null.
        return order + ":" + link + " " + field + " " + operation + " " + fieldValue;
    }
}
