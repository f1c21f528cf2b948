package com.calvodex.ads.fw.onpremise.compliance;

import com.calvodex.ads.fw.api.RestAPI;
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

    /**
     * Lets a product add fields of its own to the compliance defaults of a product; none by
     * default.
     */
    public void addAdditionalFieldDetails(long productID, JSONObject defaultDetails) {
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
