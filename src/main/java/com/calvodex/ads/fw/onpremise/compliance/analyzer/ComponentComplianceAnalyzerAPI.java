package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the compliance rule analysis of a schedule on sources, and gives its stored results.
 * <p>
 * The analyser of a schedule is the IMPL_CLASS (an {@link AbstractComponentComplianceAnalyzer}) of
 * its ComplianceAnalyzerScheduler row. It checks the rules of ComplianceAnalyzerRules, those of the
 * acts of the request's POLICY_ID when one is given, and the latest result of each rule on each
 * source is kept in ComplianceAnalyzerResults. Requests come as the parameter "request".
 */
public class ComponentComplianceAnalyzerAPI {

    protected static final Logger LOGGER = Logger.getLogger(ComponentComplianceAnalyzerAPI.class.getName());

    private static final String RESULTS = "ComplianceAnalyzerResults";

    public void runAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        String requestParameter = request.getParameter("request");
        JSONObject result = requestParameter == null ? new JSONObject().put("STATUS", "FAILURE") : runAnalysis(new JSONObject(requestParameter));
        response.getWriter().write(result.toString());
    }

    /**
     * Runs the analysis of SCHEDULE_NAME on the sources of SOURCE_LIST, stores the results and
     * records the run (COMPLETED or FAILED) in the schedule's history. {"STATUS": SUCCESS or
     * FAILURE}. An analyser without rule results (its list form gives null) is run on the sources
     * alone, and what it found per source is answered as "analysisData".
     */
    public JSONObject runAnalysis(JSONObject requestJSON) {
        long startTime = System.currentTimeMillis();
        String status = "COMPLETED";
        JSONObject analysisData = null;
        try {
            String scheduleName = requestJSON.getString("SCHEDULE_NAME");
            Row scheduleRow = ComplianceDBUtil.getComplianceAnalyzerSchedulerRow(scheduleName);
            if (scheduleRow == null) {
                throw new IllegalArgumentException("No compliance analyser schedule " + scheduleName);
            }
            WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
            reflectionHandler.forName((String) scheduleRow.get("IMPL_CLASS"), AbstractComponentComplianceAnalyzer.class.getName());
            AbstractComponentComplianceAnalyzer analyzer = (AbstractComponentComplianceAnalyzer) reflectionHandler.newInstance();
            JSONArray sources = requestJSON.optJSONArray("SOURCE_LIST");
            sources = sources == null ? new JSONArray() : sources;
            List<ComplianceRuleResult> results = analyzer.runAnalysis(getRules(requestJSON.has("POLICY_ID") ? requestJSON.getLong("POLICY_ID") : null), sources);
            if (results != null) {
                storeResults(results);
            } else {
                analysisData = analyzer.runAnalysis(sources);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Compliance analysis failed for " + requestJSON, e);
            status = "FAILED";
        }
        JSONObject history = new JSONObject();
        history.put("SCHEDULE_NAME", requestJSON.optString("SCHEDULE_NAME"));
        history.put("POLICY_UNIQUE_NAME", requestJSON.optString("POLICY_UNIQUE_NAME"));
        history.put("STATUS", status);
        history.put("START_TIME", startTime);
        history.put("END_TIME", System.currentTimeMillis());
        new OnPremComplianceImpl().updateComplianceScheduleHistory(CommonUtil.getProductId(), "UPDATE_COMPLIANCE_SCHEDULE_HISTORY", history, new Properties());
        return new JSONObject().put("STATUS", "COMPLETED".equals(status) ? "SUCCESS" : "FAILURE").putOpt("analysisData", analysisData);
    }

    /**
     * The rules to check: those of the policy's acts, or all when no policy is named.
     */
    protected List<ComplianceRuleData> getRules(Long policyId) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        Criteria criteria = null;
        if (policyId != null) {
            DataObject actDO = persistence.get("ComplianceAnalyzerActs", new Criteria(Column.getColumn("ComplianceAnalyzerActs", "POLICY_ID"), policyId, QueryConstants.EQUAL));
            List<Object> actIds = new ArrayList<Object>();
            for (Iterator<?> acts = actDO.getRows("ComplianceAnalyzerActs"); acts.hasNext();) {
                actIds.add(((Row) acts.next()).get("ACT_ID"));
            }
            if (actIds.isEmpty()) {
                return new ArrayList<ComplianceRuleData>();
            }
            criteria = new Criteria(Column.getColumn("ComplianceAnalyzerRules", "ACT_ID"), actIds.toArray(), QueryConstants.IN);
        }
        List<ComplianceRuleData> rules = new ArrayList<ComplianceRuleData>();
        DataObject ruleDO = persistence.get("ComplianceAnalyzerRules", criteria);
        for (Iterator<?> rows = ruleDO.getRows("ComplianceAnalyzerRules"); rows.hasNext();) {
            Row rule = (Row) rows.next();
            rules.add(new ComplianceRuleData((Long) rule.get("RULE_ID"), (String) rule.get("RULE_NAME")));
        }
        return rules;
    }

    /**
     * Replaces the stored result of each rule on each source by the new one.
     */
    protected void storeResults(List<ComplianceRuleResult> results) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        for (ComplianceRuleResult result : results) {
            Criteria criteria = new Criteria(Column.getColumn(RESULTS, "RULE_ID"), result.getRuleId(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(RESULTS, "SOURCE_ID"), result.getSource(), QueryConstants.EQUAL));
            persistence.delete(criteria);
            DataObject resultDO = persistence.constructDataObject();
            Row row = new Row(RESULTS);
            row.set("RULE_ID", result.getRuleId());
            row.set("SOURCE_ID", result.getSource());
            row.set("STATUS_ID", (long) result.getStatus());
            resultDO.addRow(row);
            persistence.add(resultDO);
        }
    }

    public void getAnalysisResults(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        String requestParameter = request.getParameter("request");
        JSONObject result = requestParameter == null ? new JSONObject() : getAnalysisResults(new JSONObject(requestParameter));
        CommonUtil.setResponseJSON(response, result.toString());
    }

    /**
     * The stored results on the sources of ruleDetails.selectedSources: {"STATUS",
     * "selectedSources", "analysisData": {source: {"STATUS": "SUCCESS", "RULE_DATA": {rule id:
     * status id}}}}; the rules are those of ruleDetails.POLICY_ID when given.
     */
    public JSONObject getAnalysisResults(JSONObject requestJSON) {
        JSONObject response = new JSONObject().put("STATUS", "FAILURE");
        try {
            JSONObject ruleDetails = requestJSON.getJSONObject("ruleDetails");
            JSONArray selectedSources = ruleDetails.getJSONArray("selectedSources");
            response.put("selectedSources", selectedSources);
            List<ComplianceRuleData> rules = getRules(ruleDetails.has("POLICY_ID") ? ruleDetails.getLong("POLICY_ID") : null);
            Persistence persistence = CommonUtil.getPersistence();
            JSONObject analysisData = new JSONObject();
            for (int i = 0; i < selectedSources.length(); i++) {
                String source = selectedSources.get(i).toString();
                DataObject resultDO = persistence.get(RESULTS, new Criteria(Column.getColumn(RESULTS, "SOURCE_ID"), source, QueryConstants.EQUAL));
                JSONObject ruleData = new JSONObject();
                for (ComplianceRuleData rule : rules) {
                    Row resultRow = resultDO.getRow(RESULTS, new Criteria(Column.getColumn(RESULTS, "RULE_ID"), rule.getRuleId(), QueryConstants.EQUAL));
                    if (resultRow != null) {
                        ruleData.put(String.valueOf(rule.getRuleId()), resultRow.get("STATUS_ID"));
                    }
                }
                analysisData.put(source, new JSONObject().put("STATUS", "SUCCESS").put("RULE_DATA", ruleData));
            }
            response.put("STATUS", "SUCCESS");
            response.put("analysisData", analysisData);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Compliance analysis results could not be read for " + requestJSON, e);
        }
        return response;
    }
}
