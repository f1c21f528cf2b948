package com.calvodex.wsmfw.apf.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFCommonUtil {

	/**
	 * Converts nested objects to HashMaps and arrays to ArrayLists, so a "BULK" array of objects
	 * comes back as an ArrayList of HashMaps. JSON null becomes null.
	 */
	public static HashMap<Object, Object> convertJSONToHashMap(JSONObject json) {
		if (json == null) {
			return null;
		}
		HashMap<Object, Object> map = new HashMap<>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, convertValue(json.get(key)));
		}
		return map;
	}

	private static Object convertValue(Object value) {
		if (value instanceof JSONObject) {
			return convertJSONToHashMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convertValue(array.get(i)));
			}
			return list;
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}

	/**
	 * The key is returned as it is when there are no arguments, so the client resolves it as an
	 * i18n key; otherwise the arguments are filled into it.
	 */
	public static String getConstructedExceptionMessage(String messageKey, Object[] arguments) {
		if (arguments == null || arguments.length == 0) {
			return messageKey;
		}
		return MessageFormat.format(messageKey, arguments);
	}

	/**
	 * A base error is one that points at no attribute: it has no source, or its pointer is empty,
	 * "base" or "/data".
	 */
	public static boolean isBaseErrorObjectSet(JSONArray errorsArray) {
		if (errorsArray == null) {
			return false;
		}
		for (int i = 0; i < errorsArray.length(); i++) {
			JSONObject error = errorsArray.optJSONObject(i);
			if (error == null) {
				continue;
			}
			Object source = error.opt("source");
			String pointer = source instanceof JSONObject ? ((JSONObject) source).optString("pointer", "") : (source == null ? "" : source.toString());
			if (pointer.isEmpty() || "base".equalsIgnoreCase(pointer) || "/data".equals(pointer)) {
				return true;
			}
		}
		return false;
	}
}
