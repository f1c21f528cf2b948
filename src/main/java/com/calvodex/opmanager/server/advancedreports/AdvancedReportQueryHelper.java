/*
 * Builds the SQL text for an advanced report by appending LEFT JOIN subqueries to a
 * caller-supplied query buffer whose inventory rows are aliased inventoryQuery. The three module
 * methods (device, interface, and service/URL) each add joins for the performance,
 * packet-loss/response-time and availability subqueries produced by the query builders further
 * down. Every builder reads the shared params field for the time range and options, and embeds
 * inventoryQueryCriteria inside MOID IN (...) filters, so both fields must be set before any
 * builder runs. As side effects the builders add column names to headerList and label keys to
 * monitorColumnHeaders, and they remove entries from the caller's availability list.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Not thread-safe per instance: params, inventoryQueryCriteria and unionQueryCount are mutable
 * public state shared by every query built through the same object.
 */
public class AdvancedReportQueryHelper {

    /**
     * Within this class the counter is only incremented, once per getInventoryQueryCriteria call,
     * so it ends up counting how many times the criteria text was embedded, plus its starting
     * value of 1.
     */
    public int unionQueryCount = 1;
    /**
     * Read by every query builder for time.startTime, time.endTime, time.timeWindow, range.type,
     * isIntf and parameterMap, so it must be assigned before any module method is called.
     */
    public ReportParams params;
    public static final String SINGLE_QUOTE = "'";
    public static final String COMMA = ",";
    /**
     * Appended straight after the POLICYNAME IN (...) clause in the performance query, so it
     * relies on the polled-data table carrying the alias pd there.
     */
    public static final String EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
    /**
     * Resolved once when the class loads and passed to the availability time-window builder in
     * getAvailabilityQuery.
     */
    private static final String DB_TYPE = PureServerUtils.getDatabaseName();
    /**
     * Inserted verbatim between the parentheses of each MOID IN (...) clause, so it must be a SQL
     * list or subquery yielding MOIDs; if it is left null, string concatenation writes the word
     * null into the SQL.
     */
    public  String inventoryQueryCriteria = null;

    /**
     * Derives output column names from a query's select list and appends them to headerList with
     * the given prefix. For example, "SELECT mo.NAME, mo.TYPE as kind FROM ..." with toReplace
     * "SELECT" and prefix "inventoryQuery" adds "inventoryQuery.NAME" and "inventoryQuery.kind".
     */
    public List<String> getHeaderFromQuery(List<String> headerList, String headerPrefix, String query, String toReplace){
        // The select list is cut at the first "from" found in a lowercased copy; a query without
        // "from" makes indexOf return -1 and substring throw.
        String header = query.substring(0, query.toLowerCase().indexOf("from")).replace(toReplace, "");
        // Splitting is a plain comma split, so a column expression that itself contains commas
        // arrives here in several pieces.
        String headerArr[] = header.split(COMMA);
        for(String key : headerArr) {
            if(key.contains(" as ")){
                // The offset 4 skips the four characters of " as ", leaving only the alias;
                // contains() is case-sensitive, so only a lowercase " as " takes this branch.
                key = key.substring(key.toLowerCase().indexOf(" as ") + 4);
            }
            else if(key.contains(".")){
                // With no alias, everything after the first dot is kept, which strips a table
                // alias such as "mo.".
                key = key.substring(key.toLowerCase().indexOf(".")+1);
            }
            // Expressions starting with ROUND are left out of the header list entirely.
            if(!key.trim().toUpperCase().startsWith("ROUND")) {headerList.add(headerPrefix + "." + key.trim());}
        }
        return headerList;
    }

