/*
 * Selects which fixed character class getPreDefinedPattern returns.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

public enum RangePatternPreDefinedCriteria {
    NUMERIC, ALPHABET, ALPHA_NUMERIC, ASCII;
}
