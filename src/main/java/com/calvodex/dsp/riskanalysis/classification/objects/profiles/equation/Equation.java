/*
 * Holds a list of Condition objects and one selectedCondition kept in its own field. Nothing
 * requires the selected condition to be an element of the list. The list is stored by reference,
 * so edits made through the caller's list appear here. Rule inherits all of this unchanged.
 */
package com.calvodex.dsp.riskanalysis.classification.objects.profiles.equation;

import java.util.List;

public class Equation {
	private List<Condition> conditions;
	private Condition selectedCondition;
	
	
	/**
	 * @return conditions
	 */
	public List<Condition> getConditions() {
		return conditions;
	}
	/**
	 * @return selectedCondition
	 */
	public Condition getSelectedCondition() {
		return selectedCondition;
	}
	
	/**
	 * @param conditions
	 */
	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}
	
	/**
	 * @param selectedCondition
	 */
	public void setSelectedCondition(Condition selectedCondition) {
		this.selectedCondition = selectedCondition;
	}
	
	/**
	 * All Fields Constructor
	 * @param conditions
	 * @param selectedCondition
	 */
	public Equation(List<Condition> conditions, Condition selectedCondition) {
		this.conditions = conditions;
		this.selectedCondition = selectedCondition;
	}
	
	public Equation() {}
	
	
	
}
