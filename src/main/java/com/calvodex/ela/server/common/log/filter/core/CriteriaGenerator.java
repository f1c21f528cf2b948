/*
 * Turns a JSON filter description into a boolean Java expression in source form, and records in
 * keysList the log field that each condition reads. A leaf condition takes the next free slot of
 * keysList, so its arg index equals its key's position there. A group recurses over its members in
 * order and folds their results left to right. Any exception is logged, and the result becomes
 * null.
 */
package com.calvodex.ela.server.common.log.filter.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates Filter Criteria string from given filter information
 * 
 *
 */
public class CriteriaGenerator {

	private static final Logger LOGGER = Logger.getLogger(CriteriaGenerator.class.getName());

	/**
	 * Forms filter criteria string from given filter information.
	 *
	 * @param criteria filter information.
	 * @param keysList List of field required to create filter.
	 * @return String representation of filter criteria.
	 */
	public static String generateCriteria(JSONObject criteria, ArrayList<String> keysList)
	{
		String result = null;
		try
		{
			if(criteria.optBoolean("isArr"))
			{
				// Fold example: members A, B (logic 111) and C (other logic) give "((A&&B)||C)".
				// The logic of the first member is never read, and an empty array leaves the
				// result null.
				JSONArray criArr = (JSONArray) criteria.get("crit");
				if(criArr.length() > 0)
				{
					String formedCriteria = generateCriteria(criArr.getJSONObject(0),keysList);
					for(int i=1; i<criArr.length(); i++)
					{
						JSONObject currentCriteria = criArr.getJSONObject(i);
						String currFramedCriteria = CriteriaGenerator.generateCriteria(currentCriteria,keysList);
						formedCriteria = "(" + ((currentCriteria.getInt("logic") == 111) ?
								formedCriteria + "&&" + currFramedCriteria :  // AND
									formedCriteria + "||" + currFramedCriteria) // OR
								+ ")";
					}
					result = formedCriteria;
				}

			} else {
				// The index is read before the add, so the first leaf gets 0, the next gets 1, and
				// so on across the whole recursion, because keysList is shared.
				int argumentIndex = keysList.size();
				String key = criteria.optString("key", null);
				keysList.add(key);

				if (criteria.getInt("type") == 103) {
					// Type 103 is a comma-separated list of values. Escaping runs before the
					// split, which works because escaping never adds or removes commas.
					List<String> valueList = Arrays.asList(escapeLiteral(criteria.optString("value", null)).split(","));
					result = CriteriaOperator.valueOf(criteria.getInt("condi")).generateCondition(argumentIndex, valueList);
				} else if (criteria.getInt("type") == 101) {
					// For type 101, the between operators read value1 and value2 as bounds; every
					// other code reads value.
					if (criteria.getInt("condi") == CriteriaOperator.BETWEEN.getOperator() ||
							criteria.getInt("condi") == CriteriaOperator.NOT_BETWEEN.getOperator()) {
						result = CriteriaOperator.valueOf(criteria.getInt("condi")).generateNumberCondition(argumentIndex, escapeLiteral(criteria.optString("value1", null)), escapeLiteral(criteria.optString("value2", null)));
					} else {
						result = CriteriaOperator.valueOf(criteria.getInt("condi")).generateNumberCondition(argumentIndex, escapeLiteral(criteria.optString("value", null)));
					}
				} else {
					result = CriteriaOperator.valueOf(criteria.getInt("condi")).generateCondition(argumentIndex, escapeLiteral(criteria.optString("value", null)));
				}
			}
		} catch(Exception ExceptionInAddFiltercriteriaLog) {
			LOGGER.log(Level.SEVERE,"Exception while generating filter criteria. Input : "+criteria,ExceptionInAddFiltercriteriaLog);
			result = null;
		}
		return result;
	}

	/**
	 * Escapes a value so it can be placed inside a string literal of the generated source.
	 */
	static String escapeLiteral(String value)
	{
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first; doing it later would also double the backslashes added
		// for quotes and line breaks. Example: a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
}
