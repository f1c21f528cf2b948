/*
 * Builds a plain-text list of licensed components and the quantities that a request quoted for
 * them. It matches each component's PROPERTY_ID against the keys of a JSON object sent URL-encoded
 * in the PRODUCT_QUOTE parameter.
 */
package com.calvodex.ads.fw.onpremise.mssp.feedback;

import com.calvodex.ads.fw.onpremise.mssp.license.CommonLicenseUtils;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPFeedbackUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns null when the component list is empty, and an empty string when no quote matches.
     * Otherwise it writes one line per quoted component; for example, quote {"12":5} with name
     * Users gives "Users - 5\n". A decode or parse failure inside the try is logged, and the loop
     * moves on to the next component.
     */
    public static String getLicenseComponentDetails(HttpServletRequest request) {
        String componentData = null;
        StringBuilder data = new StringBuilder();
        JSONObject params = new JSONObject();
        JSONArray componentDetails = CommonLicenseUtils.getLicenseComponentAndPropertyDetails();
        for (Object component : componentDetails) {
            JSONObject productData = (JSONObject) component;
            String key = productData.get("PROPERTY_ID").toString();
            try {
                if (request.getParameter("PRODUCT_QUOTE") != null) {
                    params = new JSONObject(URLDecoder.decode(request.getParameter("PRODUCT_QUOTE"), "UTF-8"));
                }
                if (params.has(String.valueOf(key))) {
                    data.append(productData.optString("PROPERTY_NAME") + " - " + params.optLong(key) + "\n");
                }
                componentData = data.toString();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while building component data for creator: ", e);
            }
        }
        return componentData;
    }
}
