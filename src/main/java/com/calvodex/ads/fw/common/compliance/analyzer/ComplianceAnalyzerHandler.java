/*
 * Builds a JSON array for one policy, with one entry per act. For each selected source, the entry
 * gives the act's status as the worst of its rules' stored statuses. Acts are read by POLICY_ID,
 * then each act's rules by ACT_ID, then each rule's result per source through getRuleStatus, so
 * the number of reads grows with acts times rules times sources. rank orders the statuses and
 * worse compares them. status and resolve turn a status into its STATUS_ID and its STATUS text,
 * which may be translated.
 */
package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ResponseStatusCode;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The analysed state of a policy's acts: each act (ComplianceAnalyzerActs: ACT_ID, POLICY_ID,
 * ACT_NAME) groups rules (ComplianceAnalyzerRules: RULE_ID, ACT_ID, RULE_NAME) whose latest result
 * per source is kept (ComplianceAnalyzerResults: RULE_ID, SOURCE_ID, STATUS_ID, RESULT_DETAILS).
 * An act is violated on a source when one of its rules is, else unable to verify (or not
 * analysed) when one is, else compliant.
 */
public class ComplianceAnalyzerHandler {

    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerHandler.class.getName());

    private ComplianceAnalyzerHandler() {
    }

    /**
     * One object an act: ACT_ID, ACT_NAME (in the bundle's language when resolveNames) and
     * ACT_DATA, by source, of STATUS_ID and STATUS; with includeRules also RULES, each rule's
     * status by source. With onlyViolations, acts violated nowhere are left out.
     */
    public static JSONArray getComplianceAnalyzerActResults(ComplianceData complianceData, ResponseBuilder responseBuilder, ADSResourceBundle rb, boolean resolveNames,
            boolean includeRules, boolean onlyViolations) throws Exception {
        JSONArray acts = new JSONArray();
        List<String> sources = new ArrayList<String>();
        // Filter entries are turned into strings because they serve both as keys of the per-source
        // JSON objects and as SOURCE_ID values in getRuleStatus. With no entries, every ACT_DATA
        // is empty and no act counts as violated.
        for (int i = 0; i < complianceData.getSelectedSourceFilter().length(); i++) {
            sources.add(String.valueOf(complianceData.getSelectedSourceFilter().get(i)));
        }
        DataObject actDO = DBHandler.getPersistenceObject().get("ComplianceAnalyzerActs",
                new Criteria(Column.getColumn("ComplianceAnalyzerActs", "POLICY_ID"), complianceData.getPolicyId(), QueryConstants.EQUAL));
        for (Iterator<?> actRows = actDO.getRows("ComplianceAnalyzerActs"); actRows.hasNext();) {
            Row act = (Row) actRows.next();
            DataObject ruleDO = DBHandler.getPersistenceObject().get("ComplianceAnalyzerRules",
                    new Criteria(Column.getColumn("ComplianceAnalyzerRules", "ACT_ID"), act.get("ACT_ID"), QueryConstants.EQUAL));
            JSONObject actData = new JSONObject();
            JSONArray rules = new JSONArray();
            boolean violated = false;
            // Each source starts as compliant, the lowest rank, so an act with no rules stays
            // compliant on every source.
            for (String source : sources) {
                actData.put(source, status(ResponseStatusCode.COMPLIANT, rb, resolveNames));
            }
            for (Iterator<?> ruleRows = ruleDO.getRows("ComplianceAnalyzerRules"); ruleRows.hasNext();) {
                Row rule = (Row) ruleRows.next();
                JSONObject ruleData = new JSONObject();
                for (String source : sources) {
                    ResponseStatusCode ruleStatus = getRuleStatus((Long) rule.get("RULE_ID"), source);
                    ruleData.put(source, status(ruleStatus, rb, resolveNames));
                    // The act's current status is read back from its JSON and is replaced only by
                    // a higher-ranked one. For example, rules giving NOT_ANALYZED, then COMPLIANT,
                    // then VIOLATED on a source raise it from COMPLIANT to NOT_ANALYZED, keep it,
                    // then raise it to VIOLATED.
                    ResponseStatusCode actStatus = ResponseStatusCode.getCode(actData.getJSONObject(source).getInt("STATUS_ID"));
                    if (worse(ruleStatus, actStatus)) {
                        actData.put(source, status(ruleStatus, rb, resolveNames));
                    }
                    // violated is set by a violation on any rule and any source, and it is the
                    // flag that onlyViolations checks.
                    violated |= ruleStatus == ResponseStatusCode.VIOLATED;
                }
                if (includeRules) {
                    rules.put(new JSONObject().put("RULE_ID", rule.get("RULE_ID")).put("RULE_NAME", resolve((String) rule.get("RULE_NAME"), rb, resolveNames))
                            .put("RULE_DATA", ruleData));
                }
            }
            // Skipped acts still cost all their rule reads, because the filter is applied only
            // after the rules are scanned.
            if (onlyViolations && !violated) {
                continue;
            }
            JSONObject actJson = new JSONObject();
            actJson.put("ACT_ID", act.get("ACT_ID"));
            actJson.put("ACT_NAME", resolve((String) act.get("ACT_NAME"), rb, resolveNames));
            actJson.put("ACT_DATA", actData);
            if (includeRules) {
                actJson.put("RULES", rules);
            }
            acts.put(actJson);
        }
        return acts;
    }

    /**
     * True only when the candidate ranks strictly higher, so a tie keeps the current status.
     */
    private static boolean worse(ResponseStatusCode candidate, ResponseStatusCode current) {
        return rank(candidate) > rank(current);
    }

    /**
     * Ranks VIOLATED 3, UNABLE_TO_VERIFY 2, NOT_ANALYZED 1 and COMPLIANT (the default branch) 0.
     * This order, not the STATUS_ID codes, decides an act's status.
     */
    private static int rank(ResponseStatusCode status) {
        switch (status) {
            case VIOLATED:
                return 3;
            case UNABLE_TO_VERIFY:
                return 2;
            case NOT_ANALYZED:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Reads the results of the rule on the source. No result means NOT_ANALYZED; otherwise the
     * first row's STATUS_ID is mapped, and an id that getCode does not know also becomes
     * NOT_ANALYZED.
     */
    private static ResponseStatusCode getRuleStatus(Long ruleId, String source) throws Exception {
        DataObject resultDO = DBHandler.getPersistenceObject().get("ComplianceAnalyzerResults",
                new Criteria(Column.getColumn("ComplianceAnalyzerResults", "RULE_ID"), ruleId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ComplianceAnalyzerResults", "SOURCE_ID"), source, QueryConstants.EQUAL)));
        if (resultDO.isEmpty()) {
            return ResponseStatusCode.NOT_ANALYZED;
        }
        return ResponseStatusCode.getCode(((Number) resultDO.getFirstValue("ComplianceAnalyzerResults", "STATUS_ID")).intValue());
    }

    /**
     * The text key is built from the enum name; for example, UNABLE_TO_VERIFY gives
     * ads.compliance.analyzer.status.unable_to_verify.
     */
    private static JSONObject status(ResponseStatusCode status, ADSResourceBundle rb, boolean resolveNames) {
        return new JSONObject().put("STATUS_ID", status.getCode())
                .put("STATUS", resolve("ads.compliance.analyzer.status." + status.name().toLowerCase(), rb, resolveNames));
    }

    /**
     * Returns the key itself when names are not resolved, no bundle is given, the key is null or
     * the lookup throws, so a missing text shows as its key.
     */
    private static String resolve(String key, ADSResourceBundle rb, boolean resolveNames) {
        if (!resolveNames || rb == null || key == null) {
            return key;
        }
        try {
            return rb.getString(key);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No text for " + key, e);
            return key;
        }
    }
}
