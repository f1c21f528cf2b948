/*
 * Builds the JSON description of a configured table from its ElaEmberTableDetails row and its
 * ElaEmberColumnConfigurations rows, fetched together by one joined query. retrieveStructure runs
 * that query once and hands the same DataObject to processDataObject, getColumnDefinition and
 * getAllColumns. It returns table_properties plus column_properties, which holds COLUMNDEFINITION
 * and CUSTOMCOLUMNS. The protected hooks customizeColumnDefinition and
 * getCustomColumnInsertionIndex return null and 0 here, so no extra columns are spliced in.
 * customizeColumns writes visibility changes back to the configuration table.
 */
package com.calvodex.ela.server.common.client.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTableStructure implements ClientStructureModel {

	/**
	 * BaseStatusCode passes through unchanged, DataAccessException is reported as code 7429 and
	 * JSONException as code 0xFFFF.
	 */
	public JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		try {
			SelectQuery query = getTableStrucutureQuery(tableIdentifier);
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
			JSONObject tableDef = processDataObject(tableIdentifier, dataObject);
			JSONObject tableDetails = new JSONObject();
			tableDetails.put("table_properties", tableDef);
			JSONObject columnDef = new JSONObject();
			JSONArray columndefn = getColumnDefinition(tableIdentifier , dataObject);
			columnDef.put("COLUMNDEFINITION", columndefn);
			JSONArray customColumns  = getAllColumns(tableIdentifier, dataObject) ;
			columnDef.put("CUSTOMCOLUMNS", customColumns);
			tableDetails.put("column_properties", columnDef);
			return tableDetails;
		} catch (BaseStatusCode baseStatusCode) {
			throw baseStatusCode ;
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch (JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(0xFFFF);
		}
	}
	
	/**
	 * Returns the given structure unchanged.
	 */
	public JSONObject handleStructureModifications(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode {
		return structure;
	}
	
	@Override
	public void retrieveTableFilter(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode {
			
	}
	
	protected SelectQuery getTableStrucutureQuery(TableUniqueIdentifier tableIdentifier) throws DataAccessException {
		// Selects every column of the details table with a criterion on TABLEID using the
		// identifier's table id, sorted by configuration INDEX ascending.
		Criteria parent = new Criteria(Column.getColumn("ElaEmberTableDetails", "TABLEID"), tableIdentifier.getTableId(), 0);
		SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ElaEmberTableDetails"));
		tableDetailsQuery.addSelectColumn(Column.getColumn(null,"*"));
		tableDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("ElaEmberColumnConfigurations", "INDEX"),true));
		tableDetailsQuery.setCriteria(parent);
		
		// The two tables are joined on TABLEID on both sides.
		tableDetailsQuery.addJoin(new Join(Table.getTable("ElaEmberTableDetails"), Table.getTable("ElaEmberColumnConfigurations"), 
				new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));
		return tableDetailsQuery;
	}
	
	protected JSONObject processDataObject(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, JSONException{
		// Converts the details row held in the DataObject to JSON.
		return JSONUtil.rowToJSON(dobj.getRow("ElaEmberTableDetails"));
	}
	
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode{ 
		JSONArray columnDefinitionArray = new JSONArray();
		// Criterion over the VISIBLE and FIXED display types.
		Criteria child = new Criteria(Column.getColumn("ElaEmberColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[]{"VISIBLE","FIXED"}, 8);
		Iterator<?> rowIterator = dobj.getRows("ElaEmberColumnConfigurations", child);
		Boolean isInserted = false ;
		while(rowIterator.hasNext())
		{
			Row row = (Row)rowIterator.next();
			Float index = (Float) row.get( "INDEX" );
			// Hook columns are inserted once, just before the first row whose INDEX reaches the
			// insertion index; with insertion index 3 and rows indexed 1, 2 and 4, the order is 1,
			// 2, extras, 4. INDEX must be non-null, because it is unboxed for the comparison.
			if( (!isInserted) && ( index >= getCustomColumnInsertionIndex()  ) ) {
				JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
				if(additionalCols != null) {
					for(int i=0; i<additionalCols.length(); i++) {
						columnDefinitionArray.put(additionalCols.getJSONObject(i));
					}
				}
				isInserted = true;
			}
			columnDefinitionArray.put(JSONUtil.rowToJSON(row));
			
		}
		// When no row reached the insertion index or no rows matched, the hook columns are
		// appended at the end.
		if(!isInserted) {
			JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
			if(additionalCols != null) {
				for(int i=0; i<additionalCols.length(); i++) {
					columnDefinitionArray.put(additionalCols.get(i));
				}
			}
		}
		return columnDefinitionArray;
	}
			
	protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException {
		// Criterion over the VISIBLE and HIDDEN display types, combined with an ISINDICATOR
		// criterion on 0.
		Criteria child = new Criteria(Column.getColumn("ElaEmberColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[]{"VISIBLE","HIDDEN"}, 8);
		child = child.and(new Criteria(Column.getColumn("ElaEmberColumnConfigurations", "ISINDICATOR"), 0 , 0) );
		
		
		final Iterator rowIterator = dobj.getRows("ElaEmberColumnConfigurations", child);
		final JSONArray columnDisplayName = new JSONArray();
		while(rowIterator.hasNext())
		{
			final Row row = (Row)rowIterator.next();
			final String colName = (String)row.get("DISPLAY_KEY");  
			final Long colId =  (Long)row.get("CONFIG_ID");
			
			final JSONObject colOBj=new JSONObject();
			// The display name is the bundle string for DISPLAY_KEY in the identifier's locale.
			colOBj.put("DISPLAY_NAME", ProductBundle.getInstance().getString(tableIdentifier.getLocale(), colName));
			colOBj.put("CONFIG_ID",colId);
			columnDisplayName.put(colOBj);
		}
		return columnDisplayName;
	}
	
	/**
	 * Sets COLUMN_DISPLAY_TYPE to VISIBLE or HIDDEN for this table's configuration rows whose
	 * DISPLAY_KEY is among the given columns, in one update; a DataAccessException is reported as
	 * code 7429.
	 */
	public void customizeColumns(final TableUniqueIdentifier identifier, String[] columns, boolean makeVisible) throws BaseStatusCode {
		try {
			final UpdateQuery updateQuery = new UpdateQueryImpl("ElaEmberColumnConfigurations");
			Criteria criteria = new Criteria(Column.getColumn("ElaEmberColumnConfigurations", "TABLE_ID"), identifier.getTableId(), 0);
			criteria = criteria.and(Column.getColumn("ElaEmberColumnConfigurations", "DISPLAY_KEY"),columns,8 );
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE", makeVisible ? "VISIBLE" : "HIDDEN");
			PersistenceDBUtil.getPersistence().update(updateQuery);
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Returns null here.
	 */
	protected JSONArray customizeFullColumnList(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
		return null;
	}
	
	/**
	 * Returning null makes getColumnDefinition add no extra columns.
	 */
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
		return null;
	}

	/**
	 * With 0, the first row whose INDEX is non-negative triggers the insertion.
	 */
	protected Float getCustomColumnInsertionIndex() {
		return 0f;
	}
}
