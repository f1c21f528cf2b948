/*
 * Checks that every rule name listed by a rule is present in some policy's rule details, for the
 * "equals" condition. For any other condition, it checks that each listed name is present in none
 * of them.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.criteria;

import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleMatcher implements Matcher {
    @Override
    public boolean match(RAEntityFindings scanResultRecord, Map ruleMap) throws Exception {

        List<String> values = (ArrayList) ruleMap.get("values");
        boolean isEquals = ((String) ((HashMap) ruleMap.get("conditionId")).get("OBJECT_NAME")).equalsIgnoreCase("fap.condition.equals");

        int count = 0;
        for (String value : values) {
            if(isEquals) {
                if(checkEqual(scanResultRecord, value)) {
                    count++;
                }
            } else {
                if(!(checkEqual(scanResultRecord, value))) {
                    count++;
                }
            }
        }
        // Every listed value must count toward the condition. An empty value list gives 0 == 0,
        // which is true.
        return count == values.size();
    }

    private boolean checkEqual(RAEntityFindings scanResultRecord, String value) {
        for (RAEntityFindings.PolicyStats policyStat : scanResultRecord.policyStats) {
            // The search stops at the first policy whose rule details contain the value.
            boolean isPresent = policyStat.getRuleDetails().has(value);
            if(isPresent) {
                return true;
            }
        }
        return false;
    }
}
