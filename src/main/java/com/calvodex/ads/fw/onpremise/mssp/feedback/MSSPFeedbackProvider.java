/*
 * Supplies MSSP-specific feedback data by adding a combined build-type value to the inherited
 * custom fields and by passing license component reporting to MSSPFeedbackUtil.
 */
package com.calvodex.ads.fw.onpremise.mssp.feedback;

import com.calvodex.ads.fw.feedback.ADSFeedbackProvider;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSSPFeedbackProvider extends ADSFeedbackProvider {

    @Override
    public JSONObject getCustomFieldValues() {
        JSONObject fieldValues = super.getCustomFieldValues();
        Properties productDetails = CommonUtil.getProductDetails();
        // BUILD_TYPE joins the two product properties with no separator, so a missing property
        // shows up as the text "null" through string concatenation.
        fieldValues.put("BUILD_TYPE", productDetails.getProperty("product.build_type") + productDetails.getProperty("product.type"));
        return fieldValues;
    }

    public String getLicenseComponentDetails(HttpServletRequest request) {
        return MSSPFeedbackUtil.getLicenseComponentDetails(request);
    }

}
