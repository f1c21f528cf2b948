/*
 * Loads every row of the ADSSPOperations table once, when the singleton is first created, and
 * answers action lookups by filtering that in-memory DataObject instead of querying again.
 * getInstance builds the instance with double-checked locking. The three lookups then share
 * operationsDO and copy the requested columns of matching rows into JSON. If the load fails,
 * operationsDO stays null, so each lookup logs the exception and returns an empty result.
 */
package com.calvodex.adssp.server.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to list the child actions and parent actions from db.
 */
public class ActionHandler{
	
	private static final Logger LOGGER = Logger.getLogger(ActionHandler.class.getName());
	
	/**
	 * volatile is required so another thread never sees a partly built instance through the
	 * unsynchronized first null check.
	 */
	private static volatile ActionHandler instance = null;
	 
	/**
	 * Assigned only in the constructor, so rows changed after the first getInstance call are not
	 * seen by these lookups.
	 */
	private DataObject operationsDO;
	
	public static final String OPERATIONS_TABLE_NAME = "ADSSPOperations";  
	public static final String ACTION_ID = "ACTION_ID"; 
	public static final String ACTION_NAME = "ACTION_NAME"; 
	public static final String PARENT_ACTION_ID = "PARENT_ACTION_ID";
	
	
	/**
	 * To avoid object creation other than by getInstance().
	 */
	private ActionHandler(){
		try {
			operationsDO = DBUtil.getDataObject(OPERATIONS_TABLE_NAME, (Criteria) null,PersistenceFactory.SSPPersistenceBean.Cached);
		} catch (Exception e) {
			  LOGGER.log(Level.SEVERE,"Exception in ActionHandler"+e.getMessage(),e);
		}
	}
	
	public static ActionHandler getInstance(){	        
		if(instance == null){
            synchronized (ActionHandler.class){
                if(instance == null){
                	instance = new ActionHandler();
                }
            }
        }
        return instance;
	}
	
	/**
	 * This method is used to get the child actions of the given action,
	 * with the values of the requested columns.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getChildAction(Long actionId, String[] columnNames){
		  JSONArray childActions = new JSONArray();
		  try{
				// Matches rows whose PARENT_ACTION_ID equals actionId, that is the direct
				// children; no match gives an empty array.
				Criteria childCriteria = new Criteria(Column.getColumn(OPERATIONS_TABLE_NAME, PARENT_ACTION_ID), actionId, QueryConstants.EQUAL);
				Iterator rows = operationsDO.getRows(OPERATIONS_TABLE_NAME, childCriteria);
				while(rows.hasNext()){
					 JSONObject actionObject = new JSONObject();
					 Row actionRow = (Row)rows.next();	 
					 // Keys follow columnNames, so each caller chooses which fields the returned
					 // objects carry.
					 for(String columnName:columnNames){
						 Object actionColumnValue = actionRow.get(columnName);
						 actionObject.put(columnName, actionColumnValue);
					 }
				     childActions.put(actionObject);
				}
				LOGGER.log(Level.FINE, "CHILD ACTION"+columnNames+"::"+childActions);
		 }catch(Exception e){
			 LOGGER.log(Level.SEVERE,"Exception in getChildAction"+e.getMessage(),e);
		 }   
		 // Returns whatever was collected before any failure, so callers always get an array
		 // rather than null.
		 return childActions;
	  }	
	  
	/**
	 * This method is used to get the action with the given id from ADSSPOPERATIONS table
	 * when it has a parent action.
	 */
	@SuppressWarnings("rawtypes")
	public JSONArray getParentAction(Long actionId, String[] columnNames){
		JSONArray parentActions = new JSONArray();
		try{
			Criteria parentCriteria = new Criteria(Column.getColumn(OPERATIONS_TABLE_NAME, ACTION_ID), actionId, QueryConstants.EQUAL);
			// Because PARENT_ACTION_ID must be non-null, the action's own row is returned only
			// when it has a parent; a top-level action gives an empty array. The parent's row
			// itself is not fetched.
			parentCriteria = parentCriteria.and(new Criteria(Column.getColumn(OPERATIONS_TABLE_NAME, PARENT_ACTION_ID), null, QueryConstants.NOT_EQUAL));
			Iterator rows = operationsDO.getRows(OPERATIONS_TABLE_NAME, parentCriteria);
			while(rows.hasNext()){
				JSONObject actionObject = new JSONObject();
				Row actionRow = (Row) rows.next();
				for(String columnName : columnNames) {
					Object actionColumnFromRow = actionRow.get(columnName);
					actionObject.put(columnName, actionColumnFromRow);
				}
				parentActions.put(actionObject);
			}
			LOGGER.log(Level.FINE, "PARENT ACTION"+columnNames+"::"+parentActions);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception in getParentAction"+e.getMessage(),e);
		}
		return parentActions;
	}
	
	/**
	 * This method is used to get the column values from ADSSPOPERATIONS table. 
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject getActionNameDetails(Object keyValue, String keyColumn, String[] columnNames){
		JSONObject actionObject = new JSONObject();
		try{
			// keyColumn chooses which column is matched, e.g. ACTION_NAME with a name to look up
			// that action's ACTION_ID.
			Criteria criteria = new Criteria(Column.getColumn(OPERATIONS_TABLE_NAME, keyColumn), keyValue, QueryConstants.EQUAL);
			Iterator rows = operationsDO.getRows(OPERATIONS_TABLE_NAME, criteria);
			while(rows.hasNext()){
				Row actionRow = (Row)rows.next();
				// All matching rows write into the same object, so with several matches the last
				// row's values replace earlier ones.
				for(String columnName:columnNames){
					Object actionColumnFromRow = actionRow.get(columnName);
					actionObject.put(columnName, actionColumnFromRow);
				}
			}
			LOGGER.log(Level.FINE, "ACTION KEY_COLUMN::"+keyColumn+"KEY_VALUE::"+keyValue+"COLUMN_NAMES::"+columnNames+"::ACTION_OBJECT::"+actionObject);
		}catch(Exception e){
			 LOGGER.log(Level.SEVERE,"Exception in getActionNameDetails"+e.getMessage(),e);
		 }   
		return actionObject;
	}
  	
	
}
