/*
 * Compares the total risk score over all policy stats of a finding against the rule's numeric
 * value, using the comparison named by the rule's condition.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.criteria;

import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;

import java.util.HashMap;
import java.util.Map;

public class RiskScoreMatcher implements Matcher {
    @Override
    public boolean match(RAEntityFindings scanResultRecord, Map ruleMap) {

        // Scores are summed, so policies scoring 10 and 25 give 35, and "greater_than" 30 passes.
        // An empty stats list sums to 0.
        int riskScore = scanResultRecord.getPolicyStats().stream().mapToInt(x -> x.riskScore).sum();
        int value = ((Long)ruleMap.get("values")).intValue();

        String objectName = (String) ((HashMap) ruleMap.get("conditionId")).get("OBJECT_NAME");

        if(objectName.equalsIgnoreCase("fap.condition.greater_than")) {
            return riskScore > value;
        } else if(objectName.equalsIgnoreCase("fap.condition.greater_than_equal_to")) {
            return riskScore >= value;
        } else if(objectName.equalsIgnoreCase("fap.condition.lesser_than")) {
            return riskScore < value;
        } else if(objectName.equalsIgnoreCase("fap.condition.lesser_than_equal_to")) {
            return riskScore <= value;
        } else if(objectName.equalsIgnoreCase("fap.condition.equals")) {
            return (value == riskScore);
        }
        // An unrecognized condition name makes the rule pass.
        return Boolean.TRUE;
    }
}
