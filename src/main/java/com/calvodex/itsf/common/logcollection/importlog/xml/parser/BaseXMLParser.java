/*
 * Gives XML log parsers their shared steps; parse does nothing here and is overridden by
 * subclasses. A subclass streams a file, matches each element to its node definitions by name, and
 * writes values into a log Hashtable, storing each raw value or handing it to a configured
 * transform. Records can then be enriched from reference data and stamped with a TIME. Every
 * helper changes the Hashtable passed to it in place rather than returning a new one.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.xml.constants.XMLImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.base.XMLParser;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLFieldDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLNodeDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLParsingDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLReferenceDetail;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.data.XMLFieldTransformParams;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseXMLParser implements XMLParser {

    private static final Logger LOGGER = Logger.getLogger(BaseXMLParser.class.getName());

    @Override
    public void parse(XMLParsingDetails xmlParsingDetails) throws IllegalAccessException, ClassNotFoundException, InstantiationException, BaseStatusCode {
        // base xml parser class
    }

    /**
     * Matching ignores case and keeps input order. With no match the result is an empty list,
     * never null, and an element name defined more than once yields several entries.
     */
    public ArrayList<XMLNodeDetails> getNodeDetail(String nodeName, ArrayList<XMLNodeDetails> nodeDetails) {
        ArrayList<XMLNodeDetails> xmlNodeDetails = new ArrayList<>();
        for(XMLNodeDetails nodeDetail : nodeDetails) {
            if (nodeDetail.getNodeName().equalsIgnoreCase(nodeName)) {
                xmlNodeDetails.add(nodeDetail);
            }
        }
        return xmlNodeDetails;
    }

    /**
     * With a transform configured, the transform class receives a JSON holding the node name, raw
     * value, index field name and configured args, and fills log itself. Without one, the value is
     * stored under the index field name only when it is neither null nor empty, so an empty
     * element adds no key. JSON errors become status 7427.
     */
    protected void logBuilder(Hashtable<String, Object> log, XMLFieldDetails fieldDetail, String attributeValue, String nodeName) throws BaseStatusCode {
        try {
            XMLFieldTransformParams transformDetails = fieldDetail.getTransformDetails();
            if (transformDetails != null) {
                JSONObject data = new JSONObject();
                String argName = transformDetails.getArgNames();
                String argValues = transformDetails.getArgValues();
                String transformClass = transformDetails.getTransformClass();
                data.put(XMLImportConstants.COLUMN_NODE_NAME, nodeName);
                data.put(XMLImportConstants.COLUMN_ATTRIBUTE_VALUE, attributeValue);
                data.put(XMLImportConstants.COLUMN_FIELD_NAME, fieldDetail.getIndexFieldName());
                putValuesToJSON(argName, argValues, data);
                XMLFieldTransformParams.getTransformInstance(transformClass).transform(data, log);
            } else if (!Strings.isNullOrEmpty(attributeValue)) {
                log.put(fieldDetail.getIndexFieldName(), attributeValue);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Arguments are comma-separated lists paired by position, so names a,b with values 1,2 add a=1
     * and b=2. Work is skipped only when both strings are the literal text null. When the counts
     * differ, e.g. two names and three values, nothing is added.
     */
    private void putValuesToJSON(String argName, String argValues, JSONObject data) throws BaseStatusCode {
        try{
            if(!"null".equals(argName) || !"null".equals(argValues)) {
                String[] argNameArray = argName.split(",");
                String[] argValueArray = argValues.split(",");
                if (argNameArray.length == argValueArray.length) {
                    for (int i = 0; i < argNameArray.length; i++) {
                        String name = argNameArray[i];
                        String value = argValueArray[i];
                        data.put(name, value);
                    }
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * For each reference definition, the log's value of its lookup field picks a record from the
     * reference data stored for that field. All of that record's entries are copied into log,
     * overwriting same-named keys. A log lacking the lookup field, or a key with no stored record,
     * is left unchanged.
     */
    protected void mergeReferenceLogs(Hashtable<String, Object> log, XMLParsingDetails xmlParsingDetails) {
        ArrayList<XMLReferenceDetail> referenceNodeDetails = xmlParsingDetails.getReferenceNodes();
        for(XMLReferenceDetail referenceNodeDetail : referenceNodeDetails) {
            String lookupField = referenceNodeDetail.getLookupField();
            String referenceKey = (String) log.get(lookupField);
            if(null != referenceKey) {
                Hashtable<String, Hashtable<String, Object>> logDataWithKey = xmlParsingDetails.getReferenceLogDataWithKey().get(lookupField);
                Hashtable<String, Object> logData = logDataWithKey.get(referenceKey);
                if(null != logData) {
                    log.putAll(logData);
                }
            }
        }
    }

    /**
     * Fills TIME only when it is missing, using the current time as epoch milliseconds in a
     * string. Zeroing nanos drops sub-second parts, so the value ends in 000.
     */
    protected void checkTimeField(Hashtable<String, Object> log){
        if(log != null && !log.containsKey("TIME")) {
            ZonedDateTime truncatedTo = ZonedDateTime.now().withNano(0);
            log.put("TIME", String.valueOf(truncatedTo.toInstant().toEpochMilli()));
        }
    }
}
