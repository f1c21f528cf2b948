/*
 * Static helpers that convert between org.json arrays and objects, Java arrays, lists, sets and
 * maps, and persistence Rows, plus merge, key-removal and lenient boolean reads. The methods keep
 * no state besides the shared logger, so they can be called in any order. The merge and removal
 * helpers change the object or array passed in, while most converters build a new container.
 * Failure handling differs by method: some propagate JSONException, some swallow it and return
 * what was built so far, and the single-argument map converters return null.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	private static final Logger LOGGER = Logger
			.getLogger(JSONUtil.class.getName());

	public static String jsonArrayToString(JSONArray attributeList)
			throws JSONException {
		// A null or empty array gives null, not an empty string.
		if (attributeList == null || attributeList.length() == 0) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < attributeList.length(); index++) {
			// Null and empty-string entries are skipped, and a comma follows every kept entry
			// except the one at the final index. For example, ["a","","b"] appends "a," at index
			// 0, skips index 1 and appends "b" at the last index, giving "a,b".
			if (attributeList.get(index) == null
					|| attributeList.optString(index, null).isEmpty()) {
				continue;
			}
			if (index == attributeList.length() - 1) {
				buffer.append(attributeList.get(index));
			} else {
				buffer.append(attributeList.get(index)).append(",");
			}
		}
		return buffer.toString();
	}

	public static JSONObject rowToJSON(Row row) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		for (Object columnObject : row.getColumns()) {
			String columnName = String.valueOf(columnObject);
			jsonObject.put(columnName, row.get(columnName));
		}
		return jsonObject;
	}

	public static Long[] toLongArray(JSONArray jsonArray) throws JSONException {
		Long[] array = new Long[jsonArray.length()];
		for (int index = 0; index < jsonArray.length(); index++) {
			array[index] = jsonArray.getLong(index);
		}
		return array;
	}

	public static String[] toStringArray(JSONArray jsonArray)
			throws JSONException {
		String[] array = new String[jsonArray.length()];
		for (int index = 0; index < jsonArray.length(); index++) {
			array[index] = jsonArray.optString(index,null);
		}
		return array;
	}

	public static Long[] keysToLongArray(JSONObject jsonObject)
			throws JSONException {
		Iterator<String> itr = jsonObject.keys();
		Long[] array = new Long[jsonObject.length()];
		int index = 0;
		// Each key is parsed with Long.valueOf, so a non-numeric key throws NumberFormatException;
		// the array order follows the object's key iteration.
		while (itr.hasNext()) {
			array[index++] = Long.valueOf(itr.next());
		}
		return array;
	}

	public static String[] keysToStringArray(JSONObject jsonObject) {
		Iterator<String> itr = jsonObject.keys();
		String[] array = new String[jsonObject.length()];
		int index = 0;
		while (itr.hasNext()) {
			array[index++] = itr.next();
		}
		return array;
	}

	public static List<String> toList(JSONArray jsonArray) {
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < jsonArray.length(); i++){
			list.add(jsonArray.optString(i));
		}
		return list;
	}
	
	public static String[] listToStringArray(List<String> list){
		String[] sArray = new String[list.size()];
		for(int i = 0; i < list.size(); i++){
			sArray[i] = list.get(i);
		}
		return sArray;
	}
	
	public static boolean isEmpty(JSONObject jsonObj){
		if(jsonObj != null && jsonObj.length() > 0){
			return false;
		}
		return true;
	}
	
	public static boolean isEmpty(JSONArray jsonArr){
		if(jsonArr != null && jsonArr.length() > 0){
			return false;
		}
		return true;
	}
	
	public static JSONArray longArrayToJsonArray(Long[] longArray) {
		JSONArray jsonArray = new JSONArray();
		for (Long temp : longArray) {
			jsonArray.put(temp);
		}
		return jsonArray;
	}
	
	public static JSONArray longListToJsonArray(List<Long> longArray) {
        JSONArray jsonArray = new JSONArray();
        for (Long temp : longArray) {
            jsonArray.put(temp);
        }
        return jsonArray;
    }

	/**
	 * Appends every element of target onto the end of source, changing source in place; target is
	 * only read.
	 */
	public static void mergeJsonArray(JSONArray source, JSONArray target)
			throws JSONException {
		for (int i = 0; i < target.length(); i++) {
			source.put(target.get(i));
		}
	}

	public static JSONArray stringArrayToJSONArray(String[] in) {
		JSONArray out = new JSONArray();
		for (String s : in) {
			out.put(s);
		}
		return out;
	}

	/**
	 * Does the same append as mergeJsonArray but into dst, returning dst; an element that fails to
	 * read is skipped and the loop goes on.
	 */
	public static JSONArray mergeJSONArray(JSONArray dst, JSONArray tomerge) {
		for (int i = 0; i < tomerge.length(); i++) {
			try {
				dst.put(tomerge.get(i));
			} catch (JSONException e) {
			}
		}
		return dst;
	}

	/**
	 * Copies each key of tomerge into dst, overwriting values that dst already holds; on a
	 * JSONException the remaining keys are left out and dst is returned as copied so far.
	 */
	public static JSONObject mergeJSONObject(JSONObject dst, JSONObject tomerge) {
		try {
			Iterator<String> keyItr = tomerge.keys();
			while (keyItr.hasNext()) {
				String key = keyItr.next();
				dst.put(key, tomerge.get(key));
			}
		} catch (JSONException e) {
		}
		return dst;
	}

	/**
	 * A Boolean maps to 1 or 0; any other value is cast to Number and truncated by intValue, so 2
	 * gives 1 but 0.5 gives 0. A missing key or a non-numeric value throws.
	 */
	public static int getBooleanAsInt(JSONObject obj, String key) {
		Object o = obj.opt(key);
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		}
		return (((Number) o).intValue() == 0) ? 0 : 1;
	}

	/**
	 * A Number is true when its intValue is nonzero, so 0.5 reads as false; any other value is
	 * cast to Boolean, so a missing key or a string throws.
	 */
	public static boolean getBoolean(JSONObject obj, String key) {
		Object o = obj.opt(key);
		if (o instanceof Number) {
			return ((Number) o).intValue() != 0 ? true : false;
		}
		return (Boolean) o;
	}

	/**
	 * Returns false without touching the object when key or value is null, so a null never
	 * replaces an existing entry; returns true only after a successful put.
	 */
	public static boolean putOpt(JSONObject jsonObject, String key, Object value) {
		try {
			if (key == null || value == null) {
				return false;
			}
			jsonObject.put(key, value);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Makes a shallow copy into a HashMap, so nested objects and arrays stay as org.json values;
	 * null is returned if copying fails.
	 */
	public static Map jsonToHashMap(JSONObject object) {
		try {
			Map map = new HashMap();
			jsonToMap(object, map);
			return map;
		} catch (Exception e) {
		}
		return null;
	}

	public static Map jsonToMap(JSONObject object) {
		try {
			Map map = new Hashtable();
			jsonToMap(object, map);
			return map;
		} catch (Exception e) {
		}
		return null;
	}

	public static void jsonToMap(JSONObject object, Map map)
			throws JSONException {
		Iterator<?> keys = object.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = object.get(key);
			map.put(key, value);
		}
	}

	/**
	 * Keys must be Strings or the cast throws. Entries with a null key or value are skipped
	 * through putOpt, and the result is true if at least one entry was stored.
	 */
	public static boolean putMap(JSONObject jsonObject, Map map) {
		boolean modified = false;
		Iterator<?> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (putOpt(jsonObject, (String) entry.getKey(), entry.getValue())) {
				modified = true;
			}
		}
		return modified;
	}

	public static void removeAllKeyValues(JSONObject jsonObject, List<String> c) {
		for (String s : c) {
			jsonObject.remove(s);
		}
	}

	/**
	 * Drops every key found in c by removing it through the key iterator during the walk; returns
	 * true if anything was removed.
	 */
	public static boolean removeAll(JSONObject jsonObject, Collection<?> c) {
		boolean modified = false;
		Iterator<?> it = jsonObject.keys();
		while (it.hasNext()) {
			if (c.contains(it.next())) {
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	public static String getString(JSONObject jsonobject, String key) {
		return jsonobject.optString(key);
	}

	/**
	 * A null array or element returns false; any exception from put is logged at INFO and also
	 * returns false.
	 */
	public static boolean putOpt(JSONArray jsonArray, Object obj) {
		try {
			if (jsonArray == null || obj == null) {
				return false;
			}
			jsonArray.put(obj);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
			return false;
		}
	}

	public static List<Long> jsonArrayOfJSONObjectsToLongList(
			JSONArray jsonArray, String key) throws JSONException {
		List<Long> list = new ArrayList<Long>();
		if (jsonArray == null || jsonArray.length() < 1 || key == null) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); ++i) {
			// Every element must be a JSONObject or the cast throws, and objects without the key
			// are skipped. For example, [{"id":3},{"x":1},{"id":"7"}] with key "id" gives [3, 7],
			// because getLong also parses numeric strings.
			Object obj = jsonArray.get(i);
			JSONObject json = (JSONObject) obj;
			if (json.has(key)) {
				list.add(json.getLong(key));
			}
		}
		return list;
	}
	
	public static Set jsonArrayToSet(JSONArray jsonArray)
			throws JSONException {
		Set set = new HashSet();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				set.add(jsonArray.get(i));
			}
		}
		return set;
	}
	
	public static Set<Long> convertJSONArrayToSet(
			JSONArray jsonArrayToConvert) {
		return new HashSet<Long>(
				com.calvodex.ads.fw.common.util.JSONUtil
						.convertJSONArrayToListOfLong(jsonArrayToConvert));
	}
	
	public static JSONArray removeDuplicateEntries(JSONArray jsonArray)
			throws JSONException {
		JSONArray destArray = new JSONArray();
		for (int i = 0; i < jsonArray.length(); i++) {
			// An element is appended only if the framework hasObject check does not find it in the
			// array built so far, keeping elements in the order they were first kept.
			if (!com.calvodex.ads.fw.common.util.JSONUtil.hasObject(
					destArray, jsonArray.get(i))) {
				destArray.put(jsonArray.get(i));
			}
		}
		return destArray;
	}
	
	public static JSONArray stringListToJsonArray(List<String> jsonList) {
        JSONArray jsonArray = new JSONArray();
        for (String temp : jsonList) {
            jsonArray.put(temp);
        }
        return jsonArray;
    }
}
