/*
 * Passes every authorization check unchanged to ComplianceImpl; the switch has only a default
 * branch.
 */
package com.calvodex.ela.server.compliance;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.onpremise.compliance.ComplianceImpl;

public class ELAComplianceImpl extends ComplianceImpl {

    @Override
    public boolean isOperationAuthorized(Object object, String action, ResponseBuilder responseBuilder, long userId) {
        switch (action) {
            default:
                return super.isOperationAuthorized(object, action, responseBuilder, userId);
        }
    }

}
