package com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.implementors;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.base.XMLFieldTransform;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FieldTransform interface which is used to concatenate multiple attributes for file system xml parser
 */
public class XMLMultiValueTransformer implements XMLFieldTransform {

    /**
     * Transforms multi value field details
     *
     * @param fieldDetails
     * @param logData
     * @throws BaseStatusCode
     */
    @Override
    public void transform(JSONObject fieldDetails, Hashtable<String, Object> logData) throws BaseStatusCode {

        try {

            // Without ATTRIBUTE_VALUE the record is left unchanged. NAME and DEFAULT_VALUE are
            // then required, and a missing one ends as status 7427.
            if (fieldDetails.has("ATTRIBUTE_VALUE")) {
                String fieldName = fieldDetails.getString("NAME");
                String defaultValue = fieldDetails.getString("DEFAULT_VALUE");
                String attributeValue = fieldDetails.getString("ATTRIBUTE_VALUE");

                // With prefix "v:", values 7.0 and then 7.5 give "(v:7.0), (v:7.5)", one bracketed
                // group per value.
                if (fieldDetails.has("PRIORITY")) {
                    //To append the new field value with previous value if priority attribute is present.
                    // Example: This field type is used for this following structure,
                    // <RESPONSE4 RESPONSE3="IIS7.0" RESPONSE2="IIS8.5" RESPONSE="IIS7.5"/>
                    // Based on priority both IIS8.5 & IIS7.0 should be added to RESPONSE field in the given example.
                    String existingValue = (String) logData.get(fieldName);
                    if (null != existingValue) {
                        logData.put(fieldName, existingValue + ", " + multiValueBuilder(defaultValue, attributeValue));
                    } else {
                        logData.put(fieldName, multiValueBuilder(defaultValue, attributeValue));
                    }
                } else {
                    //To append the new field value with previous value based on the equality of the field name in different nodes.
                    // Example: This field type is used for this following structure,
                    // <RESPONSE RESPONSE="IIS7.0"/> <Key Vault="Y"/> <RESPONSE RESPONSE="IIS7.5"/>
                    //Both IIS7.0 & IIS7.5 should be added to RESPONSE field in the given example.
                    String existingValue = (String) logData.get(fieldName);
                    if (null != existingValue) {
                        // Adding to an existing group keeps a single bracket. With prefix "v:",
                        // "(v:7.0)" plus 7.5 gives "(v:7.0, v:7.5)". A value not ending in ")"
                        // gets a new bracketed group appended instead.
                        if (existingValue.length() > 0 && existingValue.charAt(existingValue.length() - 1) == ')'){
                            existingValue = existingValue.substring(0, existingValue.length()-1);
                            logData.put(fieldName, existingValue + ", " + defaultValue + attributeValue + ")");
                        }
                        else {
                            String currentValue = multiValueBuilder(defaultValue, attributeValue);
                            logData.put(fieldName, existingValue + ", " + currentValue);
                        }
                    } else {
                        logData.put(fieldName, multiValueBuilder(defaultValue, attributeValue));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * represent attributes in format (defaultValueattributeValue)
     * @param defaultValue
     * @param attributeValue
     * @return
     */
    private String multiValueBuilder(String defaultValue, String attributeValue){
        return "(" + defaultValue + attributeValue + ")";
    }

}