    /**
     * Moves an ORDER BY clause out of the query into orderByList and returns the query without it;
     * a query with no "order by" comes back unchanged and the list is untouched.
     */
    public String getOrderByFromQuery(List<String> orderByList, String orderByPrefix, String query){

        if(query.toLowerCase().contains("order by")) {
            //process order by
            String orderBy = query.substring(query.toLowerCase().lastIndexOf("order by") + 8);
            String orderByArr[] = orderBy.split(COMMA);
            // Only the uppercase word SELECT is removed here, so the header pieces are compared
            // against order terms with that keyword stripped.
            String header = query.substring(0, query.toLowerCase().indexOf("from")).replace("SELECT", "");
            String headerArr[] = header.split(COMMA);
            for (String key : orderByArr) {
                // Each order term is looked up among the aliased select columns so it can be
                // rewritten to the alias, which is the name visible once the query is wrapped as a
                // subquery.
                for(String headerKey : headerArr) {
                    if(headerKey.contains(" as ")){
                        String suffix = "";
                        String newKey = key;
                        // Direction words are only detected with a space on both sides, e.g. "
                        // mo.NAME desc " yields newKey " mo.NAME" and suffix " desc "; a trailing
                        // "desc" with no following space stays part of the term.
                        if(newKey.toLowerCase().contains(" asc ")){
                            newKey = newKey.replace(" asc ", "");
                            suffix = " asc ";
                        }
                        else if(newKey.toLowerCase().contains(" desc ")){
                            newKey = newKey.replace(" desc ", "");
                            suffix = " desc ";
                        }
                        // Prefix matching means the first aliased column whose expression starts
                        // with the term wins, so "mo.NAME" also matches "mo.NAMEX as x" if that
                        // column comes first.
                        if(headerKey.trim().startsWith(newKey.trim())) {
                            // The offset 3 keeps the leading space of the alias; trimming before
                            // the add removes it, so " mo.NAME desc " against "mo.NAME as devname"
                            // becomes "prefix.devname  desc".
                            key = headerKey.substring(headerKey.indexOf(" as ") + 3) + suffix;
                            break;
                        }
                    }
                }
                // Terms that match no aliased column are still added, just trimmed and prefixed as
                // written.
                orderByList.add(orderByPrefix + "." + key.trim());
            };
            // The clause is cut at the same last occurrence used above, so the ordering now lives
            // only in orderByList.
            query = query.substring(0, query.toLowerCase().lastIndexOf("order by"));
        }
        return query;
    }

    /**
     * Appends up to three LEFT JOINs for device reports: a pivoted performance subquery, a
     * packet-loss/response-time subquery, and an availability subquery, all matched on the
     * inventory NAME column. orderByList is not used here.
     */
    public void getDeviceModuleQuery(StringBuffer inventoryDataQuery, List<String> headerList, List<String> orderByList
            , List<String> monitorsList, List<String> availabilityList, Map<String, String> monitorColumnHeaders) {

        // Process performance query
        if(monitorsList != null && !monitorsList.isEmpty()) {
            try {
                // Any exception while building the performance subquery is printed and that join
                // is simply omitted; the other joins are still attempted.
                String query = getPerformanceMonitorQuery(headerList, monitorColumnHeaders, monitorsList);
                if(query != null) {
                    inventoryDataQuery.append(" left join (");
                    inventoryDataQuery.append(query);
                    inventoryDataQuery.append(") as perfQuery on inventoryQuery.NAME=perfQuery.DEVICENAME");
                }
            }
            catch (Exception e) {
                   e.printStackTrace();
            }

        }
        // Process availability and responsetime
        if(availabilityList != null) {
            // Packet loss and response time
            if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")) {
                String instance = "";
                // Response time is stored under the instance 'Device', so selecting both metrics
                // gives "'Device','Packet_Loss'", and the builder later looks for these words to
                // decide which pivot columns to emit.
                if(availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime")){ instance = "'Device','Packet_Loss'"; }
                else if(availabilityList.contains("Packet_Loss")){ instance = "'Packet_Loss'";}
                else { instance = "'Device'";}

                // The statistics tables covering the report period; if none exist, no packet-loss
                // join is added.
                List tableList = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
                if(!tableList.isEmpty()) {
                    try {
                        // The builder needs a non-empty tableList, which is why it is only called
                        // inside the isEmpty check.
                        String query = getQueryForPacketLossAndResponseTime(params, tableList, instance, headerList, monitorColumnHeaders);
                        inventoryDataQuery.append(" left join (");
                        inventoryDataQuery.append(query);
                        inventoryDataQuery.append(") as packetLossQuery on");
                        inventoryDataQuery.append(" inventoryQuery.NAME=packetLossQuery.DEVICENAME ");
                    }
                    catch(Exception ex){ ex.printStackTrace();}
                }
                // Both names are removed whether or not the join was added, so when only these two
                // were selected the availability step below sees an empty list and adds no join.
                availabilityList.remove("Packet_Loss");
                availabilityList.remove("ResponseTime");
            }
            // Availability Part
            if(!availabilityList.isEmpty()) {
                // Receives the caller's list directly, and getAvailabilityQuery may also remove
                // "Availability" from it.
                String query = getAvailabilityQuery(params, availabilityList, headerList, monitorColumnHeaders);
                if(query != null){
                    inventoryDataQuery.append(" left join (");
                    inventoryDataQuery.append(query);
                    inventoryDataQuery.append(") as availabilityQuery on");
                    inventoryDataQuery.append(" inventoryQuery.NAME=availabilityQuery.NAME ");
                }
            }
        }
    }

