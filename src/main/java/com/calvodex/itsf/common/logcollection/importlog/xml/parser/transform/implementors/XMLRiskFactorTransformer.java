/*
 * Field transform that maps a numeric ATTRIBUTE_VALUE to a Low, Medium, High or Critical label
 * stored under RISKFACTOR. It also stores the raw text under the field's NAME. Field details
 * without ATTRIBUTE_VALUE leave the record unchanged.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.implementors;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.base.XMLFieldTransform;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements field transform which derives risk factor from base score
 */
public class XMLRiskFactorTransformer implements XMLFieldTransform {

    private static final Logger LOGGER = Logger.getLogger(XMLRiskFactorTransformer.class.getName());

    /**
     * Derives risk factor from base score
     *
     * @param fieldDetails
     * @param logData
     * @throws BaseStatusCode
     */
    @Override
    public void transform(JSONObject fieldDetails, Hashtable<String, Object> logData) throws BaseStatusCode {

        try {

            if (fieldDetails.has("ATTRIBUTE_VALUE")) {

                double baseScore = Double.parseDouble(fieldDetails.getString("ATTRIBUTE_VALUE"));
                String riskFac = "";

                // Each band has inclusive bounds, so 5.2 gives Medium and 9.0 gives Critical. A
                // score that fits no band, such as -1 or 11, stores the empty string.
                if (baseScore >= 0 && baseScore <= 3.9){

                    riskFac = "Low";
                }
                else if (baseScore >= 4 && baseScore <= 6.9){

                    riskFac = "Medium";
                }
                else if (baseScore >= 7 && baseScore <= 8.9){

                    riskFac = "High";
                }
                else if (baseScore >= 9 && baseScore <= 10){

                    riskFac = "Critical";
                }

                logData.put("RISKFACTOR", riskFac);
                logData.put(fieldDetails.getString("NAME"), fieldDetails.getString("ATTRIBUTE_VALUE"));
            }

        } catch (JSONException | NumberFormatException e){

            // A non-numeric ATTRIBUTE_VALUE such as "n/a" and a missing NAME both end here. By
            // then RISKFACTOR may already be written, and the error is logged and rethrown as the
            // 7427 status code.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
