/*
 * Gathers log-collection figures from the database and from in-memory counters: counts of Windows
 * and Linux remote collectors along with FIM and MSSQL format usage, the number of logs received
 * over the previous day, and per-type event rates and sizes for a recent interval. The
 * previous-day figures share one window, from local midnight yesterday to local midnight today,
 * built with the same Calendar steps in getPreviousDayLogCount and getSearchQueryParams. Most
 * methods swallow exceptions and return whatever was filled in so far, so callers get zeros or
 * empty JSON rather than errors. getFieldData reshapes a search result into per-host event shares
 * keyed by host ID.
 */
package com.calvodex.ela.server.logcollection.logcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogCollectionStats {
	
	    private static final Logger LOGGER = Logger.getLogger(LogCollectionStats.class.getName());

	    /**
	     * Returns Windows collectors, Linux collectors, Windows collectors with FIM configured,
	     * and MSSQL format configurations, in that order. The first three are limited to the
	     * remote native collector type; the last counts ELAConfiguredLogFormats rows directly.
	     */
	    public static int[] getLogCollectorsCount() {
	        
	    	int[] count = new int[4];
	    	
	    	try {
	    		
		        Criteria criteria=new Criteria(Column.getColumn("ELALogCollectors","TYPE_ID"),LCCommonDataProvider.getRemoteNativeCollectorTypeID(),0); //NO I18N
		        Criteria winCriteria = new Criteria(Column.getColumn("ELALogCollectors","PLATFORM"),LCPlatforms.WINDOWS.getPlatFormName(),0); //NO I18N
		        int numberOfWinCollectors =DBUtil.getCountInt("ELALogCollectors",criteria.and(winCriteria)); //NO I18N
		        
		        int numberOfLinCollectors = DBUtil.getCountInt("ELALogCollectors",criteria.and((new Criteria(Column.getColumn("ELALogCollectors","PLATFORM"),LCPlatforms.LINUX.getPlatFormName(),0)))); //NO I18N
		        
		        int numberOSQL = DBUtil.getCountInt("ELAConfiguredLogFormats", new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"),LogFormats.MSSQL.getFormatID(),0)); //NO I18N

		        SelectQuery query = new SelectQueryImpl(Table.getTable("ELALogCollectors")); //NO I18N
				query.addJoin(new Join("ELALogCollectors","ELANetworkNodeInfo",new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"},2)); //NO I18N
				query.addJoin(new Join("ELANetworkNodeInfo","Hosts",new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"},2)); //NO I18N
				query.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"}, new String[]{"HOST_ID"},2)); //NO I18N
				query.addJoin(new Join("HostDetails","ELAConfiguredLogFormats",new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"},2)); //NO I18N
				// The FIM figure joins collector to node, host, host details and configured
				// formats, then counts the collector IDs of Windows remote native collectors whose
				// host has the FIM format.
				query.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID","SLID").count());//NO I18N
				query.setCriteria(new Criteria (Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"),LogFormats.FIM.getFormatID(),0).and(criteria).and(winCriteria)); //NO I18N
				int numberOFim = DBUtil.getTotalIntCount(query);

		        // The array is filled only after every query succeeds, so an exception in any of
		        // them returns all four entries as zero.
		        count[0] = numberOfWinCollectors;
		        count[1] = numberOfLinCollectors;
		        count[2] = numberOFim ;
		        count[3] = numberOSQL ;
		        
	    	} catch(Exception e) {
	            return count;
	    	}
	        return count;
	    }


	    /**
	     * Wraps getPreviousDayLogCount under the key TOTAL; that method already returns 0 on its
	     * own failures.
	     */
	    public static JSONObject getPreviousDayEventStats()	{
	    	JSONObject res = new JSONObject();
	    	try
	    	{
	    	   res.put("TOTAL",getPreviousDayLogCount());
	    	} 
	    	catch(Exception e)
	    	{
	    	}
	        return res;
	    }

	    /**
	     * Expects data to hold HITS and ROWS, where ROWS is an array of rows and each row is an
	     * array of field objects. Rows for the same host must be consecutive, because a change of
	     * host is what flushes the previous host's totals.
	     */
	    private static JSONObject getFieldData(JSONObject data)
	    {
	    	JSONObject res = new JSONObject();
	    	JSONObject hostData = new JSONObject();
	    	JSONObject eventData = new JSONObject();
	    	List<String> keys = new ArrayList<String>();
	    	try
	    	{
	    		JSONArray rows = data.getJSONArray("ROWS");
	    		String host = "";
	    		String currentHost = "";
	    		String event = "";
	    		String percent = "";
	    		long count = 0;
	    		long tCount = 0;
	    		for(int i=0;i<rows.length();i++)
	    		{
	    			JSONArray array = rows.getJSONArray(i);
	    			for(int j=0;j<array.length();j++)
	    			{
	    				JSONObject temp = array.getJSONObject(j);
	    				// Within a row, a non-empty HOSTNAME sets the host in lower case, EVENTID
	    				// or SOURCE sets the event key, an object with PERCENT sets its share, and
	    				// an object whose only key is VALUE sets that row's count. A field missing
	    				// from a row keeps its value from the previous row.
	    				if(temp.has("FIELD") && temp.get("FIELD").equals("HOSTNAME") && (!temp.optString("VALUE", null).equals("")))
	    				{
	    					host = temp.optString("VALUE", null).toLowerCase();
	    					continue;
	    				}
	    				else if(temp.has("FIELD") && ((temp.get("FIELD").equals("EVENTID")) || (temp.get("FIELD").equals("SOURCE"))))
	    				{
	    					event = temp.optString("VALUE", null);
	    					continue;
	    				}
	    				else if(temp.has("PERCENT"))
	    				{
	    					percent = temp.optString("PERCENT", null);
	    					continue;
	    				}
	    				else if(temp.has("VALUE") && temp.length() == 1)
	    				{
	    					tCount = temp.getLong("VALUE");
	    					continue;
	    				}
	    			}
	    			// On a change of host, the previous host gets its event map and a PERCENT
	    			// equal to its summed count times 100 over HITS; for example, counts 30 and 20
	    			// with HITS 200 give 25.0. The first row only starts the first host, because
	    			// currentHost is still empty.
	    			if(!currentHost.equals(host))
	    			{
	    				if(!currentHost.equals(""))
	    				{
	    					hostData.put("TOP" , eventData);		
	    					hostData.put("PERCENT" , count*100/Double.parseDouble(data.optString("HITS", null)));
	    					res.put(currentHost, hostData);
	    					keys.add(currentHost);
	    					eventData = new JSONObject();
	    					hostData = new JSONObject();
	    					// After the reset, the current row's event opens the new host's map.
	    					eventData.put(event, percent);
	    					count = 0;
	    				}
	    				else
	    				{
	    					eventData.put(event, percent);
	    				}
	    				count = count + tCount;
	    				currentHost = host;
	    				continue;
	    			}
    				eventData.put(event, percent);
       				count = count + tCount;
	    		}
	    		// The loop never flushes the last host, so it is added here, and only when HITS is
	    		// non-zero.
	    		double hits = Long.parseLong(data.optString("HITS", null));
	    		if(hits != 0.0)
	    		{
		    		hostData.put("PERCENT" , (count*100)/hits);
			    	hostData.put("TOP" , eventData);
			    	keys.add(host);
			    	res.put(host, hostData);
	    		}
	    		res.put("TOTAL", hits);
	    		SelectQuery s1 = new SelectQueryImpl(Table.getTable("Hosts"));
	            s1.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
	            s1.addSelectColumn(Column.getColumn("Hosts","HOST_NAME"));
	            // Looks up the collected host names in Hosts and re-keys each entry from its
	            // lower-cased name to its HOST_ID; names with no Hosts row stay keyed by name.
	            s1.setCriteria(new Criteria(Column.getColumn("Hosts","HOST_NAME"),JSONUtil.listToStringArray(keys),8,false));
	            DataObject dObj=PersistenceDBUtil.getPersistence().get(s1);
	            Iterator<Row> devices=dObj.getRows("Hosts");
	            while(devices.hasNext())
	            {
	            	Row device = devices.next();
	            	String hostName=(((String)device.get("HOST_NAME")).toLowerCase());
	            	res.put(String.valueOf(device.get("HOST_ID")),(Object)res.get(hostName));
	            	res.remove(hostName);

	            }
	    	}
	    	catch(Exception e)
	    	{
	    	}
			return res;
	    }

	    /**
	     * Builds a query string of the form (*:*) AND (HOSTTYPE:"a" OR HOSTTYPE:"b"), with one
	     * HOSTTYPE term per format identity in the named category; with no formats, the group is
	     * empty, as in "(*:*) AND ()".
	     */
	    private static String getCriteria(String category)
	    {
	    	StringBuffer criteria = new StringBuffer();
	    	criteria.append("(*:*) AND (");
	    	boolean first = true;
	    	try
	    	{
	    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
				selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails","FORMAT_ID"));
	            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails","FORMAT_IDENTITY"));
              selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2));//NO I18N
              selectQuery.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"),category,0));//NO I18N              
              DataObject dObj=PersistenceDBUtil.getPersistence().get(selectQuery);
              Iterator<Row> formats=dObj.getRows("ELALogFormatDetails");
              while(formats.hasNext())
              {
                Row format=formats.next();
	            String formatIdentity=(String)format.get("FORMAT_IDENTITY");
	            if(first)
	            {
	            	criteria.append("HOSTTYPE:\"" +formatIdentity+"\"");
	            	first = false;
	            }
	            else
	            {
	            	criteria.append(" OR HOSTTYPE:\"" +formatIdentity+"\"");
	            }
	          }
	          // If the lookup throws, this closing parenthesis is not appended, and the partial
	          // string is returned.
	          criteria.append(")");
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    	return criteria.toString();
	    }

		public static long getPreviousDayLogCount()
		{
			long count = 0;
			long end_time=0L,start_time=0L;
			try
			{
				 Calendar calendar=new GregorianCalendar();
				 // Calendar fields 11 to 14 are hour of day, minute, second and millisecond, so
				 // these calls truncate the current time to local midnight today, which is the end
				 // of the window.
				 calendar.set(11,0);
				 calendar.set(12,0);
				 calendar.set(13,0);
				 calendar.set(14,0);
				 end_time=calendar.getTimeInMillis();
				 // Stepping back one date gives midnight yesterday, so the window covers the whole
				 // previous day, which is 23 or 25 hours across a daylight-saving change.
				 calendar.add(Calendar.DATE,-1);
				 start_time=calendar.getTimeInMillis();
				 DataObject dobj = PersistenceDBUtil.getPersistenceLite().get("ELALogFlowRateDetails",new Criteria(Column.getColumn("ELALogFlowRateDetails","START_TIME"),start_time,4).and(new Criteria(Column.getColumn("ELALogFlowRateDetails","END_TIME"),end_time,6))); //NO I18N
				 Iterator<Row> rows = dobj.getRows("ELALogFlowRateDetails");
				 
				 while(rows.hasNext())
				 {
					 Row row = rows.next();
					 // Each flow-rate row adds its JVM, agent and system-event counts; an
					 // exception part way through leaves the sum of the rows already read.
					 count += (Long)row.get("JVM_LOG_COUNT");
					 count += (Long)row.get("AGENT_LOG_COUNT");
					 count += (Long)row.get("SYSEVT_LOG_COUNT");
				 }
			}
			catch(Exception e)
			{
			}
			return count;

		}

		 /**
		  * Builds search parameters for the same previous-day window in the default time zone. The
		  * access map gives HOSTID every host ID found in HostGroupMapping, collected in a set so
		  * that duplicates collapse.
		  */
		 private static SearchQueryParams getSearchQueryParams()
			{
				SearchQueryParams sqp = new SearchQueryParams();
			try {
				JSONObject date = new JSONObject();
				 Calendar calendar=new GregorianCalendar();
				 calendar.set(11,0);
				 calendar.set(12,0);
				 calendar.set(13,0);
				 calendar.set(14,0);
				 date.put("endDate",calendar.getTimeInMillis());
				 calendar.add(Calendar.DATE,-1);
				 date.put("startDate",calendar.getTimeInMillis());
				sqp.setDate(date, TimeZone.getDefault());
				String hostGroupMappingStr = "HostGroupMapping";//NO I18N
				SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(hostGroupMappingStr));
				selectQuery.addSelectColumn(Column.getColumn(hostGroupMappingStr, "*"));
				Map<String, Collection<?>> accessMap = new HashMap<>();
				DataObject dataObject = DataAccess.get(selectQuery);
				Iterator<Row> iterator = dataObject.getRows(hostGroupMappingStr);
				Set<Long> hostIdSet = new HashSet<>();
				while(iterator.hasNext())
				{                
					Row currentRow = iterator.next();
					Long currHostId = (Long) currentRow.get("HOSTID");
					hostIdSet.add(currHostId);
				}
				accessMap.put("HOSTID", hostIdSet);
				sqp.setAccessMap(accessMap);
				sqp.setCriteriaMap(null);
				sqp.setSessionID("0");
			} catch (Exception e) {
			}
				return sqp;
			
			}
		 
		/**
		 * timediff is in milliseconds and is cut to whole seconds, so EPS is a count per second
		 * and size is the packet-size total over 1024 per second; for example, 7200 events over
		 * 3600000 ms give an EPS of 2.
		 */
		public static JSONArray getFlowRateDetailsForCurHour(long timediff)
		{
			long timeDiff = (timediff / 1000);
			JSONArray flowDetails = new JSONArray();
			try {
				// Entries are added in the order Windows, Syslogs, Agent. Under 1000 ms the
				// divisor is 0, so a positive counter throws ArithmeticException; the catch logs
				// it, and the array keeps only the entries already added.
				flowDetails.put(new JSONObject().put("type", "Windows").put("EPS", getFinalCount(ELALFUtil.localWinCount.get(), timeDiff)).put("size", getFinalCount(ELALFUtil.localWinPktSize.get(), (1024 * timeDiff))));
				flowDetails.put(new JSONObject().put("type", "Syslogs").put("EPS", getFinalCount(ELALFUtil.syslogCount.get(), timeDiff)).put("size", getFinalCount(ELALFUtil.sysLogPktSize.get(), (1024 * timeDiff))));
				flowDetails.put(new JSONObject().put("type", "Agent").put("EPS", getFinalCount(ELALFUtil.remWinCount.get(), timeDiff)).put("size", getFinalCount(ELALFUtil.remWinPktSize.get(), (1024 * timeDiff))));
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, "JSONException while retrieving data for calculating flow rate for past hour: ");
				e.printStackTrace();
			}
			return flowDetails;
		}
		
		/**
		 * Raises any positive rate to at least 1 and clamps non-positive totals to 0: diff 500
		 * over 1000 gives 1, diff 0 gives 0, and diff 2500 over 1000 gives 2 by integer division.
		 */
		private static long getFinalCount(long diff, long divisor)
	    {
	      if((diff < divisor) && (diff > 0)) 
	      {
	        return 1;
	      }
	      else if(diff <= 0)
	      {
	        return 0;
	      }
	      else 
	      {
	        return diff/divisor;
	      }
	    }
		
	}
