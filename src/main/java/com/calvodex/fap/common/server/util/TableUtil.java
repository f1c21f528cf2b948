/*
 * Static helpers that delete or update rows through the persistence object obtained from
 * CommonUtil, plus one that rewrites boolean cells in row maps. Failures are caught and logged, so
 * callers learn of them only through the returned status codes.
 */
package com.calvodex.fap.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableUtil {
	private static Logger logger = Logger.getLogger(TableUtil.class.getName());

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile TableUtil instance = null ;

	private TableUtil(){}

	public static TableUtil getInstance() {
		if( instance == null ) {
			synchronized (TableUtil.class)
			{
				if( instance == null ) {
					instance = new TableUtil();
				}
			}
		}

		return instance ;
	}


	/**
	 * Builds an equality criteria on table_name.column_name and delegates to deleteRowsFromTable.
	 * Returns 1 when the delete call completes and 0 when it throws.
	 */
	public static int deleteRowFromTable(String table_name, String column_name, Object column_value) {
		int status = 1;

		try {
			// comparator 0: equality match
			Criteria reportobject_criteria = new Criteria(Column.getColumn(table_name, column_name), column_value, 0);

			status = deleteRowsFromTable(reportobject_criteria);
		} catch (Exception e) {
			status = 0;
			logger.log(Level.SEVERE, "delete row from table error", e);
		}

		return status;
	}

	public static int deleteRowsFromTable(Criteria criteria) {
		int status = 1;

		try {
			Persistence per = com.calvodex.fap.common.server.util.CommonUtil.getPersistence();

			per.delete(criteria);
		} catch (Exception e) {
			status = 0;
			logger.log(Level.SEVERE, "delete row from table error", e);
		}

		return status;
	}

	/**
	 * Sets column_name to column_value on every row matching rowcriteria, then writes all the rows
	 * back in one update. The result reflects column_value, not the rows touched: "true" gives 1,
	 * while "false" or "1" gives 0, even when nothing matched. Any exception, including one from a
	 * null column_value, gives -1.
	 */
	public static int toggleColumnInTable(String table_name, Criteria rowcriteria, String column_name, Object column_value) {
		int status = 1;
		SelectQuery sq=new SelectQueryImpl(Table.getTable(table_name));
		sq.setCriteria(rowcriteria);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		try {
			DataObject reportdo=CommonUtil.getPersistence().get(sq);
			if(!reportdo.isEmpty()) {
				Iterator<Row> reportIterator = reportdo.getRows(table_name);
				while(reportIterator.hasNext())
				{
					Row table_row = reportIterator.next();

					table_row.set(column_name,column_value);
					reportdo.updateRow(table_row);
				}
				CommonUtil.getPersistence().update(reportdo);
			}
			status = (Boolean.valueOf(column_value.toString()) ? 1 : 0);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "enabling exception", e);
			status = -1;
		}
		return status;
	}

    /**
     * Replaces each row's value under colString in place: it becomes replaceValue[1] when the
     * value reads as true, ignoring case, and replaceValue[0] otherwise. A row lacking colString
     * throws NullPointerException, which is not caught here.
     */
    public static ArrayList replaceBoolColumnValue (ArrayList<HashMap<String, Object>> rowList, String colString, String[] replaceValue)  {
        for (HashMap rowMap: rowList)   {
            if(Boolean.valueOf(rowMap.get(colString).toString())) {
                rowMap.put(colString, replaceValue[1]);
            } else {
                rowMap.put(colString, replaceValue[0]);
            }
        }
        return rowList;
    }
}
