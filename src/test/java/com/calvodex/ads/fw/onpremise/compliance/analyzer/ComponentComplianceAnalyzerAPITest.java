/*
 * Runs a compliance analysis end to end against the database. create inserts a schedule whose
 * IMPL_CLASS names the nested Analyzer, two acts under different policies, and three rules. Two of
 * the rules belong to the tested policy's act and one to the other act.
 * ComponentComplianceAnalyzerAPI.runAnalysis is driven with the schedule name, policy id and
 * sources, and getAnalysisResults reads results back keyed by source and rule. drop runs before
 * and after every test and deletes only rows with these ids and this schedule name.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ResponseConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A scheduled compliance analysis: its analyser checks the policy's rules and the results are kept per source. */
public class ComponentComplianceAnalyzerAPITest {

    /**
     * The policy and act ids share a value but live in different tables; the other act belongs to
     * policy 990002.
     */
    private static final long POLICY_ID = 990001L;
    private static final long ACT_ID = 990001L;
    private static final long OTHER_ACT_ID = 990002L;
    private static final String SCHEDULE = "FwTestComplianceSchedule";

    /** Violated on source 10 unless the rule's name says otherwise; compliant elsewhere. */
    public static class Analyzer extends AbstractComponentComplianceAnalyzer {
        /**
         * The overload taking only sources returns an empty object.
         */
        @Override
        public JSONObject runAnalysis(JSONArray sourceList) {
            return new JSONObject();
        }

        @Override
        public List<ComplianceRuleResult> runAnalysis(List<ComplianceRuleData> rules, JSONArray sourceList) {
            List<ComplianceRuleResult> results = new ArrayList<ComplianceRuleResult>();
            for (ComplianceRuleData rule : rules) {
                for (int i = 0; i < sourceList.length(); i++) {
                    // toString makes a source given as a number or a string compare as text.
                    String source = sourceList.get(i).toString();
                    // For example, 'password length' on source "10" fails, 'ok lockout' on "10"
                    // succeeds, and every rule on "11" succeeds.
                    boolean violated = "10".equals(source) && !rule.getRuleName().startsWith("ok");
                    results.add(new ComplianceRuleResult(rule.getRuleId(), source, violated ? ResponseConstants.FAILURE : ResponseConstants.SUCCESS, null));
                }
            }
            return results;
        }
    }

    private static void execute(String sql) throws Exception {
        RelationalAPI.getInstance().execute(sql);
    }

    @Before
    public void create() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // Clearing first removes rows that an interrupted earlier run may have left behind.
        drop();
        // getName gives the binary name of the nested class, with '$', as IMPL_CLASS.
        execute("INSERT INTO ComplianceAnalyzerScheduler (SCHEDULE_NAME, IMPL_CLASS) VALUES ('" + SCHEDULE + "', '" + Analyzer.class.getName() + "')");
        execute("INSERT INTO ComplianceAnalyzerActs (ACT_ID, POLICY_ID, ACT_NAME) VALUES (" + ACT_ID + ", " + POLICY_ID + ", 'act'), (" + OTHER_ACT_ID + ", 990002, 'other')");
        execute("INSERT INTO ComplianceAnalyzerRules (RULE_ID, ACT_ID, RULE_NAME) VALUES (990001, " + ACT_ID + ", 'password length'), (990002, " + ACT_ID + ", 'ok lockout'), (990003, " + OTHER_ACT_ID + ", 'other policy')");
    }

    @After
    public void drop() throws Exception {
        // Results go before the rules and acts they refer to, and the schedule last.
        execute("DELETE FROM ComplianceAnalyzerResults WHERE RULE_ID BETWEEN 990001 AND 990003");
        execute("DELETE FROM ComplianceAnalyzerRules WHERE RULE_ID BETWEEN 990001 AND 990003");
        execute("DELETE FROM ComplianceAnalyzerActs WHERE ACT_ID IN (" + ACT_ID + ", " + OTHER_ACT_ID + ")");
        execute("DELETE FROM ComplianceAnalyzerScheduler WHERE SCHEDULE_NAME = '" + SCHEDULE + "'");
    }

    private static JSONObject run(ComponentComplianceAnalyzerAPI api) {
        // Both runs analyse the same two sources, "10" and "11", under the tested policy.
        return api.runAnalysis(new JSONObject().put("SCHEDULE_NAME", SCHEDULE).put("POLICY_ID", POLICY_ID).put("SOURCE_LIST", new JSONArray().put("10").put("11")));
    }

    @Test
    public void theScheduleAnalyserChecksThePolicysRulesAndTheLatestResultIsKept() throws Exception {
        ComponentComplianceAnalyzerAPI api = new ComponentComplianceAnalyzerAPI();
        assertEquals("SUCCESS", run(api).getString("STATUS"));
        // A second run with the same input, so the count check below shows whether results are
        // replaced or added.
        assertEquals("SUCCESS", run(api).getString("STATUS"));

        JSONObject results = api.getAnalysisResults(new JSONObject().put("ruleDetails",
                new JSONObject().put("POLICY_ID", POLICY_ID).put("selectedSources", new JSONArray().put("10").put("11"))));
        assertEquals("SUCCESS", results.getString("STATUS"));
        // analysisData is keyed by source and RULE_DATA by rule id as a string, each holding the
        // stored status.
        JSONObject onTen = results.getJSONObject("analysisData").getJSONObject("10").getJSONObject("RULE_DATA");
        assertEquals(ResponseConstants.FAILURE, onTen.getInt("990001"));
        assertEquals(ResponseConstants.SUCCESS, onTen.getInt("990002"));
        // Rule 990003 belongs to the act of policy 990002, so it must not appear.
        assertFalse("rules of other policies are not checked", onTen.has("990003"));
        assertEquals(ResponseConstants.SUCCESS, results.getJSONObject("analysisData").getJSONObject("11").getJSONObject("RULE_DATA").getInt("990001"));

        // Reads the stored rows for rule 990001 directly from the results table.
        DataObject stored = CommonUtil.getPersistence().get("ComplianceAnalyzerResults", new Criteria(Column.getColumn("ComplianceAnalyzerResults", "RULE_ID"), 990001L, QueryConstants.EQUAL));
        // Two rows, one for each source, even after two runs, so a later result replaces the
        // earlier one.
        assertEquals("one result per rule and source", 2, stored.size("ComplianceAnalyzerResults"));
    }

    @Test
    public void anUnknownScheduleFails() {
        // The schedule does not exist, and the failure comes back as a STATUS value rather than an
        // exception.
        JSONObject response = new ComponentComplianceAnalyzerAPI().runAnalysis(new JSONObject().put("SCHEDULE_NAME", "FwTestNoSuchSchedule").put("SOURCE_LIST", new JSONArray().put("10")));
        assertEquals("FAILURE", response.getString("STATUS"));
    }
}