    /**
     * Appends the interface performance join, matched on INTERFACENAME, and then the availability
     * join. orderByList is not used here.
     */
    public void getInterfaceModuleQuery(StringBuffer inventoryDataQuery, List<String> headerList, List<String> orderByList
            , List<String> monitorsList, List<String> availabilityList, Map<String, String> monitorColumnHeaders) {
        // Performance monitor processing
        AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
        // The performance subquery comes from AdvReportsMonitorsDataUtil, which is handed
        // headerList and monitorColumnHeaders to fill.
        String query = monitorsUtil.getInterfacePerformanceQuery(monitorsList, this.params, headerList, monitorColumnHeaders);
        // Both interface speed columns are added before the null check, so they are in headerList
        // whether or not the perfQuery join is appended.
        headerList.add("perfQuery.IFSPEEDIN");
        headerList.add("perfQuery.IFSPEEDOUT");
        if(query != null){
            inventoryDataQuery.append(" left join ( ");
            inventoryDataQuery.append(query);
            inventoryDataQuery.append(" ) as perfQuery on inventoryQuery.NAME=perfQuery.INTERFACENAME ");

        }
        // Availability part
        if(availabilityList != null && !availabilityList.isEmpty()) {
            // For interface rows, getAvailabilityQuery switches to the interface statistics join
            // only when params.isIntf is set and parameterMap contains inventoryData.
            String availQuery = getAvailabilityQuery(params, availabilityList, headerList, monitorColumnHeaders);
            if(availQuery != null){
                inventoryDataQuery.append(" left join (");
                inventoryDataQuery.append(availQuery);
                inventoryDataQuery.append(") as availabilityQuery on");
                inventoryDataQuery.append(" inventoryQuery.NAME=availabilityQuery.NAME ");
            }
        }
    }

    /**
     * availabilityList must not be null here, because contains() is called on it without a check.
     * type is passed through unchanged to both builders; the availability builder accepts only "1"
     * and "2".
     */
    public void getServiceAndUrlMonitorQuery(StringBuffer inventoryDataQuery, List<String> headerList, List<String> availabilityList,
                                             Map<String, String> monitorColumnHeaders, String type) {
        // responsetime always processed using monitors!!
        //Get Response Time Query
        AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
        boolean isRespExists = false;
        if(availabilityList.contains("ResponseTime")) {
            // Response time is joined on MOID rather than NAME, using the monitorMOID column of
            // the monitors-util subquery.
            String query = monitorsUtil.getResponseTimeQueryForURLandService(this.params, type, headerList);
            isRespExists = true;
            // The label key is registered before the null check, so it is present even when no
            // response-time join is added.
            monitorColumnHeaders.put("response_time", "webclient.devices.details.responsetime");
            if(query != null) {
                inventoryDataQuery.append(" left join ( ");
                inventoryDataQuery.append(query);
                inventoryDataQuery.append(" ) as respTimeQuery on inventoryQuery.MOID=respTimeQuery.monitorMOID ");
            }
        }
        //Get Availability Query
        if(!availabilityList.isEmpty()) {
            if(isRespExists){
                availabilityList.remove("ResponseTime");
            }
            // Availability Part
            String availQuery = getAvailabilityQueryForURLandService(this.params, type, availabilityList, headerList, monitorColumnHeaders);
            if(availQuery != null){
                inventoryDataQuery.append(" left join (");
                inventoryDataQuery.append(availQuery);
                inventoryDataQuery.append(") as availabilityQuery on");
                inventoryDataQuery.append(" inventoryQuery.NAME=availabilityQuery.moname ");
            }
        }
    }

