/*
 * Maps entity data between external JSON and stored rows using attribute metadata. An
 * APFAttributeBean supplies a DataObject holding APFAttributes rows and their APFAttributesProps
 * rows. Each method walks the attribute rows, finds the props row by ATTRIBUTE_ID and uses its
 * inbound or outbound attribute model to get a path that JSONTransformerUtil resolves. Inbound
 * methods turn API results into Rows, a JSONObject or a JSONArray, dropping values that resolve to
 * JSON null or NOT_FOUND; the outbound getEntityData builds data from input values and defaults.
 * Values pass through getCustomizedValues for type conversion, and two helpers query the entity
 * and attribute tables directly.
 */
package com.calvodex.wsmfw.apf.acf.api.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.common.iamapps.server.util.JSONMergeUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAttributeHandler {
	
	private static final Logger LOGGER = Logger.getLogger(APFAttributeHandler.class.getName());
	
	/**
	 * To get the entity row from its entity name.
	 * 
	 * @param appId
	 * @param entityName
	 * @return Row
	 * @throws Exception 
	 */
	private static Row getEntityRow(Long appId, String entityName) throws Exception{
		// Both criteria must match, so an entity name is looked up only within the given app's
		// APFEntity rows.
		Criteria entityCriteria = new Criteria(Column.getColumn("APFEntity", "APP_ID"), appId, 0);
		entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, 0));
		return DBUtil.getRowFromTable("APFEntity", entityCriteria);
	}
	
	/**
	 * To get the primary criteria for attributes table.
	 * 
	 * @return Criteria
	 */
	public static Criteria getPrimaryAttributeCriteria() {
		// Builds the criteria anew on each call by ANDing fixed values on
		// ATTRIBUTE_LINKING_CAPABILITY and ATTRIBUTE_TYPE, so a caller can extend it without
		// affecting other callers.
		Criteria primartAttrCriteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_LINKING_CAPABILITY"), 1, 0);
		return primartAttrCriteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_TYPE"), 4, 0));
	}
	
	/**
	 * To get the list of rows from the results, by parsing the attributes data in the given path.
	 * 
	 * @param attributeBuilder
	 * @param results
	 * @return ArrayList
	 * @throws Exception 
	 */
	public static ArrayList<Row> getRowsFromResults(APFAttributeBean attributeBuilder, JSONArray results) throws Exception {
		// The output can be shorter than results, because a result yields a Row only when at least
		// one attribute resolves to a usable value.
		ArrayList<Row> entityRows = new ArrayList<>();
		DataObject attributesDO = attributeBuilder.getAttributesDO();
    	    for (int i = 0; i < results.length(); i++) {
			Row entityRow = null;
			// The attribute iterator is restarted for each result, so every attribute is tried
			// against every result element.
			Iterator<Row> attributesRowsItr = attributesDO.getRows("APFAttributes");
			while (attributesRowsItr.hasNext()) {
				Row attributeRow = attributesRowsItr.next();
    	    		// Assumes every attribute row has a props row in the same DataObject. The
    	    		// model here is keyed by ATTRIBUTE_COLUMN_NAME, whereas
    	    		// getJSONArrayFromResults keys it by ATTRIBUTE_NAME.
    	    		Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), 0));
    	    		HashMap<String, String> attributeModel = JSONTransformerUtil.getAttributeModel((String)attributeRow.get("ATTRIBUTE_COLUMN_NAME"), (String)attributePropsRow.get("INBOUND_ATTRIBUTE_MODEL"));
    	    		Object attrValue = JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), results.getJSONObject(i));
    	    		// transform must return a non-null object, since equals is called on it. JSON
    	    		// null and NOT_FOUND both mean the attribute is absent for this result.
    	    		if (!attrValue.equals(JSONObject.NULL) && !attrValue.equals(JSONTransformerUtil.NOT_FOUND)) {
    	    			// The Row is created lazily and takes its table from the first attribute
    	    			// that has a value. Later attributes set columns on that same Row
    	    			// regardless of their own ATTRIBUTE_TABLE_NAME.
    	    			entityRow = entityRow == null ? new Row((String)attributeRow.get("ATTRIBUTE_TABLE_NAME")) : entityRow;
    	    			entityRow.set(attributeModel.get("ATTRIBUTE_NAME"), getCustomizedValues(attrValue, (String)attributePropsRow.get("INBOUND_CONVERSION_METHOD")));
    	    		}
			}
    	    	if (entityRow != null) {
				entityRows.add(entityRow);
			}
		}
		return entityRows;
	}
	
	/**
	 * To get the JSONObject from the result, by parsing the attributes data in the given path.
	 * 
	 * @param attributeBuilder
	 * @param result
	 * @return JSONObject
	 * @throws Exception 
	 */
	public static JSONObject getJSONObjectFromResult(APFAttributeBean attributeBuilder, JSONObject result) throws Exception {
		// Works like getRowsFromResults but on a single object. Attributes without a value are
		// left out, so an empty JSONObject means nothing matched.
		JSONObject entityDetails = new JSONObject();
		DataObject attributesDO = attributeBuilder.getAttributesDO();
		Iterator<Row> attributesRowsItr = attributesDO.getRows("APFAttributes");
		while (attributesRowsItr.hasNext()) {
			Row attributeRow = attributesRowsItr.next();
			Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), 0));
			HashMap<String, String> attributeModel = JSONTransformerUtil.getAttributeModel((String)attributeRow.get("ATTRIBUTE_COLUMN_NAME"), (String)attributePropsRow.get("INBOUND_ATTRIBUTE_MODEL"));
			Object attrValue = JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), result);
			if (!attrValue.equals(JSONObject.NULL) && !attrValue.equals(JSONTransformerUtil.NOT_FOUND)) {
				entityDetails.put(attributeModel.get("ATTRIBUTE_NAME"), getCustomizedValues(attrValue, (String)attributePropsRow.get("INBOUND_CONVERSION_METHOD")));
			}
		}
		return entityDetails;
	}
	
	/**
	 * To get the JSONArray from the results, by parsing the attributes data in the given path.
	 * 
	 * @param attributeBuilder
	 * @param results
	 * @return JSONArray
	 * @throws Exception 
	 */
	public static JSONArray getJSONArrayFromResults(APFAttributeBean attributeBuilder, JSONArray results) throws Exception {
		// Unlike getRowsFromResults, the output always has exactly one entry per input element.
		JSONArray entityArray = new JSONArray();
		DataObject attributesDO = attributeBuilder.getAttributesDO();
    	    for (int i = 0; i < results.length(); i++) {
			JSONObject entityDetails = new JSONObject();
			Iterator<Row> attributesRowsItr = attributesDO.getRows("APFAttributes");
			while (attributesRowsItr.hasNext()) {
	    	    		Row attributeRow = attributesRowsItr.next();
				Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), 0));
				Object inboundAttributeModel = attributePropsRow.get("INBOUND_ATTRIBUTE_MODEL");
				// Attributes with no inbound model add nothing for this element.
				if (inboundAttributeModel == null) {
					continue;
				}
		    	    String attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
		    	    LOGGER.log(Level.FINEST, "Going to transform the data for attributeName :: " + attributeName + ", attributePath :: " + inboundAttributeModel);
				HashMap<String, String> attributeModel = JSONTransformerUtil.getAttributeModel(attributeName, (String)inboundAttributeModel);
				Object attrValue = JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), results.getJSONObject(i));
				LOGGER.log(Level.FINEST, "Ending transformation with the data :: " + attrValue + " for attributeName :: " + attributeName + ", attributePath :: " + inboundAttributeModel);
	    	    		if (!attrValue.equals(JSONObject.NULL) && !attrValue.equals(JSONTransformerUtil.NOT_FOUND)) {
	    	    			entityDetails.put(attributeModel.get("ATTRIBUTE_NAME"), getCustomizedValues(attrValue, (String)attributePropsRow.get("INBOUND_CONVERSION_METHOD")));
	    	    		}
			}
    	    	   // When no attribute mapped, the raw result element is kept unchanged. For
    	    	   // example, two results where only the first maps a name give that mapped object
    	    	   // followed by the untouched second element.
    	    	   entityArray.put(!entityDetails.isEmpty() ? entityDetails : results.get(i));
		}
		return entityArray;
	}
	
	/**
	 * To get the entity data in the custom format.
	 * 
	 * @param attributeBuilder
	 * @param inputValues
	 * @param path
	 * @return HashMap
	 * @throws Exception
	 */
	public static HashMap<Object, Object> getEntityData(APFAttributeBean attributeBuilder, HashMap<Object, Object> inputValues, String path) throws Exception {
		// A null input gives an empty map without consulting any attributes.
		if (inputValues == null) {
			return new HashMap<>();
		}
		JSONObject entityData = getEntityData(attributeBuilder, inputValues);
		// With a path, the transformed value must be a JSONObject or the cast throws
		// ClassCastException; a null path returns the whole entity data as a map.
		return APFCommonUtil.convertJSONToHashMap(path == null ? entityData : (JSONObject)JSONTransformerUtil.transform(path, entityData));
	}
	
	/**
	 * To get the entity data in the custom format.
	 * 
	 * @param attributeBuilder
	 * @param inputValues
	 * @return JSONObject
	 * @throws Exception
	 */
	private static JSONObject getEntityData(APFAttributeBean attributeBuilder, HashMap<Object, Object> inputValues) throws Exception {
		JSONObject entityData = new JSONObject();
		DataObject attributesDO = attributeBuilder.getAttributesDO();
		Iterator<Row> attributesItr = attributesDO.getRows("APFAttributes");
		while(attributesItr.hasNext()) {
			Row attributeRow = attributesItr.next();
			String columnName = (String)attributeRow.get("ATTRIBUTE_COLUMN_NAME");
			Row attributePropsRow = attributesDO.getRow("APFAttributesProps", new Criteria(Column.getColumn("APFAttributesProps", "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), 0));
			// The key is tested rather than the value, so a key present with a null value still
			// wins over APP_DEFAULT_VALUE and ends up as null.
			boolean hasKey = inputValues.containsKey(columnName);
			if (hasKey || attributePropsRow.get("APP_DEFAULT_VALUE") != null) {
				// Defaults are used as stored, without OUTBOUND_CONVERSION_METHOD; only
				// caller-supplied values are converted.
				Object value = hasKey ? getCustomizedValues(inputValues.get(columnName), (String)attributePropsRow.get("OUTBOUND_CONVERSION_METHOD")) : attributePropsRow.get("APP_DEFAULT_VALUE");
				String attrModelStr = (String)attributePropsRow.get("OUTBOUND_ATTRIBUTE_MODEL");
				if (attrModelStr == null) {
					// Null is stored as JSONObject.NULL because org.json's put with a null value
					// removes the key instead of adding it.
					entityData.put((String)attributeRow.get("ATTRIBUTE_NAME"), value == null ? JSONObject.NULL : value);
					continue;
				}
				HashMap<String, String> attributeModel = JSONTransformerUtil.getAttributeModel((String)attributeRow.get("ATTRIBUTE_NAME"), attrModelStr);
				String attributeName = attributeModel.get("ATTRIBUTE_NAME");
				Object attributeValue = JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), value);
				// Two attributes whose models resolve to the same name are merged through
				// JSONMergeUtil on their string forms. An existing JSONObject becomes a merged
				// JSONObject, and any other existing value becomes a JSONArray.
				if (entityData.has(attributeName)) {
					Object conValue = entityData.get(attributeName);
					entityData.put(attributeName, conValue instanceof JSONObject ? (Object) new JSONObject(JSONMergeUtil.merge(conValue.toString(), attributeValue.toString())) : (Object) new JSONArray(JSONMergeUtil.merge(conValue.toString(), attributeValue.toString())));
				} else {
					entityData.put(attributeName, attributeValue);
				}
			}
		}
		return entityData;
	}
	
	/**
	 * To get the value in the custom format.
	 * 
	 * @param dataValue
	 * @param dataType
	 * @return Object
	 */
	private static Object getCustomizedValues(Object dataValue, String dataType) {
		// A null value returns null whatever the dataType. Otherwise dataType must be non-null,
		// since switching on a null String throws NullPointerException.
		if (dataValue != null) {
			Object data;
			switch (dataType) {
				case "BIGINT" :
					// Parses the string form, so Integer 7 and "7" both give 7L; non-numeric text
					// throws NumberFormatException.
					data = Long.valueOf(dataValue.toString());
					break;
				case "JSON_ARRAY" :
					data = dataValue;
					break;
				case "CHAR" :
					data = String.valueOf(dataValue);
					break;
				case "BOOLEAN" :
					// A non-Boolean value must be a String because of the cast. "TRUE" gives true,
					// and any other text gives false.
					data = dataValue instanceof Boolean ? dataValue : Boolean.valueOf(Boolean.parseBoolean((String)dataValue));
					break;
				case "INVERT_BOOLEAN" :
					// Same parsing with the result negated: "true" gives false, and "yes" gives
					// true.
					data = dataValue instanceof Boolean ? !(Boolean)dataValue : !Boolean.parseBoolean((String)dataValue);
					break;
				case "BOOLEAN_TO_BINARY" :
					boolean value = (dataValue instanceof Boolean) ? (boolean)dataValue : Boolean.parseBoolean((String)dataValue);
					// Maps true to Integer 1 and false to Integer 0, so "true" becomes 1.
					data = value ? 1 : 0;
					break;
				case "STRING_TO_JSON" :
					data = new JSONObject(dataValue.toString());
					break;
				case "STRING_TO_JSON_ARRAY" :
					data = new JSONArray(dataValue.toString());
					break;
				case "JSON_ARRAY_TO_STRING" :
					// Joins the elements with commas and no trailing separator: ["a",1,true] gives
					// "a,1,true", and an empty array gives "".
					JSONArray array = new JSONArray(dataValue.toString());
					data = "";
					for (int l = 0; l < array.length(); l++) {
						if(data.equals(JSONObject.NULL)) {
							data = "";
						}
						data = data + array.optString(l,null);
						if(l < array.length()-1) {
							data = data + ",";
						}
					}
					break;
				default:
					// Unknown type names pass the value through unchanged, as JSON_ARRAY does
					// explicitly.
					data = dataValue;
					break;
			}
			return data;
		}
		return null;
	}
	
	/**
	 * To get the given column value for the attributes of an entity, keyed by attribute name.
	 * 
	 * @param appId
	 * @param entityName
	 * @param attributes
	 * @param columnName
	 * @return HashMap
	 */
	public static HashMap<String, Object> getAttributesProperties(Long appId, String entityName, Object[] attributes, String columnName) {
		// Attribute names with no match are absent from the map, and if a name matches several
		// rows, the last row read wins.
		HashMap<String, Object> displayKeys = new HashMap<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFEntity"));
			Criteria attrCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, 0, false);
			attrCrit = attrCrit.and(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, 0));
			attrCrit = attrCrit.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), attributes, 8));
			query.setCriteria(attrCrit);
			// Both joins are needed because APP_ID is on APFAppVsEntity, and attributes link to it
			// by APP_ENTITY_ID rather than to APFEntity directly.
			query.addJoin(new Join("APFEntity", "APFAppVsEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
			query.addJoin(new Join("APFAppVsEntity", "APFAttributes", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2));
			query.addSelectColumn(Column.getColumn("APFAttributes", "*"));
			DataObject queryDO = CommonUtil.getPersistence().get(query);
			Iterator<Row> attrRows = queryDO.getRows("APFAttributes");
			while (attrRows.hasNext()) {
				Row attrRow = attrRows.next();
				// columnName picks which APFAttributes column becomes the value, so one query
				// serves any property.
				displayKeys.put((String)attrRow.get("ATTRIBUTE_NAME"), attrRow.get(columnName));
			}
		} catch (Exception e) {
			// Any failure is logged and whatever was collected so far is returned, so callers get
			// an empty or partial map instead of an exception.
			LOGGER.log(Level.SEVERE, "Error occurred while getting the display keys for the attributes :: " + e.getMessage(), e);
		}
		return displayKeys;
	}
}
