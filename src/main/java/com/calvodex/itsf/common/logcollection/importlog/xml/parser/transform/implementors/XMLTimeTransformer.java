/*
 * Field transform that turns the ATTRIBUTE_VALUE time text into epoch milliseconds, stored as a
 * string, using the field's TIME_FORMAT. The word EPOCH in any case means whole seconds, and any
 * other text is read as a SimpleDateFormat pattern. Field details without ATTRIBUTE_VALUE leave
 * the record unchanged.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.implementors;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.base.XMLFieldTransform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Field trasform which parses time attribute into epoch milliseconds
 */
public class XMLTimeTransformer implements XMLFieldTransform {

    private static final Logger LOGGER = Logger.getLogger(XMLTimeTransformer.class.getName());

    /**
     * parse time attribute of the field
     *
     * @param fieldDetails
     * @param logData
     * @throws BaseStatusCode
     */
    @Override
    public void transform(JSONObject fieldDetails, Hashtable<String, Object> logData) throws BaseStatusCode {

        try {

            if (fieldDetails.has("ATTRIBUTE_VALUE")) {

                // getString throws when TIME_FORMAT or NAME is absent, so both keys must be
                // present whenever ATTRIBUTE_VALUE is.
                String indexTime = checkTimeField(fieldDetails.getString("ATTRIBUTE_VALUE"), fieldDetails.getString("TIME_FORMAT"));
                logData.put(fieldDetails.getString("NAME"), indexTime);
            }

        } catch (JSONException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * check time field and converts the time to epoch
     *
     * @param attributeValue
     * @param timeFormat
     * @return
     */
    private String checkTimeField(String attributeValue, String timeFormat) {

        Date date = new Date();
        // The current time is captured first and is the result whenever parsing below fails. A bad
        // value such as "abc" is therefore stored as the processing time instead of raising an
        // error.
        String indexDate = String.valueOf(date.getTime());
        if (timeFormat == null || timeFormat.length() == 0){

            // An empty format stores the raw attribute text unchanged.
            return attributeValue;
        }
        try {

            if (timeFormat.equalsIgnoreCase("EPOCH")) {

                long epoch = Long.parseLong(attributeValue);
                // Converts seconds to milliseconds, so "5" becomes 5000.
                epoch = epoch * 1000;

                date = new Date(epoch);
                indexDate = String.valueOf(date.getTime());
            }
            else {

                // A new SimpleDateFormat is built on each call, so no formatter is shared between
                // calls. Text without a zone is read in the JVM's default time zone.
                SimpleDateFormat incomingFormat = new SimpleDateFormat(timeFormat);
                date = incomingFormat.parse(attributeValue);
                indexDate = String.valueOf(date.getTime());
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return indexDate;
    }
}