    /**
     * Builds a subquery with one row per device and min/max/average columns for each requested
     * monitor. The inner union aggregates each archive table per policy and device, the middle
     * layer re-aggregates across tables and ranks devices, and the outer layer pivots policies
     * into columns. Returns null when no archive table covers the range, when no monitor has graph
     * details, or when any exception occurs.
     */
    public String getPerformanceMonitorQuery(List<String> headerList, Map<String, String> monitorColumnHeaders, List<String> monitorsList) {
        if(monitorsList != null) {
            try {
                String tableName;
                // Maps the monitor names to their statistics table names; these are then renamed
                // to the daily or hourly storage form.
                List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[0]));
                tableName = ReportUtil.getInstance().getStatsTable(this.params.time.startTime, this.params.time.endTime, this.params.time.timeWindow);
                // The granularity is taken from the prefix of the table chosen for the time range;
                // if it is neither daily nor hourly, tables stays empty and the method returns
                // null.
                boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
                boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
                List<String> tables = new ArrayList<>();
                if(isDailyTable)
                {
                    statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
                    tables = ReportUtil.getInstance().getArchiveTableList(statsTables, this.params.time.startTime,
                            this.params.time.endTime);
                }
                else if(isHourlyTable)
                {
                    statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
                    tables = ReportUtil.getInstance().getArchiveTableList(statsTables, this.params.time.startTime,
                            this.params.time.endTime);
                }

                // if contains no tables, return null;
                if(tables == null || tables.isEmpty()){
                    return null;
                }
                StringBuffer sb = new StringBuffer();
                boolean firstTable = true;
                // Graph details supply the display name and axis text used for column labels;
                // monitors with no matching GRAPHNAME are dropped from the query.
                List graphList = GraphInfoDBUtil.getInstance().getGraphDetails(monitorsList.toArray(new String[0]));
                List<String> knownMonitors = new ArrayList<>();
                sb.append("SELECT DEVICENAME");
                for(String monitor : monitorsList) {
                    String key=null;
                    for( Object obj : graphList) {
                        Properties prop = (Properties)obj;
                        if(monitor.equals(prop.get(GraphConstants.GRAPHNAME))) {
                            // The label is display name, axis text and a " $-$" marker, to which
                            // Min, Max or Avg is appended, e.g. "X - Y $-$Avg".
                            key = NmsUtil.GetString(prop.get(GraphConstants.DISPLAYNAME)+"")+" - "+NmsUtil.GetString(prop.get(GraphConstants.YAXISTEXT)+"")+" $-$";
                            break;
                        }
                    }
                    if(key !=null) {
                        knownMonitors.add(monitor);
                        // Min
                        String monitorColumn = constructMonitorColumnName(monitor, "MIN", headerList);
                        sb.append(",MIN(case when POLICYNAME = '");
                        // Single quotes in the monitor name are doubled so the name stays a valid
                        // SQL string literal.
                        sb.append(monitor.replace(SINGLE_QUOTE, "''"));
                        sb.append("' then min end) as ");
                        sb.append(monitorColumn);
                        monitorColumnHeaders.put(monitorColumn, key + "Min");
                        // Max
                        monitorColumn = constructMonitorColumnName(monitor, "MAX", headerList);
                        sb.append(",MAX(case when POLICYNAME = '");
                        sb.append(monitor.replace(SINGLE_QUOTE, "''"));
                        sb.append("' then max end) as ");
                        sb.append(monitorColumn);
                        monitorColumnHeaders.put(monitorColumn, key + "Max");
                        //Avg
                        monitorColumn = constructMonitorColumnName(monitor, "VAL", headerList);
                        sb.append(",AVG(case when POLICYNAME = '");
                        sb.append(monitor.replace(SINGLE_QUOTE, "''"));
                        sb.append("' then val end) as ");
                        sb.append(monitorColumn);
                        monitorColumnHeaders.put(monitorColumn, key + "Avg");
                    }
                }
                // If no monitor matched graph details, no pivot columns were written, so null is
                // returned instead of a query with only DEVICENAME.
                if(knownMonitors.isEmpty()) {
                    return null;
                }
                // Construct the RANK() OVER (Partition BY) part
                sb.append(" FROM (SELECT POLICYNAME,DEVICENAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");
                // Ranks devices within each policy by their average value.
                sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
                // range.type 1 orders descending so rank 1 is the highest average; any other value
                // ranks the lowest average first.
                if(this.params.range.type == 1) {
                    sb.append(" DESC ");
                }
                sb.append(") AS Rank FROM (");
                // Each archive table in the range adds one branch to the UNION ALL; the flag keeps
                // the separator off the first branch.
                for (String statsDataTableName : tables) {
                    if (firstTable) {
                        firstTable = false;
                    } else {
                        sb.append(" UNION ALL ");
                    }
                    sb.append("SELECT POLICYNAME, gd.DISPLAYNAME AS GRAPHDISPLAYNAME, mo.NAME AS DEVICENAME,MIN(MINVALUE) as min,MAX(MAXVALUE) as max,AVG(VAL) AS val");
                    sb.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");
                    sb.append(statsDataTableName);
                    sb.append(" st ON pd.ID=st.POLLID WHERE ");
                    sb.append("POLICYNAME IN (");
                    // Only the monitors that had graph details go into the IN list.
                    sb.append(getCriteria(knownMonitors));
                    sb.append(")");
                    sb.append(EXCLUDE_PD_NAMES);
                    sb.append(" AND (");
                    sb.append(ReportUtil.getTimeBlock(this.params));
                    sb.append(") AND mo.MOID in (");
                    // Called once per archive table, so unionQueryCount grows by the number of
                    // tables.
                    sb.append(getInventoryQueryCriteria());
                    sb.append(") GROUP BY POLICYNAME,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME");
                }
                sb.append(") AS t1 GROUP BY ");
                sb.append("POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME");
                sb.append(") as topQuery group by DEVICENAME");
                OpManagerLogger.printLog(1, "Advanced report Performance Query : " + sb.toString());
                return sb.toString();
            }
            catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Turns a policy name into a lowercase SQL column alias and records it in headerList. For
     * example, "Disk Usage/C" with suffix MIN becomes "disk_usage_c_min". Null or empty names
     * return null and add nothing.
     */
    private String constructMonitorColumnName(String policyName, String suffix, List<String> headerList)
    {
        if(policyName != null && policyName.length() > 0) {
            // The regex "\\\\" in Java source matches one literal backslash; each listed character
            // would otherwise be invalid in an unquoted column alias.
            String buffer = policyName.replaceAll("-", "_").replaceAll("#", "_").replaceAll("%", "_")
                    .replaceAll(" ", "_").replaceAll("\\\\", "_").replaceAll("/", "_").replaceAll("&", "_").trim();
            buffer = buffer + "_" + suffix;
            // Append underscores until the column name is unique among headers
            while (headerList.contains(buffer)) {
                buffer = buffer + "_";
            }
            // Lowercasing happens after the uniqueness loop, so the check compares the mixed-case
            // candidate against the entries already in the list.
            buffer = buffer.toLowerCase();
            headerList.add(buffer);
            return buffer;
        }
        return null;
    }

