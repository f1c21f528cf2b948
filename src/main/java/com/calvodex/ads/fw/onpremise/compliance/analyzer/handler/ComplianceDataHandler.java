/*
 * Contract a product implements so the framework can ask it for compliance data, exports, rule
 * analyser data and analysis runs, and can tell it about audit events and schedule history.
 * ComplianceAnalyzerUtil obtains the implementation from the object factory.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.handler;

import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;

import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The product's side of the compliance framework (COMPLIANCE_DATA_HANDLER): its data, exports,
 * analysis runs, audits and schedule history.
 */
public interface ComplianceDataHandler {

    JSONObject getComplianceData(JSONObject requestJson);

    JSONObject getExportData(JSONObject data, OutputStream stream);

    void auditComplianceChange(ArrayList<String> resourceName, ComplianceUtils.AuditActionType auditActionType);

    void auditComplianceScheduleChange(ArrayList<String> resourceName, ComplianceUtils.AuditActionType auditActionType);

    JSONObject getRuleAnalyzerData(JSONObject requestJSON);

    JSONObject runAnalysis(JSONObject requestJSON);

    JSONObject updateComplianceScheduleHistory(JSONObject requestJSON);

    /**
     * ComplianceAnalyzerUtil.getRiskPostureRedirectionParams passes this result on unchanged; a
     * null here reaches its callers as null.
     */
    JSONObject getRiskPostureRedirectionParams();
}
