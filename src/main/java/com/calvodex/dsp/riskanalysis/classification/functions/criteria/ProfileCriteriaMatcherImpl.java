/*
 * Evaluates a profile's rule set against a file's findings by sending each rule to a matcher
 * chosen by the rule's variable name. A single shared instance holds the name-to-matcher table,
 * which is filled once in the constructor. Rules are combined left to right, and the function can
 * stop early from the result gathered so far.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.criteria;

import com.calvodex.dsp.riskanalysis.analyzer.RAEntityFindings;
import com.calvodex.dsp.riskanalysis.classification.objects.FiletoClassifyInfo;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileCriteriaMatcherImpl implements ProfileCriteriaMatcher {

    /**
     * volatile lets getInstance's double-checked locking publish a fully built instance to other
     * threads.
     */
    private static volatile ProfileCriteriaMatcherImpl instance = null;

    /**
     * Keys are stored lowercase to suit the lowercased lookup in matchProfile.
     */
    private Map<String, Matcher> matcherClassMap = new HashMap<>();

    private ProfileCriteriaMatcherImpl() {
        loadMap();
    }

    public static ProfileCriteriaMatcherImpl getInstance(){
        if (instance == null) {
            synchronized(ProfileCriteriaMatcherImpl.class) {
                if (instance == null) {
                    instance = new ProfileCriteriaMatcherImpl();
                }
            }
        }

        return instance;
    }

    private void loadMap() {
        try {
            matcherClassMap.put("policy", new PolicyMatcher());
            matcherClassMap.put("RiskScore".toLowerCase(), new RiskScoreMatcher());
            matcherClassMap.put("NoOfOccurrences".toLowerCase(), new NoOfOccurrences());
            matcherClassMap.put("rule".toLowerCase(), new RuleMatcher());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean matchProfile(FiletoClassifyInfo filetoClassifyInfo, ClassificationProfile profile) throws Exception {
        boolean didCriteriaMatch = Boolean.FALSE;

        RAEntityFindings raEntityFindings = filetoClassifyInfo.getRaEntityFindings();

        // An empty rule set skips the loop and returns false.
        List<Map> ruleSetList = (ArrayList) profile.getProfTypeMap().get("ruleSet");

        boolean isOr = Boolean.TRUE;
        for(Object ruleMapObj : ruleSetList) {
            Map ruleMap = (HashMap) ruleMapObj;
            Map variableMap = (HashMap) ruleMap.get("variableID");
            // Rules whose variable name has no registered matcher are skipped and do not change
            // the running result.
            Matcher matcher = matcherClassMap.get(((String) variableMap.get("VARIABLE_NAME")).toLowerCase());

            if (matcher == null) {
                continue;
            }

            // Once any rule carries an "and" join, isOr stays false for every later rule.
            if(ruleMap.get("interRuleCondition") != null &&
                    ((String) ((HashMap) ruleMap.get("interRuleCondition")).get("OBJECT_NAME")).equalsIgnoreCase("and")) {
                isOr = Boolean.FALSE;
            }
            
            // The check uses the result before the current rule is evaluated. For rules A then B,
            // where B is joined by "and": if A failed, the method returns false without evaluating
            // B. If A passed, B's result becomes the answer. A first rule joined by "and" returns
            // false immediately.
            if(!isOr && !didCriteriaMatch) {
                return Boolean.FALSE;
            } else if(isOr && didCriteriaMatch) {
                return Boolean.TRUE;
            }
            
            boolean isMatching = matcher.match(raEntityFindings, ruleMap);
            // The running result is replaced, not combined, so the value returned after the loop
            // is the last evaluated rule's result.
            didCriteriaMatch = isMatching;
        }

        return didCriteriaMatch;
    }

    private boolean matchSource(FiletoClassifyInfo filetoClassifyInfo, ClassificationProfile profile) throws Exception {
        return profile.getFileScansourceList().stream().filter(x-> x.getDatSourceId() == filetoClassifyInfo.getFileTypeSource().getDatSourceId()).count() > 0;
    }

}
