/*
 * Field transform that writes the configured NODE_NAME string into the log record under the
 * field's NAME key and replaces any value already there.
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
 * Implement FieldTrasnform to add node name from xml
 */
public class XMLNodeNameIndexTransformer implements XMLFieldTransform {

    private static final Logger LOGGER = Logger.getLogger(XMLNodeNameIndexTransformer.class.getName());

    /**
     * Fetches node name attribute from xml log
     *
     * @param fieldDetails
     * @param logData
     * @throws BaseStatusCode
     */
    @Override
    public void transform(JSONObject fieldDetails, Hashtable<String, Object> logData) throws BaseStatusCode {

        try {

            String nodeName = fieldDetails.getString("NODE_NAME");
            String fieldName = fieldDetails.getString("NAME");

            logData.put(fieldName, nodeName);

        } catch (JSONException e) {
            // A missing NODE_NAME or NAME key makes org.json throw. The cause is logged only at
            // FINE level and is then turned into the BaseStatusCode from getBaseStatusCode(7427),
            // so callers see that status code instead of the JSON error.
            LOGGER.log(Level.FINE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

}
