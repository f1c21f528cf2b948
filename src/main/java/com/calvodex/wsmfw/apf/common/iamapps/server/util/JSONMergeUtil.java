package com.calvodex.wsmfw.apf.common.iamapps.server.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deep merge of two JSON texts. Two objects merge key by key, the second winning on plain values.
 * Anything else merges as an array: objects at the same index are merged, other elements of the
 * second are appended. For example {"a":{"x":1}} and {"a":{"y":2}} give {"a":{"x":1,"y":2}}, and
 * "a" and "b" give ["a","b"].
 */
public class JSONMergeUtil {

	public static String merge(String first, String second) {
		Object left = parse(first);
		Object right = parse(second);
		if (left instanceof JSONObject && right instanceof JSONObject) {
			return mergeObjects((JSONObject) left, (JSONObject) right).toString();
		}
		return mergeArrays(asArray(left), asArray(right)).toString();
	}

	private static Object parse(String text) {
		if (text == null) {
			return JSONObject.NULL;
		}
		String trimmed = text.trim();
		try {
			if (trimmed.startsWith("{")) {
				return new JSONObject(trimmed);
			}
			if (trimmed.startsWith("[")) {
				return new JSONArray(trimmed);
			}
		} catch (Exception e) {
			return text;
		}
		return text;
	}

	private static JSONArray asArray(Object value) {
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		return new JSONArray().put(value);
	}

	private static JSONObject mergeObjects(JSONObject left, JSONObject right) {
		JSONObject merged = new JSONObject(left.toString());
		Iterator<String> keys = right.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = right.get(key);
			Object existing = merged.opt(key);
			if (existing instanceof JSONObject && value instanceof JSONObject) {
				merged.put(key, mergeObjects((JSONObject) existing, (JSONObject) value));
			} else if (existing instanceof JSONArray && value instanceof JSONArray) {
				merged.put(key, mergeArrays((JSONArray) existing, (JSONArray) value));
			} else {
				merged.put(key, value);
			}
		}
		return merged;
	}

	private static JSONArray mergeArrays(JSONArray left, JSONArray right) {
		JSONArray merged = new JSONArray(left.toString());
		for (int i = 0; i < right.length(); i++) {
			Object value = right.get(i);
			Object existing = i < merged.length() ? merged.get(i) : null;
			if (existing instanceof JSONObject && value instanceof JSONObject) {
				merged.put(i, mergeObjects((JSONObject) existing, (JSONObject) value));
			} else if (!JSONObject.NULL.equals(value)) {
				merged.put(value);
			}
		}
		return merged;
	}
}
