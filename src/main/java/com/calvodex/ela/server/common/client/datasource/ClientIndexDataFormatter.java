/*
 * Supplies the same formatter hooks for index data, where each column is a FieldInfo whose key
 * comes from COLUMNNAME and whose ID comes from CONFIG_ID. The static cache maps field IDs to
 * transformer IDs, and transformers are fetched through FieldBasedTransformer. Skip, allowed and
 * dependency lists are matched by field key alone through isContains, not through
 * FieldInfo.equals, so type and ID play no part there. The result key is the field key itself.
 */
package com.calvodex.ela.server.common.client.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.data.conversion.DataConverter;
import com.calvodex.ela.server.common.data.conversion.FieldBasedTransformer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientIndexDataFormatter extends ClientAbstractFormatter<FieldInfo<String>> {
	
	/**
	 * Keyed by field ID as a Long; the first transformer ID registered for a field is kept.
	 */
	private static final Map<Long,Long> FIELD_TRANSFORMER_CACHE = new ConcurrentHashMap<Long, Long>();
	
	private static ClientIndexDataFormatter instence=null;
	
	private ClientIndexDataFormatter(){}
	
	public static ClientIndexDataFormatter getInstence() {
		if(instence==null){
			instence=new ClientIndexDataFormatter();
		}
		return instence;
	}
	protected DataConverter<FieldInfo<String>, Object> getTransformer(final FieldInfo<String> data) {
		// getNewColumn stores the ID from getLong, so it looks up the same Long keys that
		// checkAndAddtransformerCache writes.
		final Long transformer = FIELD_TRANSFORMER_CACHE.get( ( data.getFieldID() ) );
		if( transformer != null ) {
			try {
				return FieldBasedTransformer.getTransformer(transformer);
				} catch (BaseStatusCode e) {
					LOGGER.fine("Exception in convertion method collection : "+e.getMessage());
				}
		}
		return null;
	}

	protected String getCustomResultKeyName(FieldInfo<String> data) {
		return data.getFieldKey();
	}

	protected boolean checkAndAddtransformerCache(FieldInfo<String> data, Long transformerID) {
		// Fields without an ID are never cached; the ID is turned into a Long through its string
		// form before storing, so an ID whose text is not a number throws NumberFormatException.
		// Returns true in every other case.
		if( data.getFieldID() != null && !FIELD_TRANSFORMER_CACHE.containsKey(data.getFieldID())) {			
			FIELD_TRANSFORMER_CACHE.put( Long.parseLong(String.valueOf(data.getFieldID())), transformerID);
		}
		return true;
	}
	
	protected FieldInfo<String> getNewColumn(JSONObject singleObject) throws JSONException {
		FieldInfo<String> info = new FieldInfo<>();
		info.setFieldKey(singleObject.optString("COLUMNNAME",null));
		// Unlike the optional COLUMNNAME, getLong throws JSONException when CONFIG_ID is missing
		// or not numeric.
		info.setFieldID( singleObject.getLong("CONFIG_ID") );
		return info;
	}

	protected boolean isValidColumn(final JSONObject singleObject) throws JSONException {
		// Valid only when COLUMNNAME is present, not JSON null and non-empty; CONFIG_ID is not
		// checked, so getNewColumn can still fail on a column that passed.
		if( singleObject.isNull("COLUMNNAME") || singleObject.optString("COLUMNNAME", null).isEmpty()) {
			return false;
		}
		return true;
	}

	@Deprecated
	protected void fillDependentColumns(final Long transformId, final ArrayList<FieldInfo<String>> columnList) throws BaseStatusCode {
		
		// Each String argument becomes a FieldInfo holding only a key, and it is added only if no
		// entry in the list has that key.
		final DataConverter<FieldInfo<String>, Object> transformer = FieldBasedTransformer.getTransformer(transformId);
		final Object[] columns = transformer.getArguments();
		
		if(columns != null) {
			for(final Object col : columns) {
				if(col != null && col instanceof String) {
					final FieldInfo<String> fieldInfo = new FieldInfo<String>().setFieldKey((String)col);
					if(!isContains(fieldInfo , columnList)){
						columnList.add(fieldInfo);
					}
				}
			}
		} 
	}
	protected boolean verifySkipListAndAllowedList(FieldInfo<String> column, ArrayList<FieldInfo<String>> skipList, ArrayList<FieldInfo<String>> allowdList) {
		if((skipList !=null && isContains(column,skipList)) ||
			(allowdList != null && !isContains(column,allowdList)) ) {
			return false;
		}
		return true;
	}
	/**
	 * Linear scan comparing keys with equals; the key of the column passed in must be non-null.
	 */
	private boolean isContains(final FieldInfo<String> column , final ArrayList<FieldInfo<String>> list) {
		for(final FieldInfo<String> entry : list) {
			if(column.getFieldKey().equals(entry.getFieldKey())) {
				return true;
			}
		}
		return false;
	}
	private static final Logger LOGGER = Logger.getLogger(ClientIndexDataFormatter.class.getName());
}
