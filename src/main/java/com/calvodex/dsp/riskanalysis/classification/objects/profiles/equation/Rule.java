/*
 * Adds nothing to Equation, so a Rule has only its inherited conditions and selected condition.
 */
package com.calvodex.dsp.riskanalysis.classification.objects.profiles.equation;

public class Rule extends Equation {
	
}
