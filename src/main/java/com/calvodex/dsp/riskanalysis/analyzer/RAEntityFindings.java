/*
 * Collects what processEntity found for one entity: one PolicyStats per violated policy, the
 * running lowest and highest risk scores across them, and the array of incident records built for
 * those policies. The server name, share path and entity type are written on every addPolicyStats,
 * so the values from the last call remain.
 */
package com.calvodex.dsp.riskanalysis.analyzer;

import com.calvodex.fap.common.server.dlp.Policy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAEntityFindings {

    /**
     * Inner, non-static class, so each instance belongs to an enclosing RAEntityFindings.
     */
    public class PolicyStats {

        public Policy policy;
        public Integer riskScore;
        public Integer noOfViolations;
        public JSONObject ruleDetails;

        public Policy getPolicy() {
            return policy;
        }

        public Integer getRiskScore() {
            return riskScore;
        }

        public Integer getNoOfViolations() {
            return noOfViolations;
        }

        public JSONObject getRuleDetails() {
            return ruleDetails;
        }

        public void setPolicy(Policy policy) {
            this.policy = policy;
        }

        public void setRiskScore(Integer riskScore) {
            this.riskScore = riskScore;
        }

        public void setNoOfViolations(Integer noOfViolations) {
            this.noOfViolations = noOfViolations;
        }

        public void setRuleDetails(JSONObject ruleDetails) {
            this.ruleDetails = ruleDetails;
        }
    }

    /**
     * Stays null until the first addPolicyStats call, so getPolicyStats returns null for an entity
     * with no violations.
     */
    public ArrayList<PolicyStats> policyStats;
    /**
     * -1 marks "no score yet". The first addPolicyStats seeds both bounds.
     */
    public Integer maxRiskScore = -1;
    public Integer minRiskScore = -1;
    /**
     * addPolicyStats never updates the violation-count bounds. They change only through their
     * setters.
     */
    public Integer maxViolationsCount = -1;
    public Integer minViolationsCount = -1;
    public String serverName;
    public String sharePath;
    public String entityType;

    public JSONArray incidentArray = new JSONArray();

    public void addPolicyStats(Policy policy, String fileType, String serverName, String sharePath, Integer riskScore, Integer noOfViolations, JSONObject ruleDetails) {
        PolicyStats stats = new PolicyStats();
        stats.policy = policy;
        this.serverName = serverName;
        this.sharePath = sharePath;
        this.entityType = fileType;
        stats.riskScore = riskScore;
        stats.noOfViolations = noOfViolations;
        stats.ruleDetails = ruleDetails;

        // Example: risk scores 40, 75 and 20 added in turn leave max at 75 and min at 20.
        if (maxRiskScore == -1) {
            maxRiskScore = riskScore;
            minRiskScore = riskScore;
        }
        if (minRiskScore > riskScore) {
            minRiskScore = riskScore;
        }
        if (maxRiskScore < riskScore) {
            maxRiskScore = riskScore;
        }
        if (policyStats == null) {
            policyStats = new ArrayList();
        }
        policyStats.add(stats);
    }

    public void addDEIncidentArray(JSONArray data) {
        this.incidentArray.put(data);
    }

    /**
     * Returns the same array as getIncidentArray.
     */
    public JSONArray getDEIncidentArray() {
        return this.incidentArray;
    }

    public static void updateDERecordWithClassificationLabel(String label) {

    }

    public ArrayList<PolicyStats> getPolicyStats() {
        return policyStats;
    }

    public Integer getMaxRiskScore() {
        return maxRiskScore;
    }

    public Integer getMinRiskScore() {
        return minRiskScore;
    }

    public Integer getMaxViolationsCount() {
        return maxViolationsCount;
    }

    public Integer getMinViolationsCount() {
        return minViolationsCount;
    }

    public String getServerName() {
        return serverName;
    }

    public String getSharePath() {
        return sharePath;
    }

    public String getEntityType() {
        return entityType;
    }

    public JSONArray getIncidentArray() {
        return incidentArray;
    }

    public void setPolicyStats(ArrayList<PolicyStats> policyStats) {
        this.policyStats = policyStats;
    }

    public void setMaxRiskScore(Integer maxRiskScore) {
        this.maxRiskScore = maxRiskScore;
    }

    public void setMinRiskScore(Integer minRiskScore) {
        this.minRiskScore = minRiskScore;
    }

    public void setMaxViolationsCount(Integer maxViolationsCount) {
        this.maxViolationsCount = maxViolationsCount;
    }

    public void setMinViolationsCount(Integer minViolationsCount) {
        this.minViolationsCount = minViolationsCount;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setSharePath(String sharePath) {
        this.sharePath = sharePath;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setIncidentArray(JSONArray incidentArray) {
        this.incidentArray = incidentArray;
    }
}
