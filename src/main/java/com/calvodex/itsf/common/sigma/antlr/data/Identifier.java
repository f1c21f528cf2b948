/*
 * Builds a nested JSON criteria tree from a parsed condition. Each process method handles one kind
 * of expression, fills this object's resultAlertCriteriaJson with "crit" (children or a value),
 * "logic" (111 or 100) and "isArr", and returns this so calls can be chained. Leaf criteria are
 * looked up by name in alertCriteriaOfIdentifiersMap, while composite methods embed other
 * Identifier objects' result JSON by reference. Negation walks a tree in place, swapping each
 * leaf's "condi" code and the AND/OR code at every level. The operator and threshold methods only
 * record strings in fields.
 */
package com.calvodex.itsf.common.sigma.antlr.data;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Identifier {
    private static final Logger LOGGER = Logger.getLogger(Identifier.class.getName());
    /**
     * Root of this node's criteria tree; processNotExpression replaces it with the operand's
     * object, and the other methods add or overwrite keys on it.
     */
    public JSONObject resultAlertCriteriaJson = new JSONObject();
    /**
     * Set only by processOperator; processOperatorExpression reads this field from its operator
     * argument, not from this object.
     */
    public String operator = null;
    public String identifierName = null;
    /**
     * Set only by processThreshold, kept as the raw text passed in.
     */
    public String noOfOccurence = null;
    public String notifInterval = null;

    public Identifier() {
    }


    public Identifier processGetIdentifier(String identifierName, JSONObject alertCriteriaOfIdentifiersMap) {
        try {
            // A map value that is already a JSONArray becomes "crit" directly; any other value is
            // wrapped in a one-element array, so callers can read element 0. Logic is fixed at
            // 111.
            updateResultAlertCriteriaJson(alertCriteriaOfIdentifiersMap.opt(identifierName) instanceof JSONArray ? (JSONArray) alertCriteriaOfIdentifiersMap.opt(identifierName) : new JSONArray().put(alertCriteriaOfIdentifiersMap.opt(identifierName)), 111, true);
            this.identifierName = identifierName;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "error in processgetIdentifier", ex);
        }
        return this;
    }

    public Identifier processOperatorExpression(Identifier left, Identifier operator, Identifier right, JSONObject alertCriteriaOfIdentifiersMap) {
        try {
            // Any operator text other than AND (trimmed, case-insensitive) yields OR, 100.
            JSONArray AlertCriteriaJsonArray = new JSONArray();

            // logic 111 = AND, 100 = OR
            if (operator.operator.trim().equalsIgnoreCase("AND")) {
                resultAlertCriteriaJson.put("logic", 111);
            } else
                resultAlertCriteriaJson.put("logic", 100);


            // Children are added by reference, left then right, so a later in-place negation of
            // this tree also changes the left and right objects.
            AlertCriteriaJsonArray.put(left.resultAlertCriteriaJson);
            AlertCriteriaJsonArray.put(right.resultAlertCriteriaJson);
            resultAlertCriteriaJson.put("crit", AlertCriteriaJsonArray);
            resultAlertCriteriaJson.put("isArr", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "error in processoperatorexp", ex);
        }
        return this;
    }

    public Identifier processOperator(String operator, JSONObject alertCriteriaOfIdentifiersMap) {
        this.operator = operator;
        return this;
    }

    public Identifier processNotExpression(Identifier identifier, JSONObject alertCriteriaOfIdentifiersMap) {
        // contradictCondition changes the operand's object in place and returns it, so this node
        // and the operand end up sharing one negated tree.
        JSONObject alertCriteriaJson = identifier.resultAlertCriteriaJson;
        alertCriteriaJson = contradictCondition(alertCriteriaJson);
        resultAlertCriteriaJson = alertCriteriaJson;

        return this;
    }

    public Identifier processAllOfExpression(Object[] matchingIdentifiers, JSONObject alertCriteriaOfIdentifiersMap) {
        JSONArray alertCriteriaJsonArray = new JSONArray();

        // Each name gets a fresh Identifier, and only element 0 of its "crit" array is kept.
        // getJSONObject throws if that element is not a JSONObject, and nothing in this method
        // catches it.
        for (int i = 0; i < matchingIdentifiers.length; i++	) {
            Identifier tempQueryObject = new Identifier();
            alertCriteriaJsonArray.put(((JSONArray) tempQueryObject.processGetIdentifier((String) matchingIdentifiers[i], alertCriteriaOfIdentifiersMap).resultAlertCriteriaJson.get("crit")).getJSONObject(0));
        }
        // An empty name array gives an empty "crit" with logic 111.
        updateResultAlertCriteriaJson(alertCriteriaJsonArray, 111, true);
        return this;
    }

    public Identifier processOneofExpression(Object[] matchingIdentifiers, JSONObject alertCriteriaOfIdentifiersMap) {
        JSONArray AlertCriteriaJsonArray = new JSONArray();

        // Same as processAllOfExpression, but the criteria are joined with OR, 100.
        for (int i = 0; i < matchingIdentifiers.length; i++	) {
            Identifier tempQueryObject = new Identifier();
            AlertCriteriaJsonArray.put(((JSONArray) tempQueryObject.processGetIdentifier((String) matchingIdentifiers[i], alertCriteriaOfIdentifiersMap).resultAlertCriteriaJson.get("crit")).getJSONObject(0));
        }
        updateResultAlertCriteriaJson(AlertCriteriaJsonArray, 100, true);
        return this;
    }

    public Identifier processNotOneofExpression(Object[] matchingIdentifiers, JSONObject alertCriteriaOfIdentifiersMap) {
        JSONArray AlertCriteriaJsonArray = new JSONArray();

        // Negates each criterion and joins them with AND, as not(a or b) equals not a and not b.
        // Example: a name mapping to {"condi":3} yields {"condi":8,"logic":111}, because its
        // missing logic reads as 0 and flips to 111.
        for (int i = 0; i < matchingIdentifiers.length; i++	) {
            Identifier tempIdentifier = new Identifier();
            AlertCriteriaJsonArray.put(contradictCondition(((JSONArray) tempIdentifier.processGetIdentifier((String) matchingIdentifiers[i], alertCriteriaOfIdentifiersMap).resultAlertCriteriaJson.get("crit")).getJSONObject(0))
            );
        }
        updateResultAlertCriteriaJson(AlertCriteriaJsonArray, 111, true);
        return this;
    }

    public Identifier processNotAllOfExpression(Object[] matchingIdentifiers, JSONObject alertCriteriaOfIdentifiersMap) {
        JSONArray AlertCriteriaJsonArray = new JSONArray();

        // Negates each criterion and joins them with OR, the mirror of processNotOneofExpression.
        for (int i = 0; i < matchingIdentifiers.length; i++) {
            Identifier tempIdentifier = new Identifier();
            AlertCriteriaJsonArray.put(contradictCondition(((JSONArray) tempIdentifier.processGetIdentifier((String) matchingIdentifiers[i], alertCriteriaOfIdentifiersMap).resultAlertCriteriaJson.get("crit")).getJSONObject(0))
            );
        }
        updateResultAlertCriteriaJson(AlertCriteriaJsonArray, 100, true);
        return this;

    }

    public Identifier processBracketExpression(Identifier operand, JSONObject alertCriteriaOfIdentifiersMap) {
        // Copies the operand's "crit" value and logic. "logic" must hold an Integer, since a
        // missing one unboxes null and throws.
        updateResultAlertCriteriaJson(operand.resultAlertCriteriaJson.get("crit"), (Integer) operand.resultAlertCriteriaJson.opt("logic"), true);
        return this;
    }

    public Object[] processAsteriskIdentifier(String identifierName, JSONObject alertCriteriaOfIdentifiersMap) {
            // Matching is by substring, not by pattern: "sel" also matches "mysel2".
            Object[] matchedIdentifiersName = alertCriteriaOfIdentifiersMap.keySet().stream()
                    .filter(elem -> elem.contains(identifierName)).toArray();
        return matchedIdentifiersName;
    }

    public Identifier processThreshold(String noOfOccurence, JSONObject alertCriteriaOfIdentifiersMap) {
        // The interval comes from the map's "timeframe" key, not from an argument.
        String notifInterval = alertCriteriaOfIdentifiersMap.optString("timeframe");
        this.noOfOccurence = noOfOccurence;
        this.notifInterval = notifInterval;
        return this;
    }

    public static JSONObject contradictCondition(JSONObject alertCriteriaJson) {
        // A node without a "crit" array is a leaf and gets its condition code swapped. A group
        // negates each child recursively and writes a new array back. Either way the logic flip
        // below runs, so leaves gain a "logic" key too.
        JSONArray subAlertCriteriaJson = alertCriteriaJson.optJSONArray("crit");
        if (subAlertCriteriaJson == null) {
            alertCriteriaJson = putOppConditions(alertCriteriaJson);
        } else {
            JSONArray newAlertCriteriaJson = new JSONArray();

            for (int i = 0; i < subAlertCriteriaJson.length(); i++) {
                newAlertCriteriaJson.put(contradictCondition((JSONObject) subAlertCriteriaJson.get(i)));
            }
            alertCriteriaJson.put("crit", newAlertCriteriaJson);
        }
        // 111 becomes 100; any other value, including a missing key read as 0, becomes 111.
        alertCriteriaJson.put("logic", alertCriteriaJson.optInt("logic") == 111 ? 100 : 111);
        return alertCriteriaJson;
    }

    public static JSONObject putOppConditions(JSONObject alertCriteriaJson) {
        // Codes are swapped in fixed pairs (1/2, 3/8, 4/9, 13/14, 15/16, 17/18), so applying this
        // twice restores the original. Any other code, or a missing key read as 0, is left as it
        // is.
        int condition = alertCriteriaJson.optInt("condi");
            switch (condition) {
                case 2:
                    alertCriteriaJson.put("condi", 1);
                    break;
                case 1:
                    alertCriteriaJson.put("condi", 2);
                    break;
                case 3:
                    alertCriteriaJson.put("condi", 8);
                    break;
                case 8:
                    alertCriteriaJson.put("condi", 3);
                    break;
                case 4:
                    alertCriteriaJson.put("condi", 9);
                    break;
                case 9:
                    alertCriteriaJson.put("condi", 4);
                    break;
                case 13:
                    alertCriteriaJson.put("condi", 14);
                    break;
                case 14:
                    alertCriteriaJson.put("condi", 13);
                    break;
                case 15:
                    alertCriteriaJson.put("condi", 16);
                    break;
                case 16:
                    alertCriteriaJson.put("condi", 15);
                    break;
                case 17:
                    alertCriteriaJson.put("condi", 18);
                    break;
                case 18:
                    alertCriteriaJson.put("condi", 17);
                    break;
            }
        return alertCriteriaJson;
    }


    /**
     * Overwrites all three keys on the current tree; arrayCriteria may be any value, not only an
     * array.
     */
    private void updateResultAlertCriteriaJson(Object arrayCriteria, int arrayLogic, boolean isArray) {
        resultAlertCriteriaJson.put("crit", arrayCriteria);
        resultAlertCriteriaJson.put("isArr", isArray);
        resultAlertCriteriaJson.put("logic", arrayLogic);
    }

}
