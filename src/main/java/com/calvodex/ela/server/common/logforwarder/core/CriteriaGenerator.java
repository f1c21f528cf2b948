/*
 * Turns a nested JSON filter definition into one Java boolean expression, as source text over an
 * array named arg. generateCriteria walks the tree recursively. Each leaf appends its field name
 * to the caller's keysList, and the expression reads that field as arg[i], where i is its position
 * in the list. Severity leaves are special: they branch on HOSTTYPE and use operator text from a
 * static condition table. That table is loaded lazily from the database by
 * forwarderConditionVsComparator. Comparison text for other leaves comes from CriteriaOperator.
 */
package com.calvodex.ela.server.common.logforwarder.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ela.server.common.logforwarder.LogForwarderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaGenerator
{

    private static final Logger LOGGER = Logger.getLogger(CriteriaGenerator.class.getName());
    /**
     * Shared cache keyed by condition id as a string, mapping to operator, method and
     * between-values text; empty means not yet loaded, so an empty database load is retried on the
     * next call.
     */
    public static JSONObject forwarderConditionVsComparator = new JSONObject();

    /**
     * The caller must pass the same keysList later used to fill arg, because every index written
     * into the expression is a position in that list. Any exception discards this call's partial
     * text and returns an empty string.
     */
    public static String generateCriteria(JSONObject criteria, ArrayList<String> keysList)
    {
        StringBuilder result = new StringBuilder();
        try
        {
            if (criteria.optBoolean("isArr"))
            {
                JSONArray criArr = (JSONArray) criteria.get("crit");
                if (criArr.length() > 0)
                {
                    // The first element's logic value is ignored; each later element's logic joins
                    // it to everything built so far. For A, B with logic 111, and C with another
                    // value, the result is ((A&&B)||C).
                    String formedCriteria = generateCriteria(criArr.getJSONObject(0), keysList);
                    for (int i = 1; i < criArr.length(); i++)
                    {
                        JSONObject currentCriteria = criArr.getJSONObject(i);
                        String currFramedCriteria = generateCriteria(currentCriteria, keysList);
                        formedCriteria = "(" + (currentCriteria.getInt("logic") == 111 ? formedCriteria + "&&" + currFramedCriteria : formedCriteria + "||" + currFramedCriteria) + ")";
                    }
                    result.append(formedCriteria);
                }
            }
            else
            {
                // Taken before this leaf adds its key, so it is the index the key is about to get;
                // with two keys already listed it is 2.
                int argumentIndex = keysList.size();

                String key = criteria.optString("key", null);
                int condition = criteria.getInt("condi");
                // Fails early when the criteria has no type
                criteria.getInt("type");

                // For an id missing from the table this is an empty object, so the operator
                // becomes an empty string and the method and separator become null.
                JSONObject conditionJSON = getConditionCriteria(condition);
                String conditionOperator = conditionJSON.optString("conditionOperator");
                String conditionMethod = conditionJSON.optString("conditionMethod", null);
                String conditionBetweenValues = conditionJSON.optString("conditionOperatorBetweenValues", null);

                // A severity leaf uses two argument slots: HOSTTYPE at n and the severity key at
                // n+1. The emitted ternary checks against WIN_SEVERITY when the host type is
                // windows, and against SYS_SEVERITY otherwise.
                if ("severity".equals(key.toLowerCase()))
                {
                    int argumentNumber = keysList.size();
                    keysList.add("HOSTTYPE");
                    result.append("(((\"windows\".equalsIgnoreCase(arg[" + argumentNumber + "]))) ? (");
                    argumentNumber++;
                    keysList.add(key);
                    StringBuilder severityString = new StringBuilder();
                    List<String> valueArr = Arrays.asList(criteria.optString("value", "").split(","));
                    for (String sev : valueArr)
                    {
                        String trimmedLowerCaseSeverity = sev.trim().toLowerCase();
                        if (!trimmedLowerCaseSeverity.equalsIgnoreCase("any"))
                        {
                            if (severityString.length() != 0)
                            {
                                severityString.append(conditionBetweenValues);
                            }
                            String escapedSeverity = LogForwarderUtils.getEscapedString(trimmedLowerCaseSeverity);
                            String escapedSev = LogForwarderUtils.getEscapedString(sev);
                            // A value matches in either of two ways. Its position in the severity
                            // list, as text, can compare with the argument through
                            // conditionMethod, with conditionOperator applied to that part only.
                            // Or the literal value can compare with the argument. The
                            // $SEVERITY_LIST$ placeholder is filled in afterwards.
                            severityString.append("((($SEVERITY_LIST$.indexOf(\"" + escapedSeverity + "\") != -1) && " + conditionOperator + "(( (arg[" + argumentNumber + "])" + conditionMethod + "($SEVERITY_LIST$.indexOf(\"" + escapedSeverity + "\")+\"\"))) || (\"" + escapedSev + "\"" + conditionMethod + "(arg[" + argumentNumber + "]))))");
                        }
                        else
                        {
                            // A value of any stops the loop; later values are not read. With a
                            // negating operator it yields false, otherwise a non-null check on the
                            // argument.
                            if (conditionOperator.equalsIgnoreCase("!"))
                            {
                                severityString.append("false");
                            }
                            else
                            {
                                severityString.append("(arg[" + argumentNumber + "]+\\\"\\\" != null)");
                            }
                            break;
                        }
                    }
                    // The same text is emitted twice, once per host-type branch, with the
                    // placeholder swapped for the list field that the generated class declares.
                    result.append(severityString.toString().replaceAll("\\$SEVERITY_LIST\\$", "WIN_SEVERITY")).append(") : (").append(severityString.toString().replaceAll("\\$SEVERITY_LIST\\$", "SYS_SEVERITY")).append("))");
                    // Returns here because both keys are already added; falling through would add
                    // the severity key a third time.
                    return result.toString();
                }

                keysList.add(key);

                // Type 103 treats the value as a comma-separated list; type 101 compares numbers.
                // Any other type uses single-value string operators.
                if (criteria.getInt("type") == 103)
                {
                    List<String> valueList = Arrays.asList(criteria.optString("value", null).split(","));
                    // An unknown condi makes valueOf return null, which throws and so empties the
                    // whole result.
                    result.append(CriteriaOperator.valueOf(criteria.getInt("condi")).generateCondition(argumentIndex, valueList));
                }
                else if (criteria.getInt("type") == 101)
                {
                    // Condition ids 5 and 10 are BETWEEN and NOT_BETWEEN, the only operators that
                    // take a lower bound value1 and an upper bound value2.
                    if (criteria.getInt("condi") == 5 || criteria.getInt("condi") == 10)
                    {
                        result.append(CriteriaOperator.valueOf(criteria.getInt("condi")).generateNumberCondition(argumentIndex, criteria.optString("value1", null), criteria.optString("value2", null)));
                    }
                    else
                    {
                        result.append(CriteriaOperator.valueOf(criteria.getInt("condi")).generateNumberCondition(argumentIndex, criteria.optString("value", null)));
                    }
                }
                else
                {
                    result.append(CriteriaOperator.valueOf(criteria.getInt("condi")).generateCondition(argumentIndex, criteria.optString("value", null)));
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "Exception while generating forwarder criteria. Input : " + criteria, exception);
            result = new StringBuilder();
        }
        return result.toString();
    }

    private static JSONObject getConditionCriteria(int condition)
    {
        JSONObject returnJSON = new JSONObject();

        if (forwarderConditionVsComparator.length() == 0)
        {
            forwarderConditionVsComparator = forwarderConditionVsComparator();
        }

        try
        {
            returnJSON = forwarderConditionVsComparator.getJSONObject(String.valueOf(condition));
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
        }

        return returnJSON;
    }

    public static JSONObject forwarderConditionVsComparator()
    {
        JSONObject forwarderConditionVsComparator = new JSONObject();
        try
        {
            // Reads every row of both tables into one DataObject, with no filter.
            DataObject alertConditionVsComparatorDO = DBHandler.getPersistenceObject(new boolean[0]).get(Arrays.asList("ADSFieldComparators", "ITSAlertConditions"), (Criteria) null);
            Iterator iterator = alertConditionVsComparatorDO.getRows("ADSFieldComparators");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                String comparatorId = String.valueOf(row.get("COMPARATOR_CLIENT_ID"));
                // Finds the ITSAlertConditions row linked to this comparator row inside the same
                // DataObject.
                Row alertConditionsRow = alertConditionVsComparatorDO.getRow("ITSAlertConditions", row);
                JSONObject forwarderConditions = new JSONObject();
                forwarderConditions.put("conditionOperator", alertConditionsRow.get("CONDITION_OPERATOR"));
                forwarderConditions.put("conditionMethod", alertConditionsRow.get("CONDITION_METHOD"));
                forwarderConditions.put("conditionOperatorBetweenValues", alertConditionsRow.get("LOGICAL_OPERATION_BETWEEN_MULTIPLE_VALUES"));
                // Keyed by COMPARATOR_CLIENT_ID as a string, matching the
                // String.valueOf(condition) lookup in getConditionCriteria.
                forwarderConditionVsComparator.put(comparatorId, forwarderConditions);
            }
        }
        catch (JSONException | DataAccessException e)
        {
            LOGGER.log(Level.WARNING, "Exception while getting alertConditionVsComparator : ", e);
        }
        // After a failure, whatever entries were filled before it are returned.
        return forwarderConditionVsComparator;
    }
}
