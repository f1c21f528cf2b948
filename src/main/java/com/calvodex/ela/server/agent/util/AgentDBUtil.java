/*
 * Reads one column value from the first row of a table that matches a single criterion column,
 * through the shared persistence layer. The two getID overloads differ only in whether the
 * criterion value is a Long or a String. getStringID returns the column as a String instead. Each
 * method prints the stack trace of a DataAccessException and returns its default, 0 or null, which
 * is also what it returns when no row matches.
 */
package com.calvodex.ela.server.agent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

public class AgentDBUtil {

	private static final Logger LOGGER = Logger.getLogger(AgentDBUtil.class.getName()); //NO I18N

	public static long getID(String tableName,String reqCol,String criteriaCol,Long criteriaId) {
		long id = 0;
		try {
			// Only the first matching row is read; any other matches are ignored.
			DataObject doo = PersistenceDBUtil.getPersistence().get(tableName , new Criteria(Column.getColumn(tableName,criteriaCol),criteriaId,0));
			if(!doo.isEmpty()) {
				Row slRow = doo.getFirstRow(tableName);
				// The cast expects reqCol to hold a Long; a column of another type throws
				// ClassCastException, which this method does not catch.
				id = (Long) slRow.get(reqCol);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

	public static long getID(String tableName,String reqCol,String criteriaCol,String criteria) {
		long id = 0;
		try {
			DataObject doo = PersistenceDBUtil.getPersistence().get(tableName , new Criteria(Column.getColumn(tableName,criteriaCol),criteria,0));
			if(!doo.isEmpty()) {
				Row slRow = doo.getFirstRow(tableName);
				id = (Long) slRow.get(reqCol);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

    public static String getStringID(String tableName,String reqCol,String criteriaCol,Long criteriaId) {
		String id = null;
		try {
			DataObject doo = PersistenceDBUtil.getPersistence().get(tableName , new Criteria(Column.getColumn(tableName,criteriaCol),criteriaId,0));
			if(!doo.isEmpty()) {
				Row slRow = doo.getFirstRow(tableName);
				// The cast expects reqCol to hold a String.
				id = (String) slRow.get(reqCol);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

}
