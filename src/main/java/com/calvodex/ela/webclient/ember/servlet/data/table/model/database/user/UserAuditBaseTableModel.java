/*
 * Lists user audit events: the query joins EventLogUserAudit through AuditModulesVsActions to the
 * module and action name tables and selects seven columns. Both the default and the filter
 * criteria bound TIMESTAMP by a start and an end time from the request's DATE object, or the last
 * 24 hours when DATE is absent. The filter also turns each SEARCH_DATA entry with an ID and a
 * non-blank VALUE into a criterion, but only where isSelectedColumn finds the ID among the
 * selected columns. Rows sort on TIMESTAMP with the ascending flag false.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAuditBaseTableModel extends BaseClientDBTableModel {

	@Override
	public SelectQuery getDefaultSelectQuery() {
    	
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EventLogUserAudit"));
		
		// All joins are inner, so an audit row whose module-action mapping lacks a module or
		// action record is left out.
		Join multilingualsystemmessage_join = new Join("EventLogUserAudit","AuditModulesVsActions",new String[] {"AUDIT_MODULE_VS_ACTION_ID"},new String[] {"AUDIT_MODULE_VS_ACTION_ID"},Join.INNER_JOIN);
		Join multilingualaaamessage_join = new Join("AuditModulesVsActions","AuditModules",new String[] {"AUDIT_MODULE_ID"},new String[] {"AUDIT_MODULE_ID"},Join.INNER_JOIN);
		Join multilingualupdatemanager_join = new Join("AuditModulesVsActions","AuditActions",new String[] {"AUDIT_ACTION_ID"},new String[] {"AUDIT_ACTION_ID"},Join.INNER_JOIN);
		
		
		selectQuery.addJoin(multilingualsystemmessage_join);
		selectQuery.addJoin(multilingualaaamessage_join);
		selectQuery.addJoin(multilingualupdatemanager_join);
		
		selectQuery.addSelectColumn(Column.getColumn("EventLogUserAudit", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("EventLogUserAudit", "USERNAME"));
		selectQuery.addSelectColumn(Column.getColumn("EventLogUserAudit", "TIMESTAMP"));
		selectQuery.addSelectColumn(Column.getColumn("AuditModules","AUDIT_MODULE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("EventLogUserAudit", "RESOURCENAME"));
		selectQuery.addSelectColumn(Column.getColumn("AuditActions","AUDIT_ACTION_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("EventLogUserAudit", "STATUS"));
		
		return selectQuery;
    	
    }
	
	@Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		try {
		
			JSONObject date = (JSONObject) requestHandler.getObject("DATE");
			long startTime ,endTime;

			if(date != null && (Long) date.get("startTime") != null) startTime = date.getLong("startTime");
			else startTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
			if(date != null && (Long) date.get("endTime") != null) endTime = date.getLong("endTime");
			else endTime = System.currentTimeMillis();
			// The start and end bounds are ANDed into one criterion on TIMESTAMP; search criteria
			// are ANDed onto it below.
			Criteria crit = new Criteria(Column.getColumn("EventLogUserAudit", "TIMESTAMP"),Long.valueOf(startTime), 4);
			crit = crit.and(new Criteria(Column.getColumn("EventLogUserAudit", "TIMESTAMP"),Long.valueOf(endTime), 6));
			
			if( requestHandler.containsParameter("SEARCH") ) {
				JSONArray searchData = requestHandler.getJSONObject("SEARCH").getJSONArray("SEARCH_DATA");
					for (int i=0; i < searchData.length(); i++) {
					JSONObject search = searchData.getJSONObject(i);
					if ( search.has("ID") && search.has("VALUE") && !search.optString("VALUE", null).trim().equalsIgnoreCase("") ) {
						// Backslashes are doubled, so a typed a\b is passed on as a\\b.
						String VALUE = search.optString("VALUE", null).trim().replace("\\", "\\\\");
						// search ids have the form TABLE_COLUMN
						String TABLE = search.optString("ID", null).substring( 0 , search.optString("ID", null).indexOf('_'));
						// Splits at the first underscore, so AuditModules_AUDIT_MODULE_NAME gives
						// table AuditModules and column AUDIT_MODULE_NAME; an ID with no
						// underscore makes substring throw, and the catch returns null for the
						// whole filter.
						String COLUMN = search.optString("ID", null).substring( search.optString("ID", null).indexOf('_') + 1 );
						// Entries naming any column outside the select list are skipped rather
						// than turned into criteria.
						if ( !isSelectedColumn(TABLE, COLUMN) ) {
							continue;
						}
						crit = crit.and(new Criteria(Column.getColumn(TABLE, COLUMN), (VALUE), 12));
					}
				}
					
			}
			return crit;
		} catch (Exception e) {
			// Any failure, such as malformed DATE or SEARCH data, is printed and null is returned
			// instead of the time window.
			e.printStackTrace();
		}
		return null;
    }

	/**
	 * Rebuilds the default query on each call and compares the table alias and column name
	 * exactly, case-sensitive, against each of its select columns.
	 */
	private boolean isSelectedColumn(String table, String column) {
		for (Object selected : getDefaultSelectQuery().getSelectColumns()) {
			Column selectedColumn = (Column) selected;
			if (table.equals(selectedColumn.getTableAlias()) && column.equals(selectedColumn.getColumnName())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		try {
		// Builds the same time window as getFilterCriteria, without the search criteria.
		JSONObject date = (JSONObject) requestHandler.getObject("DATE");
		long startTime ,endTime;

		if(date != null && Long.valueOf(date.getLong("startTime")) != null) startTime = date.getLong("startTime");
		else startTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
		if(date != null && Long.valueOf(date.getLong("endTime")) != null) endTime = date.getLong("endTime");
		else endTime = System.currentTimeMillis();
		Criteria crit = new Criteria(Column.getColumn("EventLogUserAudit", "TIMESTAMP"),Long.valueOf(startTime), 4);
		crit = crit.and(new Criteria(Column.getColumn("EventLogUserAudit", "TIMESTAMP"),Long.valueOf(endTime), 6));
		return crit;
		
		}catch(Exception exp) {
			exp.printStackTrace();
			return null;
		}
			
	}

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		return new SortColumn(Column.getColumn("EventLogUserAudit", "TIMESTAMP"),false);
	}
}
