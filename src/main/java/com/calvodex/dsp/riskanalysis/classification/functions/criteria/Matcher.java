/*
 * Contract for one rule check that decides whether a file's findings satisfy the rule map it is
 * given.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.criteria;

import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;

import java.util.Map;

public interface Matcher {
    boolean match(RAEntityFindings scanResultRecord, Map ruleInfo) throws Exception;
}
