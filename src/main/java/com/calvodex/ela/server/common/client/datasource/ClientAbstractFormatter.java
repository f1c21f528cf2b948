package com.calvodex.ela.server.common.client.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.structure.ClientTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.server.common.data.conversion.DataConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for formatters that read a table's client column definition and turn raw rows into JSON. T
 * is the column type; subclasses decide how columns are built, matched, keyed and transformed.
 */
public abstract class ClientAbstractFormatter<T> {
	
	private final static Logger LOGGER = Logger.getLogger(ClientAbstractFormatter.class.getName());
	
	/**
	 * Get column list defined for the specific table by client.
	 * 
	 * @param tableIdentifier
	 * @return
	 */
	public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		// Only the non-pseudo columns, including dependent columns added for transformers.
		return getAllColumns(tableIdentifier).get("original_columns");
	}

	/**
	 * Get all columns defined for the specific table by client. Here original columns + pseudo columns
	 * 
	 * @param tableIdentifier
	 * @return
	 */
	public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		return getAllColumns(tableIdentifier, null);
	}

	/**
	 * Get a list of fields as per requested, restricted to the allowed list.
	 *  
	 * @param tableIdentifier
	 * @param allowdList
	 * @return
	 */
	public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowdList) throws BaseStatusCode {
		return getAllColumns(tableIdentifier, allowdList).get("original_columns");
	}

	/**
	 * Get all field as per requested. This method is collecting all requested field and it's dependend fields 
	 *  
	 * @param tableIdentifier
	 * @param allowedList
	 * @return
	 */
	public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode {
		// The public entry points never pass a skip list.
		return getColumnListMap(tableIdentifier, null, allowedList);
	}

	/**
	 * @param tableIdentifier
	 * @param skipList
	 * @param allowedList
	 * @return
	 */
	private Map<String, ArrayList<T>> getColumnListMap(TableUniqueIdentifier tableIdentifier, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode {
		JSONArray structure = ClientTableStructure.getColumnDefinition(tableIdentifier);
		return collectColumnBasedOnCriteria(structure, skipList, allowedList);
	}

	/**
	 * Collect the original and pseudo columns from the column definition, applying the skip and allowed lists.
	 * 
	 * @param columnDefinition
	 * @param skipList
	 * @param allowdList
	 * @return
	 */
	protected Map<String, ArrayList<T>> collectColumnBasedOnCriteria(JSONArray columnDefinition, ArrayList<T> skipList, ArrayList<T> allowdList) throws BaseStatusCode {
		Map<String, ArrayList<T>> columnDetailsMap = new HashMap<String, ArrayList<T>>();
		ArrayList<T> orgColumnList = new ArrayList<T>();
		ArrayList<T> psedoColumns = new ArrayList<T>();

		for (int index = 0; index < columnDefinition.length(); index++) {
			try {
				JSONObject singleObject = columnDefinition.getJSONObject(index);
				// A missing or null IS_PSEUDO counts as a normal column.
				boolean isPseudoColumn = !singleObject.isNull("IS_PSEUDO") && singleObject.getBoolean("IS_PSEUDO");
				if (isValidColumn(singleObject)) {
					T column = getNewColumn(singleObject);
					if(verifySkipListAndAllowedList(column, skipList, allowdList)){
						Long transformID = singleObject.isNull("TRANSFORM_ID") ? null : singleObject.getLong("TRANSFORM_ID");
						// Dependent columns are added before the column itself, so they precede it
						// in the original list. This holds for pseudo columns too.
						if(transformID != null && checkAndAddtransformerCache(column,transformID)){
							fillDependentColumns(transformID,orgColumnList);
						}
						if(isPseudoColumn){
							psedoColumns.add(column);
						}else if(!orgColumnList.contains(column)){
							orgColumnList.add(column);
						}
					}
				}
			} catch (JSONException e) {
				// A malformed entry is skipped and the remaining entries are still read.
				e.printStackTrace();
			}
		}
		// Both keys are always present, possibly with empty lists.
		columnDetailsMap.put("original_columns", orgColumnList);
		columnDetailsMap.put("pseudo_columns", psedoColumns);
		return columnDetailsMap;
	}

	/**
	 * Transform the requested table data to human understandable format.
	 * 
	 * @param table
	 * @param locale
	 * @param timeZone
	 * @param dateFormat
	 * @param requestJson
	 * @return
	 */
	public JSONArray getTransformedData(LinkedList<HashMap<T, Object>> table, Locale locale, TimeZone timeZone, String dateFormat, JSONObject requestJson) throws JSONException {
		JSONArray resultJsonArray = new JSONArray();
		// The input row order is kept in the array.
		for (HashMap<T, Object> singleRowHashMap : table) {
			JSONObject rowJsonObject = transform(locale, timeZone, singleRowHashMap, dateFormat, requestJson);
			resultJsonArray.put(rowJsonObject);
		}
		return resultJsonArray;
	}

	/**
	 * Transform the requested table data with dummy values to human understandable format.
	 * 
	 * @param table
	 * @param dummy
	 * @param locale
	 * @param timeZone
	 * @param dateFormat
	 * @param requestJson
	 * @return
	 */
	public JSONArray getTransformedDataWithDummyValue(LinkedList<HashMap<T, Object>> table, List<T> dummy, Locale locale, TimeZone timeZone, String dateFormat, JSONObject requestJson) throws JSONException {
		JSONArray resultJsonArray = new JSONArray();
		HashMap<T, Object> dummymap = new HashMap<T, Object>();
		
		// Every dummy column maps to null.
		for (T column : dummy) {
			dummymap.put(column, null);
		}
		
		for (HashMap<T, Object> singleRowHashMap : table) {
			// Mutates the caller's row maps and overwrites any value already held under a dummy
			// column key.
			singleRowHashMap.putAll(dummymap);
			JSONObject rowJsonObject = transform(locale, timeZone, singleRowHashMap, dateFormat, requestJson);
			resultJsonArray.put(rowJsonObject);
		}
		return resultJsonArray;
	}

	private JSONObject transform(Locale locale, TimeZone timeZone, HashMap<T, Object> rowHashMap, String dateFormat, JSONObject requestJson) throws JSONException{
		JSONObject rowJsonObject = new JSONObject();
		Map<Object, Object> additionalArgs = new HashMap<Object, Object>();
		
		// Converters read these keys from additionalArgs; the same map is shared by every column
		// of the row.
		additionalArgs.put("clienttimezone", timeZone);
		additionalArgs.put("conversionLocale", locale);
		additionalArgs.put("dateFormat", dateFormat);
		additionalArgs.put("clientRequest", requestJson);
		
		// Columns are visited in HashMap order. If two columns yield the same key name, the one
		// visited last wins.
		for (T key : rowHashMap.keySet()) {
			String jsonKey = getCustomResultKeyName(key);
			DataConverter<T, Object> convertr = getTransformer(key);
			if (convertr != null) {
				try {
					rowJsonObject.put(jsonKey, convertr.transform(rowHashMap.get(key), rowHashMap, additionalArgs));
				} catch (Exception exp) {
					rowJsonObject.put(jsonKey, rowHashMap.get(key));
					LOGGER.fine("Exception in data conversion : " + exp.getMessage());
				}
			} else {
				// With org.json, putting a null value removes the key, so columns without a value
				// are left out of the row.
				rowJsonObject.put(jsonKey, rowHashMap.get(key));
			}
		}
		return rowJsonObject;
	}

	/**
	 * Retrieve transformer used to convert raw data into human understandable format.
	 * 
	 * @param data
	 * @return
	 */
	protected abstract DataConverter<T, Object> getTransformer(T data);

	/**
	 * Return JSON key name of actual data(without whole table of data).
	 * 
	 * @param column
	 * @return
	 */
	protected abstract String getCustomResultKeyName(T column);
	
	/**
	 * Collect transformation method ID and method arguments detail and construct the list of column need to be fetched from table
	 * 
	 * @param transformID 
	 * @param columnList
	 */
	protected abstract void fillDependentColumns(Long transformID , ArrayList<T> columnList) throws BaseStatusCode;

	/**
	 * Verify skipList and allowdList, if skipList is available then make sure next value should validate with skipList and allowdList as well.
	 * 
	 * @param column
	 * @param skipList
	 * @param allowdList
	 * @return
	 */
	protected abstract boolean verifySkipListAndAllowedList(T column, ArrayList<T> skipList, ArrayList<T> allowdList);

	/**
	 * Check whether the retrieved column transfromation details available in cache, if not then add it and proceed further
	 * 
	 * @param column
	 * @param transformerID
	 * @return 
	 */
	protected abstract boolean checkAndAddtransformerCache(T column , Long transformerID);

	/**
	 * Create and return new object of column based on JSON format.
	 * 
	 * @param singleObject
	 * @return
	 * @throws JSONException
	 */
	protected abstract T getNewColumn(JSONObject singleObject) throws JSONException;

	/**
	 * Verify whether the column retrieved from JSON definition are valid
	 * 
	 * @param singleObject
	 * @return
	 * @throws JSONException
	 */
	protected abstract boolean isValidColumn(JSONObject singleObject) throws JSONException;
}
