/*
 * Builds a localized summary table of log sources for a server-info view: one row each for Windows
 * agentless, Windows agent, syslog, application and other devices, each with an "active/total"
 * source count and a current flow rate. Counts come from DataAccess queries that join configured
 * log formats, host details and log collectors, filtered by a category id. Those ids are read
 * once, when the class loads, from the ELALogFormatCategory table into a static map keyed by
 * category name. The per-device helpers run the same grouped query twice, once for all rows and
 * once for active hosts, and merge the two results by device name through executeQuery.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogSourcesInfo implements ServerInfoInterface {

	private static final Logger LOGGER = Logger.getLogger(LogSourcesInfo.class.getName());

        /**
         * Category name to id map, filled by populateCategoryId during class initialization, so
         * every getCategoryId call in this class depends on that first query having succeeded.
         */
        public static HashMap<String, Long> category_details = populateCategoryId();

	/**
	 * Uses the product bundle's own locale, so callers without a locale get the default labels.
	 */
	@Override
	public JSONObject getInfo() {
		return getInfo(ProductBundle.getInstance().getBundle().getLocale());
	}

	/**
	 * Fills the table in a fixed column order (title, totalSrc, flowRate) and a fixed row order.
	 * Any exception is logged at INFO level and the partly built object is returned, so callers
	 * may receive an object without rowArray or columnArray.
	 */
	public static JSONObject getInfo(Locale locale) {

		JSONObject logSourceInfo = new JSONObject();

                ProductBundle bundle = ProductBundle.getInstance();
		try {
			logSourceInfo.put("TITLE", bundle.getString(locale,"Server.LogSourcesInfo"));

			// Flow rates are fetched per collector type: local Windows from the native collector,
			// agent Windows from the remote native collector, syslog from both, and other logs
			// from the JDK and native collectors.
			long localWin = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.WINDOWS, new long[] { LCCommonDataProvider.getNativeCollectorTypeID() }, false);

			long remoteWin = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.WINDOWS, new long[] { LCCommonDataProvider.getRemoteNativeCollectorTypeID() }, false);

			long syslogs = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.SYSLOGS, new long[] { LCCommonDataProvider.getNativeCollectorTypeID(),LCCommonDataProvider.getRemoteNativeCollectorTypeID() }, false);

			long otherLogs = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.OTHERLOGS, new long[] { LCCommonDataProvider.getJdkCollectortypeID(),LCCommonDataProvider.getNativeCollectorTypeID() }, false);
			
			// columnArray holds header cells keyed by the same strings ("title", "totalSrc",
			// "flowRate") that each row object uses as its field names, which is how a row cell is
			// matched to its column.
			JSONArray columnArray = new JSONArray();
			JSONArray rowArray = new JSONArray();

			JSONObject title = new JSONObject();
			title.put("text", bundle.getString(locale,"Server.LogSourcesInfo"));
			// This put replaces the plain string stored under TITLE earlier, so the final TITLE
			// value is an object with a text field.
			logSourceInfo.put("TITLE", title);

			JSONObject col_title = new JSONObject();
			col_title.put("key", "title");
			col_title.put("text", "");
			columnArray.put(col_title);

			JSONObject totalSrc = new JSONObject();
			totalSrc.put("key", "totalSrc");
			totalSrc.put("text", bundle.getString(locale,"Server.ActiveTotal"));
			columnArray.put(totalSrc);

			JSONObject flowRate = new JSONObject();
			flowRate.put("key", "flowRate");
			flowRate.put("text", bundle.getString(locale,"Server.FlowRate"));
			columnArray.put(flowRate);

			logSourceInfo.put("columnArray", columnArray);

			JSONObject windows = new JSONObject();

			JSONObject win_title = new JSONObject();
			win_title.put("text", bundle.getString(locale,"Server.WindowsAgentless"));
			windows.put("title", win_title);

			JSONObject win_totalSrc = new JSONObject();
			// Category ids are looked up by name. A missing name yields -1, which matches no
			// CATEGORY_ID, so getLogSource then returns "-".
			win_totalSrc.put("text", getLogSource(getCategoryId("WINDOWS")));
			windows.put("totalSrc", win_totalSrc);

			JSONObject win_flowRate = new JSONObject();
			win_flowRate.put("text", localWin);
			windows.put("flowRate", win_flowRate);

			rowArray.put(windows);

			JSONObject winAgent = new JSONObject();

			JSONObject winAgent_title = new JSONObject();
			winAgent_title.put("text", bundle.getString(locale,"Server.WinAgent"));
			winAgent.put("title", winAgent_title);

			JSONObject winAgent_totalSrc = new JSONObject();
			// Windows agent sources are counted from the collectors table rather than from
			// configured formats, unlike the other rows.
			winAgent_totalSrc.put("text", getWinAgentLogSource());
			winAgent.put("totalSrc", winAgent_totalSrc);

			JSONObject winAgent_flowRate = new JSONObject();
			winAgent_flowRate.put("text", remoteWin);
			winAgent.put("flowRate", winAgent_flowRate);

			rowArray.put(winAgent);

			JSONObject syslog = new JSONObject();

			JSONObject sysLog_title = new JSONObject();
			sysLog_title.put("text", bundle.getString(locale,"syslog.Title"));
			syslog.put("title", sysLog_title);

			JSONObject sysLog_totalSrc = new JSONObject();
			sysLog_totalSrc.put("text", getLogSource(getCategoryId("SYSLOG")));
			syslog.put("totalSrc", sysLog_totalSrc);

			JSONObject sysLog_flowRate = new JSONObject();
			sysLog_flowRate.put("text", syslogs);
			syslog.put("flowRate", sysLog_flowRate);

			rowArray.put(syslog);

			JSONObject applicationSources = new JSONObject();

			JSONObject application_title = new JSONObject();
			application_title.put("text", bundle.getString(locale,"Server.AppSources"));
			applicationSources.put("title", application_title);

			JSONObject application_totalSrc = new JSONObject();
			application_totalSrc.put("text", getAppCount());
			applicationSources.put("totalSrc", application_totalSrc);

			JSONObject application_flowRate = new JSONObject();
			// No flow rate is computed for application sources, so the cell always shows "-".
			application_flowRate.put("text", "-");
			applicationSources.put("flowRate", application_flowRate);

			rowArray.put(applicationSources);
			
			JSONObject otherDevices = new JSONObject();

			JSONObject other_title = new JSONObject();
			other_title.put("text", bundle.getString(locale,"Server.OtherDevices"));
			otherDevices.put("title", other_title);

			JSONObject other_totalSrc = new JSONObject();
			other_totalSrc.put("text", getLogSource(getCategoryId("OTHERS")));
			otherDevices.put("totalSrc", other_totalSrc);

			JSONObject other_flowRate = new JSONObject();
			other_flowRate.put("text", otherLogs);
			otherDevices.put("flowRate", other_flowRate);

			rowArray.put(otherDevices);

			logSourceInfo.put("rowArray", rowArray);

		}
		catch(Exception e){
			LOGGER.log(Level.INFO, e.getMessage(),e);
		}

		return logSourceInfo;
	}

	/**
	 * Reports no issue state for log sources. Callers get null instead of a count.
	 */
	@Override
	public Integer isIssueExists() {
		return null;
	}

	/**
	 * Counts ELAConfiguredLogFormats rows whose FORMAT_ID is one of the listed ids, using
	 * comparison code 8 as passed. Returns the count as a string, or "-" when it is zero or the
	 * query fails.
	 */
	public static String getAppCount() {
            String result = "-";
            try {
                Criteria applicationCount = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), new int[]{27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37}, 8);
                RelationalAPIUtil rpu = new RelationalAPIUtil();
                int count = rpu.getCountInt("ELAConfiguredLogFormats", applicationCount);
                if (count != 0) {
                    result = count + "";
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(),e);
            }
            return result;
        }

        /**
         * Sums several category results from getLogSource. It parses each "active/total" string
         * and adds the parts, skipping "-" entries. For example, "2/5" and "1/3" give "3/8". If
         * every category is "-" or every total is zero, the result is "-".
         */
        public static String getLogSources(Long ... types) {
            int activeCount = 0;
            int count = 0;
            for(int i = 0; i < types.length; i++) {
                String temp = getLogSource(types[i]);
                if(!temp.equalsIgnoreCase("-")) {
                    String[] counts = temp.split("/");
                    activeCount += Integer.parseInt(counts[0]);
                    count += Integer.parseInt(counts[1]);
                }
            }
            String retCount = (count != 0) ? activeCount + "/" + count : "-";
            return retCount;
        }
        
	/**
	 * Runs the same four-table join twice: first with only the category filter to get the total,
	 * then with the category filter and the activity filters to get the active count. Counts are
	 * the number of HostDetails rows in each returned DataObject. Returns "active/total", "-" when
	 * the total is zero, or "" when a query throws.
	 */
	public static String getLogSource(long type) {
            String result = "";
            int count = 0;
            try {
                // The join starts at configured formats, so a host is counted only if it has a
                // format of this category, an existing HostDetails row and a collector row for its
                // SLID.
                SelectQueryImpl sql = new SelectQueryImpl(new Table("ELAConfiguredLogFormats"));
                sql.addSelectColumn(new Column("HostDetails", "*"));
                sql.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
                sql.addSelectColumn(new Column("ELALogFormatDetails", "*"));
                sql.addSelectColumn(new Column("ELALogCollectors", "*"));

                Criteria typeCriteria = new Criteria(new Column("ELALogFormatDetails", "CATEGORY_ID"), type, QueryConstants.EQUAL);
                sql.setCriteria(typeCriteria);

                sql.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
                sql.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
                sql.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, Join.INNER_JOIN));

                DataObject doo = null;
                doo = DataAccess.get(sql);
                Iterator hdItr = doo.getRows("HostDetails");

                while(hdItr.hasNext()) {
                    Row hdRow = (Row) hdItr.next();
                    count +=1;
                }

                Criteria activeCriteria;
                // For syslog, activity depends only on the host (STATUS 0 and
                // LOG_COLLECTION_STATUS 1). All other categories also require the collector's
                // STATUS to be 0.
                if(type == getCategoryId("SYSLOG")) {
                    activeCriteria = new Criteria(new Column("HostDetails", "STATUS"), 0, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("HostDetails", "LOG_COLLECTION_STATUS"), 1, QueryConstants.EQUAL));
                } else {
                    activeCriteria = new Criteria(new Column("HostDetails", "STATUS"), 0, QueryConstants.EQUAL).and(new Criteria(new Column("HostDetails", "LOG_COLLECTION_STATUS"), 1, QueryConstants.EQUAL)).and(new Criteria(new Column("ELALogCollectors", "STATUS"), 0, QueryConstants.EQUAL));
                }

                // For the OTHERS category, hosts whose TYPE is "Application" are excluded from the
                // active count only. The total computed above still includes them.
                if(type == getCategoryId("OTHERS")) {
                    activeCriteria = activeCriteria.and(new Criteria(new Column("HostDetails", "TYPE"),"Application", QueryConstants.NOT_EQUAL));
                }

                // typeCriteria is combined again here because setCriteria replaces the earlier
                // filter instead of adding to it.
                Criteria criteria = typeCriteria.and(activeCriteria);
                sql.setCriteria(criteria);

                DataObject doo1 = null;
                doo1 = DataAccess.get(sql);
                Iterator hdItr1 = doo1.getRows("HostDetails");
                int active_count = 0;
                while(hdItr1.hasNext()) {
                    Row hdRow1 = (Row) hdItr1.next();
                    active_count +=1;
                }
                // With 7 matching hosts of which 4 pass the activity filters, the result is "4/7".
                // A zero total falls through to "-".
                if(count != 0) {
                    result = active_count + "/" + count;
                    return result;
                }
            } catch(DataAccessException e) {
                LOGGER.log(Level.INFO, e.getMessage(),e);
                return result;
            } catch(Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(),e);
                return result;
            }
            result = "-";
            return result;
        }

		/**
		 * Counts Windows collectors of TYPE_ID 3 and then the subset with STATUS 0. For example, 5
		 * total and 3 active give "3/5". Returns "-" when there are none and "" when counting
		 * throws.
		 */
		public static String getWinAgentLogSource() {
			String result="";
			try {
				Criteria tot_win_agent = new Criteria(new Column("ELALogCollectors", "TYPE_ID"), 3, QueryConstants.EQUAL);
				tot_win_agent = tot_win_agent.and(new Criteria(Column.getColumn("ELALogCollectors","PLATFORM"),"WINDOWS",QueryConstants.EQUAL));
				RelationalAPIUtil rpu=new RelationalAPIUtil();
				int total_win_agent = rpu.getCountInt("ELALogCollectors",tot_win_agent);
				if(total_win_agent!=0) {
					Criteria act_win_agent = new Criteria(new Column("ELALogCollectors", "STATUS"), 0, QueryConstants.EQUAL);
					// The active filter is built on top of tot_win_agent, so the active count is
					// always a subset of the same collector type and platform.
					Criteria act_win_agent1 = tot_win_agent.and(act_win_agent);
					int active_win_agent=rpu.getCountInt("ELALogCollectors",act_win_agent1);
					result=active_win_agent+"/"+total_win_agent;
					return result;

				}
			}
			catch(Exception e){
				LOGGER.log(Level.INFO, e.getMessage(),e);
				return result;
			}
			result="-";
			return result;
		}
		
		/**
		 * The type argument only selects which names to keep. Both queries group every host joined
		 * to a collector by HostDetails.TYPE, without a category filter. The first gives totals
		 * and the second gives active hosts (STATUS 0, LOG_COLLECTION_STATUS 1). A TYPE value is
		 * reported only if it equals a FORMAT_IDENTITY of that category or "Extended Application
		 * Syslog".
		 */
		public static JSONArray getSysLogTypeAndCount(long type) {
                    JSONArray deviceTypeAndCount = new JSONArray();
                    try {
                        SelectQuery sql = getDeviceTypeCountQuery();
                        JSONObject result = executeQuery(sql);

                        Criteria activeDevices = new Criteria(new Column("HostDetails", "STATUS"), 0, QueryConstants.EQUAL).and(new Criteria(new Column("HostDetails", "LOG_COLLECTION_STATUS"), 1, QueryConstants.EQUAL));
                        // setCriteria reuses the same query object, so the second run differs from
                        // the first only by the activity filter.
                        sql.setCriteria(activeDevices);
                        JSONObject activeDeviceResult = executeQuery(sql);

                        Iterator keys = result.keys();

                        ArrayList deviceList = getDeviceList(type);
                        deviceList.add("Extended Application Syslog");
                        // Output order follows the JSONObject's key iteration, not the query's
                        // sort. Each entry holds NAME, COUNT as "active/total" (active is 0 when
                        // the name is absent from the active result) and EPS "-".
                        while(keys.hasNext()) {
                            JSONObject device = new JSONObject();
                            String deviceName = (String) keys.next();
                            if(deviceList.contains(deviceName)) {
                                int deviceCount = (int) result.get(deviceName);
                                int activeCount = 0;
                                if(activeDeviceResult.has(deviceName)) {
                                    activeCount = (int) activeDeviceResult.get(deviceName);
                                }
                                device.put("NAME", deviceName);
                                device.put("COUNT", activeCount + "/" + deviceCount);
                                device.put("EPS","-");
                                deviceTypeAndCount.put(device);
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, ex.getMessage(),ex);
                    }
                    return deviceTypeAndCount;
                }

        /**
         * Groups configured formats of one category by display name. For most categories it runs a
         * second, active-only query and reports COUNT as "active/total". For APPLICATION,
         * SECURITYAPP and ME_APPLICATION it skips that query and reports COUNT as the plain
         * integer total. Failures are logged, and whatever entries were already added are
         * returned.
         */
        public static JSONArray getDeviceTypeAndCount(long type) {
            JSONArray deviceTypeAndCount = new JSONArray();
            try {
                SelectQuery sql = getDeviceCountQuery(type);
                JSONObject result = executeQuery(sql);
                JSONObject activeDeviceResult = new JSONObject();
                
                if (type != getCategoryId("APPLICATION") && type != getCategoryId("SECURITYAPP") && type != getCategoryId("ME_APPLICATION")) {
                    // The active query keeps the category filter from getDeviceCountQuery and adds
                    // host activity checks plus a TYPE comparison against "Application", using
                    // comparison code 1 as passed.
                    Criteria existing = sql.getCriteria();
                    Criteria active = existing.and(new Criteria(new Column("HostDetails", "STATUS"), 0, QueryConstants.EQUAL)).and(new Criteria(new Column("HostDetails", "LOG_COLLECTION_STATUS"), 1, QueryConstants.EQUAL));
                    active = active.and(new Criteria(new Column("HostDetails", "TYPE"),"Application", 1));

                    sql.setCriteria(active);
                    activeDeviceResult = executeQuery(sql);
                }
                
                Iterator keys = result.keys();

                while(keys.hasNext()) {
                    JSONObject device = new JSONObject();
                    String deviceName = (String) keys.next();
                    int deviceCount = (int) result.get(deviceName);
                    int activeCount = 0;
                    // Uses the same category test as the query above, so activeDeviceResult is
                    // only read when it was actually filled.
                    if (type != getCategoryId("APPLICATION") && type != getCategoryId("SECURITYAPP") && type != getCategoryId("ME_APPLICATION")) {
                        if(activeDeviceResult.has(deviceName)) {
                            activeCount = (int) activeDeviceResult.get(deviceName);
                        }
                        device.put("COUNT", activeCount + "/" + deviceCount);
                    } else {
                        device.put("COUNT", deviceCount);
                    }
                    device.put("NAME", deviceName);
                    device.put("EPS","-");
                    deviceTypeAndCount.put(device);
                }
            } catch(Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(),e);
            }
            return deviceTypeAndCount;
        }

        /**
         * Returns the FORMAT_IDENTITY of every ELALogFormatDetails row in the category, in
         * DataObject row order. If the query fails it returns the names gathered so far, usually
         * an empty list.
         */
        public static ArrayList<String> getDeviceList(long type) {
            ArrayList<String> devices = new ArrayList<>();
            try {
                SelectQueryImpl sql = new SelectQueryImpl(new Table("ELALogFormatDetails"));
                sql.addSelectColumn(new Column("ELALogFormatDetails", "*"));
                Criteria slCrit = new Criteria(new Column("ELALogFormatDetails", "CATEGORY_ID"), type, QueryConstants.EQUAL);
                sql.setCriteria(slCrit);
                DataObject doo = null;
                    doo = DataAccess.get(sql);
                Iterator elfdItr = doo.getRows("ELALogFormatDetails");

                while(elfdItr.hasNext()) {
                    Row elfdRow = (Row) elfdItr.next();
                    String deviceName = (String) elfdRow.get("FORMAT_IDENTITY");
                    devices.add(deviceName);
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.INFO, e.getMessage(),e);
            }
            return devices;
        }

        /**
         * The aliases "type" and "count" are the column names executeQuery reads, so they must
         * stay in step with that method. The join to ELALogCollectors drops hosts whose SLID has
         * no collector.
         */
        public static SelectQuery getDeviceTypeCountQuery() {
            SelectQuery sQuery = new SelectQueryImpl(new Table("HostDetails"));
            sQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[] {"SLID"}, new String[] {"COLLECTOR_ID"}, Join.INNER_JOIN));
            Column stdIdCol = Column.getColumn("HostDetails", "TYPE").distinct();
            stdIdCol.setColumnAlias("type");
            sQuery.addSelectColumn(stdIdCol);
            Column count = Column.getColumn("HostDetails", "TYPE").count();
            count.setColumnAlias("count");
            sQuery.addSelectColumn(count);
            Column groupByColumn = new Column("HostDetails", "TYPE");
            GroupByColumn groupByColumnObject = new GroupByColumn(groupByColumn, true);
            List<GroupByColumn> groupList = new ArrayList<GroupByColumn>();
            groupList.add(groupByColumnObject);
            GroupByClause groupByClause = new GroupByClause(groupList);
            sQuery.setGroupByClause(groupByClause);
            return sQuery;
        }

        /**
         * Produces one row per FORMAT_DISPLAYNAME in the category, with the number of joined rows
         * under that name. Callers extend this criteria rather than replace it, so the category
         * filter must stay set here.
         */
        public static SelectQuery getDeviceCountQuery(long type) {
            SelectQuery sql = new SelectQueryImpl(new Table("ELALogFormatDetails"));
            Column displayName = Column.getColumn("ELALogFormatDetails", "FORMAT_DISPLAYNAME").distinct();
            displayName.setColumnAlias("type");
            sql.addSelectColumn(displayName);
            Column count = Column.getColumn("ELALogFormatDetails", "FORMAT_DISPLAYNAME").count();
            count.setColumnAlias("count");
            sql.addSelectColumn(count);
            sql.addJoin(new Join("ELALogFormatDetails", "ELAConfiguredLogFormats", new String[] {"FORMAT_ID"}, new String[] {"FORMAT_ID"}, Join.INNER_JOIN));
            sql.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[] {"DEVICE_ID"}, new String[] {"HOST_ID"}, Join.INNER_JOIN));
            sql.addJoin(new Join("HostDetails", "ELALogCollectors", new String[] {"SLID"}, new String[] {"COLLECTOR_ID"}, Join.INNER_JOIN));
            Criteria slCrit = new Criteria(new Column("ELALogFormatDetails", "CATEGORY_ID"), type, QueryConstants.EQUAL);
            sql.setCriteria(slCrit);
            Column groupByColumn = new Column("ELALogFormatDetails", "FORMAT_DISPLAYNAME");
            GroupByColumn groupByColumnObject = new GroupByColumn(groupByColumn, true);
            List<GroupByColumn> groupList = new ArrayList<GroupByColumn>();
            groupList.add(groupByColumnObject);
            GroupByClause groupByClause = new GroupByClause(groupList);
            sql.setGroupByClause(groupByClause);
            return sql;
        }
	
	/**
	 * Turns a two-column result into a name-to-count object, reading the aliased "type" and
	 * "count" columns. A repeated type value overwrites the earlier count. SQL and
	 * query-construction errors are logged and yield whatever was collected. Other exceptions,
	 * such as a count that is not an Integer, propagate to the caller after the finally block
	 * runs.
	 */
	public static JSONObject executeQuery(SelectQuery sql) {
            Connection con = null;
            DataSet ds = null;
            JSONObject result = new JSONObject();
            try {
                try {
                    RelationalAPI relapi = RelationalAPI.getInstance();
                    con = relapi.getConnection();
                    ds = relapi.executeQuery(sql, con);
                    while(ds.next()) {
                        String key = ds.getValue("type").toString();
                        int value = (int) ds.getValue("count");
                        result.put(key, value);
                    }
                } catch(SQLException | QueryConstructionException ex) {
                    LOGGER.log(Level.INFO, ex.getMessage(),ex);
                }
            } finally {
                // Both resources are closed in one try, so if the connection close throws, the
                // data set close is skipped and only the error is logged.
                try {
                    if (con != null) {
                        con.close();
                    }
                    if (ds != null) {
                        ds.close();
                    }
                } catch (SQLException ex) {
                    LOGGER.log(Level.INFO, ex.getMessage(),ex);
                }
            }
            return result;
        }

        /**
         * Reads all ELALogFormatCategory rows into a name-to-id map. If two rows share a name, the
         * later row wins. A DataAccessException becomes a RuntimeException, and because this runs
         * in the static field initializer, the class then fails to initialize.
         */
        public static HashMap<String, Long> populateCategoryId() {
            HashMap<String, Long> categoryIds = new HashMap<>();
            try {
                SelectQueryImpl sql = new SelectQueryImpl(new Table("ELALogFormatCategory"));
                sql.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
                DataObject dobj = null;
                dobj = DataAccess.get(sql);
                Iterator itr = dobj.getRows("ELALogFormatCategory");
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    long categoryId = (long) row.get("CATEGORY_ID");
                    String categoryName = (String) row.get("CATEGORY_NAME");
                    categoryIds.put(categoryName, categoryId);
                }
                return categoryIds;
            } catch(DataAccessException e) {
                throw new RuntimeException(e);
            }
        }
        
        /**
         * Returns -1 for an unknown name. Comparisons such as type == getCategoryId("SYSLOG") are
         * then false for every real id, and queries using -1 match no rows.
         */
        public static long getCategoryId(String categoryName){
            if(category_details.containsKey(categoryName)){
                return category_details.get(categoryName);
            }
            return -1;
        }
}
