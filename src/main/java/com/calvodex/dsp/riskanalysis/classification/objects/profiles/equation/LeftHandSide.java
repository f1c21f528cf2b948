/*
 * Declares no fields or methods; Condition holds an instance of it as its lhs.
 */
package com.calvodex.dsp.riskanalysis.classification.objects.profiles.equation;

public class LeftHandSide {
}
