package com.calvodex.ads.fw.common.technicianaudit.adapter;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The product's storage of technician audit records (TECHNICIAN_AUDIT_ADAPTER in the
 * ObjectFactory).
 */
public interface TechnicianAuditAdapter {

    void indexAuditLog(HttpServletRequest servletRequest, JSONObject auditLog);

    ExportDataList getExportDataList(JSONObject exportDetails) throws Exception;

    /** Whether the record may be written now; handlePostAudit follows every true. */
    boolean handlePreAudit();

    void handlePostAudit();

    void loadAdditionalConfig(JSONObject additionalConfig);
}
