package com.calvodex.wsmfw.apf.acf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values out of JSON by path, and builds JSON around a value by path. A path is a dotted
 * list of keys with optional array indexes, for example "value[0].emails" or "[0].address".
 * Given a JSON object or array (or text holding one), transform reads the value at the path;
 * given any other value, it builds the structure that holds the value at the path.
 */
public class JSONTransformerUtil {

	/**
	 * Returned when the path does not exist in the data. JSON null at the path gives
	 * JSONObject.NULL instead.
	 */
	public static final Object NOT_FOUND = new Object() {
		@Override
		public String toString() {
			return "NOT_FOUND";
		}
	};

	/**
	 * The model is a JSON object with ATTRIBUTE_NAME and ATTRIBUTE_PATH; a model that is not JSON
	 * is taken as the path. A missing name falls back to the path.
	 */
	public static HashMap<String, String> getAttributeModel(String attributeModel) {
		return getAttributeModel(null, attributeModel);
	}

	/**
	 * Without a model, the attribute's own name is both name and path.
	 */
	public static HashMap<String, String> getAttributeModel(String attributeName, String attributeModel) {
		HashMap<String, String> model = new HashMap<>();
		String name = attributeName;
		String path = attributeName;
		if (attributeModel != null && !attributeModel.trim().isEmpty()) {
			String trimmed = attributeModel.trim();
			if (trimmed.startsWith("{")) {
				JSONObject modelJSON = new JSONObject(trimmed);
				path = modelJSON.optString("ATTRIBUTE_PATH", path);
				name = modelJSON.optString("ATTRIBUTE_NAME", name);
			} else {
				path = trimmed;
			}
		}
		model.put("ATTRIBUTE_NAME", name != null ? name : path);
		model.put("ATTRIBUTE_PATH", path);
		return model;
	}

	public static Object transform(String path, JSONObject data) {
		return read(parsePath(path), data);
	}

	public static Object transform(String path, String data) {
		Object json = toJSON(data);
		return json != null ? read(parsePath(path), json) : build(parsePath(path), data);
	}

	public static Object transform(String path, Object data) {
		if (data instanceof JSONObject || data instanceof JSONArray) {
			return read(parsePath(path), data);
		}
		if (data instanceof String) {
			return transform(path, (String) data);
		}
		return build(parsePath(path), data);
	}

	private static Object toJSON(String data) {
		if (data == null) {
			return null;
		}
		String trimmed = data.trim();
		try {
			if (trimmed.startsWith("{")) {
				return new JSONObject(trimmed);
			}
			if (trimmed.startsWith("[")) {
				return new JSONArray(trimmed);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Each step is a String key or an Integer index. "a.b[2]" gives [a, b, 2]; an empty path
	 * gives no steps.
	 */
	private static List<Object> parsePath(String path) {
		List<Object> steps = new ArrayList<>();
		if (path == null) {
			return steps;
		}
		for (String part : path.split("\\.")) {
			String key = part;
			int bracket = key.indexOf('[');
			String rest = "";
			if (bracket >= 0) {
				rest = key.substring(bracket);
				key = key.substring(0, bracket);
			}
			if (!key.isEmpty()) {
				steps.add(key);
			}
			while (rest.startsWith("[")) {
				int close = rest.indexOf(']');
				steps.add(Integer.valueOf(rest.substring(1, close).trim()));
				rest = rest.substring(close + 1);
			}
		}
		return steps;
	}

	private static Object read(List<Object> steps, Object data) {
		Object current = data;
		for (Object step : steps) {
			if (step instanceof Integer && current instanceof JSONArray) {
				JSONArray array = (JSONArray) current;
				int index = (Integer) step;
				if (index < 0 || index >= array.length()) {
					return NOT_FOUND;
				}
				current = array.get(index);
			} else if (step instanceof String && current instanceof JSONObject) {
				JSONObject object = (JSONObject) current;
				if (!object.has((String) step)) {
					return NOT_FOUND;
				}
				current = object.get((String) step);
			} else {
				return NOT_FOUND;
			}
		}
		return current == null ? JSONObject.NULL : current;
	}

	private static Object build(List<Object> steps, Object value) {
		Object current = value == null ? JSONObject.NULL : value;
		for (int i = steps.size() - 1; i >= 0; i--) {
			Object step = steps.get(i);
			if (step instanceof Integer) {
				JSONArray array = new JSONArray();
				array.put((Integer) step, current);
				current = array;
			} else {
				current = new JSONObject().put((String) step, current);
			}
		}
		return current;
	}
}
