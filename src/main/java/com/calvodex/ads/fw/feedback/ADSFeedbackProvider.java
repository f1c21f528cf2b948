package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * Gives the product details sent with a feedback or support form as its hidden fields; a product
 * configures its own under the ObjectFactory key FEEDBACK_PROVIDER_IMPL.
 */
public class ADSFeedbackProvider {

    /**
     * {PRODUCT_NAME, PRODUCT_VERSION, BUILD_NUMBER, OS_NAME, JAVA_VERSION}.
     */
    public JSONObject getCustomFieldValues() {
        JSONObject fieldValues = new JSONObject();
        fieldValues.put("PRODUCT_NAME", String.valueOf(CommonUtil.getProductName()));
        fieldValues.put("PRODUCT_VERSION", String.valueOf(CommonUtil.getProductVerion()));
        fieldValues.put("BUILD_NUMBER", String.valueOf(CommonUtil.getBuildNumber()));
        fieldValues.put("OS_NAME", System.getProperty("os.name"));
        fieldValues.put("JAVA_VERSION", System.getProperty("java.version"));
        return fieldValues;
    }
}
