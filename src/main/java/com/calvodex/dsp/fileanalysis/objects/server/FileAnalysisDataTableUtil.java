/*
 * Static helpers that purge stale report data and reshape query data. clearOldFileInfoRecords
 * takes each collector marked not to retain historic data and reads the server's last successful
 * and current report generation IDs. It then deletes superseded rows, either with a data-engine
 * query built from the string templates or with a persistence Criteria, depending on the
 * collector's storage type. clearOldAlertRecords removes alerts older than 90 days. The remaining
 * methods join strings with an operator, flatten data-engine rows to plain values, and shift a
 * column index to zero-based.
 */
package com.calvodex.dsp.fileanalysis.objects.server;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.DataCollector;
import com.calvodex.dsp.framework.component.datatable.StorageType;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAnalysisDataTableUtil
{
	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	private static String deDeleteOlderThan = "(REPORT_GENERATION_ID:<$(reportGenerationIdValue) )";
	/**
	 * Besides rows older than the last success, rows whose generation lies strictly between the
	 * last successful and current generations are removed: with success 5 and current 9,
	 * generations below 5 and 6 to 8 go, while 5 and 9 stay.
	 */
	private static String deDeleteOlderAndInvalid = "(REPORT_GENERATION_ID:<$(reportGenerationIdValue) OR (REPORT_GENERATION_ID:>$(reportGenerationIdValue) AND REPORT_GENERATION_ID:<$(currentReportGenerationId)) )";
	/**
	 * Same as the previous template, except that in-between generations are deleted only for rows
	 * where IS_INCREMENTAL is false.
	 */
	private static String deDeleteOlderAndInvalidMetaDataReport = "(REPORT_GENERATION_ID:<$(reportGenerationIdValue) OR (REPORT_GENERATION_ID:>$(reportGenerationIdValue) AND REPORT_GENERATION_ID:<$(currentReportGenerationId) AND IS_INCREMENTAL:false) )";
	/**
	 * Appended only for tables shared across servers, so the delete touches just this server's
	 * rows.
	 */
	private static String deServerCriteria = "SERVER_ID: ( $(serverIdValue) )";
	
	public static void clearOldFileInfoRecords(Long serverID) 
	{
		for(Long collectorId : getAllCollectorsThatDontRetainHistoricData())
		{
			try 
			{
				DataCollector collector = CollectorManager.getInstance().getNewCollector(collectorId, serverID);
				String tableName = collector.getTableName(); 
				String tablePrefix = collector.getTablePrefix();
				
				Long successGenId = ScheduleStatusManager.getLastGenerationID(serverID, tablePrefix);
				Long currentGenid = ScheduleStatusManager.getReportGenerationID(serverID, tablePrefix);
				
				// Without a successful generation there is no safe cutoff, so that collector's
				// data is left untouched.
				if(successGenId != null)
				{
					boolean status = false;
					logger.info("Deleting oldRecords from table " + tablePrefix + " for server ID "+ serverID +"older than " + successGenId);
					// A storage type other than DATAENGINE or PGSQL deletes nothing and logs
					// false.
					if(collector.getStorageType().equals(StorageType.DATAENGINE))
					{
						status = deleteOldDERecords(collector, tableName, successGenId, currentGenid, serverID);
					}
					else if(collector.getStorageType().equals(StorageType.PGSQL))
					{
						status = deleteOldDBRecords(collector, tableName, successGenId, currentGenid, serverID);
					}
					logger.info("Success ?  "+status);
				}
				else
				{
					logger.info("lastGenId null for table " + tableName + " for server ID "+ serverID );
					continue;
				}
			}
			catch (Exception e) 
			{
				// The catch is inside the loop, so a failure for one collector does not stop
				// cleanup of the rest.
				logger.severe( "Error while delete old data for " + serverID + " and collectorId " + collectorId +  e.getMessage() + e.getStackTrace());
			}
		}
		
	}
	
	public static void clearOldAlertRecords()
	{
		boolean status = false;
        try
		{
        	String tableName = "DspFileAnalysisAlerts";
			String tablePrefix = "DspFileAnalysisAlerts";
			// alerts are kept for 90 days (in seconds)
			Long days = 90*24*3600L;
			// TIME_GENERATED is compared in epoch seconds; 90*24*3600 is 7,776,000 seconds
			// subtracted from now.
			Long currentTime = System.currentTimeMillis()/1000;
			Long diffTime =  currentTime - days;
			String query = "(TIME_GENERATED:<$(conditionValue) )";
				query = query.replace("$(conditionValue)", diffTime +"");
			logger.info("Deleting oldAlertRecords from table " + tablePrefix +"older than " + diffTime);
			CtlrDataRepository dataRepo = DE.DR().getDataRepository(tableName);
	        JSONObject jResp = null;
			try 
			{
				// A failed delete only sets the local status and logs, since the method returns
				// nothing.
				jResp = DE.DR().nodeActions().deleteData(dataRepo,query);
				logger.log(Level.INFO,"Delete old file info reports Response is ->"+jResp.toString());
				status = true;
			}
			catch (Exception e)
			{
				status = false;
				e.printStackTrace();
				logger.log(Level.SEVERE,"Exception while deleting old file info reports ", e);
			}
		}
		catch (Exception e) {
			logger.severe( "Error while delete old alert data " + e.getMessage() + e.getStackTrace());
		}
	}

   private static boolean deleteOldDERecords(DataCollector collector,String tableName,Long successGenId,Long currentGenId,Long serverId)
   {
	   boolean status = false;
	   String query = "";
		try 
		{
			// When current equals success, no generation can lie between them, so only older rows
			// are targeted; a null currentGenId throws here and the method returns false.
			if(currentGenId.equals(successGenId))
			{
				query = FileAnalysisDataTableUtil.deDeleteOlderThan;
			}
			else
			{
				query = collector.getTablePrefix().equals("DspFANMetadataReport") ? deDeleteOlderAndInvalidMetaDataReport: deDeleteOlderAndInvalid;
				query = query.replace("$(currentReportGenerationId)", currentGenId.toString());
			}
			// This replacement runs last and replaces every occurrence, filling both placeholder
			// slots in the longer templates.
			query = query.replace("$(reportGenerationIdValue)", successGenId.toString());
			if(!collector.getIsTableServerBased())
			{
				// With success 5 and server 12 this yields "(REPORT_GENERATION_ID:<5 ) AND
				// SERVER_ID: ( 12 )".
				query+= " AND "+deServerCriteria;
				query = query.replace("$(serverIdValue)", serverId.toString());
			}
			
			status = deleteDEdata(tableName, query);
		}
		catch (Exception e)
		{
			logger.info("delete Query: "+query);
			logger.log(Level.SEVERE,"Exception in deleteOldDERecords", e);
		}
	   return status;
   }
   
   private static boolean deleteOldDBRecords(DataCollector collector,String tableName,Long successGenId,Long currentGenId,Long serverId)
   {
	   boolean status = true;
		try 
		{
			// Mirrors the data-engine query logic, but with no IS_INCREMENTAL variant for the
			// metadata report table.
			Criteria criteria = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), successGenId, QueryConstants.LESS_THAN);
			
			if(!currentGenId.equals(successGenId))
			{
				Criteria invalidIdCriteria = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), successGenId, QueryConstants.GREATER_THAN).and(new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), currentGenId, QueryConstants.LESS_THAN));
				criteria = criteria.or(invalidIdCriteria);
			}
			
			if(!collector.getIsTableServerBased())
			{
				Criteria serverIdCriteria = new Criteria(Column.getColumn(tableName, "SERVER_ID"), serverId, QueryConstants.EQUAL);
				// The AND wraps the whole OR expression, so both generation ranges are limited to
				// this server.
				criteria = criteria.and(serverIdCriteria);
			}
			// status starts true, so the method reports false only when an exception is thrown.
			CommonUtil.getPersistenceLite().delete(criteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in deleteOldDBRecords", e);
			status = false;
		}
	   return status;
   }
   
   public static boolean deleteDEdata(String tableName,String query)
   {
	   boolean status = false;
	   // Fetching the repository sits outside the try, so an exception here propagates to the
	   // caller instead of returning false.
	   CtlrDataRepository dataRepo = DE.DR().getDataRepository(tableName);
	   JSONObject jResp = null;
	try 
	{
		jResp = DE.DR().nodeActions().deleteData(dataRepo,query);
		logger.log(Level.INFO,"Delete old file info reports Response is ->"+jResp.toString());
		 status = true;
	}
	catch (Exception e)
	{
		status = false;
		e.printStackTrace();
		logger.log(Level.SEVERE,"Exception while deleting old file info reports ", e);
   }
	return status;
   }
   
   private static ArrayList<Long> getAllCollectorsThatDontRetainHistoricData()
  {  
	   ArrayList<Long> returnList = new ArrayList<>(); 
	   Criteria criteria = new Criteria(Column.getColumn("DataCollectors", "RETAIN_HISTORIC_DATA"),false,QueryConstants.EQUAL);
	   try
	   {
		    // Selects collectors whose RETAIN_HISTORIC_DATA is false; on any error the list is
		    // returned as built so far, possibly empty.
		    DataObject dObj = CommonUtil.getPersistence().get("DataCollectors",  criteria);
			if(!dObj.isEmpty())
			{
				Iterator<Row> iter = dObj.getRows("DataCollectors");
				while(iter.hasNext())
				{
					Row r = (Row) iter.next();
					returnList.add((Long)r.get("COLLECTOR_ID"));
				}
			}
	   } 
	   catch (Exception e)
	   {
		   e.printStackTrace();
	   }
	   return returnList;
  } 
   
   /**
    * Joins trimmed non-blank values with the operator and skips nulls: ["a", " ", "'b'"] with "OR"
    * and replaceSingleQuote true gives "a OR b". A value loses its quotes only when it both starts
    * and ends with one.
    */
   public static String constructLogicalOperatorChainedStringFromList(List<String> values, String logicalOper, boolean replaceSingleQuote)
   {
		String retStr = "";
		int len = values.size();
		for (int i = 0; i < len; i++)
		{
			if (values.get(i) == null || values.get(i).trim().isEmpty()) continue;
			String value = values.get(i).trim();
			if(replaceSingleQuote && value.startsWith("'") && value.endsWith("'"))  value = value.substring(1, value.length() - 1);
			if (retStr.equals(""))
				retStr = value;
			else
				retStr = retStr + " " + logicalOper + " " + value;

		}
		return retStr;
   }
   
   /**
    * Each raw row is an array of objects carrying the cell under "val"; only those values are
    * kept, in order, so [[{"val":1},{"val":"x"}]] becomes [[1,"x"]].
    */
   public static JSONArray constructJSONArrayFromDEDataArray(JSONArray dataListArray)
   {
		JSONArray returnJSONArray = new JSONArray();
		for(int i = 0; i < dataListArray.length(); i++) 
		{
			JSONArray rawDataRowArray = dataListArray.getJSONArray(i);
			JSONArray dataRowJSONArray = new JSONArray();
			for(int j = 0; j < rawDataRowArray.length(); j++) 
			{
				JSONObject columnValueJSON = rawDataRowArray.getJSONObject(j);
				dataRowJSONArray.put(columnValueJSON.get("val"));
			}
			returnJSONArray.put(dataRowJSONArray);
		}

		return returnJSONArray;
	}
   
   
    // zero-based index of the column in the table definition
    public static int getColumnIndex(String tableName, String columnName) throws MetaDataException
	{
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
		// The table definition's index is one-based, hence the subtraction of 1.
		return tableDefinition.getColumnIndex(columnName)-1;
	}
   

}
