/*
 * Looks up and removes applications, which are rows of ELAConfiguredLogFormats tying a device to a
 * log format. Lookups resolve a host to its HOST_ID, a device and format pair to its
 * FORMAT_CONFIG_ID, and a format identity string to its FORMAT_ID. Deletion runs from
 * updateAppResources, which drops IDs still in SQLServerDetails, through deleteAppServer, which
 * clears the format config and then calls deleteAppLogs for each matching row to remove the linked
 * report, imported-log and configuration rows. All methods share two Persistence handles fetched
 * once when the class loads; reads mostly use the lite one and deletes the full one. Most failures
 * are printed and swallowed, so callers get null, "0", an empty array or false instead of an
 * exception.
 */
package com.calvodex.ela.server.application.others;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationMgmtUtils {
    private static final Persistence PERSISTENCELITE=PersistenceDBUtil.getPersistenceLite();
    private static final Persistence PERSISTENCE=PersistenceDBUtil.getPersistence();
    private static final Logger LOGGER=Logger.getLogger(ApplicationMgmtUtils.class.getName());
    private static Cache<Long, String> appIdTrendTableNameCache=new Cache<>();
    public static Long getHostID(String host ) {
        Long hostID = null;
        try {
            InetAddress address = InetAddressHandler.getInetAddress(host);
            // Wildcard, loopback and this machine's own address are all replaced by the local
            // host, so every local spelling resolves to the same device name when the lookup below
            // runs.
            if (address!=null && (address.isAnyLocalAddress() || address.isLoopbackAddress() || InetAddress.getLocalHost().equals(address))) {
                address=InetAddress.getLocalHost();
            }
            DataObject dob = null;
            // A host that cannot be resolved is looked up by the raw string as given instead of by
            // a resolved host name.
            if (address == null) {
                dob=DeviceUtil.getDeviceDetailsDO(host);
            } else {
                dob=DeviceUtil.getDeviceDetailsDO(address.getHostName());
            }
            // Only the first Hosts row is used; with no row, or if the lookup throws, the method
            // returns null.
            Iterator<?>it = dob.getRows("Hosts");
            if(it.hasNext()) {
                Row r=(Row) it.next();
                hostID=(Long)r.get("HOST_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostID;
    }
    
    /**
     * Needs numeric DEVICE_ID and FORMAT_ID keys in details; a missing key throws inside the try
     * and yields null, as does finding no row. Only the first matching row's FORMAT_CONFIG_ID is
     * returned.
     */
    public static Long getAppid(JSONObject details) {
        Long appid=null;
        try {
            long deviceId=details.getLong("DEVICE_ID");
            long formatId=details.getLong("FORMAT_ID");
            SelectQuery sq=new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
            Criteria crit=new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0);
            Criteria crit1=new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, 0);
            Criteria baseCrit=crit.and(crit1);
            sq.setCriteria(baseCrit);
            DataObject dob=PERSISTENCELITE.get(sq);
            Iterator<?>it = dob.getRows("ELAConfiguredLogFormats");
            if(it.hasNext()){
                Row r=(Row) it.next();
                appid=(Long)r.get("FORMAT_CONFIG_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appid;
    }
    
    /**
     * Mutates and returns the caller's own list: each APPID found in SQLServerDetails is removed.
     * For example, [5, 7, 9] with a SQLServerDetails row for 7 comes back as [5, 9].
     */
    public static List<Long> getDeletedAppIDsFromSQLServers(List<Long> appids){
        try {
            SelectQuery sq=new SelectQueryImpl(Table.getTable("SQLServerDetails"));
            sq.addSelectColumn(Column.getColumn("SQLServerDetails", "*"));
            Criteria crit=new Criteria(Column.getColumn("SQLServerDetails", "APPID"), appids.toArray(new Long[appids.size()]), 8);
            sq.setCriteria(crit);
            DataObject dob=PERSISTENCELITE.get(sq);
            Iterator<?>it   = dob.getRows("SQLServerDetails");
            while(it.hasNext()){
                Row r=(Row) it.next();
                Long currId = (Long)r.get("APPID");
                // currId is a Long, so this resolves to remove(Object) and drops the first equal
                // element rather than removing by index; a duplicated ID loses one copy per
                // matching row.
                appids.remove(currId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appids;
    }
    
    /**
     * Passes no user ID to deleteAppServer, so no access check is made for these deletions.
     */
    public static void updateAppResources(List<Long> delAppIds){
        try {
            List<Long> finalAppids = getDeletedAppIDsFromSQLServers(delAppIds);
            JSONArray appids=new JSONArray();
            for(int i=0;i<finalAppids.size();i++) {
                // IDs are stored as strings; deleteAppServer reads them back with getLong, which
                // parses numeric strings.
                appids.put(finalAppids.get(i).toString());
            }
            JSONObject json=new JSONObject();
            json.put("deletehosts", appids);
            ApplicationMgmtUtils.deleteAppServer(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the FORMAT_ID for the given identity as a string, or "0" when no row matches or the
     * query fails. If several rows match, the loop keeps the last one read.
     */
    public static String getappHostFormatId(String formatname){
        Long formatId=new Long(0);
        try{
            SelectQueryImpl query=new SelectQueryImpl(new Table("ELALogFormatDetails"));
            query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
            Criteria crit=new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), formatname, 0);
            query.setCriteria(crit);
            DataObject obj=PERSISTENCELITE.get(query);
            Iterator<?>it = obj.getRows("ELALogFormatDetails");
            while(it.hasNext()){
                Row row=(Row) it.next();
                formatId=(Long) row.get("FORMAT_ID");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return formatId.toString();
    }

    /**
     * Same lookup as getappHostFormatId with the identity fixed to "Oracle"; returns "0" on no
     * match or failure.
     */
    public static String getOrclFormatId() {//No I18N
        Long formatId=new Long(0);
        try{
            SelectQueryImpl query=new SelectQueryImpl(new Table("ELALogFormatDetails"));
            query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
            Criteria crit=new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "Oracle", 0);//No I18N
            query.setCriteria(crit);
            DataObject obj=PERSISTENCELITE.get(query);
            Iterator<?>it = obj.getRows("ELALogFormatDetails");
            while(it.hasNext()){
                Row row=(Row) it.next();
                formatId=(Long) row.get("FORMAT_ID");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return formatId.toString();
    }

    /**
     * Same lookup with the identity fixed to "MSSQL"; returns "0" on no match or failure.
     */
    public static String getMssqlFormatId() {
        Long formatId=new Long(0);
        try{
            SelectQueryImpl query=new SelectQueryImpl(new Table("ELALogFormatDetails"));
            query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
            Criteria crit=new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "MSSQL", 0);
            query.setCriteria(crit);
            DataObject obj=PERSISTENCELITE.get(query);
            Iterator<?>it = obj.getRows("ELALogFormatDetails");
            while(it.hasNext()){
                Row row=(Row) it.next();
                formatId=(Long) row.get("FORMAT_ID");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return formatId.toString();
    }

    /**
     * Same lookup with the identity fixed to "PrinterServer"; returns "0" on no match or failure.
     */
    public static String getPrintServerFormatId() {
        Long formatId=new Long(0);
        try{
            SelectQueryImpl query=new SelectQueryImpl(new Table("ELALogFormatDetails"));
            query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
            Criteria crit=new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "PrinterServer", 0);
            query.setCriteria(crit);
            DataObject obj=PERSISTENCELITE.get(query);
            Iterator<?>it = obj.getRows("ELALogFormatDetails");
            while(it.hasNext()){
                Row row=(Row) it.next();
                formatId=(Long) row.get("FORMAT_ID");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return formatId.toString();
    }

    /**
     * Removes one application's report links, report expressions, imported-log rows and
     * configuration row, returning false on any exception. The deletes are not grouped, so a
     * failure partway leaves the earlier deletes in place.
     */
    public static boolean deleteAppLogs(String formatId,String appId,Long hostId){
        try {
            SelectQueryImpl query=new SelectQueryImpl(new Table("ReportConfig"));
            query.addSelectColumn(Column.getColumn("ReportConfig", "*"));
            query.addSelectColumn(Column.getColumn("ReportConfigToFilters", "*"));
            query.addSelectColumn(Column.getColumn("Filters", "*"));
            query.addSelectColumn(Column.getColumn("FilterToLAExpression", "*"));
            query.addSelectColumn(Column.getColumn("LAExpression", "*"));
            // The joins walk from a report through its filters to the filter expressions, so the
            // APPID criteria on LAExpression selects whole reports.
            Join join = new Join("ReportConfig","ReportConfigToFilters",new String[] {"REPORTID"},new String[] {"REPORTID"},2);
            Join join2 = new Join("ReportConfigToFilters","Filters",new String[] {"FILTERNAME"},new String[] {"FILTERNAME"},2);
            Join join3 = new Join("Filters","FilterToLAExpression",new String[] {"FILTERNAME"},new String[] {"FILTERNAME"},2);
            Join join4 = new Join("FilterToLAExpression","LAExpression",new String[] {"EXP_ID"},new String[] {"EXP_ID"},2);
            query.addJoin(join);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join4);
            /* Expressions on the APPID column are matched on the app ID value too,
             * so only the reports of this application are picked.
             */
            Criteria criteria = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"),"APPID",0).and(new Criteria(Column.getColumn("LAExpression", "VALUE"),appId,0));
            //Retrieve the report config IDS and update the Hosts2ReportConfig table-- delete only the report config IDs and host2reportconfig for the
            //particular host for the Specific report.
            query.setCriteria(criteria);
            DataObject dataObject = PERSISTENCE.get(query);
            // Report IDs are collected before anything is deleted because they are reached only
            // through the LAExpression rows that the delete further down removes.
            ArrayList reportIds = new ArrayList();
            Iterator iterator = dataObject.getRows("ReportConfig");
            while (iterator.hasNext()) {
              Row row = (Row)iterator.next();
              reportIds.add(row.get("REPORTID"));
            }
            if(reportIds.size()>0){
                Long[] reportIdsArray = new Long[reportIds.size()];
                reportIdsArray = (Long[])(Long[])reportIds.toArray(reportIdsArray);
                // Only this host's links to the found reports are removed; links of other hosts to
                // the same reports stay.
                Criteria criteria1 = new Criteria(Column.getColumn("Hosts2ReportConfig", "HOST_ID"),hostId,0).and(new Criteria(Column.getColumn("Hosts2ReportConfig", "REPORTID"),(Object)reportIdsArray,8));
                PERSISTENCE.delete(criteria1);
            }
            // Deletes the rows that match the same LAExpression criteria used to find the reports.
            PERSISTENCE.delete(criteria);

            // new Long throws NumberFormatException for a non-numeric formatId or appId; by then
            // the report deletions above have already run and the method returns false.
            criteria = new Criteria(Column.getColumn("ImportedAppLogs", "FORMATID"),new Long(formatId),0).and(new Criteria(Column.getColumn("ImportedAppLogs", "APPID"),new Long(appId),0));
            PERSISTENCE.delete(criteria);

            criteria=new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), new Long(appId), 0);
            PERSISTENCE.delete(criteria);
            return true;
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO,"Unable to delete application "+appId+" for Host "+hostId+" and format "+formatId);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expects a HOST_ID array in sqlConfig, resolves the IDs to device names and returns the names
     * in the map's iteration order. On failure the array built so far is returned, which is empty
     * if the failure comes before the names are fetched.
     */
    public static JSONArray getAllHosts(JSONObject sqlConfig) {
        JSONArray ret = new JSONArray();
        try {
            String table="Hosts";//No I18N
            JSONArray hostids = sqlConfig.getJSONArray("HOST_ID");//No I18N
            Long [] hostid = new Long[hostids.length()];
            for(int i =0;i<hostids.length();i++) {
                hostid[i] = hostids.getLong(i);
            }
            Map<Long, String>names = DeviceUtil.getDeviceNamesFromDeviceIDs(hostid);
            ret = new JSONArray();
            for (Map.Entry<Long, String> it : names.entrySet()) {
                ret.put(it.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Deletes every application whose FORMAT_CONFIG_ID is listed under deletehosts. When a user ID
     * is passed, every listed ID must be in that user's access map, otherwise status 7426 is
     * thrown. The result holds STATUS_CODE 0 on full success and 7430 if any deleteAppLogs call
     * failed. Other exceptions are printed and leave the result empty.
     */
    public static JSONObject deleteAppServer(JSONObject req,Long... userID) throws BaseStatusCode{
        JSONObject res = new JSONObject();
        boolean flag=true;
        try {
            JSONArray appidArray=req.getJSONArray("deletehosts");
            SelectQuery sq=new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
            Long [] appresourceids=new Long[appidArray.length()];
            Set<Long> appIdSet=null;
            if (userID.length>0) {
                Map<String, Collection<?>> accessMap=LaUtil.getAccessMap(userID[0]);
                appIdSet=(Set<Long>)accessMap.get("FORMAT_CONFIG_ID");
            }
            // The access check covers all IDs before the query runs, so a denied ID means nothing
            // at all is deleted.
            for(int i=0;i<appidArray.length();i++) {
                Long appID=appidArray.getLong(i);
                if (userID.length>0 && !appIdSet.contains(appID)) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
                appresourceids[i]=appID;
            }
            Criteria crit=new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appresourceids, 8);
            sq.setCriteria(crit);
            DataObject dob=PERSISTENCE.get(sq);
            Iterator<?>it   = dob.getRows("ELAConfiguredLogFormats");
            while(it.hasNext()){
                Row r=(Row) it.next();
                Long appid=(Long)r.get("FORMAT_CONFIG_ID");
                Long hostid=(Long)r.get("DEVICE_ID");
                Long formatid=(Long)r.get("FORMAT_ID");
                // Each row's format config is removed before its logs and configuration row are
                // deleted.
                LogFormatHandler.deleteFormatConfig(hostid, formatid, LCModifiedCategory.APPLICATION);
                // The single & does not short-circuit, so deleteAppLogs still runs for every row
                // after a failure. With three rows where the second fails, all three are attempted
                // and the final flag is false.
                flag=flag & deleteAppLogs(formatid.toString(),appid.toString(),hostid);
            }
            if(flag){
                res.put("STATUS_CODE", 0);         
                res.put("RESPONSE","Success");     
            }
            else{
                res.put("STATUS_CODE", 7430);         
                res.put("RESPONSE","Failed to delete Application Servers");     
            }
            
        }catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
