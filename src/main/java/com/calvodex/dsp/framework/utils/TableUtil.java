/*
 * Static helpers that delete or rewrite table rows through CommonUtil's persistence, plus one that
 * relabels boolean values in lists of row maps. The persistence helpers report their outcome as an
 * int code instead of throwing and log failures at SEVERE. A lazily created singleton is also
 * provided.
 */
package com.calvodex.dsp.framework.utils;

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
	
	private static volatile TableUtil instance = null;

	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
	 * built instance, and the second check inside the lock stops two threads from each creating
	 * one.
	 */
	public static TableUtil getInstance()
	{
	    if(instance == null)
	    {
	        synchronized(TableUtil.class)
	        {
	            if(instance == null)
	            {
	                instance = new TableUtil();
	            }
	        }
	    }
	    return instance;
	}
	
	private TableUtil()
	{
		
	}
	
	/**
	 * Deletes through a single-column criteria on column_value; returns 1 when the delete call
	 * completes and 0 if it throws.
	 */
	public static int deleteRowFromTable(String table_name,String column_name,Object column_value) {
		int status = 1;
		try{
			Criteria reportobject_criteria=new Criteria(Column.getColumn(table_name, column_name), (Object)column_value, 0);
			Persistence per = (Persistence) CommonUtil.getPersistence();
			per.delete(reportobject_criteria);
		}
		catch(Exception e) {
			 status = 0;
			 logger.log(Level.SEVERE, "delete row from table error", e);
		}
		return status;
	}
	
	public static int toggleColumnInTable(String table_name,Criteria rowcriteria,String column_name,Object column_value) {
		int status = 1;
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table_name));
		sq.setCriteria(rowcriteria);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		try{
			DataObject reportdo = CommonUtil.getPersistence().get(sq);
			if (!reportdo.isEmpty()) {
				Iterator<Row> reportIterator = reportdo.getRows(table_name);
				while (reportIterator.hasNext()) {
					Row table_row = reportIterator.next();
					table_row.set(column_name, column_value);
					reportdo.updateRow(table_row);
				}
				CommonUtil.getPersistence().update(reportdo);
			}
			// The code reflects the value written, not whether any row changed. It is 1 if
			// column_value's text is "true" ignoring case and 0 otherwise, even when no row
			// matched, and -1 on any exception.
			if(Boolean.valueOf(column_value.toString())) {
				status = 1;
			} else {
				status = 0;
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "enabling exception", e);
			status = -1;
		}
		return status;
	}
	
	/**
	 * Rewrites each map's colString entry in place, so the same list is returned. The entry
	 * becomes replaceValue[1] when its text parses as true and replaceValue[0] otherwise; for
	 * example, {"No","Yes"} turns true into "Yes". A missing key throws NullPointerException.
	 */
	public static ArrayList replaceBoolColumnValue(ArrayList<HashMap<String, Object>> rowList, String colString, String replaceValue[]){
		   for(HashMap rowMap: rowList){
			   if (Boolean.valueOf(rowMap.get(colString).toString()))
					rowMap.put(colString, replaceValue[1]);
				else
					rowMap.put(colString, replaceValue[0]);
		   }
		return rowList;
	}
}
