package com.calvodex.ads.fw.onpremise.compliance;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Compliance work of an on-premise installation.
 */
public class OnPremComplianceImpl {

    private static final Logger LOGGER = Logger.getLogger(OnPremComplianceImpl.class.getName());
    private static final long NOT_AUTHORIZED = 9001;

    /**
     * Lets a product add fields of its own to the compliance defaults of a product; none by
     * default.
     */
    public void addAdditionalFieldDetails(long productID, JSONObject defaultDetails) {
    }

    /**
     * Whether the user may do the action on the object (a policy, schedule or report of
     * compliance). Compliance settings are an administrator's: anyone else is refused, with the
     * refusal set on the response.
     */
    public boolean isOperationAuthorized(Object object, String action, ResponseBuilder responseBuilder, long userId) {
        if (UserHandler.isAdmin(userId)) {
            return true;
        }
        LOGGER.log(Level.WARNING, "User {0} may not {1} compliance {2}", new Object[] { userId, action, object });
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(NOT_AUTHORIZED));
        return false;
    }

    /**
     * Records a schedule run: in this product through its compliance handler, in another product
     * through that product's REST API (the request goes as the param "request").
     */
    public void updateComplianceScheduleHistory(Long productId, String apiName, JSONObject request, Properties properties) {
        try {
            if (productId == null || productId.equals(CommonUtil.getProductId())) {
                ComplianceDataHandler handler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER");
                handler.updateComplianceScheduleHistory(request);
            } else {
                properties.put("request", request.toString());
                new RestAPI().execute(productId, apiName, properties);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to update the compliance schedule history", e);
        }
    }
}
