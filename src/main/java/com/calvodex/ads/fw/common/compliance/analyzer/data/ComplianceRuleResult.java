/*
 * Holds one rule's outcome on one source, with its status and list of findings fixed at
 * construction. getDetailsJSON copies each finding's status and data into a new JSON array, in
 * list order.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The analysis of one rule on one source: its status (a ResponseConstants value) and findings.
 */
public class ComplianceRuleResult {

    private final Long ruleId;
    private final String source;
    private final int status;
    private final List<ComplianceRuleResultDetails> details;

    public ComplianceRuleResult(Long ruleId, String source, int status, List<ComplianceRuleResultDetails> details) {
        this.ruleId = ruleId;
        this.source = source;
        this.status = status;
        // A null list becomes an empty one, so getDetails and getDetailsJSON never see null. A
        // given list is stored as the same reference, so later changes to it show here.
        this.details = details == null ? new ArrayList<ComplianceRuleResultDetails>() : details;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public String getSource() {
        return source;
    }

    public int getStatus() {
        return status;
    }

    public List<ComplianceRuleResultDetails> getDetails() {
        return details;
    }

    /** The findings as [{"STATUS":..,"RESPONSE_DATA":..}]. */
    public JSONArray getDetailsJSON() {
        JSONArray array = new JSONArray();
        for (ComplianceRuleResultDetails detail : details) {
            array.put(new JSONObject().put("STATUS", detail.getStatus()).put("RESPONSE_DATA", detail.getResponseData()));
        }
        return array;
    }
}
