/*
 * Turns a ticketing application's list-of-choices response into the ID-style values needed to
 * update a ticket's priority and status. doParse lets the parent REST parser fill the action
 * result, looks up the application's name to choose a per-application parse structure, and then
 * runs processResponseObjects once for PRIORITY and once for STATUS when those input properties
 * are present. Both calls write into one shared JSONObject, which then replaces the action result
 * as a one-element JSONArray.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool.parsers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.impl.APFActionRESTAPIParserImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFTicketingToolUpdateFieldsParser extends APFActionRESTAPIParserImpl {

	private static final Logger LOGGER = Logger.getLogger(APFTicketingToolUpdateFieldsParser.class.getName());

	/**
	 * Each constant holds a JSON structure keyed by lowercase field name. compare_value names the
	 * response key matched against the input value. required_values maps output keys to the
	 * response keys they are copied from. additional_values, if present, adds fixed pairs for
	 * listed input values. filter, if present, says how to find the field's own choice list inside
	 * a wider response.
	 */
	private enum UpdateFieldsParseStructure {

		JIRA(new JSONObject("{\"status\":{\"compare_value\":\"name\",\"required_values\":{\"status\":\"id\"}}}")),

		KAYAKO(new JSONObject(
				"{\"priority\":{\"compare_value\":\"label\",\"required_values\":{\"priority\":\"id\"}},\"status\":{\"compare_value\":\"label\",\"required_values\":{\"status\":\"id\"}}}")),

		SERVICENOW(new JSONObject(
				"{\"priority\":{\"compare_value\":\"priority\",\"required_values\":{\"impact\":\"impact\",\"urgency\":\"urgency\"}},\"status\":{\"compare_value\":\"label\",\"required_values\":{\"status\":\"value\"},\"additional_values\":{\"compare_values\":[\"Closed\"],\"values\":{\"close_code\":\"Solution Provided\",\"close_notes\":\"This ticket has been closed\"}}}}")), // No I18N

		FRESHSERVICE(new JSONObject(
				"{\"priority\":{\"compare_value\":\"value\",\"required_values\":{\"priority\":\"id\"},\"filter\":{\"filter_key\":\"name\",\"return_key\":\"choices\"}},\"status\":{\"compare_value\":\"value\",\"required_values\":{\"status\":\"id\"},\"filter\":{\"filter_key\":\"name\",\"return_key\":\"choices\"}}}")); // No I18N

		JSONObject parseStructure;

		UpdateFieldsParseStructure(JSONObject parseStructure) {

			this.parseStructure = parseStructure;
		}

		private JSONObject getParseStructure() {

			return parseStructure;
		}

		/**
		 * This getter and the three below return null when the structure has no entry for the
		 * field, or when that entry lacks the requested key.
		 */
		private String getCompareValue(String fieldName) {

			if (parseStructure.has(fieldName)) {

				JSONObject fieldStructure = parseStructure.getJSONObject(fieldName);

				return fieldStructure.optString("compare_value", null); // No I18N
			}

			return null;
		}

		private JSONObject getRequiredvalues(String fieldName) {

			if (parseStructure.has(fieldName)) {

				JSONObject fieldStructure = parseStructure.getJSONObject(fieldName);

				return fieldStructure.optJSONObject("required_values"); // No I18N
			}

			return null;
		}

		private JSONObject getAdditionalvalues(String fieldName) {

			if (parseStructure.has(fieldName)) {

				JSONObject fieldStructure = parseStructure.getJSONObject(fieldName);

				return fieldStructure.optJSONObject("additional_values"); // No I18N
			}

			return null;
		}

		private JSONObject getFilterValues(String fieldName) {

			if (parseStructure.has(fieldName)) {

				JSONObject fieldStructure = parseStructure.getJSONObject(fieldName);

				return fieldStructure.optJSONObject("filter"); // No I18N
			}

			return null;
		}
	}

	/**
	 * Reads the action input before super.doParse runs, and reads the action result after it,
	 * because the parent call is what fills the result.
	 */
	@Override
	public void doParse(APFActionParserBean actionParserBean) throws Exception {

		final APFActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean();

		final APFActionInput actionInput = actionExecutorBean.getActionBuilderBean().getActionInput();

		super.doParse(actionParserBean);

		final APFActionResult actionResult = actionParserBean.getActionResult();

		try {

			// An exception result is left in place: the JSON built here is only followed by a log
			// line, and the result is not changed.
			if (actionResult.getResult() instanceof Exception) {

				Exception exception = (Exception) actionResult.getResult();

				JSONObject data = new JSONObject();

				data.put("EXCEPTION_TITLE", exception.getMessage()); // No I18N

				data.put("EXCEPTION_TRACE", exception); // No I18N

				LOGGER.log(Level.INFO, "Exception is going be stored in the data storage"); // No I18N
			} else {

				// When a retry is needed, the raw result is left as is.
				if (!actionResult.isRetryNeeded()) {

					HashMap<Object, Object> actionProperties = actionInput.getProperties();

					UpdateFieldsParseStructure fieldParserEnum = null;

					Row appRow = DBUtil.getFirstRow("APFApplications", // No I18N
							new Criteria(Column.getColumn("APFApplications", "APP_ID"), actionInput.getAppId(), // No I18N
									QueryConstants.EQUAL));

					String appName = appRow.get("APP_NAME").toString();

					// Two application names share one structure. For any name not listed,
					// fieldParserEnum stays null.
					switch (appName) {

						case "JIRA": // No I18N

						case "JIRA_OP": // No I18N

							fieldParserEnum = UpdateFieldsParseStructure.JIRA;

							break;

						case "KAYAKO": // No I18N

							fieldParserEnum = UpdateFieldsParseStructure.KAYAKO;

							break;

						case "SERVICE_NOW": // No I18N

							fieldParserEnum = UpdateFieldsParseStructure.SERVICENOW;

							break;

						case "FRESHSERVICE": // No I18N

							fieldParserEnum = UpdateFieldsParseStructure.FRESHSERVICE;

							break;
					}

					// Shared by both field calls, so output keys from priority and status end up
					// side by side in one object.
					JSONObject parsedResult = new JSONObject();

					if (actionProperties.containsKey("PRIORITY")) { // No I18N

						String priorityValue = actionInput.getProperties().get("PRIORITY").toString(); // No I18N

						// Keeps only the text before the first dash, so "3-Moderate" becomes "3"
						// before matching.
						priorityValue = priorityValue.contains("-") ? priorityValue.split("-")[0] : priorityValue; // No I18N

						processResponseObjects(actionResult, "priority", priorityValue, fieldParserEnum, parsedResult); // No I18N
					}

					if (actionProperties.containsKey("STATUS")) {

						String statusValue = actionInput.getProperties().get("STATUS").toString(); // No I18N

						processResponseObjects(actionResult, "status", statusValue, fieldParserEnum, parsedResult); // No I18N
					}

					// Runs after both fields are processed. Until this point actionResult still
					// holds the original response, so each processResponseObjects call parses the
					// same raw data.
					actionResult.setResult(new JSONArray().put(parsedResult));
				} else {

					LOGGER.log(Level.INFO, "No exception found and action is eligible for retry");
				}
			}
		} catch (Exception e) {

			// Any failure is only logged, and the action result keeps whatever it held at that
			// moment.
			LOGGER.log(Level.SEVERE, "Exception occurred while parsing API response:: " + e.getMessage());
		}
	}

	/**
	 * Finds the first response entry whose compare_value key matches fieldValue. It copies that
	 * entry's required values into parsedResult, and may add fixed additional values. If nothing
	 * matches, it stores the raw input under fieldName.
	 */
	private static void processResponseObjects(APFActionResult actionResult, String fieldName, String fieldValue, UpdateFieldsParseStructure parseStructure, JSONObject parsedResult) {

		// The current result's text must parse as a JSON array of objects.
		JSONArray response = new JSONArray(actionResult.getResult().toString());

		JSONObject filterValues = parseStructure.getFilterValues(fieldName);

		String compareValue = parseStructure.getCompareValue(fieldName);

		JSONObject requiredValues = parseStructure.getRequiredvalues(fieldName);

		JSONObject additionalValues = parseStructure.getAdditionalvalues(fieldName);

		// Narrow the response down to the matching field's entries when a filter is configured
		if (filterValues != null) {

			for (Object resultObj : response) {

				JSONObject resultJson = (JSONObject) resultObj;

				// Finds the descriptor whose filter_key value equals the field name, ignoring
				// case, and switches to its return_key array. If no descriptor matches, the whole
				// response is scanned unchanged.
				if (resultJson.optString(filterValues.optString("filter_key")).equalsIgnoreCase(fieldName)) { // No I18N

					response = resultJson.optJSONArray(filterValues.optString("return_key")); // No I18N

					break;
				}
			}
		}

		for (Object resultObj : response) {

			JSONObject resultJson = (JSONObject) resultObj;

			// A match is a case-insensitive equality, or a case-sensitive substring of the entry's
			// compare value. For example, input "High" matches "high" and also "Very High".
			if (fieldValue.equalsIgnoreCase(resultJson.optString(compareValue)) || resultJson.optString(compareValue).contains(fieldValue)) {

				Iterator<String> keys = requiredValues.keys();

				while (keys.hasNext()) {

					String key = keys.next();

					// Copies values by key mapping. With required_values {"status":"value"} and
					// entry {"label":"Closed","value":"7"}, parsedResult gets status=7.
					parsedResult.put(key, resultJson.opt(requiredValues.getString(key)));
				}


				if (additionalValues != null) {

					List<Object> matchValue = additionalValues.getJSONArray("compare_values").toList(); // No I18N

					// This is an exact, case-sensitive list check, so "Closed" adds the fixed
					// pairs but "closed" does not, even though both match the entry above.
					if (matchValue.contains(fieldValue)) {

						JSONObject values = additionalValues.getJSONObject("values"); // No I18N

						Iterator<String> additionalKeys = values.keys();

						while (additionalKeys.hasNext()) {

							String key = additionalKeys.next();

							parsedResult.put(key, values.getString(key));
						}
					}
				}

				// Only the first matching entry is used, and the fallback below is skipped.
				return;
			}
		}
		// Reached when no entry matched, or when the response was empty. The original input string
		// is then passed through under the field's name.
		parsedResult.put(fieldName, fieldValue);
	}
}
