package com.calvodex.itsf.common.logcollection.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides utilities related to log indexing
 * 
 * 
 */
public class LogIndexerUtil {
    
	private static final Logger LOGGER = Logger.getLogger(LogIndexerUtil.class.getName());
	
	/**
	 * Matching uses String equality, so only values equal to one of these strings count as empty.
	 * Numbers, booleans and JSON null never match here.
	 */
	public static final List<String> EMPTY_VALUES = Arrays.asList(new String[] {"null", "\"null\"", "-", "\"-\"", "", " "});
	
	/**
	 * Removes the empty values from the JSONObject and, if requested, converts
	 * its String values to lower case.
	 * 
	 * @param json JSONObject whose values are to be processed
	 * 
	 * @param indexInLowerCase <code>true</code> to convert String values to lower case.
	 *            Otherwise, <code>false</code>
	 * @return the same JSONObject without empty values
	 */
	public static JSONObject convertValtoString(JSONObject json , boolean indexInLowerCase) { 
		// The key names are taken before the loop, so removing entries inside it does not disturb
		// the iteration.
		JSONArray keyName=json.names();
		for(int j=0; j<keyName.length(); j++) {
			try {
				String key=keyName.get(j).toString();
                Object value = json.get(key);
                
                // removing empty values from the raw log
				if (!EMPTY_VALUES.contains(value)) {
                    json.put(key, indexInLowerCase && value instanceof String ? value.toString().toLowerCase() : value); 
				} else {
                    json.remove(key);
				}
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while converting JSON value to String", ex);
			}
		}

		return json;
	}

    /**
     * Extracts the message field from the JSONObject.
     * Values are collected recursively, including those of nested JSONObjects and arrays.
     * The non-empty values are joined using space separation.
     *
     * @param json JSONObject to extract the message field
     * @return the message field
     */
    public static String extractMessageFieldFromJson(JSONObject json) throws JSONException {
        String message;
        StringBuilder messageBuilder = new StringBuilder();
        Iterator<String> keys = json.keys();

        // Key order comes from the JSONObject's iteration order, so the order of words in the
        // result is not fixed by the input text.
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);

            // Nested results already end with a space, so no separator is added after them. The
            // whole result ends with a space unless it is empty. For example,
            // {"a":"x","b":{"c":"y"},"d":"-"} gives "x y ".
            if (value instanceof JSONObject) {
                String nestedMessage = extractMessageFieldFromJson((JSONObject) value);
                messageBuilder.append(nestedMessage);
            } else if (value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) value;
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object subValue = jsonArray.get(i);
                    if (subValue instanceof JSONObject) {
                        String nestedMessage = extractMessageFieldFromJson((JSONObject) subValue);
                        messageBuilder.append(nestedMessage);
                    } else if (!EMPTY_VALUES.contains(subValue.toString())) {
                        messageBuilder.append(subValue).append(" ");
                    }
                }
            } else if (!EMPTY_VALUES.contains(value.toString())) {
                messageBuilder.append(value).append(" ");
            }
        }

        message = messageBuilder.toString();

        return message;
    }
}
