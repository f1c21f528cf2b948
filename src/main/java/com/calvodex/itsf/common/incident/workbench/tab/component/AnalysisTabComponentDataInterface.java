/*
 * Contract for producing a named analysis tab component's JSON data from user, configuration,
 * environment, timezone and locale.
 */
package com.calvodex.itsf.common.incident.workbench.tab.component;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Analysis Tab Component Data Interface
 * 
 *
 */
public interface AnalysisTabComponentDataInterface {

	/**
	 * Declared to throw Exception, so every caller must catch or rethrow it.
	 */
	public JSONObject getData(Long userId, String component, JSONObject configJson, String itEnv, TimeZone timezone, Locale locale) throws Exception;

}
