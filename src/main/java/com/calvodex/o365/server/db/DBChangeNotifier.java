/*
 * Declares a contract for reporting row additions, row updates and column value changes on tables,
 * each returning a boolean, plus three boolean queries matching those change kinds.
 */
package com.calvodex.o365.server.db;

public interface DBChangeNotifier {
	
	boolean rowAdd(String tableName, Object row);
	boolean rowUpdate(DBTable oldDBTable, Object oldKeyValues, Object newKeyValues, Object[] updatedKeys);
	boolean columnUpdate(String tableName, String columnName, Object oldValue, Object newValue, Object key);
	
	boolean notifyUpdateColumn();
	boolean notifyAddRow();
	boolean notifyUpdateRow();
	
	
}
