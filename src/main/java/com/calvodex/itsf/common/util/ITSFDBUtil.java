/*
 * Thin wrappers over the persistence layer for deleting, inserting, updating and reading rows,
 * plus distinct-value queries and bulk column updates. Most wrappers pass an optional boolean
 * varargs flag unchanged to PersistenceHandler.getPersistence. Some log and swallow failures,
 * reporting false or null; others let DataAccessException reach the caller. All three
 * updateColumnValue overloads lead into the Join-array form.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;

import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ITSFDBUtil {
	
	
	private static final Logger LOGGER = Logger.getLogger(ITSFDBUtil.class.getName());

	/**
	 * Deletes every row matching criteria; logs and returns false on any failure.
	 */
	public static boolean deleteExistingRows(String tableName, Criteria criteria) {
		try {
			PersistenceHandler.getPersistence().delete(criteria);
			return true;
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while performing deleteExistingRows operation", exp);
			return false;
		}
	}
	
	public static boolean updateDataObject(DataObject dobJ, boolean... flag) {
		try {
			PersistenceHandler.getPersistence(flag).update(dobJ);
			return true;
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while performing updateDataObject operation", exp);
			return false;
		}
	}
		
	public static void deleteRow(Row row, boolean... flag) {
		try {
			PersistenceHandler.getPersistence(flag).delete(row);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while performing delteRow operation", exp);
		}
	}
	
	/**
	 * Inserts newRow through a fresh DataObject and returns whatever DataObject the update call
	 * gives back; DataAccessException reaches the caller.
	 */
	public static DataObject createNewRowGETDO(Row newRow, boolean... flag) throws DataAccessException {
		DataObject dobJ = PersistenceHandler.getPersistence(flag).constructDataObject();
		dobJ.addRow(newRow);
		return updateAndGetDO(dobJ, flag);
	}
	
	/**
	 * Same insert without a result. A failed update is logged inside updateDataObject, and its
	 * false return is dropped here.
	 */
	public static void createNewRow(Row newRow, boolean... flag) {
		try {
			DataObject dobJ = PersistenceHandler.getPersistence(flag).constructDataObject();
			dobJ.addRow(newRow);
			updateDataObject(dobJ, flag);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while performing createNewRow operation", exp);
		}
	}
	
	public static DataObject updateAndGetDO(DataObject dobJ, boolean... flag) throws DataAccessException {
		return PersistenceHandler.getPersistence(flag).update(dobJ);
	}
	
	/**
	 * Copies columnName from each row of tableName into an array sized to the row count, so three
	 * rows give a Long[3] in iteration order. The column must hold Long values for the cast to
	 * succeed. No rows yields a zero-length array, never null.
	 */
	public static Long[] collectIDListfromDO(DataObject dObj, String tableName, String columnName) throws DataAccessException {
		Long[] idList = null;
		if (dObj.size(tableName) > 0) {
			idList = new Long[dObj.size(tableName)];
			Iterator<?> itr = dObj.getRows(tableName);
			int index = 0;
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				idList[index] = (Long) row.get(columnName);
				index++;
			}
		} else {
			idList = new Long[0];
		}
		return idList;
	}
	
	public static JSONArray getDistinctValuesAsJSONArray(String table, String column, boolean isAscending) {
		return getDistinctValuesAsJSONArray(table, column, isAscending, null);
	}
	
	/**
	 * Runs a distinct, sorted select on one column over a connection that is released in finally.
	 * On failure only the message is logged, and any values read so far are returned.
	 */
	public static JSONArray getDistinctValuesAsJSONArray(String table, String column, boolean isAscending, Criteria criteria) {
		JSONArray types = new JSONArray();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, column).distinct());
		sq.addSortColumn(new SortColumn(table, column, isAscending));
		sq.setCriteria(criteria);
		Connection conn      = null;
		DataSet typeDataSet  = null;
		try {
			conn = DBUtilHandler.getRelationalAPI().getConnection();
			typeDataSet = DBUtilHandler.executeQuery(sq, conn);
			while (typeDataSet.next()) {
				// Index 1 is the single selected column, the distinct value.
				types.put(typeDataSet.getValue(1));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at getDistinctValuesAsJSONArray: ", e.getMessage());
		} finally {
			DBUtil.safeClose(null, typeDataSet, null, null, conn);
		}
		return types;
	}

	/**
	 * Returns null if the query fails.
	 */
	public static DataObject getDataObject(String tableName)  {
		DataObject dO = null;
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"*"));
			dO = PersistenceHandler.getPersistence().get(selectQuery);
		} catch(Exception dae) {
			LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
		}
		return dO;
	}

	/**
	 * Pairs columnNames[i] with columnValues[i] and ANDs every equality. For example,
	 * {"NAME","TYPE"} with {"a","b"} looks for NAME = 'a' AND TYPE = 'b'. columnNames needs at
	 * least one element, and columnValues needs at least as many. Returns false when nothing
	 * matches or the lookup throws DataAccessException.
	 */
	public static boolean isValuePresent(String table, String[] columnNames, String[] columnValues) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(table, columnNames[0]), columnValues[0], QueryConstants.EQUAL);
			for(int i = 1; i< columnNames.length; i++) {
				criteria = criteria.and(new Criteria(Column.getColumn(table, columnNames[i]), columnValues[i], QueryConstants.EQUAL));
			}
			DataObject obj = DBHandler.getPersistenceObject(new boolean[]{}).get(table, criteria);
			return !obj.isEmpty();
		} catch (DataAccessException ex) {
			LOGGER.log(Level.SEVERE, "Exception while performing isValuePresent operation", ex);
		}
		return false;
	}
	
	public static void updateColumnValue(String tableName, String[] columnName, Object[] columnValue, Criteria criteria) throws DataAccessException {
		updateColumnValue(tableName, columnName, columnValue, criteria, new Join[]{});
	}
	
	public static void updateColumnValue(String tableName, String[] columnName, Object[] columnValue, Criteria criteria, Join join) throws DataAccessException {
		updateColumnValue(tableName, columnName, columnValue, criteria, new Join[]{join});
	}

	/**
	 * Issues one UPDATE on rows matching criteria, adding the joins first. If every value is null,
	 * no columns are set and no query runs.
	 */
	public static void updateColumnValue(String tableName, String[] columnName, Object[] columnValue, Criteria criteria, Join[] joins) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		updateQuery.setCriteria(criteria);
		if(joins.length>0) {
			for(Join join:joins) {
				updateQuery.addJoin(join);
			}
		}
		// null values are skipped so those columns stay unchanged
		for(int i = 0; i< columnName.length; i++) {
			if(columnValue[i] != null) { 
				updateQuery.setUpdateColumn(columnName[i], columnValue[i]);
			}
		}
		if(updateQuery.getUpdateColumns().size()>0) {
			DBHandler.getPersistenceObject(new boolean[]{}).update(updateQuery);
		}
	}
	
}
