/*
 * Declares three addOrUpdate overloads that write rows into a DBTable from a key-indexed
 * Hashtable, a collection, or one row; only the single-row form returns a value.
 */
package com.calvodex.o365.server.db;

import java.util.Collection;
import java.util.Hashtable;

public interface DBTableUpdater {
	public void addOrUpdate(DBTable dbTable, Hashtable<Object, DBTable.DBTableRow> optimizedDBRows);
	public void addOrUpdate(DBTable dbTable, Collection<DBTable.DBTableRow> rows);
	public Object addOrUpdate(DBTable dbTable, DBTable.DBTableRow row);
}
