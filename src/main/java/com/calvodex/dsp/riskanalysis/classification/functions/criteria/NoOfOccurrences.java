/*
 * Compares the highest violation count over all policy stats of a finding against the rule's
 * numeric value, using the comparison named by the rule's condition.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.criteria;

import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;

import java.util.HashMap;
import java.util.Map;

public class NoOfOccurrences implements Matcher {
    @Override
    public boolean match(RAEntityFindings scanResultRecord, Map ruleMap) throws Exception {

        // The maximum is taken across policies rather than summed, so stats with 2 and 5
        // violations give 5. An empty stats list makes getAsInt throw NoSuchElementException.
        int violations = scanResultRecord.getPolicyStats().stream().mapToInt(x -> x.noOfViolations).max().getAsInt();
        // "values" must hold a Long here; any other type raises ClassCastException.
        int value = ((Long) ruleMap.get("values")).intValue();

        String objectName = (String) ((HashMap) ruleMap.get("conditionId")).get("OBJECT_NAME");

        if(objectName.equalsIgnoreCase("fap.condition.greater_than")) {
            return violations > value;
        } else if(objectName.equalsIgnoreCase("fap.condition.greater_than_equal_to")) {
            return violations >= value;
        } else if(objectName.equalsIgnoreCase("fap.condition.lesser_than")) {
            return violations < value;
        } else if(objectName.equalsIgnoreCase("fap.condition.lesser_than_equal_to")) {
            return violations <= value;
        } else if(objectName.equalsIgnoreCase("fap.condition.equals")) {
            return (value == violations);
        }
        // A condition name matching none of the five comparisons makes the rule pass.
        return Boolean.TRUE;
    }
}