    // Query Helpers

    private String getCriteria(Collection<? extends Object> criteriasList) {
        // Builds the inside of an SQL IN list: strings are trimmed, quote-escaped and quoted, and
        // other objects are written as their toString() unquoted, so ["cpu", 5] gives "'cpu',5".
        StringBuilder sb = new StringBuilder();
        for (Object monitorName : criteriasList) {
            if(monitorName instanceof String) {
                sb.append(SINGLE_QUOTE).append(((String)monitorName).trim().replace(SINGLE_QUOTE, "''")).append(SINGLE_QUOTE).append(COMMA);
            } else {
                sb.append(monitorName).append(COMMA);
            }
        }

        // The regex removes only the single trailing comma; an empty collection yields an empty
        // string.
        return sb.toString().replaceAll(",$", "");
    }


    /**
     * Builds a per-device subquery with a rounded average response time and/or packet loss,
     * depending on which words appear in instance. tableList must not be empty: the loop runs its
     * first pass unconditionally and it.next() would throw on an empty iterator.
     */
    public String getQueryForPacketLossAndResponseTime(ReportParams rparams, List tableList, String instance, List<String> headerList, Map<String, String> monitorColumnHeaders) {
        StringBuilder sb = new StringBuilder();
        String timeBlock = ReportUtil.getTimeBlock(rparams);

        sb.append("SELECT pobj as DEVICENAME ");
        if(instance.contains("Device")){
            // Response-time rows are picked out here by the uppercase value 'DEVICE'.
            sb.append(",CAST(ROUND(AVG(case when INSTANCE = 'DEVICE' then val end),0)as decimal ) as response_time ");
            headerList.add("response_time");
            String responseTime = NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds");
            monitorColumnHeaders.put("response_time",responseTime);
        }
        if(instance.contains("Packet_Loss")){
            sb.append(",CAST(ROUND(AVG(case when INSTANCE = 'Packet_Loss' then val end),0) as decimal ) as packet_loss ");
            headerList.add("packet_loss");
            String packetLoss = NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage");
            monitorColumnHeaders.put("packet_loss",packetLoss);
        }
        sb.append("FROM( ");

        // Each table branch first averages per parent object and instance, and the outer query
        // averages those results again and rounds them.
        String prefix = "select PolledData.PARENTOBJ as pobj,ROUND(avg(VAL),0) as val,INSTANCE from ";
        boolean isFirst = true;
        // Rows whose value is the string '-1' are excluded before averaging.
        String suffix = " as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1'"
                +" AND INSTANCE in("+instance+") INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME"
                +" INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME WHERE ("+timeBlock+") AND "
                +"mo.moid in (";
        // The criteria are fetched once and reused for every table branch, so unionQueryCount
        // grows by one per call no matter how many tables there are.
        suffix += getInventoryQueryCriteria();
        suffix += ") group by PARENTOBJ,INSTANCE";
        // isFirst keeps the loop running for the first element and suppresses UNION ALL before it;
        // hasNext() controls the passes after that.
        for (Iterator it=tableList.iterator();isFirst || it.hasNext();) {
            if (!isFirst) {
                sb.append(" UNION ALL ");
                sb.append(prefix);
            }
            else {
                sb.append(prefix);
                isFirst=false;
            }
            sb.append(it.next().toString());
            sb.append(suffix);
        }
        sb.append(" ) as respPacketQuery GROUP BY pobj");
        OpManagerLogger.printLog(1, "Advanced Report Query for PacketLoss and ResponeTime: "+sb.toString());
        return sb.toString();
    }

