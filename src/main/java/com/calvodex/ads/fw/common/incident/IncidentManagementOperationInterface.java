/*
 * Declares the incident management operations a product must supply;
 * IncidentManagementUtil.getIncidentManagementOperationObj looks up the configured implementation
 * and casts it to this type without checking it first.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The product's incident management operations (INCIDENT_MANAGEMENT_OPERATION_IMPL).
 */
public interface IncidentManagementOperationInterface {

    void clearCache();

    JSONObject getCommonIncidentData(HttpServletRequest request, ADSResourceBundle rb) throws Exception;

    void updateToolConnectionStatus(Boolean status) throws Exception;
}
