/*
 * Rewrites a nested action criteria JSON into the alert criteria JSON form, where each criterion's
 * integer logic decides how neighbours are grouped. The public entry parses the input, fills a
 * fresh result object through changeString and returns it as text. A JSONException is printed and
 * whatever the result holds so far is returned, so unparseable input yields an empty object.
 * changeString copies each outer entry through handleInsideArrayhandling, then regroups the outer
 * list where the logic changes; the two grouping helpers do the wrapping by replacing the crit
 * array of the object they are given.
 */
package com.calvodex.ela.server.correlation.util;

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
        try {
            jsonCriteria = new JSONObject(actionCriteria);
            // 111 is the starting logic, and it is what result gets when the outer crit array
            // holds at most one entry.
            changeString(jsonCriteria, result, 111);
            LOGGER.log(Level.INFO, "Converted Alert Criteria = " + result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    private static void changeString(JSONObject jsonCriteria, JSONObject result, int logic) throws JSONException {
        if (jsonCriteria.has("crit")) {
            JSONArray outerArr = jsonCriteria.getJSONArray("crit");
            // At the top-level call result is new, so the else branch creates its crit array; when
            // result already has one, an empty crit placeholder is appended to it instead.
            if(result.has("crit"))
            {
                JSONObject temp = new JSONObject();
                temp.put("crit", new JSONArray());
                JSONArray tempArr = (JSONArray)result.get("crit");
                tempArr.put(temp);
            }
            else{
                result.put("crit", new JSONArray());
            }

            boolean isGrouped = false;
            int previousLogic = logic;
            int outerLogic = logic;

            // Fills result's crit array in outer order: a single-criterion entry is appended
            // unwrapped, a multi-criterion entry becomes a grouped object, and an entry without
            // crit adds nothing.
            for (int i = 0; i < outerArr.length(); i++) {
                JSONObject insideObj = (JSONObject) outerArr.get(i);
               handleInsideArrayhandling(insideObj, result,logic);
            }

            int index = 0;
            // Each criterion's logic joins it to the one before, so the first two set outerLogic
            // (the second one's value wins) and later ones with the same logic just advance index.
            // Example with logics A, A, B: at the third entry index is 2, so the first two are
            // wrapped as a group with logic A, the third follows it, and result gets logic B.
            if (outerArr.length() > 1) {
                for (int i = 0; i < outerArr.length(); i++) {

                    JSONObject insideObj = (JSONObject) outerArr.get(i);
                    int currentLogic = insideObj.getInt("logic");
                    // Re-read on every pass because handleOuterPreviousGrouping replaces result's
                    // crit array.
                    JSONArray insideResultArr = result.getJSONArray("crit");
                    JSONObject obj = insideResultArr.getJSONObject(index);
                    if (i < 2) {
                        index++;
                        outerLogic = currentLogic;

                    } else if (outerLogic != currentLogic) {
                        handleOuterPreviousGrouping(insideResultArr, obj, result, currentLogic, outerLogic, index);
                        result.put("isArr", true);
                        result.put("logic", currentLogic);
                        outerLogic = currentLogic;
                        isGrouped = true;
                    } else {
                        index++;
                    }

                }
                  // No logic change was seen, so the flat list is joined by the last outerLogic.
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

    /**
     * Applies the same pairwise grouping to one entry's inner crit list, appending a new {crit:
     * []} object to result first and filling it afterwards. logic is a local copy, so changes made
     * here do not reach changeString.
     */
    private static void handleInsideArrayhandling(JSONObject insideObj, JSONObject result,int logic) throws JSONException {
        boolean isGrouped = false;
        if (insideObj.has("crit")) {
            JSONArray insideArr = insideObj.getJSONArray("crit");

            if (insideArr.length() == 1) {
                JSONArray tempArr = (JSONArray)result.get("crit");
                tempArr.put(insideArr.get(0));
            } else {
                JSONObject temp = new JSONObject();
                temp.put("crit", new JSONArray());
                JSONArray tempArr = (JSONArray)result.get("crit");
                tempArr.put(temp);
                int previousLogic = logic;
                for (int j = 0; j < insideArr.length(); j++) {

                    JSONObject obj = insideArr.getJSONObject(j);
                    int currentLogic = obj.getInt("logic");
                    // Re-read from temp each pass, since handlePreviousGrouping swaps temp's crit
                    // array and temp itself may be replaced just below.
                    JSONArray insideResultArr = temp.getJSONArray("crit");

                    // After a grouping, a further logic change wraps the last entry in its own
                    // crit object unless it already is a group, and the following entries go into
                    // that object.
                    if (isGrouped && previousLogic != currentLogic) {
                        JSONObject lastObj = insideResultArr.getJSONObject(insideResultArr.length()-1);
                        if(!lastObj.has("crit")){
                            JSONArray groupingTempArray = new JSONArray();
                            JSONObject groupingTempobj = new JSONObject();
                            groupingTempArray.put(lastObj);
                            groupingTempobj.put("crit",groupingTempArray);
                            insideResultArr.put(insideResultArr.length()-1,groupingTempobj);
                            temp= groupingTempobj;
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
    }

    /**
     * Moves every entry collected so far into one group carrying the old logic, then sets temp's
     * crit to [group, obj]. Reassigning the parameter does not change the caller's variable, so
     * the caller sees the change only through temp.
     */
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
        insideResultArr = new JSONArray();
        insideResultArr.put(groupObj);
        insideResultArr.put(obj);
        temp.put("crit", insideResultArr);
    }

    /**
     * Splits result's crit array at index: entries before it become a group with outerLogic, the
     * entry at index (obj) follows, then every entry after it in its old order. The temp parameter
     * is the result object, and its crit array is replaced.
     */
    private static void handleOuterPreviousGrouping(JSONArray insideResultArr, JSONObject obj, JSONObject temp, int currentLogic, int outerLogic,int index) throws JSONException {

        JSONObject groupObj = new JSONObject();
        JSONArray arr = new JSONArray();
        groupObj.put("crit", arr);
              JSONArray tempArr = new JSONArray();
              JSONArray remainingObj = new JSONArray();
              for(int i =0 ;i <insideResultArr.length();i++)
              {
                  if(i< index){
                      tempArr.put(insideResultArr.get(i));
                  }
                  else if(i > index){
                      remainingObj.put(insideResultArr.get(i));
                  }
              }

                insideResultArr = tempArr;

        for (int i = 0; i < insideResultArr.length(); i++) {
            JSONObject previousObj = insideResultArr.getJSONObject(i);
            arr.put(previousObj);
        }

        groupObj.put("isArr",true);
        groupObj.put("logic", outerLogic);
        insideResultArr = new JSONArray();
        insideResultArr.put(groupObj);
        insideResultArr.put(obj);
        if(remainingObj.length() > 0) {
            for (int i = 0; i <remainingObj.length(); i++)
                insideResultArr.put(remainingObj.get(i));
        }
        temp.put("crit", insideResultArr);
    }

}
