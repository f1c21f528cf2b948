package com.calvodex.rmp.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The audit of the directory management product, when the module runs inside it.
 */
public class ADMPAuditHandler {

    /**
     * The signed-in user of the request: the session's "username", else the request's principal.
     */
    public static String getLoginName(HttpServletRequest request) {
        Object name = request.getSession().getAttribute("username");
        if (name != null) {
            return name.toString();
        }
        return request.getUserPrincipal() == null ? "-" : request.getUserPrincipal().getName();
    }

    /**
     * Records an Azure AD backup action of the technician on the tenant(s); status 1 success, 0
     * failure.
     */
    public static void updateADMPAzureAudit(Long categoryId, String initiator, String tenantNames, int activityType, int status) {
        RMPAuditHandler.fillAzureAuditObject(categoryId, initiator, tenantNames, activityType, status);
    }
}
