package com.calvodex.ads.fw.onpremise.audit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A product's record of an audited change made through a request.
 */
public interface AuditInterface {

    void updateAuditDetails(String auditModule, HttpServletRequest httpServletRequest, JSONObject auditDetails);
}
