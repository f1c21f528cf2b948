/*
 * Resolves a compliance ID, given as any object whose string form parses as a long, to its name in
 * the current user's locale.
 */
package com.calvodex.ela.server.technician.audit.handler.compliance;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;

public class ComplianceAuditParamValueHandler {

    public static Object getComplianceName(Object complianceIdObj) {
        Long complianceId = new Long(complianceIdObj.toString());
        return ComplianceUtils.getComplianceName(complianceId, AuthUtil.getUserCredential().getUserLocale());
    }
}