    /**
     * Chooses the availability table family for the report and lists its tables for the period.
     */
    public TimeObject getTimeObject(ReportParams rparams) throws Exception
    {
        TimeObject tObj = new TimeObject();
        long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
        long timeDiff = System.currentTimeMillis()-rparams.time.startTime;
        // The daily family is used only when the report start is older than the value returned by
        // getCleanupInterval(2), compared directly with the milliseconds since startTime, and no
        // time window is set; otherwise the hourly family is used.
        if((timeDiff>HOURLY_CLEANUPINTERVAL) && !rparams.time.timeWindow){
            tObj.tableName = "ElementAvailabilityDaily";
        }
        else
        {
            tObj.tableName = "ElementAvailabilityHourly";
        }

        tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(rparams.time.startTime, rparams.time.endTime, tObj.tableName );
        return tObj;
    }

    /**
     * Builds a per-element availability subquery as a UNION ALL over the availability tables in
     * range, grouped by NAME and MOID. When parameterMap has inventoryData it emits a summed
     * column per known availability monitor plus an optional percentage; otherwise it emits one
     * unaliased rounded average. Returns null when no tables exist or on any exception.
     */
    public String getAvailabilityQuery(ReportParams rparams, List availabilityList, List<String> headerList, Map<String, String> monitorColumnHeaders){
        try{
            TimeObject tObj = getTimeObject(rparams);
            if(tObj.tablesList == null || tObj.tablesList.isEmpty()){
                return null;
            }
            StringBuffer sb = new StringBuffer();
            // Availability percentage = (1 - down / (down + uptime)) * 100, rounded. With 10 down
            // and 90 up: 1 - 10/100.0001 ≈ 0.9, giving 90. The *1.0 forces decimal division, and
            // +.0001 keeps the divisor non-zero, so all-zero counts give 100.
            String prefix ="select mo.NAME,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 0) as val,mo.MOID from PolledData pd "
                    +"INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ";
            if(rparams.parameterMap.containsKey("inventoryData")){
                String availabilityStringForPrefix = "";
                String availabilityStringForQuery = "";
                StringBuffer monitorsToAppendInPrefix = new StringBuffer("");
                StringBuffer monitorsToAppendInQuery = new StringBuffer("");
                if (availabilityList!=null && availabilityList.contains("Availability")) {
                    availabilityStringForPrefix = " ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 0) as val, ";
                    availabilityStringForQuery = " CAST(ROUND(avg(val),0) as decimal) as availability, ";
                    // "Availability" is removed from the caller's list before the loop so it is
                    // not treated as a monitor column.
                    availabilityList.remove("Availability");
                    headerList.add("availability");
                    monitorColumnHeaders.put("availability","webclient.availreport.chartlabel.availability");
                }
                Iterator iterator = availabilityList.iterator();
                while(iterator.hasNext()){
                    Object monitorName = iterator.next();
                    // Only names found in the shared name-to-display-name map become columns; they
                    // are written into the SQL unquoted as column names.
                    if(AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()) == null){
                        continue;
                    }
                    monitorsToAppendInPrefix.append(monitorName.toString());
                    monitorsToAppendInPrefix.append(" , ");

                    monitorsToAppendInQuery.append("SUM (");
                    monitorsToAppendInQuery.append(monitorName.toString());
                    monitorsToAppendInQuery.append(") AS ");
                    monitorsToAppendInQuery.append(monitorName.toString());
                    monitorsToAppendInQuery.append(" , ");
                    headerList.add(monitorName.toString().toLowerCase());
                    monitorColumnHeaders.put(monitorName.toString().toLowerCase(),AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
                }
                monitorsToAppendInPrefix.append(availabilityStringForPrefix);
                monitorsToAppendInQuery.append(availabilityStringForQuery);
                // Every appended fragment ends in a comma, which is why MOID is placed last in
                // both select lists.
                sb.append("select NAME,  ");
                sb.append(monitorsToAppendInQuery);
                sb.append(" MOID  from ( ");

                StringBuffer prefixStringBuff = new StringBuffer(" select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,COLLECTIONTIME, ");
                prefixStringBuff.append(monitorsToAppendInPrefix);
                // Interface rows join on ParentObj with IntfStats polled data; device rows join on
                // AGENT with stat polled data.
                if(rparams.isIntf){
                    prefixStringBuff.append(" mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.ParentObj and pd.NAME='IntfStats' INNER JOIN ");
                }
                else {
                    prefixStringBuff.append(" mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ");

                }
                prefix = prefixStringBuff.toString();
            }
            else {
                // In this branch the default prefix is used and the average column has no alias.
                sb.append("select NAME,ROUND(avg(val),0),MOID from (");
            }
            List tablesList = tObj.tablesList;
            Iterator it = tablesList.iterator();
            StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", DB_TYPE);
            boolean isFirst = true;
            while(it.hasNext()){
                if(!isFirst){
                    sb.append(" UNION ALL ");
                }
                sb.append(prefix);
                // The prefix ends with INNER JOIN, so the table name lands there and the ON clause
                // follows it.
                sb.append(it.next());

                // The range excludes startTime and includes endTime.
                sb.append(" ON ELEMENTID=mo.MOID AND COLLECTIONTIME > '");
                sb.append(new OpManagerTimeStamp(rparams.time.startTime));
                sb.append("' AND COLLECTIONTIME <= '");
                sb.append(new OpManagerTimeStamp(rparams.time.endTime));
                sb.append("'");
                if (timeWindowBlock.length() > 0)sb.append(" AND ").append(timeWindowBlock);

                sb.append(" WHERE mo.MOID IN ("); // No i18n
                // Called once per table, so unionQueryCount grows by the number of availability
                // tables.
                sb.append(getInventoryQueryCriteria()); // No i18n
                sb.append(")");

                isFirst = false;
            }
            sb.append(") as temp group by NAME,MOID"); //No I18N
            OpManagerLogger.printLog(1, "ReportBuilder Query for Availability : " + sb.toString());
            return sb.toString();
        }
        catch(Exception ex){ex.printStackTrace();}
        return null;

    }

