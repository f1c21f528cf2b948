/*
 * Formatter, created once as a singleton, that turns JSON column definitions into FieldInfo
 * objects and picks the value converter for each field. getNewColumn and isValidColumn read
 * COLUMNNAME and CONFIG_ID; checkAndAddtransformerCache records one transformer id per CONFIG_ID
 * in a static cache, and getTransformer later turns that id back into a converter. The result key
 * of each column is its field key. The skip list, the allowed list and handleInsert all match
 * columns by field key.
 */
package com.calvodex.ela.server.common.client.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ela.server.common.data.conversion.ADSFieldBasedTransformer;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Formatting data fetched from Lucene Index to human understandable
 *         format.
 * 
 */
public class ADSClientIndexDataFormatter extends com.calvodex.ads.fw.common.table.datasource.ClientAbstractFormatter<FieldInfo<String>> {

	/**
	 * Maps a field's CONFIG_ID to its transformer id. The first id recorded for a field is kept
	 * and later ones are ignored.
	 */
	private static final ADSCache<Long, Long> FIELD_TRANSFORMER_CACHE = new ADSCache();
	
	private final static Logger LOGGER = Logger.getLogger(ADSClientIndexDataFormatter.class.getName());
	
	private static ADSClientIndexDataFormatter instence = null;

	private ADSClientIndexDataFormatter() {
	}

	/**
	 * Instance method to get object of this class.
	 * 
	 * @return
	 */
	public static ADSClientIndexDataFormatter getInstence() {
		// Created on first call; every later call returns the same instance.
		if (instence == null) {
			instence = new ADSClientIndexDataFormatter();
		}
		return instence;
	}

	@Override
	protected DataConverter<FieldInfo<String>, Object> getTransformer(FieldInfo<String> data, String uniqueID) {
		// Fields built from a key alone, such as those added by fillDependentColumns, have no id,
		// so they get no converter.
		if (data.getFieldID() == null) {
			return null;
		}
		
		Long transformer = FIELD_TRANSFORMER_CACHE.get((Long) data.getFieldID());
		if (transformer != null) {
			try {
				return ADSFieldBasedTransformer.getTransformer(transformer);
			} catch (BaseStatusCode e) {
				// A failed lookup is logged at FINE and the method returns null.
				LOGGER.fine("Exception in convertion method collection : " + e.getMessage());
			}
		}
		return null;
	}
	
	@Override
	protected String getCustomResultKeyName(FieldInfo<String> data) {
		return data.getFieldKey();
	}

	@Override
	protected boolean checkAndAddtransformerCache(String uniqueID,FieldInfo<String> data, Long transformerID) {
		// Always returns true, whether or not the id was stored.
		if(data.getFieldID()!=null && !FIELD_TRANSFORMER_CACHE.containsKey((Long) data.getFieldID())){
			FIELD_TRANSFORMER_CACHE.put((Long) data.getFieldID(),transformerID);
		}
		return true;
	}

	@Override
	protected FieldInfo<String> getNewColumn(JSONObject singleObject) throws JSONException {
		FieldInfo<String> info = new FieldInfo<String>();
		info.setFieldKey(singleObject.optString("COLUMNNAME", null));
		// getLong throws JSONException if CONFIG_ID is missing or not numeric; a missing
		// COLUMNNAME leaves the key null.
		info.setFieldID(singleObject.getLong("CONFIG_ID"));
		return info;
	}

	protected boolean isValidColumn(JSONObject singleObject) throws JSONException {	
		// A column is valid only when COLUMNNAME is present and not an empty string.
		if(! singleObject.isNull("COLUMNNAME") && !singleObject.optString("COLUMNNAME", null).isEmpty()){
			return true;
		}
		return false;
	}

	@Deprecated
	protected void fillDependentColumns(Long transformID, ArrayList<FieldInfo<String>> columnList) throws BaseStatusCode {
		DataConverter<FieldInfo<String>, Object> transformer = ADSFieldBasedTransformer.getTransformer(transformID);
		Object[] columns = transformer.getArguments();
		if (columns != null) {
			for (Object col : columns) {
				// Each String argument of the transformer is treated as a column key and added
				// once, matched by key against columnList.
				if (col != null && col instanceof String) {
					FieldInfo<String> fieldInfo = new FieldInfo<String>().setFieldKey((String) col);
					if (!isContains(fieldInfo, columnList)) {
						columnList.add(fieldInfo);
					}
				}
			}
		}
	}

	@Override
	protected boolean verifySkipListAndAllowedList(FieldInfo<String> column, ArrayList<FieldInfo<String>> skipList, ArrayList<FieldInfo<String>> allowdList) {
		
		// Example: a column with key A is rejected if A is in the skip list, or if an allowed list
		// is given that lacks A. A null list is ignored.
		if((skipList!=null && isContains(column, skipList)) || (allowdList!=null && !isContains(column, allowdList))){
			return false;
		}
		return true;
	}
	
	private boolean isContains(FieldInfo<String> column,ArrayList<FieldInfo<String>> list){
		for (FieldInfo<String> entry : list) {
			// Compares keys only; the column's key must be non-null.
			if (column.getFieldKey().equals(entry.getFieldKey())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void handleInsert(ArrayList<FieldInfo<String>> orgColumnList, FieldInfo<String> column) {
		ArrayList<String> fieldList = new ArrayList<>();
		orgColumnList.forEach(field -> fieldList.add(field.getFieldKey()));

		// A column with an existing key replaces the old entry, but is appended at the end.
		// Example: with keys [A, B, C], inserting a new B gives [A, C, B].
		if(fieldList.contains(column.fieldKey)){
			int index = fieldList.indexOf(column.fieldKey);
			orgColumnList.remove(index);
			orgColumnList.add(column);
		} else {
			orgColumnList.add(column);
		}
	}
}
