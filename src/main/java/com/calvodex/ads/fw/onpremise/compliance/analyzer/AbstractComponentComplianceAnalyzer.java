package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A component's analyser of compliance rules: it checks the rules against the given sources.
 */
public abstract class AbstractComponentComplianceAnalyzer {

    public abstract JSONObject runAnalysis(JSONArray sourceList);

    public abstract List<ComplianceRuleResult> runAnalysis(List<ComplianceRuleData> complianceRuleData, JSONArray sourceList) throws Exception;
}