    /**
     * Builds an availability subquery for services (type "2") or URL monitors (type "1"), grouped
     * per monitor, device and managed object. Any other type returns null, but only after
     * Availability has already been removed from the list and headers have been added. No MOID IN
     * inventory filter is applied here.
     */
    public String getAvailabilityQueryForURLandService(ReportParams rparams, String type, List availabilityList, List<String> headerList, Map<String, String> monitorColumnHeaders){
        try{
            TimeObject tObj = getTimeObject(rparams);
            if(tObj.tablesList == null || tObj.tablesList.isEmpty()){
                return null;
            }
            StringBuffer sb = new StringBuffer();
            String prefix ="";
            String availabilityStringForPrefix = "";
            String availabilityStringForQuery = "";
            StringBuffer monitorsToAppendInPrefix = new StringBuffer("");
            StringBuffer monitorsToAppendInQuery = new StringBuffer("");
            if (availabilityList!=null && availabilityList.contains("Availability")) {
                availabilityStringForPrefix = " ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 0) as val, ";
                availabilityStringForQuery = " CAST(ROUND(avg(val),0) as decimal) as availability, ";
                availabilityList.remove("Availability");
                // Headers here carry the availabilityQuery prefix, but the keys in
                // monitorColumnHeaders stay bare, unlike getAvailabilityQuery, which adds bare
                // names to both.
                headerList.add("availabilityQuery.availability");
                monitorColumnHeaders.put("availability","webclient.availreport.chartlabel.availability");
            }
            Iterator iterator = availabilityList.iterator();
            while(iterator.hasNext()){
                Object monitorName = iterator.next();
                if(AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()) == null){
                    continue;
                }
                monitorsToAppendInPrefix.append(monitorName.toString());
                monitorsToAppendInPrefix.append(" , ");

                monitorsToAppendInQuery.append("SUM (");
                monitorsToAppendInQuery.append(monitorName.toString());
                monitorsToAppendInQuery.append(") AS ");
                monitorsToAppendInQuery.append(monitorName.toString());
                monitorsToAppendInQuery.append(" , ");
                headerList.add("availabilityQuery."+monitorName.toString().toLowerCase());
                monitorColumnHeaders.put(monitorName.toString().toLowerCase(),AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
            }
            monitorsToAppendInPrefix.append(availabilityStringForPrefix);
            monitorsToAppendInQuery.append(availabilityStringForQuery);
            sb.append(" select monitorname, devicename, moname, ");
            sb.append(monitorsToAppendInQuery);
            sb.append(" parentmoname from ( ");
            // Services are ManagedObject rows of class InetService, inner-joined to their parent
            // device, so services without a parent row are dropped.
            if(type.equals("2")){
                 prefix = "select monitorname, devicename,eId, COLLECTIONTIME , "+monitorsToAppendInPrefix+" moname,parentmoname from ( "+
                "select temp1.moname as moname, eId, monitorname, managedobject.displayname as devicename, parentmoname from ( "+
                "select managedobject.type as monitorname, managedobject.name as moname, managedobject.parentkey as parentmoname, "+
                "managedobject.moid as eId from ManagedObject where classname='InetService' ) as temp1 "+
                "inner join managedobject on managedobject.name = temp1.parentmoname ) as temp2 inner join ";
            }
            else if(type.equals("1")){
                // URL monitors come from urlobject and use a left join to the parent, so a URL
                // with no parent row is kept with a null devicename.
                prefix = "select temp2.devicename,temp2.eId,COLLECTIONTIME, temp2.urlmonitor as monitorname, "+monitorsToAppendInPrefix+" temp2.moname,parentmoname from "+
                "( select managedobject.displayname as devicename , temp1.moid as eId, temp1.moname as moname, "+
                "temp1.displayname as urlmonitor,parentmoname from "+
                "( select moid,type,parentkey as parentmoname,displayname,managedobject.name as moName from urlobject "+
                "inner join managedobject on managedobject.name = urlobject.name ) as temp1 "+
                "left join managedobject on managedobject.name=temp1.parentmoname ) as temp2 inner join ";
            }
            else {
                return null;
            }

            List tablesList = tObj.tablesList;
            Iterator it = tablesList.iterator();
            // The database name is looked up again on each call rather than taken from DB_TYPE.
            String dbType = PureServerUtils.getDatabaseName();
            StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", dbType);
            boolean isFirst = true;
            while(it.hasNext()){
                if(!isFirst){
                    sb.append(" UNION ALL ");
                }
                sb.append(prefix);
                sb.append(it.next());

                // Each availability table is joined on the element id chosen in temp2, with the
                // same exclusive-start, inclusive-end time range.
                sb.append(" ON ELEMENTID=temp2.eId AND COLLECTIONTIME > '");
                sb.append(new OpManagerTimeStamp(rparams.time.startTime));
                sb.append("' AND COLLECTIONTIME <= '");
                sb.append(new OpManagerTimeStamp(rparams.time.endTime));
                sb.append("'");
                if (timeWindowBlock.length() > 0)sb.append(" AND ").append(timeWindowBlock);
                isFirst = false;
            }
            // The SUM and AVG aggregates in the outer select collapse the union rows to one row
            // per monitor, device and managed object.
            sb.append(") as temp3 group by monitorname, devicename, moname,parentmoname");
            return sb.toString();
        }
        catch(Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Every read of the criteria goes through here, and each read increments unionQueryCount
     * before the field is returned.
     */
    private String getInventoryQueryCriteria() {
        unionQueryCount++;
        return inventoryQueryCriteria;
    }
}
