/*
 * Supplies the Column-based hooks of ClientAbstractFormatter for database data. It builds a Column
 * from a JSON column description's COLUMN_TABLENAME and COLUMNNAME, checks the description, and
 * records which transformer ID belongs to each Column in a static map shared by every caller.
 * Transformers are later fetched from that map through RowDataTransformer, and the Column
 * arguments a transformer declares can be added to a column list as dependencies. Result keys join
 * table alias and column name, and the skip and allowed lists filter by Column equality.
 */
package com.calvodex.ela.server.common.client.datasource;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.data.conversion.DataConverter;
import com.calvodex.ela.server.common.data.conversion.RowDataTransformer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDBDataFormatter extends ClientAbstractFormatter<Column> {

	/**
	 * Static, so every use of the formatter sees the same mappings; the first transformer ID
	 * registered for a Column is kept and later ones are ignored.
	 */
	private static final Map<Column,Long> COLUMN_TRANSFORMER_CACHE = new ConcurrentHashMap<Column, Long>();
	
	private static ClientDBDataFormatter instence=null;
	
	private ClientDBDataFormatter(){}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ClientDBDataFormatter getInstence() {
		if(instence==null){
			instence=new ClientDBDataFormatter();
		}
		return instence;
	}
	
	/**
	 * Stores the ID only when the Column has no entry yet; returns true either way.
	 */
	protected boolean checkAndAddtransformerCache(final Column data, final Long transformerID) {
		if(!COLUMN_TRANSFORMER_CACHE.containsKey(data)) {			
			COLUMN_TRANSFORMER_CACHE.put(data, transformerID);
		}
	return true;
	}

	protected Column getNewColumn(JSONObject singleObject) throws JSONException {
		// The null defaults leave a missing table or column name as null rather than an empty
		// string.
		return Column.getColumn(singleObject.optString("COLUMN_TABLENAME",null), singleObject.optString("COLUMNNAME",null));
	}

	protected boolean isValidColumn(final JSONObject singleObject) throws JSONException {
		// Passes only when COLUMN_TABLENAME is present, not JSON null and non-empty; COLUMNNAME is
		// not checked here.
		if( singleObject.isNull("COLUMN_TABLENAME") || singleObject.optString("COLUMN_TABLENAME", null).isEmpty()) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Appends each non-null Column argument of the transformer that the list does not already
	 * contain, using Column equality; other argument types are skipped and a failed transformer
	 * lookup propagates as BaseStatusCode.
	 */
	protected void fillDependentColumns( final Long transformId , final ArrayList<Column> columnList) throws BaseStatusCode {
		
		final DataConverter<Column, Object> transformer = RowDataTransformer.getTransformer(transformId);
		final Object[] columns = transformer.getArguments();
		
		if(columns != null) {
			for(final Object col : columns) {
				if(col != null && col instanceof Column) {
					Column depdntCol = (Column)col;
					if(!columnList.contains(depdntCol)){
						columnList.add(depdntCol);
					}
				}
			}
		} 
	}

	protected DataConverter<Column, Object> getTransformer(final Column data) {
		final Long transformer = COLUMN_TRANSFORMER_CACHE.get(data) ;
		// Returns null when no ID is cached, or when the lookup throws, which is only logged at
		// fine level.
		if( transformer != null) {
			try {
			return RowDataTransformer.getTransformer(transformer);
			} catch (BaseStatusCode e) {
				LOGGER.fine("Exception in convertion method collection : "+e.getMessage());
			}
		}
		return null;
	}

	protected String getCustomResultKeyName(Column key) {
			// For example, alias Event and column TIME give Event_TIME.
			return key.getTableAlias()+"_"+key.getColumnName();
	}
	
	protected boolean verifySkipListAndAllowedList(Column column, ArrayList<Column> skipList, ArrayList<Column> allowdList) {
		// Rejects a column found in the skip list, or missing from a non-null allowed list; a null
		// list imposes no restriction.
		if((skipList !=null && skipList.contains(column)) ||
			(allowdList != null && !allowdList.contains(column)) ) {
			return false;
		}
		return true;
	}
	
	private static final Logger LOGGER = Logger.getLogger(ClientDBDataFormatter.class.getName());
}
