/*
 * Keeps an index of archived audit tables in SSPMETATABLE and uses it to find the archive tables
 * that hold matching records. addMetaTableRow reads the time and unique-column range of a newly
 * filled table through the caller's Statement and inserts one index row for it.
 * getLookUpTableNames selects index rows for a time window and queries each listed lookup table
 * with the caller's column filters. Both methods log and swallow exceptions, so a failure shows
 * only as a missing row or a shorter list.
 */
package com.calvodex.adssp.server.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.audit.AuditOperation;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.reports.ReportUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaTableHandler
{
	private static final Logger LOGGER = Logger.getLogger(MetaTableHandler.class.getName());
	/**
	 * The caller keeps ownership of the Statement; only the ResultSet opened here is closed.
	 */
	public static void addMetaTableRow(String tableName,String newTableName,Statement statement,String uniqueColumnName)
	{
		ResultSet resultSet = null;
		String selectQuery = null;
		try
		{
			String columnName = AuditOperation.AUDIT_TABLES.getTimeColumn(tableName);
			selectQuery = "SELECT MIN("+columnName+") AS START_TIME, MAX("+columnName+") AS END_TIME, MIN("+uniqueColumnName+") AS START_INDEX, MAX("+uniqueColumnName+") AS END_INDEX FROM "+newTableName;
			resultSet = QueryUtil.executeQuery("Get Start End Values", statement, selectQuery);
			// An aggregate query without GROUP BY returns one row; on an empty table MIN and MAX
			// are SQL NULL, which getLong reads as 0, so the index row is stored with zeros.
			Long startTime = Long.valueOf(0);
			Long endTime = Long.valueOf(0);
			Long startIndex = Long.valueOf(0);
			Long endIndex = Long.valueOf(0);
			
			while(resultSet.next())
			{
				startTime = resultSet.getLong("START_TIME");
				endTime = resultSet.getLong("END_TIME");
				startIndex = resultSet.getLong("START_INDEX");
				endIndex = resultSet.getLong("END_INDEX");
			}
			// The values are positional, so their order must match the SSPMETATABLE column order.
			String insertQuery = "INSERT INTO SSPMETATABLE values('"+tableName+"',"+startTime+","+endTime+","+startIndex+","+endIndex+",'"+newTableName+"')";
			statement.executeUpdate(insertQuery);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in addMetaTableRow "+e.getMessage(),e);
		}
		finally 
		{
			DBUtil.closeQuietly(null, resultSet);
		}
	}
	
	/**
	 * Expects TABLE_NAME, FROM_TIME, TO_TIME and a COLUMNS array whose entries carry COLUMN_NAME,
	 * COLUMN_VALUE and COMPARATOR; returns, in index-row order, the lookup tables with at least
	 * one matching row, or what was gathered before an error.
	 */
	public static List<String> getLookUpTableNames(JSONObject properties)
	{
		List<String> tableNameList = new ArrayList<String>();
		try 
		{
			String tableName = properties.getString("TABLE_NAME");
			Long fromTime = properties.getLong("FROM_TIME");
			Long toTime = properties.getLong("TO_TIME");

			JSONArray columns = properties.getJSONArray("COLUMNS");

			DataObject dObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime,toTime, tableName));

			if(!dObj.isEmpty())
			{
				Iterator Itr = dObj.getRows("SSPMETATABLE");
				while(Itr.hasNext())
				{
					Row row = (Row)Itr.next();
					String lookUpTableName = (String) row.get("LOOKUP_TABLENAME"); 
					Criteria primaryCriteria = null;

					// The filters are rebuilt for each lookup table because every Column must name
					// that table; all filters are joined with AND, and an empty COLUMNS array
					// leaves primaryCriteria null.
					for(int i=0;i<columns.length();i++)
					{
						JSONObject currentColumn = columns.getJSONObject(i);
						String columnName = currentColumn.getString("COLUMN_NAME");
						Object columnValue = currentColumn.get("COLUMN_VALUE");
						int comparator = currentColumn.getInt("COMPARATOR");
						if(primaryCriteria == null)
						{
							primaryCriteria = new Criteria(new Column(lookUpTableName,columnName), columnValue,comparator);
						}
						else
						{
							primaryCriteria = primaryCriteria.and(new Criteria(new Column(lookUpTableName,columnName), columnValue,comparator));
						}
					}

					DataObject dataObject = DBUtil.getPersistence().get(lookUpTableName,primaryCriteria);

					if(!dataObject.isEmpty())
					{
						tableNameList.add(lookUpTableName);
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getLookUpTableNames: "+e);
		}
		return tableNameList;
	}
}
