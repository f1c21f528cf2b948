/*
 * Reads the compliance analyser tables through the framework's persistence: one schedule row by
 * its name, and the source ids linked to a policy.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * Compliance analyser tables: ComplianceAnalyzerScheduler (SCHEDULE_ID, SCHEDULE_NAME, POLICY_ID)
 * and CompliancePolicySources (POLICY_ID, SOURCE_ID).
 */
public class ComplianceDBUtil {

    /**
     * The analyser schedule of that name, or null.
     */
    public static Row getComplianceAnalyzerSchedulerRow(String scheduleName) throws Exception {
        DataObject scheduleDO = CommonUtil.getPersistence().get("ComplianceAnalyzerScheduler", new Criteria(Column.getColumn("ComplianceAnalyzerScheduler", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        // Null when no schedule has that name; ComponentComplianceAnalyzerAPI.runAnalysis turns
        // that null into an IllegalArgumentException and records the run as FAILED.
        return scheduleDO.getFirstRow("ComplianceAnalyzerScheduler");
    }

    /**
     * The source ids configured for the policy.
     */
    public static JSONArray getConfiguredSourceList(Long policyId) throws Exception {
        JSONArray sources = new JSONArray();
        DataObject sourcesDO = CommonUtil.getPersistence().get("CompliancePolicySources", new Criteria(Column.getColumn("CompliancePolicySources", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        Iterator<?> rows = sourcesDO.getRows("CompliancePolicySources");
        while (rows.hasNext()) {
            // Each SOURCE_ID is put as the column gives it, with no conversion to text. A policy
            // with no rows gives an empty array rather than null.
            sources.put(((Row) rows.next()).get("SOURCE_ID"));
        }
        return sources;
    }
}
