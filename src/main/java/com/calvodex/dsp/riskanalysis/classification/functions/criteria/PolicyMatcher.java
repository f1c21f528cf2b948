/*
 * Checks whether a finding's policies include, or exclude, every policy id listed by a rule. The
 * condition "equals" means all listed ids must be present; any other condition means none of them
 * may be present.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.criteria;

import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyMatcher implements Matcher {
    @Override
    public boolean match(RAEntityFindings scanResultRecord, Map ruleMap) throws Exception {

        boolean policyMatch = Boolean.TRUE;

        List<String> values = (ArrayList) ruleMap.get("values");

        boolean isEquals = ((String) ((HashMap) ruleMap.get("conditionId")).get("OBJECT_NAME")).equalsIgnoreCase("fap.condition.equals");

        for(String value : values) {
            // Ids are compared as strings ignoring case, so a rule value "42" matches policy id
            // 42.
            boolean contains = scanResultRecord.policyStats.stream().filter(x -> x.getPolicy().getId().toString().equalsIgnoreCase(value)).count() > 0;
            // The result is a running AND over the listed values, so an empty value list yields
            // true.
            policyMatch = policyMatch && (isEquals ? contains : !contains);
        }
        return policyMatch;
    }

    private List<Long> getPolicyIds(RAEntityFindings scanResultRecord) throws Exception {
        List<Long> policyIds = new ArrayList<>();
        for(RAEntityFindings.PolicyStats policyStats : scanResultRecord.policyStats) {
            policyIds.add(policyStats.getPolicy().getId());
        }
        return policyIds;
    }
}
