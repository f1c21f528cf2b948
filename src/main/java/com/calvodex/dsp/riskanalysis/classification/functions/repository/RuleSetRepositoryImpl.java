/*
 * Singleton that hands a profile's rule definitions to RulesManager, either updating an existing
 * rule set or creating one and storing the new id on the profile.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleSetRepositoryImpl implements RuleSetRepository {
    private RuleSetRepositoryImpl() {

    }

    private static volatile RuleSetRepository instance = null;
    /**
     * Same double-checked lazy singleton as the profile repository, relying on the volatile field.
     */
    public static RuleSetRepository getInstance()
    {
        if(instance == null)
        {
            synchronized (RuleSetRepositoryImpl.class)
            {
                if(instance == null)
                {
                    instance = new RuleSetRepositoryImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void createOrUpdateRuleSet(ClassificationProfile classProfile) throws Exception
    {
        // The type map is serialized with Jackson and reparsed as a JSONObject so that its
        // "ruleSet" array can be passed to RulesManager.
        JSONObject jsonObject = new JSONObject(new ObjectMapper().writeValueAsString(classProfile.getProfTypeMap()));
        // A rule-set id of 0 means none exists yet, so a new set is created under RISK_ANALYSIS
        // and its id is written back to the profile, where saveOrUpdateProfile then reads it for
        // the RULESET_ID column.
        if(classProfile.getRuleSetId() != 0)
        {
            RulesManager.getInstance().updateRuleSet(classProfile.getRuleSetId(),jsonObject.getJSONArray("ruleSet"));
        }
        else
        {
            Long ruleSetId = RulesManager.getInstance().createRuleSet(jsonObject.getJSONArray("ruleSet"),"RISK_ANALYSIS","Creating new Rule set");
            classProfile.setRuleSetId(ruleSetId);
        }
    }

    @Override
    public boolean validateProfile(List<HashMap> arguments, long ruleSetId) throws Exception
    {
        JSONArray criteriaValues = RulesManager.getInstance().getCriteriaFromRuleSetId(ruleSetId);
        boolean isCriteriaMatch = Boolean.TRUE;
        for(HashMap map : arguments)
        {
            for(int i=0;i<criteriaValues.length();i++)
            {
                JSONObject jsonObj = (JSONObject)criteriaValues.get(i);
                jsonObj.get("values");
                String s = "";
            }
        }
        return isCriteriaMatch;
    }
}
