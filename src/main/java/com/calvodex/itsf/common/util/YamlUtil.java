/*
 * Parses a YAML string with SnakeYAML's SafeConstructor into a map and blanks null or "*" values
 * in the mappings under the top-level "detection" key. It then wraps the map in a JSONObject.
 * Failures are rethrown as BaseStatusCode exceptions: code 1 for a stack overflow and 1002008 for
 * any other error.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlUtil {

	private static final Logger LOGGER = Logger
			.getLogger(YamlUtil.class.getName());

	public static JSONObject convertYamlToJson(String yamlString) throws BaseStatusCode {
		JSONObject jsonObject = null;
		try {
			Yaml yaml = new Yaml(new SafeConstructor());
			// The document root must be a mapping. A scalar or list root fails this cast, and an
			// empty document yields null and fails in iterateMapObject. Both cases end in code
			// 1002008.
			Map<String, Object> object = (Map<String, Object>) yaml.load(yamlString);
			object = iterateMapObject(object);
			jsonObject = new JSONObject(object);
		} catch (StackOverflowError e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw BaseStatusCode.getBaseStatusCode(1);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw BaseStatusCode.getBaseStatusCode(1002008);
		}
		return jsonObject;
	}

	private static Map<String, Object> iterateMapObject(Map<String, Object> yamlMap) {
		// A missing or non-mapping "detection" entry throws here, and the caller reports it as
		// 1002008.
		Map<String, Object> detectionObject = (Map<String, Object>) yamlMap.get("detection");
		Iterator detectionIterator = detectionObject.keySet().iterator();
		while (detectionIterator.hasNext()) {
			String detectionKey = (String) detectionIterator.next();
			Object object = detectionObject.get(detectionKey);
			if (object instanceof Map) {
				Map<String, Object> identifierObject = (Map<String, Object>) object;
				Iterator identifierIterator = identifierObject.keySet().iterator();
				while (identifierIterator.hasNext()) {
					String identifierKey = (String) identifierIterator.next();
					// Only values one level below each detection entry are changed. For example,
					// selection: {Image: '*'} becomes an empty string. Replacing the value of an
					// existing key does not change the map's structure, so the key iteration can
					// go on.
					if (identifierObject.get(identifierKey) == null
							|| identifierObject.get(identifierKey).equals("*")) {
						identifierObject.put(identifierKey, "");
					}
				}
			}
		}
		return yamlMap;
	}

}
