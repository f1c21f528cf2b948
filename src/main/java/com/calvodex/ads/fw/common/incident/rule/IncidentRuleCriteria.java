package com.calvodex.ads.fw.common.incident.rule;

import java.util.ArrayList;

/**
 * One criterion of an incident rule: a field of the object tested, a condition and the value (or
 * values) to compare with.
 *
 * @param <T> the kind of object the rule tests
 */
public abstract class IncidentRuleCriteria<T> {

    private String criteriaField = null;
    private Integer criteriaCondition = null;
    private String criteriaValue = null;
    private ArrayList<String> criteriaValues = new ArrayList<String>();

    /** Whether the object meets this criterion. */
    public abstract boolean check(T objectToMatch);

    public String getCriteriaField() {
        return criteriaField;
    }

    public void setCriteriaField(String criteriaField) {
        this.criteriaField = criteriaField;
    }

    public Integer getCriteriaCondition() {
        return criteriaCondition;
    }

    public void setCriteriaCondition(Integer criteriaCondition) {
        this.criteriaCondition = criteriaCondition;
    }

    public String getCriteriaValue() {
        return criteriaValue;
    }

    public void setCriteriaValue(String criteriaValue) {
        this.criteriaValue = criteriaValue;
    }

    public ArrayList<String> getCriteriaValues() {
        return criteriaValues;
    }

    public void setCriteriaValues(ArrayList<String> criteriaValues) {
        this.criteriaValues = criteriaValues;
    }
}
