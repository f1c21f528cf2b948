/*
 * Groups equations as a list of Equation objects plus a separate newEquation entry. Both are
 * stored by reference, and nothing links them, so whether newEquation also appears in the list
 * depends on the caller. The no-argument constructor leaves both fields null.
 */
package com.calvodex.dsp.riskanalysis.classification.objects.profiles;

import com.calvodex.dsp.riskanalysis.classification.objects.profiles.equation.Equation;

import java.util.List;

public class Criteria {
	private List<Equation> equationsList;
	private Equation newEquation;
	
	/**
	 * @return equationsList
	 */
	public List<Equation> getEquationsList() {
		return equationsList;
	}
	
	/**
	 * @return newEquation
	 */
	public Equation getNewEquation() {
		return newEquation;
	}
	
	/**
	 * @param equationsList
	 */
	public void setEquationsList(List<Equation> equationsList) {
		this.equationsList = equationsList;
	}
	
	/**
	 * @param newEquation
	 */
	public void setNewEquation(Equation newEquation) {
		this.newEquation = newEquation;
	}
	
	/**
	 * All Fields Constructor
	 * @param equationsList
	 * @param newEquation
	 */
	public Criteria(List<Equation> equationsList, Equation newEquation) {
		this.equationsList = equationsList;
		this.newEquation = newEquation;
	}
	
	public Criteria() {}
	
}
