/*
 * Helpers for reading and writing discovery rows through the persistence layer. They cover paged,
 * key-sorted reads of a table, either alone or joined to an object table, and lookups that map an
 * integer object type to its key columns and its table. Other helpers read the first value of each
 * list-valued property. The key list from getPKList is what getTableDO uses for sorting and
 * joining, so both are called with the same object type. flushDO writes a batch and returns an
 * empty one.
 */
package com.calvodex.itsf.common.discovery.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryChangesUtil {

	/**
	 * Number of rows each getTableDO call fetches.
	 */
	public static final int RANGE_BATCH_SIZE = 50;
	
	private static final Logger LOGGER = Logger.getLogger(DiscoveryChangesUtil.class.getName());
	
	/**
	 * Fetches up to RANGE_BATCH_SIZE rows from start, sorted ascending on each key column in list
	 * order, so successive start values page through a stable order. A null criteria reads the
	 * whole table.
	 */
	public static  DataObject getTableDO(String temptable, int start, ArrayList<String> pkey, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(temptable));
        query.addSelectColumn(Column.getColumn(temptable, "*"));
        query.setRange(new Range(start, RANGE_BATCH_SIZE));
        for(String columnName : pkey) {
        	query.addSortColumn(new SortColumn(Column.getColumn(temptable, columnName), true));
        }
        if(criteria != null) {
        	query.setCriteria(criteria);
        }
        return PersistenceHandler.getPersistence().get(query);
    }

	/**
	 * Joins the temp table to objTable on the same-named key columns in both tables and returns
	 * every column of both. It pages and sorts like the other overload, with no filter.
	 */
	public static  DataObject getTableDO(String temptable, String objTable, int start, ArrayList<String> pkey) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(temptable));
        query.addSelectColumn(Column.getColumn(temptable, "*"));
        query.addSelectColumn(Column.getColumn(objTable, "*"));
        query.addJoin(new Join(temptable, objTable, pkey.toArray(new String[pkey.size()]), pkey.toArray(new String[pkey.size()]) , 1));
        query.setRange(new Range(start, RANGE_BATCH_SIZE));
        for(String columnName : pkey) {
        	query.addSortColumn(new SortColumn(Column.getColumn(temptable, columnName), true));
        	query.addSortColumn(new SortColumn(Column.getColumn(objTable, columnName), true));
        }
        return PersistenceHandler.getPersistence().get(query);
    }

	/**
	 * Codes 101, 5, 7, 3 and 102 are keyed by OBJECT_GUID and DOMAIN_ID, and codes 11 and 9 by
	 * NAME and WORKGROUP_ID. Any other code yields an empty list, which gives getTableDO no sort
	 * order.
	 */
	public static ArrayList<String> getPKList(int objectType) {
		ArrayList<String> PKList = new ArrayList<>();
		switch(objectType){
		case 101:
		case 5:
		case 7:
		case 3:
		case 102:
			PKList.add("OBJECT_GUID");
			PKList.add("DOMAIN_ID");
			break;
		case 11:
		case 9:
			PKList.add("NAME");
			PKList.add("WORKGROUP_ID");
		}
		return PKList;
	}

	/**
	 * Codes 5 and 7 share one table, and an unlisted code returns null.
	 */
	public static String getTableForObjectType(int objectType) {
		switch(objectType) {
		case 101:
			return "ELADomainUserDetails";
		case 102:
			return "ELADomainGroupDetails";
		case 5:
		case 7:
			return "ELAOuContainerGeneralDetails";
		case 3:
			return "ELADomainComputerDetails";
		case 11:
			return "ELAWorkgroupConfiguration";
		case 9:
			return "ELAWorkgroupComputerDetails";
		}
		return null;
	}

	/**
	 * Property values are lists, so this returns the first element, or null when the name is
	 * absent or its list is empty.
	 */
	public static Object getSingleValue(Properties properties, String propertyName) {
		ArrayList value =  (ArrayList) properties.get(propertyName);
		if(value != null && value.size() > 0) {
			return value.get(0);
		}
		return null;
	}
		
	/**
	 * Keys whose value comes back null get no entry, since org.json drops a key that is put with
	 * null.
	 */
	public static JSONObject getJSON(Properties prop) throws JSONException {
		JSONObject obj = new JSONObject();
		for(Object key : prop.keySet()){
			obj.put(key.toString(), getSingleValue(prop,key.toString()));
		}
		return obj;
	}
	
	/**
	 * Once any opening brace is present, every brace is stripped, so "{1a-2b}" becomes "1a-2b".
	 * Values without "{" are returned unchanged.
	 */
	public static Object getGuid(Properties properties, String propertyName) {
		Object obj = getSingleValue(properties, propertyName);
		if(obj != null) {
			if(((String) obj).contains("{")){
				obj = ((String)obj).replaceAll("[{}]", "");
			}
			return obj;
		}
		
		return null;
	}
	
	/**
	 * A failed update is logged and not rethrown. A new empty WritableDataObject is returned
	 * either way, so the caller always gets a fresh batch to fill.
	 */
	public static DataObject flushDO(DataObject dataObject) {
		try{
			LOGGER.finer("Entered into flushDO with dataObject:" + dataObject );
			PersistenceHandler.getPersistence().update(dataObject);
		}
		catch (DataAccessException  e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
		return new WritableDataObject();
	}
	
}
