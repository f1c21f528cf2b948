/*
 * Translates a rule variable whose value is a set of selected items (users, groups, OUs,
 * computers, actions, shares, file types, file categories, file names, server names, RA policies
 * and RA rules) between its JSON form, rows in DspRuleValues, and query condition strings. Every
 * public method branches on the inherited inputType, so one instance handles exactly one kind of
 * selection. Saving writes one DspRuleValues row per selected item, tagged with the mapping ID and
 * an OBJECT_TYPE key, and the read paths fetch them back through RuleVariableUtil with the same
 * key strings, so a key must stay identical on both sides. Condition building first turns file
 * type and category IDs into extensions or names with persistence queries and then hands the
 * values to the inherited SQL or DE formatter. The agent path turns stored IDs into values an
 * agent can match, such as extensions, computer SID strings or account IDs.
 */
package com.calvodex.dsp.framework.objects.rules.variable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.GroupHandler;
import com.calvodex.dsp.framework.component.adobjects.OUHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;
import com.calvodex.dsp.framework.component.rules.field.FieldInputType;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionRuleVariableObject extends RuleVariableObject {

    /**
     * Resolved once when the class loads, through a unique-value lookup on DspRuleVariableDetails.
     * getSQLconditionFromJson compares variableID with it to decide whether file category
     * selections become localized category names or the extensions of the file types in those
     * categories.
     */
    private static Long fileTypeCategoryId = DBObjectUtil.getUVHValues("DspRuleVariableDetails", "DspRuleVariableDetails:VARIABLE_ID:FAN_25");

    /**
     * inputType, columnName and variableID, which every method below reads, are inherited fields
     * rather than fields declared here.
     */
    public SelectionRuleVariableObject(HashMap<String, Object> dataMap) {
        super(dataMap);
    }

    /**
     * Selection variables only produce string conditions. Any caller asking for a Criteria object
     * gets an exception that names the column, so callers must use the SQL or DE methods instead.
     */
    @Override
    public Criteria getCriteriaFromJson(JSONObject jsonData) throws Exception {
        throw new Exception("getCriteriaFromJson not implemented for selection rule variable " + columnName);
    }

    /**
     * Returns null when "values" is absent or JSON null, meaning the variable adds no restriction.
     * Otherwise it picks the item list for the inputType, maps file IDs to names where needed, and
     * returns a condition over columnName built from conditionId.OBJECT_ID. The result can also be
     * null when the list is empty or when no file type rows match the given IDs.
     */
    @Override
    public String getSQLconditionFromJson(JSONObject jsonData) throws Exception {
        String queryCriteria = null;
        // JSONObject.NULL must be compared explicitly, because org.json stores a JSON null as that
        // sentinel rather than as a Java null.
        if(jsonData.has("values") && !jsonData.get("values").equals(JSONObject.NULL)) {
            JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
            Long conditionId = conditionIdObject.getLong("OBJECT_ID");
            JSONArray list = new JSONArray();
            // For actions and shares, "values" must be an object. When isAllActions or isAllShares
            // is true, queryCriteria stays null and the method returns null, so selecting
            // everything is expressed as no condition at all.
            if(inputType.equals(FieldInputType.ACTION_INPUT_TYPE)) {
                JSONObject value = (JSONObject) jsonData.get("values");
                if(!value.optBoolean("isAllActions", Boolean.FALSE)) {
                    list = value.getJSONArray("actionsList");
                    queryCriteria = getQueryConditionForSql(conditionId, list);
                }
            } else if(inputType.equals(FieldInputType.MONITOR_OBJECT_INPUT_TYPE)) {
                JSONObject value = (JSONObject) jsonData.get("values");
                if(!value.optBoolean("isAllShares", Boolean.FALSE)) {
                    list = value.getJSONArray("sharesList");
                    queryCriteria = getQueryConditionForSql(conditionId, list);
                }
            } else if(inputType.equals(FieldInputType.USER_OBJECT_INPUT_TYPE)) {
                // User, file type, category and file name selections accept two shapes: an object
                // holding the list under a type-specific key, or a bare array. Any other shape
                // leaves the list empty, so the helper returns null.
                list = new JSONArray();
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    list = value.getJSONArray("userObject");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    list = jsonData.getJSONArray("values");
                }
                queryCriteria = getQueryConditionForSql(conditionId, list);
            } else if(inputType.equals(FieldInputType.FILE_TYPE_INPUT_TYPE)) {
                list = new JSONArray();
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    list = value.getJSONArray("fileTypeObject");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    list = jsonData.getJSONArray("values");
                }
                // The stored entries are FILETYPE_ID values, while the condition compares
                // extensions. getFileTypeNameForIds returns null when no row matches, and the
                // helper then returns null instead of an empty IN-style list.
                queryCriteria = getQueryConditionForSql(conditionId, getFileTypeNameForIds(list));
            } else if(inputType.equals(FieldInputType.FILE_CATEGORY)) {
                list = new JSONArray();
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    list = value.getJSONArray("fileCategoriesList");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    list = jsonData.getJSONArray("values");
                }
                // Example: if variableID equals fileTypeCategoryId and the IDs are [3, 7], the
                // condition lists the two localized category names. For any other variable, the
                // condition lists every extension of the file types joined to categories 3 and 7.
                if(variableID.equals(fileTypeCategoryId)) {
                    queryCriteria = getQueryConditionForSql(conditionId, getFileTypeCategoryNameForIds(list));
                } else {
                    queryCriteria = getQueryConditionForSql(conditionId, getFileTypeCategoryNamesForFileCategoryIDs(list));
                }
            } else if(inputType.equals(FieldInputType.FILE_NAME_RULE)) {
                // File name selections go through the same ID-to-extension lookup as file types,
                // so their entries are treated as FILETYPE_ID values here.
                list = new JSONArray();
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    list = value.getJSONArray("fileNameObject");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    list = jsonData.getJSONArray("values");
                }
                queryCriteria = getQueryConditionForSql(conditionId, getFileTypeNameForIds(list));
            } else {
                // Computer, server name and RA selections are not handled on the SQL path and
                // throw here. getDEconditionFromJson has a computer branch and a fallback for
                // other types.
                throw new Exception("getSQLconditionFromJson not implemented for selection rule variable " + columnName);
            }
            return queryCriteria;
        }
        return null;
    }

    /**
     * Example: ["doc", "o'x"] becomes "'doc','o''x'". The joined text is then handed to the
     * inherited three-argument overload together with columnName. Elements are rendered with
     * toString, so numeric IDs are quoted as well.
     */
    private String getQueryConditionForSql(Long conditionId, JSONArray list) throws Exception {
        String multiValue = null;
        // A null or empty list returns null. Callers take that as "no condition", which also
        // covers the null result of the file name lookups.
        if(list != null && list.length()>=1) {
            for(int i = 0; i < list.length(); i++) {
                Object id = list.get(i);
                // Quotes inside a value are doubled so it stays a single SQL literal
                String val = "'" + id.toString().replace("'", "''") + "'";
                if(multiValue == null){
                    multiValue = val;
                } else {
                    multiValue =multiValue+","+val;
                }
            }
            return getQueryConditionForSql(conditionId, columnName, multiValue);
        }
        return null;
    }

    /**
     * Mirrors getSQLconditionFromJson for the DE condition format, with three differences. Types
     * without a branch read "values" as a bare array instead of throwing. Computer selections are
     * supported. The list, even if empty, is always passed to getQueryConditionForDE once "values"
     * is present.
     */
    @Override
    public String getDEconditionFromJson(JSONObject jsonData) throws Exception {
        String queryCriteria = null;
        if(jsonData.has("values") && !jsonData.get("values").equals(JSONObject.NULL)) {
            JSONArray multiValues = new JSONArray();
            // When isAllActions or isAllShares is true, multiValues stays an empty array rather
            // than null. That empty array is what getQueryConditionForDE receives.
            if(inputType.equals(FieldInputType.ACTION_INPUT_TYPE)) {
                JSONObject value = (JSONObject) jsonData.get("values");
                if(!value.optBoolean("isAllActions", Boolean.FALSE)) {
                    multiValues = value.getJSONArray("actionsList");
                }
            } else if(inputType.equals(FieldInputType.MONITOR_OBJECT_INPUT_TYPE)) {
                JSONObject value = (JSONObject) jsonData.get("values");
                if(!value.optBoolean("isAllShares", Boolean.FALSE)) {
                    multiValues = value.getJSONArray("sharesList");
                }
            } else if(inputType.equals(FieldInputType.USER_OBJECT_INPUT_TYPE)) {
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    multiValues = value.getJSONArray("userObject");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    multiValues = jsonData.getJSONArray("values");
                }
            } else if(inputType.equals(FieldInputType.FILE_TYPE_INPUT_TYPE)) {
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    multiValues = value.getJSONArray("fileTypeObject");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    multiValues = jsonData.getJSONArray("values");
                }
                // This can replace multiValues with null when no file type row matches the IDs,
                // and that null is passed on to getQueryConditionForDE.
                multiValues = getFileTypeNameForIds(multiValues);
            } else if(inputType.equals(FieldInputType.FILE_CATEGORY)) {
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    multiValues = value.getJSONArray("fileCategoriesList");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    multiValues = jsonData.getJSONArray("values");
                }
                // Unlike the SQL path, this does not check variableID against fileTypeCategoryId.
                // File category selections always become localized category names here.
                multiValues = getFileTypeCategoryNameForIds(multiValues);
            } else if(inputType.equals(FieldInputType.COMPUTER_OBJECT_INPUT_TYPE)) {
                if(jsonData.get("values") instanceof JSONObject) {
                    JSONObject value = (JSONObject) jsonData.get("values");
                    multiValues = value.getJSONArray("computerObject");
                } else if(jsonData.get("values") instanceof JSONArray) {
                    multiValues = jsonData.getJSONArray("values");
                }
            } else {
                // The fallback requires "values" to be a JSONArray. getJSONArray throws a
                // JSONException for any other shape.
                multiValues = jsonData.getJSONArray("values");
            }
            Object value = null;
            // conditionId is read only after the list has been resolved. A missing conditionId
            // therefore still throws, even after the lookup queries have run.
            JSONObject conditionIdObject = jsonData.getJSONObject("conditionId");
            Long conditionId = conditionIdObject.getLong("OBJECT_ID");
            String parseStr = getQueryConditionForDE(conditionId, columnName, multiValues);
            return parseStr;
        }
        return null;
    }

    /**
     * Adds the selection's rows to dObj without committing them; the caller owns dObj and persists
     * it. uniqueMappingID becomes RULE_ID on every row. The returned Boolean reports whether the
     * value was accepted, and an inputType without a branch returns FALSE without touching dObj.
     */
    @Override
    public Boolean insertValuesToDB(DataObject dObj, Object values, UniqueValueHolder uniqueMappingID) throws Exception {
        if(inputType.equals(FieldInputType.USER_OBJECT_INPUT_TYPE)) {
            return saveUserObject(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.COMPUTER_OBJECT_INPUT_TYPE)) {
            return saveComputerObject(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.ACTION_INPUT_TYPE)) {
            return saveActionObject(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.MONITOR_OBJECT_INPUT_TYPE)) {
            return saveMonitorObject(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_TYPE_INPUT_TYPE)) {
            return saveFileTypeObject(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.SERVER_NAME)) {
            return saveServerName(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_CATEGORY)) {
            return saveFileCategory(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.RA_POLICY)) {
            return saveRAPolicy(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_NAME_RULE)) {
            return saveFileNameObject(dObj, values, uniqueMappingID);
        } else if(inputType.equals(FieldInputType.RA_RULE)) {
            return saveRARule(dObj, values, uniqueMappingID);
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * The result shape depends on the type. User, computer, action, share and file category values
     * come back as a map keyed by the same names used when saving. File types, file names, server
     * names and RA values come back as plain lists. A type without a branch returns a bare Object.
     */
    @Override
    public Object getRuleValuesFromDB(Long valueMappingID, RuleAdditionalValues ruleAdds) throws Exception {
        Object value = new Object();
        if(inputType.equals(FieldInputType.USER_OBJECT_INPUT_TYPE)) {
            return getUserObject(valueMappingID);
        } else if(inputType.equals(FieldInputType.COMPUTER_OBJECT_INPUT_TYPE)) {
            return getComputerObject(valueMappingID);
        } else if(inputType.equals(FieldInputType.ACTION_INPUT_TYPE)) {
            return getActionObject(valueMappingID);
        } else if(inputType.equals(FieldInputType.MONITOR_OBJECT_INPUT_TYPE)) {
            return getMonitorObject(valueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_TYPE_INPUT_TYPE)) {
            return getFileTypeObject(valueMappingID);
        } else if(inputType.equals(FieldInputType.SERVER_NAME)) {
            return getServerName(valueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_CATEGORY)) {
            return getFileCategory(valueMappingID);
        } else if(inputType.equals(FieldInputType.RA_POLICY)) {
            return getRAPolicy(valueMappingID);
        } else if(inputType.equals(FieldInputType.RA_RULE)) {
            return getRARule(valueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_NAME_RULE)) {
            return getFileNameObject(valueMappingID);
        }
        return value;
    }

    /**
     * Unlike getRuleValuesFromDB, most branches translate stored IDs into values an agent can
     * match and return null when nothing remains. Server names and file names are passed through
     * as stored. RA types have no branch and fall through to the bare Object.
     */
    @Override
    public Object getRuleValuesForAgent(Long valueMappingID) throws Exception {
        Object value = new Object();
        if(inputType.equals(FieldInputType.USER_OBJECT_INPUT_TYPE)) {
            return getUserObjectForAgent(valueMappingID);
        } else if(inputType.equals(FieldInputType.COMPUTER_OBJECT_INPUT_TYPE)) {
            return getComputerObjectForAgent(valueMappingID);
        } else if(inputType.equals(FieldInputType.ACTION_INPUT_TYPE)) {
            return getActionObjectForAgent(valueMappingID);
        } else if(inputType.equals(FieldInputType.MONITOR_OBJECT_INPUT_TYPE)) {
            return getMonitorObjectForAgent(valueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_TYPE_INPUT_TYPE)) {
            return getFileTypeObjectForAgent(valueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_CATEGORY)) {
            return getFileCategoryForAgent(valueMappingID);
        } else if(inputType.equals(FieldInputType.SERVER_NAME)) {
            return  getServerNameForAgent(valueMappingID);
        } else if(inputType.equals(FieldInputType.FILE_NAME_RULE)) {
            return getFileNameObjectForAgent(valueMappingID);
        }
        return value;
    }

    /**
     * A missing value, JSON null or an empty string counts as "nothing selected" and succeeds
     * without adding rows. Any other value must be a JSONArray, or the cast throws
     * ClassCastException.
     */
    private Boolean saveRAPolicy(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL && !(values instanceof String && values.equals(""))) {
            return saveObjects(dObj, (JSONArray) values, "raPolicy", mappingID);
        } else {
            return Boolean.TRUE;
        }
    }

    private Boolean saveRARule(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL && !(values instanceof String && values.equals(""))) {
            return saveObjects(dObj, (JSONArray) values, "raRule", mappingID);
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * The value must be a JSONObject holding the IDs under "fileCategoriesList". A missing key
     * makes JSONObject.get throw a JSONException.
     */
    private Boolean saveFileCategory(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            JSONObject valueMap = (JSONObject) values;
            return saveObjects(dObj, (JSONArray) valueMap.get("fileCategoriesList"), "fileCategoriesList", mappingID);
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Server names, file types and file names are saved from a bare JSONArray. A null or JSON null
     * value adds nothing and returns TRUE.
     */
    private Boolean saveServerName(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            return saveObjects(dObj, (JSONArray) values, "serverName", mappingID);
        } else {
            return Boolean.TRUE;
        }
    }

    private Boolean saveFileTypeObject(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            return saveObjects(dObj, (JSONArray) values, "fileTypeObject", mappingID);
        } else {
            return Boolean.TRUE;
        }
    }

    private Boolean saveFileNameObject(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            return saveObjects(dObj, (JSONArray) values, "fileNameObject", mappingID);
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Share selections arrive either as an array or as an object with isAllShares and sharesList.
     */
    private Boolean saveMonitorObject(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            // A bare array is accepted only when it is empty (TRUE, nothing saved). A non-empty
            // bare array is rejected with FALSE and adds no rows, so selected shares must come
            // wrapped in the object form.
            if(values instanceof JSONArray) {
                JSONArray valueArr = (JSONArray) values;
                if(valueArr != null && valueArr.length() < 1) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            } else {
                JSONObject valueMap = (JSONObject) values;
                // "All shares" is stored as no rows at all, and the read path then returns an
                // empty list for it.
                if(valueMap.has("isAllShares") && valueMap.getBoolean("isAllShares")) {
                    return Boolean.TRUE;
                } else {
                    return saveObjects(dObj, (JSONArray) valueMap.get("sharesList"), "sharesList", mappingID);
                }
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Same shape rules as saveMonitorObject, using isAllActions and actionsList.
     */
    private Boolean saveActionObject(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            if(values instanceof JSONArray) {
                JSONArray valueArr = (JSONArray) values;
                if(valueArr != null && valueArr.length() < 1) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            } else {
                JSONObject valueMap = (JSONObject) values;
                if(valueMap.has("isAllActions") && valueMap.getBoolean("isAllActions")) {
                    return Boolean.TRUE;
                } else {
                    return saveObjects(dObj, (JSONArray) valueMap.get("actionsList"), "actionsList", mappingID);
                }
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Same bare-array rule as saveMonitorObject. An object must carry the "computerObject" key,
     * because there is no "select all" flag here.
     */
    private Boolean saveComputerObject(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            if(values instanceof JSONArray) {
                JSONArray valueArr = (JSONArray) values;
                if(valueArr != null && valueArr.length() < 1) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            } else {
                JSONObject valueMap = (JSONObject) values;
                return saveObjects(dObj, (JSONArray) valueMap.get("computerObject"), "computerObject", mappingID);
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * A user selection object may hold any of the userObject, groupObject and oUObject lists. Each
     * present list is saved under its own OBJECT_TYPE, and all of them share the same RULE_ID.
     */
    private Boolean saveUserObject(DataObject dObj, Object values, UniqueValueHolder mappingID) throws Exception {
        if(values != null && values != JSONObject.NULL) {
            if(values instanceof JSONArray) {
                JSONArray valueArr = (JSONArray) values;
                if(valueArr != null && valueArr.length() < 1) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            } else {
                // Rows are staged in a separate WritableDataObject and merged into dObj only when
                // all three saves report success. This keeps a partial user, group or OU set out
                // of the caller's data object.
                DataObject newDObj = new WritableDataObject();
                JSONObject valueMap = (JSONObject) values;
                Boolean userStatus = Boolean.TRUE, groupStatus = Boolean.TRUE, ouStatus = Boolean.TRUE;
                if(valueMap.has("userObject")) {
                    userStatus = saveObjects(newDObj, (JSONArray) valueMap.get("userObject"), "userObject", mappingID);
                }
                if(valueMap.has("groupObject")) {
                    groupStatus = saveObjects(newDObj, (JSONArray) valueMap.get("groupObject"), "groupObject", mappingID);
                }
                if(valueMap.has("oUObject")) {
                    ouStatus = saveObjects(newDObj, (JSONArray) valueMap.get("oUObject"), "oUObject", mappingID);
                }
                if(userStatus && ouStatus && groupStatus) {
                    dObj.append(newDObj);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Returns all three lists under the same keys used when saving, even when a list is empty. The
     * JSON shape produced for editing therefore always has every key.
     */
    private HashMap<String, Object> getUserObject(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> userObject = new ArrayList<Object>();
        ArrayList<Object> groupObject = new ArrayList<Object>();
        ArrayList<Object> ouObject = new ArrayList<Object>();

        userObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "userObject");
        groupObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "groupObject");
        ouObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "oUObject");
        value.put("userObject", userObject);
        value.put("groupObject", groupObject);
        value.put("oUObject", ouObject);
        return value;
    }

    /**
     * File types and file names are read with dedicated RuleVariableUtil methods rather than
     * getRuleValuesAsList; what those methods add beyond the key lookup is not visible here.
     */
    private ArrayList<Object> getFileTypeObject(Long valueMappingID) throws Exception {
        ArrayList<Object> fileTypeObject = new ArrayList<Object>();
        fileTypeObject = RuleVariableUtil.getFileTypeObjectRuleValuesAsList(valueMappingID, "fileTypeObject");
        return fileTypeObject;
    }

    private ArrayList<Object> getFileNameObject(Long valueMappingID) throws Exception {
        ArrayList<Object> fileTypeObject = new ArrayList<Object>();
        fileTypeObject = RuleVariableUtil.getFileNameObjectRuleValuesAsList(valueMappingID, "fileNameObject");
        return fileTypeObject;
    }

    /**
     * Returns the stored server names as a plain list, not wrapped in a map.
     */
    private ArrayList<Object> getServerName(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> serversList = new ArrayList<Object>();
        serversList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "serverName");
        return serversList;
    }

    /**
     * Wrapped under "fileCategoriesList", matching the object form that saveFileCategory expects.
     */
    private HashMap<String, Object> getFileCategory(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> categoryList = new ArrayList<Object>();
        categoryList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "fileCategoriesList");
        value.put("fileCategoriesList", categoryList);
        return value;
    }
    
    /**
     * RA policy and RA rule values are read back as plain lists, matching the bare arrays they are
     * saved from.
     */
    private ArrayList<Object> getRAPolicy(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> dataList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "raPolicy");
        return dataList;
    }
    
    private ArrayList<Object> getRARule(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> dataList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "raRule");
        return dataList;
    }

    /**
     * Wrapped under "sharesList" without the isAllShares flag. A value saved as "all shares"
     * therefore reads back as an empty list.
     */
    private HashMap<String, Object> getMonitorObject(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> sharesList = new ArrayList<Object>();
        sharesList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "sharesList");
        value.put("sharesList", sharesList);
        return value;
    }

    private HashMap<String, Object> getActionObject(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> actionsList = new ArrayList<Object>();
        actionsList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "actionsList");
        value.put("actionsList", actionsList);
        return value;
    }

    private HashMap<String, Object> getComputerObject(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> computerObject = new ArrayList<Object>();
        computerObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "computerObject");
        value.put("computerObject", computerObject);
        return value;
    }


    /**
     * Adds one DspRuleValues row per element. Each row holds mappingID as RULE_ID, the element as
     * OBJECT_VALUE and key as OBJECT_TYPE. For example, key "actionsList" with [4, 9] adds two
     * rows that differ only in OBJECT_VALUE.
     */
    private Boolean saveObjects(DataObject dObj, JSONArray values, String key, UniqueValueHolder mappingID) throws DataAccessException, JSONException {
        // The list is checked as a whole before any row is added. A single unsupported element,
        // such as a Boolean, means no row is added for the entire list.
        Boolean validateStatus = validateListValues(values);
        if(validateStatus) {
            int len = values.length();
            for(int index = 0; index < len; index++) {
                Object id = values.get(index);
                Row row = new Row("DspRuleValues");
                row.set("RULE_ID", mappingID);
                row.set("OBJECT_VALUE", id);
                row.set("OBJECT_TYPE", key);
                dObj.addRow(row);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Accepts only Integer, Long, String, JSONObject and JSONArray elements. A null array returns
     * FALSE, while an empty array returns TRUE and simply produces no rows.
     */
    private Boolean validateListValues(JSONArray values) throws JSONException {
        if(values != null) {
            int len = values.length();
            for (int index = 0; index < len; index++) {
                Object id = values.get(index);
                if(!(id instanceof Integer) && !(id instanceof Long) && !(id instanceof String) && !(id instanceof JSONObject) && !(id instanceof JSONArray)) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Builds a single account list for the agent. Directly selected users are mapped by USER_ID,
     * users belonging to the selected groups are resolved through GroupHandler and mapped by
     * OBJECT_GUID, and users in the selected OUs come from OUHandler. Returns null when the
     * combined list is empty.
     */
    private JSONObject getUserObjectForAgent(Long valueMappingID) throws Exception {
        JSONObject value = new JSONObject();
        ArrayList<Object> userObject = new ArrayList<Object>();
        ArrayList<Object> groupObject = new ArrayList<Object>();
        ArrayList<Object> ouObject = new ArrayList<Object>();
        ArrayList<Object> userSIDList = null;

        userObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "userObject");
        groupObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "groupObject");
        ouObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "oUObject");
        // Users are always looked up, even when userObject is empty. The group and OU results are
        // appended to this list, so it must exist before those addAll calls.
        userSIDList = ReportProfileConfigurationManager.getSAMAccountDetails(userObject, "SAMACCOUNT_ID", "USER_ID");
        if(groupObject.size() > 0) {
            userSIDList.addAll(ReportProfileConfigurationManager.getSAMAccountDetails(GroupHandler.getMemberUserGUID(groupObject), "SAMACCOUNT_ID", "OBJECT_GUID"));
        }
        if(ouObject.size() > 0) {
            userSIDList.addAll(OUHandler.getMemberUserID(ouObject));
        }
        value.put("userObject", (Object) userSIDList);
        // The JSON object is built before this check, but an empty selection still returns null
        // instead of an object holding an empty list.
        if(userSIDList != null && userSIDList.size() < 1) {
            return null;
        }
        return value;
    }

    /**
     * Converts the stored FILETYPE_ID values into FILETYPE_EXTENSION strings from
     * DSPFileTypeDetails, in the order the rows come back. Returns null when no row matches.
     */
    private JSONArray getFileTypeObjectForAgent(Long valueMappingID) throws Exception {
        ArrayList<Object> fileTypeObject = new ArrayList<Object>();
        JSONArray tempArray = new JSONArray();
        fileTypeObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "fileTypeObject");
        String convertedValue = null;
        Table table = Table.getTable("DSPFileTypeDetails");
        SelectQuery sq = new SelectQueryImpl(table);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        // The stored IDs are passed as an Object array so that a single query fetches every
        // selected file type.
        Criteria criteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_ID"), fileTypeObject.toArray(), 8);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DSPFileTypeDetails");
            while(iter.hasNext()) {
                Row resultRow = (Row) iter.next();
                convertedValue = (String) resultRow.get("FILETYPE_EXTENSION").toString();
                tempArray.put(convertedValue);
            }
        }
        if(tempArray != null && tempArray.length() < 1) {
            return null;
        }
        return tempArray;
    }

    /**
     * Returns null for an empty share list. This includes a selection saved as "all shares", which
     * was stored as no rows.
     */
    private JSONObject getMonitorObjectForAgent(Long valueMappingID) throws Exception {
        JSONObject value = new JSONObject();
        ArrayList<Object> sharesList = new ArrayList<Object>();
        sharesList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "sharesList");
        value.put("sharesList", ServerUtil.getInstance().listToJSONArray(sharesList));
        if(sharesList != null && sharesList.size() < 1) {
            return null;
        }
        return value;
    }

    private JSONObject getActionObjectForAgent(Long valueMappingID) throws Exception {
        JSONObject value = new JSONObject();
        ArrayList<Object> actionsList = new ArrayList<Object>();
        actionsList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "actionsList");
        value.put("actionsList", ServerUtil.getInstance().listToJSONArray(actionsList));
        if(actionsList != null && actionsList.size() < 1) {
            return null;
        }
        return value;
    }

    /**
     * Maps the stored COMPUTER_ID values to the SID_STRING of each matching
     * DspComputerGeneralDetails row, wrapped under "computerObject". Returns null when no computer
     * matches.
     */
    private JSONObject getComputerObjectForAgent(Long valueMappingID) throws Exception {
        JSONObject value = new JSONObject();
        ArrayList<Object> computerObject = new ArrayList<Object>();
        JSONArray tempArray = new JSONArray();
        computerObject = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "computerObject");
        String convertedValue = null;
        Table table = Table.getTable("DspComputerGeneralDetails");
        SelectQuery sq = new SelectQueryImpl(table);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "COMPUTER_ID"), computerObject.toArray(), 8);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspComputerGeneralDetails");
            while(iter.hasNext()) {
                Row resultRow = (Row) iter.next();
                convertedValue = (String) resultRow.get("SID_STRING").toString();
                tempArray.put(convertedValue);
            }
        }
        value.put("computerObject", tempArray);
        if(tempArray != null && tempArray.length() < 1) {
            return null;
        }
        return value;
    }

    /**
     * Joins each selected category in DSPFileCategoryDetails to its file types on
     * FILETYPE_CATEGORY, then returns the extensions taken from the file type rows, or null when
     * there are none.
     */
    private JSONArray getFileCategoryForAgent(Long valueMappingID) throws Exception {
        JSONArray value = new JSONArray();
        ArrayList<Object> categoryList = new ArrayList<Object>();
        categoryList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "fileCategoriesList");
        Object categoryArray[] = categoryList.toArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DSPFileCategoryDetails"));
        Join fileTypeJoin = new Join("DSPFileCategoryDetails","DSPFileTypeDetails",new String[]{"FILETYPE_CATEGORY"},new String[]{"FILETYPE_CATEGORY"},2);
        Criteria categoryIdCriteria = new Criteria(Column.getColumn("DSPFileCategoryDetails", "FILECATEGORY_ID"), categoryArray, 8);
        sq.addJoin(fileTypeJoin);
        sq.setCriteria(categoryIdCriteria);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DSPFileTypeDetails");
            while(iter.hasNext()) {
                Row resultRow = (Row) iter.next();
                value.put(resultRow.get("FILETYPE_EXTENSION").toString());
            }
        }
        if(value != null && value.length() < 1) {
            return null;
        }
        return value;
    }

    /**
     * Server names need no translation, so the stored list is wrapped in a JSONArray. An empty
     * selection yields an empty array, not null.
     */
    private JSONArray getServerNameForAgent(Long valueMappingID) throws Exception {
        ArrayList<Object> serverList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "serverName");
        JSONArray value = new JSONArray(serverList);
        return value;
    }

    /**
     * Copies the IDs into a list so they can be passed to Criteria as an Object array. fileTypeIds
     * must be non-null, and a result with no matching rows becomes null rather than an empty
     * array.
     */
    private JSONArray getFileTypeNameForIds(JSONArray fileTypeIds) throws Exception {
        ArrayList<Object> fileTypeObject = new ArrayList<Object>();
        JSONArray tempArray = new JSONArray();
        for(int index=0;index<fileTypeIds.length();index++) {
            fileTypeObject.add(fileTypeIds.get(index));
        }
        String convertedValue = null;
        Table table = Table.getTable("DSPFileTypeDetails");
        SelectQuery sq = new SelectQueryImpl(table);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("DSPFileTypeDetails", "FILETYPE_ID"), fileTypeObject.toArray(), 8);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DSPFileTypeDetails");
            while(iter.hasNext()) {
                Row resultRow = (Row) iter.next();
                convertedValue = (String) resultRow.get("FILETYPE_EXTENSION").toString();
                tempArray.put(convertedValue);
            }
        }
        if(tempArray != null && tempArray.length() < 1) {
            return null;
        }
        return tempArray;
    }

    /**
     * FILETYPE_CATEGORY_NAME holds a resource bundle key. Each matched category contributes its
     * localized text, so the values written into conditions depend on the current bundle. Returns
     * null when nothing matches.
     */
    private JSONArray getFileTypeCategoryNameForIds(JSONArray categoryIds) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<Object> categoryList = new ArrayList<Object>();
        JSONArray tempArray = new JSONArray();
        for(int index = 0; index < categoryIds.length(); index++) {
            categoryList.add(categoryIds.get(index));
        }
        Criteria criteria = new Criteria(Column.getColumn("DSPFileCategoryDetails", "FILECATEGORY_ID"), categoryList.toArray(), 8);
        DataObject dObj = CommonUtil.getPersistence().get("DSPFileCategoryDetails", criteria);
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DSPFileCategoryDetails");
            while(iter.hasNext()) {
                Row resultRow = (Row) iter.next();
                String categoryName = rb.getString((String) resultRow.get("FILETYPE_CATEGORY_NAME").toString());
                tempArray.put(categoryName);
            }
        }
        if(tempArray != null && tempArray.length() < 1) {
            return null;
        }
        return tempArray;
    }

    /**
     * Runs the same category-to-file-type join as getFileCategoryForAgent, but takes the IDs from
     * the caller. It returns an empty array rather than null when nothing matches, so an SQL
     * condition built from it is also null in that case.
     */
    public JSONArray getFileTypeCategoryNamesForFileCategoryIDs(JSONArray fileCategoryIDs) throws DataAccessException {
        ArrayList<Object> fileCategoryList = new ArrayList<Object>();
        JSONArray fileTypeExtensionArray = new JSONArray();
        for(Object fileCategoryID : fileCategoryIDs) {
            fileCategoryList.add(fileCategoryID);
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DSPFileCategoryDetails"));
        Join fileTypeJoin = new Join("DSPFileCategoryDetails", "DSPFileTypeDetails", new String[]{"FILETYPE_CATEGORY"}, new String[]{"FILETYPE_CATEGORY"}, 2);
        Criteria categoryIdCriteria = new Criteria(Column.getColumn("DSPFileCategoryDetails", "FILECATEGORY_ID"), fileCategoryList.toArray(), 8);
        sq.addJoin(fileTypeJoin);
        sq.setCriteria(categoryIdCriteria);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if(!dObj.isEmpty()) {
            Iterator<?> iter = dObj.getRows("DSPFileTypeDetails");
            while(iter.hasNext()) {
                Row resultRow = (Row) iter.next();
                fileTypeExtensionArray.put(resultRow.get("FILETYPE_EXTENSION").toString());
            }
        }
        return fileTypeExtensionArray;
    }
    
    /**
     * Reads the values stored under the "FileCopyRule" object type as a plain list.
     */
    private ArrayList<Object> getFileCopyRule(Long valueMappingID) throws Exception {
        HashMap<String, Object> value = new HashMap<String, Object>();
        ArrayList<Object> dataList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "FileCopyRule");
        return dataList;
    }
    
    /**
     * File names are handed to the agent as stored, without the extension lookup used on the SQL
     * and DE condition paths.
     */
    private JSONArray getFileNameObjectForAgent(Long valueMappingID) throws Exception {
        ArrayList<Object> serverList = RuleVariableUtil.getRuleValuesAsList(valueMappingID, "fileNameObject");
        JSONArray value = new JSONArray(serverList);
        return value;
    }
}
