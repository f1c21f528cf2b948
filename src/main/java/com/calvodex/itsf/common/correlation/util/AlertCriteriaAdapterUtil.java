/*
 * Rewrites nested criteria JSON into alert-criteria form, where groups carry "crit", "isArr" and
 * "logic". The public entry parses the input and walks it in two passes. First, each outer entry
 * is copied into the result, unwrapping single-element groups and regrouping inner entries when
 * their logic changes. Then the outer logic values decide whether leading result entries are
 * wrapped into a group. Both grouping helpers replace the "crit" array of the object they receive,
 * so callers re-read "crit" afterwards.
 */
package com.calvodex.itsf.common.correlation.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertCriteriaAdapterUtil {

	private static final Logger LOGGER = Logger.getLogger(AlertCriteriaAdapterUtil.class.getName());

	public static String convertToAlertCriteria(String actionCriteria) {
		JSONObject jsonCriteria = null;
		JSONObject result = new JSONObject();
		try{
			jsonCriteria = new JSONObject(actionCriteria);
			// The starting logic is written out as-is when the top level has at most one entry. A
			// parse or lookup failure is logged, and whatever the result holds so far, possibly an
			// empty object, is returned.
			changeString(jsonCriteria, result, 111);
			LOGGER.log(Level.INFO, "Converted Alert Criteria = " + result.toString());
		}catch(JSONException e){
			LOGGER.log(Level.WARNING, "Unable to convert  to alert criteria : " + actionCriteria, e);
		}
		return result.toString();
	}

	private static void changeString(JSONObject jsonCriteria, JSONObject result, int logic) throws JSONException {
		if (jsonCriteria.has("crit")) {
			JSONArray outerArr = jsonCriteria.getJSONArray("crit");

			// An existing result "crit" gets a fresh empty group appended rather than being
			// overwritten; from the public entry the result starts empty, so a new array is
			// created.
			if (result.has("crit")) {
				JSONObject temp = new JSONObject();
				temp.put("crit", new JSONArray());
				JSONArray tempArr = (JSONArray) result.get("crit");
				tempArr.put(temp);
			} else {
				result.put("crit", new JSONArray());
			}

			boolean isGrouped = false;
			int previousLogic = logic;
			int outerLogic = logic;

			// handling nested criteria groups : eg -- crit : [{crit : []}, {crit : []}]
			for (int i = 0; i < outerArr.length(); i++) {
				JSONObject insideObj = (JSONObject) outerArr.get(i);
				handleInsideArrayhandling(insideObj, result, logic);
			}
			int index = 0;
			// This second pass needs a "logic" field on each outer entry, and index counts the
			// result entries kept ungrouped. For example, outer logics A, A, B group result
			// entries 0 and 1 under A, keep entry 2 after that group and set the top logic to B.
			if (outerArr.length() > 1) {
				for (int i = 0; i < outerArr.length(); i++) {
					JSONObject insideObj = (JSONObject) outerArr.get(i);
					int currentLogic = insideObj.getInt("logic");
					JSONArray insideResultArr = result.getJSONArray("crit");
					JSONObject obj = insideResultArr.getJSONObject(index);
					if (i < 2) {
						index++;
						outerLogic = currentLogic;
					} else if (outerLogic != currentLogic) {
						// grouping if logic is not matching
						handleOuterPreviousGrouping(insideResultArr, obj, result, currentLogic, outerLogic, index);
						result.put("isArr", true);
						result.put("logic", currentLogic);
						outerLogic = currentLogic;
						isGrouped = true;
					} else {
						index++;
					}
				}

				// Without regrouping, the top logic is the last outer logic seen.
				if (!isGrouped) {
					result.put("isArr", true);
					result.put("logic", outerLogic);
				}
			} else {
				result.put("isArr", true);
				result.put("logic", outerLogic);
			}
		}

	}

	private static void handleInsideArrayhandling(JSONObject insideObj, JSONObject result, int logic) throws JSONException {
		boolean isGrouped = false;
		if (insideObj.has("crit")) {
			JSONArray insideArr = insideObj.getJSONArray("crit");
			// A single-element group is unwrapped: its element is appended directly, with no isArr
			// or logic added.
			if (insideArr.length() == 1) {
				JSONArray tempArr = (JSONArray) result.get("crit");
				tempArr.put(insideArr.get(0));
				return;
			}

			JSONObject temp = new JSONObject();
			temp.put("crit", new JSONArray());
			JSONArray tempArr = (JSONArray) result.get("crit");
			tempArr.put(temp);
			int previousLogic = logic;

			for (int j = 0; j < insideArr.length(); j++) {
				JSONObject obj = insideArr.getJSONObject(j);
				int currentLogic = obj.getInt("logic");
				// This is re-read on each iteration because handlePreviousGrouping swaps temp's
				// "crit" array for a new one.
				JSONArray insideResultArr = temp.getJSONArray("crit");

				// After a regroup, a further logic change wraps the last entry, unless it is
				// already a group, into a new group. That group replaces it in place and becomes
				// temp, so later entries nest inside it.
				if (isGrouped && previousLogic != currentLogic) {
					// For grouping if that is in inside array handling
					JSONObject lastObj = insideResultArr.getJSONObject(insideResultArr.length() - 1);
					if (lastObj.has("crit") == false) {
						JSONArray groupingTempArray = new JSONArray();
						JSONObject groupingTempobj = new JSONObject();
						groupingTempArray.put(lastObj);
						groupingTempobj.put("crit", groupingTempArray);
						insideResultArr.put(insideResultArr.length() - 1, groupingTempobj);
						temp = groupingTempobj;
					}
					insideResultArr = temp.getJSONArray("crit");
				}
				if (j < 2) {
					logic = currentLogic;
					previousLogic = currentLogic;
					insideResultArr.put(obj);
				} else if (logic != currentLogic) {
					handlePreviousGrouping(insideResultArr, temp, obj, logic);
					temp.put("isArr", true);
					temp.put("logic", currentLogic);
					previousLogic = currentLogic;
					isGrouped = true;
				} else {
					insideResultArr.put(obj);
				}
			}
			if (!isGrouped) {
				temp.put("isArr", true);
				temp.put("logic", logic);
			}
		}

	}

	private static void handlePreviousGrouping(JSONArray insideResultArr, JSONObject temp, JSONObject obj, int logic) throws JSONException {
		JSONObject groupObj = new JSONObject();
		JSONArray arr = new JSONArray();
		groupObj.put("crit", arr);
		for (int i = 0; i < insideResultArr.length(); i++) {
			JSONObject previousObj = insideResultArr.getJSONObject(i);
			arr.put(previousObj);
		}
		groupObj.put("isArr", true);
		groupObj.put("logic", logic);
		groupObj.put("logic", logic);
		// Reassigning the parameter leaves the caller's array untouched; the new list reaches the
		// caller only through temp's "crit".
		insideResultArr = new JSONArray();

		// previous entries become one group, followed by the new entry
		insideResultArr.put(groupObj);
		insideResultArr.put(obj);
		temp.put("crit", insideResultArr);
	}

	private static void handleOuterPreviousGrouping(JSONArray insideResultArr, JSONObject obj , JSONObject temp, int currentLogic, int outerLogic, int index) throws JSONException {
		JSONObject groupObj = new JSONObject();
		JSONArray arr = new JSONArray();
		groupObj.put("crit", arr);
		JSONArray tempArr = new JSONArray();
		JSONArray remainingObj = new JSONArray();
		// The entry at index is skipped here because obj, which the caller read from that
		// position, is inserted explicitly right after the group.
		for (int i = 0; i < insideResultArr.length(); i++) {
			if(i < index){
				tempArr.put(insideResultArr.get(i));
			}else if(i > index){
				remainingObj.put(insideResultArr.get(i));
			}
		}
		insideResultArr = tempArr;
		for (int i = 0; i < insideResultArr.length(); i++) {
			JSONObject previousObj = insideResultArr.getJSONObject(i);
			arr.put(previousObj);
		}
		groupObj.put("isArr", true);
		groupObj.put("logic", outerLogic);
		insideResultArr = new JSONArray();

		// entries before index become one group, then the current entry and the remaining ones
		insideResultArr.put(groupObj);
		insideResultArr.put(obj);
		if(remainingObj.length() > 0){
			for (int i = 0; i < remainingObj.length(); i++) {
				insideResultArr.put(remainingObj.get(i));
			}
		}
		temp.put("crit", insideResultArr);
	}
}
