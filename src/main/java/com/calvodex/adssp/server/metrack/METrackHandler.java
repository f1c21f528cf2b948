/*
 * Collects product usage figures from the database and from configuration handlers, and packs them
 * into Properties objects, or vectors of them, for the usage-tracking library. Most methods are
 * static and stand alone: each reads tables through the persistence layer or raw SQL and folds the
 * rows into counts, flags or comma-joined strings. It then either returns them or writes them into
 * a caller-supplied Properties under fixed keys. The only instance state is the cached METrackURL
 * data object, loaded once when the singleton is built; updateClicks bumps click counts in it and
 * saves it, and getUrlCount reads those counts back from the table for the set…Details methods.
 * For the MFA usage report, getMFAUsageSelectQuery feeds getMFAUsageAuditData's UNION ALL text,
 * which getMFAUsageQuery wraps in one count query per authenticator, action and access mode.
 */
package com.calvodex.adssp.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.admin.SDPCloudHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentConstants;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrackHandler
{
    /**
     * Shared logger for every method; most catch blocks only log the exception message here at
     * INFO and carry on with whatever was gathered.
     */
    private static Logger out=Logger.getLogger("ADSLogger");
    /**
     * Lazily created singleton; getInstance is the only place that assigns it.
     */
    private static METrackHandler handler=null;
    /**
     * Rows of METrackURL read once by the constructor. updateClicks changes them in memory and
     * writes them back, and update also saves them. This copy is never reread, so rows added to
     * the table later are not counted here.
     */
    private DataObject dataObj=null;
    
    /**
     * Private, so instances come only from getInstance; loading the URL rows here means the cache
     * is filled before the first updateClicks call.
     */
    private METrackHandler()
    {
        getURLs();
    }
    
    /**
     * Returns the shared handler, building it on the first call, which also loads the URL rows
     * through the constructor.
     */
    public static METrackHandler getInstance()
    {
        if(handler==null)
        {
            synchronized (METrackHandler.class) {
                handler=new METrackHandler();
            }
        }
        return handler;
    }
    /**
     * Maps the connection handler's proxy JSON onto the host, username, port and password keys. A
     * missing field becomes an empty string through optString. No proxy configured, or any
     * exception, gives an empty Properties.
     */
    public static Properties getProxySettings(){
       Properties MEProxyProp=new Properties();
        try{JSONObject proxyProp = ConnectionHandler.getProxySettings();
        if (proxyProp != null && proxyProp.length() > 0) {
            MEProxyProp.setProperty("host", proxyProp.optString("SERVER_NAME"));
            MEProxyProp.setProperty("username",  proxyProp.optString("USER_NAME"));
            MEProxyProp.setProperty("port",  proxyProp.optString("PORT"));
            MEProxyProp.setProperty("password",  proxyProp.optString("PASSWORD"));
        }
       }catch(Exception e){out.log(Level.INFO, e.getMessage()); } 
       return MEProxyProp;
    }
    /**
     * Reads NO_OF_CLICKS for the row whose URL equals url exactly, unlike updateClicks, which
     * matches by prefix. The result stays 0 when the lookup throws before the assignment, and the
     * exception message is logged at INFO.
     */
    public static Long getUrlCount(String url)
    {
        Long count = 0L;
        try{
            Criteria criteria=new Criteria(Column.getColumn("METrackURL", "URL"), url, 0);
            DataObject obj=CommonUtil.getPersistence().get("METrackURL",criteria);
            count=(Long) obj.getFirstValue("METrackURL","NO_OF_CLICKS");
        }catch(Exception e){out.log(Level.INFO, e.getMessage()); }
        return count;
    }
    
    /**
     * Writes ADMIN_STATUS 3 for true and 4 for false on the Scheduled_Task row with this id and
     * saves it; nothing happens when no such row exists. The tracking library is then enabled or
     * disabled on a new thread, so the caller does not wait for it.
     */
    public static void changeSchedulerStatus(long scheduleId,boolean status)
    {
        try{
            Criteria c= new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleId,0);
            DataObject obj=CommonUtil.getPersistence().get("Scheduled_Task",c);
            if(!obj.isEmpty())
            {
                Row r=obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS",status?3:4);
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO,"Scheduler Disabled for "+scheduleId);
                // Reached only after the database update succeeded; an exception earlier leaves
                // the library state untouched.
                new Thread(() -> toggleMETrackSchedule(status)).start();
            }
        }catch(Exception e){
            out.log(Level.INFO,"Exception occurred while changing scheduler status : "+scheduleId+" with exception : "+e);
        }
    }

    /**
     * Synchronized on the class, so two quick status changes run their enable and disable calls
     * one at a time, in whatever order the threads get the lock.
     */
    private synchronized  static void toggleMETrackSchedule(boolean status){
        if(status){
            METrack.enable();
        }else{
            METrack.disable();
        }
    }
    /**
     * Counts rows matching every key[i] = value[i] pair. The total is summed over each lookup
     * table that SSPMETATABLE registers for tableName and that exists, plus tableName itself. key
     * and value are read pairwise, so value needs at least key.length entries, and with no keys
     * both queries count all rows. Any exception is logged and the count gathered so far is
     * returned.
     */
    public static int getCount(String[] key,String[] value,String tableName)
    {
        int count=0;	
	RelationalAPI relationalAPI = null;
        Connection connect = null;
        Statement stmt = null;
        ResultSet rsltSet = null;
	DataSet dataSet = null;
	try  
	{
            relationalAPI = RelationalAPI.getInstance();
            connect = relationalAPI.getConnection();
            stmt = connect.createStatement();
            rsltSet = null;
            String lookUpTableName=null;
            Criteria crit = new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"),tableName, 0);
            DataObject obj=CommonUtil.getPersistence().get("SSPMETATABLE", crit);
            if(!obj.isEmpty()){
                Iterator it=obj.getRows("SSPMETATABLE");
                while(it.hasNext()){
                    Row r=(Row)it.next();
                    lookUpTableName=(String)r.get("LOOKUP_TABLENAME");
                    // Lookup tables listed in the metadata but absent from the database are
                    // skipped instead of queried.
                    if(ReportUtil.isAuditTableExist(lookUpTableName)){
                        // Example: a lookup table T_1 with key {"A","B"} and value {"x","y"} gives
                        // SELECT count(*) FROM T_1 WHERE A= 'x' AND B= 'y' .
                        StringBuffer cntQuery=new StringBuffer("SELECT count(*) FROM ");
                        cntQuery.append(lookUpTableName);
	                 for(int i=0;i<key.length;i++)
	                 {	
	                 	if(i==0)
	     					cntQuery.append(" WHERE ");
	     				else
	     					cntQuery.append(" AND ");
                         // Column names are appended exactly as given, so key entries must be
                         // plain column names of the lookup table.
                         cntQuery.append(key[i]);
                         cntQuery.append("= '");
                         // quotes are doubled so the value stays inside the SQL literal
                         cntQuery.append(String.valueOf(value[i]).replace("'", "''"));
                         cntQuery.append("' ");
		         }
                         rsltSet = QueryUtil.executeQuery("Getting count from tables", stmt, cntQuery.toString());
                         while (rsltSet.next()) {
                                // The count arrives as text and is parsed; each lookup table's
                                // count adds onto the running total.
                                count+=Integer.parseInt(rsltSet.getString(1));
                         }
                    }
                }
            }
            // The base table is counted through the query API after the lookup tables, whether or
            // not SSPMETATABLE had entries for it.
            lookUpTableName=new String(tableName);
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(lookUpTableName));
            // Unqualified COUNT(*) select column; its single value is read back by position 1
            // below.
            final Column col=Column.getColumn(null,"*").count();
            sq.addSelectColumn(col);
            Criteria criteria = null;
		 // Builds the same equality chain as the raw SQL, ANDed in key order. criteria stays null
		 // when key is empty, and then no criteria is set on the query.
		 for(int i=0;i<key.length;i++)
		 {
			 if(i==0)
  	          criteria =  new Criteria(Column.getColumn(lookUpTableName, key[i]),value[i], 0);
  		     		 else
  		     criteria =criteria.and( new Criteria(Column.getColumn(lookUpTableName, key[i]),value[i], 0));
		 }
        if(criteria!=null)
	      sq.setCriteria(criteria);
	      dataSet = relationalAPI.executeQuery(sq, connect);
	      while (dataSet.next()) 
	      {
	      	count+=((Integer)dataSet.getValue(1));
	      }
	      dataSet.close();
	}
        catch(Exception e)
        {
            out.log(Level.INFO, e.getMessage());
            
        }finally {
            // Each resource is closed in its own try, so a failure closing one still lets the
            // others close.
            try {
               if(dataSet != null){
			dataSet.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
            try {
                if (rsltSet != null) {
                    rsltSet.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
		}
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                 ex.printStackTrace();
            }
            try {
                if (connect != null) {
                    connect.close();
                }
            } catch (Exception ex) {
                 ex.printStackTrace();
            }
	  }
        return count;
    }
     /**
      * Works like getCount, but each count is joined to aaaLogin on the user login id and narrowed
      * by the login's domain. isEqual true keeps rows whose domain equals directoryName, and false
      * keeps the others. The raw SQL and the criteria query apply the same domain test, and the
      * counts of all existing lookup tables and the base table are summed.
      */
     public static int  getEnrolledUserCount(String[] key,String[] value,String tableName,String directoryName,boolean isEqual)
    {
        int count=0;	
	RelationalAPI relationalAPI = null;
        Connection connect = null;
        Statement stmt = null;
        ResultSet rsltSet = null;
	DataSet dataSet = null;
	try  
	{
            relationalAPI = RelationalAPI.getInstance();
            connect = relationalAPI.getConnection();
            stmt = connect.createStatement();
            rsltSet = null;
            String lookUpTableName=null;
            Criteria crit = new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"),tableName, 0);
            DataObject obj=CommonUtil.getPersistence().get("SSPMETATABLE", crit);
            if(!obj.isEmpty()){
                Iterator it=obj.getRows("SSPMETATABLE");
                while(it.hasNext()){
                    Row r=(Row)it.next();
                    lookUpTableName=(String)r.get("LOOKUP_TABLENAME");
                    if(ReportUtil.isAuditTableExist(lookUpTableName)){
                        StringBuffer cntQuery=new StringBuffer("SELECT count(*) FROM ");
                        cntQuery.append(lookUpTableName);
                        cntQuery.append(" INNER JOIN aaaLogin ON "+tableName+".user_login_id = aaaLogin.login_id");
	                 for(int i=0;i<key.length;i++)
		         {	
		         	if(i==0)
		 				cntQuery.append(" WHERE ");
		 			else
		 				cntQuery.append(" AND ");
		                 cntQuery.append(key[i]);
		                 cntQuery.append("= '");
		                 // quotes are doubled so the value stays inside the SQL literal
		                 cntQuery.append(String.valueOf(value[i]).replace("'", "''"));
		                 cntQuery.append("' ");
		         }
                         // Single quotes in directoryName are doubled like the key values.
                         // Example: directoryName o'x with isEqual false appends AND
                         // aaaLogin.domainName!='o''x'. The space left after the last key clause
                         // separates it from this AND.
                         cntQuery.append("AND aaaLogin.domainName"+(isEqual?"=":"!=")+"'"+String.valueOf(directoryName).replace("'", "''")+"'");
                         rsltSet = QueryUtil.executeQuery("Getting count from tables", stmt, cntQuery.toString());
                         while (rsltSet.next()) {
                                count+=Integer.parseInt(rsltSet.getString(1));
                         }
                    }
                }
            }
            lookUpTableName=new String(tableName);
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(lookUpTableName));
            final Column col=Column.getColumn(lookUpTableName,"*").count();
            sq.addSelectColumn(col);
            sq.addJoin(new Join(tableName, "aaaLogin", new String[] { "USER_LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
            Criteria criteria = null;
		 for(int i=0;i<key.length;i++)
		 {
			 if(i==0)
  	          criteria =  new Criteria(Column.getColumn(lookUpTableName, key[i]),value[i], 0);
  		     		 else
  		     criteria =criteria.and( new Criteria(Column.getColumn(lookUpTableName, key[i]),value[i], 0));
		 }
        // Comparator 0 for equal and 1 for not equal, matching the = and != chosen in the raw SQL
        // above.
        final Criteria domainCriteria = new Criteria(Column.getColumn("aaaLogin", "DOMAINNAME"), (Object)directoryName, (isEqual? 0:1));
	// The domain test is always present, so criteria is never null from here on and the null check
	// below always passes.
	criteria = ((criteria != null) ? criteria.and(domainCriteria) : domainCriteria);
        if(criteria!=null)
	      sq.setCriteria(criteria);
	      dataSet = relationalAPI.executeQuery(sq, connect);
	      while (dataSet.next()) 
	      {
	      	count+=((Integer)dataSet.getValue(1));
	      }
	      dataSet.close();
	}
        catch(Exception e)
        {
            out.log(Level.SEVERE, e.getMessage());
    
        }finally {
       // Closes the connection, result set and statement, then the data set, without raising
       // errors from the close calls.
       DBUtil.closeQuietly(connect, rsltSet, stmt);
       DBUtil.closeQuietly( null, dataSet);
	  }
        return count;
    }
    /**
     * Counts role mappings whose role name equals techPosition, joined to roles and to AaaLogin by
     * login id. domainFlag false keeps logins whose DOMAINNAME equals the fixed built-in
     * authentication name, and true keeps every other login. Returns 0 when the query yields no
     * row or anything throws.
     */
    public static int getTechnicianCount(String techPosition, boolean domainFlag) {
        DataSet dataset = null;
        Connection connection = null;
        try {
            Table table = new Table("ADMPUsersRoleMapping");
            final SelectQueryImpl sq = new SelectQueryImpl(table);
            sq.addJoin(new Join(Table.getTable("ADMPUsersRoleMapping"), Table.getTable("ADMPRoles"), new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2));
            sq.addJoin(new Join(Table.getTable("ADMPUsersRoleMapping"), Table.getTable("AaaLogin"), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
            final Column column = Column.getColumn((String)null, "*");
            sq.addSelectColumn(column.count());
            Criteria crit = new Criteria(new Column("ADMPRoles", "ADMP_ROLE_NAME"), (Object)techPosition, 0);
            // Turns the flag into a comparator: 1, not equal, when true; 0, equal, when false.
            final int critFlag = (domainFlag ? 1 : 0);
            crit = crit.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), (Object)"ADSelfService Plus Authentication", critFlag));
            sq.setCriteria(crit);
            final RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            dataset = relApi.executeQuery((Query)sq, connection);
            if (!dataset.next()) {
                return 0;
            }
            final int count = (Integer)dataset.getValue(1);
            return count;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        finally {
            // Runs on every return path, including the early return of 0 and the one from the
            // catch.
            DBUtil.closeQuietly(connection, dataset);
        }
    }
    
    /**
     * Fills four install-count keys: Windows and mac by their patterns, Linux as the sum over
     * every pattern in LogonAgentConstants.LINUX_DISTROS, and the workgroup agent count.
     * Exceptions from the installation handler are not caught here and reach the caller.
     */
    public static void setGINAInstallCount(Properties pro)
    {
        pro.put("GINA_WINDOWS",LogonAgentInstallationHandler.getGINAInstallCount("*windows*"));
        pro.put("GINA_MAC",LogonAgentInstallationHandler.getGINAInstallCount("mac os x"));
        ArrayList list=LogonAgentConstants.LINUX_DISTROS;
        int linuxInstalledCount=0;
        for(int index=0;index<list.size();index++)
        {
            linuxInstalledCount+=LogonAgentInstallationHandler.getGINAInstallCount((String)list.get(index));
        }
        pro.put("GINA_LINUX",linuxInstalledCount);
        pro.put("AGENT_INSTALLED_COUNT_WORKGROUP",LogonAgentInstallationHandler.getWorkgroupAgentInstallationCount());
    }
    /**
     * Merges UNRESTRICTION_FLAGS from every SSPStaleAccountUnrestriction row into one comma list
     * in which each name appears once. Bit 1 is ACCOUNT_ENABLED, 2 SMARTCARD_DISABLED, 4
     * EXPIRATION_CHANGES and 8 LOGGED_IN_CHANGES. Example: rows with flags 5 and 4 give
     * ACCOUNT_ENABLED,EXPIRATION_CHANGES.
     */
    public static void setUnrestrictSchedulerData(Properties pro)
    {
        String unrestrictData = "";
        try 
        {
            DataObject dob=CommonUtil.getPersistence().get("SSPStaleAccountUnrestriction",(Criteria)null);
            Long flags=Long.valueOf(0L);
            if(!dob.isEmpty())
            {
                Iterator it=dob.getRows("SSPStaleAccountUnrestriction");
                while(it.hasNext())
                {
                    Row r=(Row)it.next();
                    flags=(Long)r.get("UNRESTRICTION_FLAGS");
                    // The indexOf check keeps a name from being added again when a later row has
                    // the same bit set.
                    unrestrictData =unrestrictData+ ((flags & 1) != 0  && unrestrictData.indexOf("ACCOUNT_ENABLED") == -1 ?"ACCOUNT_ENABLED,"  : "");
                    unrestrictData =unrestrictData+ ((flags & 2) != 0  && unrestrictData.indexOf("SMARTCARD_DISABLED") == -1 ?"SMARTCARD_DISABLED,"  : "");
                    unrestrictData =unrestrictData+ ((flags & 4) != 0  && unrestrictData.indexOf("EXPIRATION_CHANGES") == -1 ?"EXPIRATION_CHANGES,"  : "");
                    unrestrictData =unrestrictData+ ((flags & 8) != 0  && unrestrictData.indexOf("LOGGED_IN_CHANGES") == -1 ?"LOGGED_IN_CHANGES,"  : "");
                }
            }
            else
            {
                // The last character is cut below, so an empty table stores a single dash.
                unrestrictData="- ";
            }
            // Drops the trailing comma. If rows exist but none has any of the four bits, the
            // string is empty, substring(0,-1) throws, the catch prints it, and AUTO_UNRESTRICT is
            // not set.
            pro.put("AUTO_UNRESTRICT",unrestrictData.substring(0,unrestrictData.length()-1));
        } 
        catch(Exception e) 
        {
             e.printStackTrace();
        }
    }
    
    /**
     * Returns one Properties per application name among enabled IDMFAppConfig rows, holding the
     * number of its configurations and the module names from their MODULES parameters. Custom apps
     * are named by their APPLICATION_NAME plus a suffix, so custom configs with different names
     * stay separate. Every record from one call shares the same UNIQUE_ID timestamp.
     */
    public static Vector<Properties> getConfiguredIAMApps(){
        Vector<Properties> record = new Vector<Properties>();
        Long uniqueId=System.currentTimeMillis();
        String configTable ="IDMFAppConfig",
                samlConfigTable="IDMFSamlConfigProps",
                APP_CONFIG_ID = "APP_CONFIG_ID",
                appTable="IDMFApplications",
                appPropsTable="IDMFApplicationProps",
                appConfigParamsTable="IDMFAppConfigParams",
                APP_ID="APP_ID",APP_NAME="APP_NAME",IS_CUSTOM_APP="IS_CUSTOM_APP",APPLICATION_NAME="APPLICATION_NAME";
        Connection connection=null;
        DataSet ds=null;
        try{ 
            SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(configTable));
            Criteria enabledAppCrit=new Criteria(Column.getColumn(configTable, "IS_ENABLED"), "true", 0);
            selectQuery.setCriteria(enabledAppCrit);
            
            selectQuery.addSelectColumn(Column.getColumn(configTable, APP_CONFIG_ID));
            selectQuery.addSelectColumn(Column.getColumn(configTable, APP_ID));
            selectQuery.addSelectColumn(Column.getColumn(configTable,APPLICATION_NAME));
            selectQuery.addSelectColumn(Column.getColumn(appTable, APP_NAME));
            selectQuery.addSelectColumn(Column.getColumn(appPropsTable, IS_CUSTOM_APP));

            // Both joins use type 1. The if below unboxes IS_CUSTOM_APP, so a row without that
            // value throws, and the method returns before any record is built.
            selectQuery.addJoin(new Join(Table.getTable(configTable), Table.getTable(appTable), new String[] { APP_ID }, new String[] { APP_ID }, 1));
            selectQuery.addJoin(new Join(Table.getTable(configTable), Table.getTable(appPropsTable), new String[] { APP_ID }, new String[] { APP_ID }, 1));
            
            RelationalAPI relApi=RelationalAPI.getInstance();
            connection=relApi.getConnection();
            JSONObject eachAppConfigDetails=new JSONObject(),eachConfig;
            ds = relApi.executeQuery(selectQuery, connection);
            while(ds.next()){
                String appName=(String)ds.getValue(APP_NAME);
                if((Boolean)ds.getValue(IS_CUSTOM_APP)){
                    appName=(String)ds.getValue(APPLICATION_NAME)+" - Custom SAML App";
                }
                Long appConfigId=(Long)ds.getValue(APP_CONFIG_ID);
                Criteria configParamMatchCrit = new Criteria(Column.getColumn(appConfigParamsTable, APP_CONFIG_ID), appConfigId, 0);
                configParamMatchCrit =  configParamMatchCrit.and(new Criteria(Column.getColumn(appConfigParamsTable,"PARAM_NAME"), "MODULES", 0));
                // Each configuration's MODULES parameter is fetched with its own query, one per
                // result row.
                String modules=(String)DBUtil.getColumnValue(appConfigParamsTable, "PARAM_VALUE", configParamMatchCrit);
                // The first configuration of a name starts COUNT at 1; later ones add 1 and append
                // their MODULES after a comma. Example: two configurations of one app with MODULES
                // 1 and 3 end as COUNT 2 and MODULES 1,3.
                if(!eachAppConfigDetails.has(appName)){
                    eachAppConfigDetails.put(appName, new JSONObject().put("COUNT", 1).put("MODULES", modules));
                }
                else{
                    eachConfig=eachAppConfigDetails.getJSONObject(appName);
                    eachConfig.put("COUNT", eachConfig.getInt("COUNT" )+ 1);
                    eachConfig.put("MODULES", eachConfig.optString("MODULES",null) + "," + modules); 
                }
            }
            Iterator eachConfigIteration = eachAppConfigDetails.keys();
            while(eachConfigIteration.hasNext()){
               String appName = (String)eachConfigIteration.next();               
               Properties pro=new Properties();
               pro.put("UNIQUE_ID",uniqueId);
               pro.put("Entity",appName);
               pro.put("Countvalue",eachAppConfigDetails.getJSONObject(appName).optInt("COUNT",0));
               String moduleId = eachAppConfigDetails.getJSONObject(appName).optString("MODULES","");
               String moduleVal = "";
               // Each comma-separated part is parsed as a bit mask: 1 SSO, 2 PASSWORD_SYNC, 4
               // SCIM, 8 OAUTH/OIDC. Example: 1,3 yields SSO,SSO,PASSWORD_SYNC, because names are
               // not deduplicated across configurations.
               String[] moduleIdBits = moduleId.split(",");
               for (int i=0; i<moduleIdBits.length; i++) {
                    String eachModuleId = moduleIdBits[i];
                    // A part that is not a number makes parseLong throw. The catch logs it, and
                    // the vector returned holds only the apps finished before that one.
                    Long moduleBit = Long.parseLong(eachModuleId);
                    if ((moduleBit & 1L)==1) {
                        moduleVal += "SSO,";
                    }
                    if ((moduleBit & 2L)==2) {
                        moduleVal += "PASSWORD_SYNC,";
                    }
                    if ((moduleBit & 4L)==4) {
                        moduleVal += "SCIM,";
                    }
                    if ((moduleBit & 8L)==8  ) {
                        moduleVal += "OAUTH/OIDC,";
                    }
                }
                // Removes the trailing comma; a mask with none of the four bits leaves the string
                // empty, and this call then throws.
                moduleVal = moduleVal.substring(0, moduleVal.length()-1);
                pro.put("MODULES",moduleVal);
                record.add(pro);
            }
          out.log(Level.INFO, "IAM App Data "+record);
        }catch (Exception ex){
            out.log(Level.INFO, ex.getMessage());
	  } finally {
           DBUtil.closeQuietly(connection, ds);
        }
        return record;
    } 
    /**
     * Loads LocaleDetails and User_Locale into one data object and counts each locale's
     * User_Locale rows in memory. Only locales used by at least one user are returned, each with
     * its display name, its count and a UNIQUE_ID shared by the whole call.
     */
    public static Vector<Properties> getConfiguredLocales(){
        Vector<Properties> record = new Vector<Properties>();
        try
        {
            int localeCount;
            List<String> tableList = new ArrayList<String>();
            tableList.add("LocaleDetails");
            tableList.add("User_Locale");
            Long uniqueId=System.currentTimeMillis();
            DataObject dO=CommonUtil.getPersistence().get(tableList, (Criteria)null);
            Iterator<Row> it=dO.getRows("LocaleDetails");
            while(it.hasNext())
            {
                Row r=it.next();
                localeCount = 0;
                Criteria c = new Criteria(Column.getColumn("User_Locale", "LOCALE_ID"),(Long)r.get("LOCALE_ID"), 0);
                // Filtering the rows already loaded avoids a query per locale.
                Iterator<Row> uLocale=dO.getRows("User_Locale",c);
                while(uLocale.hasNext())
                {
                    uLocale.next();
                    localeCount++;
                }
                if(localeCount>0)
                {
                    Properties pro=new Properties();
                    pro.put("UNIQUE_ID",uniqueId); 
                    pro.put("Locale", (String)r.get("LOCALE_DISPLAY"));
                    pro.put("Countvalue", localeCount);
                    record.add(pro);
                }
            }
            out.log(Level.INFO, "Language Data "+record);
        }
        catch (Exception ex){
            out.log(Level.INFO, ex.getMessage());
			 }
        return record;
    }
    /**
     * Returns one Properties per ADSRUMAudit row with the product name, version, build, formatted
     * update time, status, and the license and admin emails (NA when unset). For the row that
     * matches the running product's last failed upgrade build, the logs are uploaded once and
     * LOGS_URL holds the returned link, or NA. An exception stops the loop and returns the rows
     * gathered so far.
     */
    public static Vector rumAudit()
    {
        Logger logger=Logger.getLogger("ADSLogger");
        logger.log(Level.INFO,"rumAudit called");
        Vector<Properties> adsVec = new Vector<Properties>();
        try
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Properties pro ;
            DataObject obj;
            JSONObject license,mail;
            SimpleDateFormat dateFormat;
            Row r1,row;
            String rumProuductName;
            Date installedOn;
            String productName = CommonUtil.getProductName();
            Long lastFailedPPM = null;
            // Failed-upgrade details are read once before the loop. lastFailedPPM stays null when
            // no upgrade failed or no BUILD_NO was recorded, and that turns off the upload branch
            // for every row.
            boolean isFailedPPM = RoboUpdateUtil.isPreviousUpgradeFailed(productName);
            if(isFailedPPM)
            {
                JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
                if(failedDetails.has("BUILD_NO"))
                {
                    lastFailedPPM = failedDetails.getLong("BUILD_NO");
                }
            }
            Persistence per=CommonUtil.getPersistence();
             obj=per.get("ADSRUMAudit",(Criteria) null);
             DataObject obj1=per.get("ADSProducts",(Criteria) null);
            if(!obj.isEmpty())
            {
                Long rumBuildNo;
                Iterator it =obj.getRows("ADSRUMAudit");
                // License and mail settings are fetched only when audit rows exist, and are reused
                // for every row.
                license =LicenseManager.getLicenseDetails();
                mail = MailHandler.getMailSettings();
                while(it.hasNext())
                {
                    pro=new Properties();
                    row=(Row)it.next();
                    rumBuildNo = (Long)row.get("BUILD_NO");
                    // The product name comes from the ADSProducts data object loaded before the
                    // loop, matched on the row's PRODUCT_ID.
                    r1 = obj1.getRow("ADSProducts",new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"),(Long)row.get("PRODUCT_ID"), 0));
                    rumProuductName=(String)r1.get("PRODUCT_NAME");
                    pro.put("PRODUCT_NAME",rumProuductName );
                    pro.put("VERSION",(String)row.get("VERSION"));
                    pro.put("BUILD_NO",rumBuildNo);
                    // The pattern renders the day, the full month name, the year, the AM/PM marker
                    // and 24-hour time in the default locale.
                    dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
                    installedOn = new Date((Long)row.get("UPDATED_TIME"));
                    pro.put("UPDATED_TIME", dateFormat.format(installedOn));
                    pro.put("STATUS",row.get("STATUS"));
                    pro.put("STATUS_MESSAGE", (String)row.get("STATUS_MESSAGE"));
                    pro.put("CUSTOMER_EMAIL", license.has("LICENSE_MAIL_ID")?license.optString("LICENSE_MAIL_ID",null):"NA");
                    pro.put("ADMIN_EMAIL", mail.has("ADMIN_MAIL_ID")?mail.optString("ADMIN_MAIL_ID",null):"NA");

                    /** Upload the failed PPM Migration logs to Bonitas Server **/
                    if((lastFailedPPM != null) && (rumBuildNo.compareTo(lastFailedPPM) == 0) && (productName.equalsIgnoreCase(rumProuductName))
                            && (!BonitasUpload.isLogsUploaded(rumBuildNo)))
                    {
                        // Both addresses start as the bundle's talkback address. The sender then
                        // becomes the customer email, or else the admin email, when that property
                        // is not the NA string set above.
                        String fromAddress = rb.getString("adssp.tab.talkback.text.mailid");
                        String toAddress = rb.getString("adssp.tab.talkback.text.mailid");
                        if(pro.getProperty("CUSTOMER_EMAIL") != "NA")
                        {
                            fromAddress = pro.getProperty("CUSTOMER_EMAIL");
                        }
                        else if(pro.getProperty("ADMIN_EMAIL") != "NA")
                        {
                            fromAddress = pro.getProperty("ADMIN_EMAIL");
                        }
                        String failedBuildNo = row.get("BUILD_NO").toString();
                        // informCustomer is false and the message carries the creator id from
                        // ZCUtil; this branch is entered only when isLogsUploaded reports that the
                        // build's logs were not yet sent.
                        Boolean informCustomer = false;
                        String messageContent = "PPM Migration has been failed for the Customer - "+new ZCUtil().getCreatorId();
                        String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress, messageContent,informCustomer,failedBuildNo);

                        pro.put("LOGS_URL", logURL != null ? logURL : "NA");
                    }
                    adsVec.add(pro);
                }
                out.log(Level.INFO,"RUM App Data "+adsVec);
            }
            
        }catch(Exception e)
       {
            e.printStackTrace();
            logger.log(Level.INFO,"error in rumAudit()");
        }
        return adsVec;
    }
    
    /**
     * Joins ATTRIBUTE_NAME from every SSPSecondaryAttributes row with commas; returns an empty
     * string when the table is empty or the read fails.
     */
    public static String getSecAttributes()
    {
        String secondaryAttributes ="";
        DataObject dataObj;
        Iterator iterator;
        Row row;
        try
        {
            dataObj = CommonUtil.getPersistence().get("SSPSecondaryAttributes", (Criteria)null);
            if(!dataObj.isEmpty())
           {
               iterator = dataObj.getRows("SSPSecondaryAttributes");
               while(iterator.hasNext())
               {
                   row = (Row)iterator.next();
                   // A comma is added only once the string already holds a name, so no leading or
                   // trailing comma appears. Example: rows A and B give A,B.
                   secondaryAttributes = secondaryAttributes.equalsIgnoreCase("")?secondaryAttributes:secondaryAttributes+",";
                   secondaryAttributes = secondaryAttributes +(String)row.get("ATTRIBUTE_NAME");
               }
           }
        }
        catch(Exception e)
        {
             e.printStackTrace();
        }
        return secondaryAttributes;
    }
    /**
     * For each SSPAuthenticators row, stores the number of enabled SSPEnrollmentSettings rows for
     * that authenticator outside the technician policy. The value goes under the tracking key that
     * the JSON map gives for the stored authenticator name.
     */
    public static void setMultiFactorAuthenticators(Properties pro)
    {
        JSONArray authenticatorsData;
        JSONObject eachAuthenticatorRow,meTrackKeyValueMapping;
        Criteria authConfigEnabledCrit;
        int index;
        String authenticaorName,authenticaorID;
        Long technicianPolicyId;
        try{
            meTrackKeyValueMapping = new JSONObject();
            meTrackKeyValueMapping.put("SecurityQA", "SECURITY_QA_AUTH");
            meTrackKeyValueMapping.put("Mail Authentication", "VERIFICATION_CODE");
            meTrackKeyValueMapping.put("Mobile Authenticator", "ENABLE_MOBILE_AUTH");
            meTrackKeyValueMapping.put("Duo Authenticator", "DUO_WEB");
            meTrackKeyValueMapping.put("RSA","RSA");
            meTrackKeyValueMapping.put("RADIUS", "RADIUS");
            meTrackKeyValueMapping.put("PUSH_NOTIFICATION_AUTH", "PUSH_NOTIFICATION_AUTH");
            meTrackKeyValueMapping.put("FINGER_PRINT_AUTH", "FINGER_PRINT_AUTH");
            meTrackKeyValueMapping.put("QR_CODE_AUTH", "QR_CODE_AUTH");
            meTrackKeyValueMapping.put("TOTP_AUTH", "TOTP_AUTH");
            meTrackKeyValueMapping.put("SAML_IDP_AUTH","SAML_IDP_AUTH");
            meTrackKeyValueMapping.put("ADSecurityQA", "AD_SECURITY_QUESTION");
            meTrackKeyValueMapping.put("VerifyCodeSMS","SMS_AUTH");
            meTrackKeyValueMapping.put("MSAuthenticator", "MS_AUTH");
            meTrackKeyValueMapping.put("YUBIKEY_AUTHENTICATOR","YUBIKEY_AUTH");
            authenticatorsData = DBUtil.getTableData("SSPAuthenticators", (Criteria)null, Arrays.asList("AUTHENTICATOR_ID", "AUTHENTICATOR_NAME"));
            technicianPolicyId = PolicyHandler.getTechnicianPolicyID();
            for (index = 0; index < authenticatorsData.length(); ++index) {
                eachAuthenticatorRow = authenticatorsData.getJSONObject(index);
                authenticaorName = eachAuthenticatorRow.optString("AUTHENTICATOR_NAME", (String)null);
                authenticaorID = eachAuthenticatorRow.optString("AUTHENTICATOR_ID", (String)null);
                authConfigEnabledCrit = new Criteria(Column.getColumn("SSPEnrollmentSettings", "IS_ENABLED"), Boolean.valueOf(true), 0);                
                authConfigEnabledCrit = authConfigEnabledCrit.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), Long.valueOf(authenticaorID), 0));
                // Comparator 1 excludes the technician policy, the same not-equal use that
                // getEnrolledUserCount makes of 1.
                authConfigEnabledCrit = authConfigEnabledCrit.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), technicianPolicyId, 1, false));
                // Properties rejects a null key, so an authenticator name missing from the map
                // throws here. The catch logs it, and the authenticators after it are skipped.
                pro.put((String) meTrackKeyValueMapping.optString(authenticaorName, (String)null), DBUtil.getRowsCount("SSPEnrollmentSettings", authConfigEnabledCrit));
            }
        }catch(Exception e){
            out.log(Level.INFO, e.getMessage());
        }
    }
    /**
     * Persists the cached METrackURL data object as it stands; errors are only printed.
     */
    public void update()
    {
        try {
            CommonUtil.getPersistence().update(dataObj);
        }catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Called only from the constructor. On failure dataObj stays null, and later updateClicks
     * calls fail inside their own catch.
     */
    private void getURLs()
    {
        try {
            dataObj=CommonUtil.getPersistence().get("METrackURL",(Criteria)null);
        }catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Adds one click to every cached METrackURL row whose URL is a prefix of the request path plus
     * query, then saves the whole data object. Example: /ServletAPI/admin/SSLTool/generateCSR?a=1
     * becomes ServletAPI/admin/SSLTool/generateCSR?a=1 and matches a stored
     * ServletAPI/admin/SSLTool/generateCSR.
     */
    public void updateClicks(HttpServletRequest servletrequest)
    {
        // A missing query string is joined as the text null, which prefix matching against stored
        // paths without a query still accepts.
        String url=servletrequest.getRequestURI() + "?" + servletrequest.getQueryString();
        // Strips the leading slash of the request URI so the path lines up with the stored URLs,
        // which begin with the first path segment.
        url=url.substring(1);
        try 
        {
            Iterator rows=dataObj.getRows("METrackURL");
            Row r1,matchRow=null;
            Long val;
            String s;
            while(rows.hasNext())
            {
                r1=(Row)rows.next();
                s=((String)r1.get("URL"));
                // One request can match several rows when stored URLs are prefixes of one another;
                // each of them gets its own increment.
                if(url.startsWith(s))
                {
                    val=(Long)r1.get("NO_OF_CLICKS");
                    r1.set("NO_OF_CLICKS",val+1);
                    dataObj.updateRow(r1);
                }
            }
            // Saved on every call, even when no row matched.
            CommonUtil.getPersistence().update(dataObj); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * CERTIFICATE_APPLIED adds the click counts of the two certificate-applying endpoints, and
     * CERTIFICATE_GENERATED is the CSR endpoint's count. These read the table, not the singleton's
     * cache, so they see counts once updateClicks has saved them.
     */
    public static void setCertificateToolDetails(Properties pro){
        try{
           pro.put("CERTIFICATE_APPLIED",getUrlCount("ServletAPI/admin/SSLTool/addNewCertificate")+getUrlCount("ServletAPI/admin/SSLTool/applySelfSignedCertificate"));
           pro.put("CERTIFICATE_GENERATED",getUrlCount("ServletAPI/admin/SSLTool/generateCSR"));
        }catch(Exception e){out.log(Level.INFO, e.getMessage());}
    }
    /**
     * Stores the click counts of the bulk-replace and single-modify endpoints of language
     * customization.
     */
    public static void setLangCustomizationDetails(Properties pro){
        try{
           pro.put("LAN_CUS_REPLACED_COUNT",getUrlCount("ServletAPI/admin/LangCustomization/bulkModify"));
           pro.put("LAN_CUS_MODIFIED_COUNT",getUrlCount("ServletAPI/admin/LangCustomization/modify"));
        }catch(Exception e){out.log(Level.INFO, e.getMessage());}
    }
    /**
     * EMBED_DASHBOARD holds the number of embedded dashboard rows. EMBED_WIDGET holds a JSON
     * string counting widget rows per CONTAINER_NAME; for example, widgets in containers a, a and
     * b give {"a":2,"b":1}. EMBED_WIDGET is left out when there are no widgets.
     */
    public static void setEmbeddingFeatureDetails(Properties pro){
        try{
            pro.put("EMBED_DASHBOARD", DBUtil.getRowsCount("ADSEmbedDashboardDetails", null));
            JSONObject embededWidgetCountDetails =  new JSONObject(),eachWidgetConfig;
            JSONArray allWidgetConfigurationsArray = DBUtil.getTableData("ADSEmbedWidgetDetails", (Criteria )null, Arrays.asList("CONTAINER_NAME"));
            int index,widgetConfigArrSize = allWidgetConfigurationsArray.length(),increasedCount;
            String containerName;
            for(index=0; index < widgetConfigArrSize; index++){
                eachWidgetConfig = allWidgetConfigurationsArray.getJSONObject(index);
                containerName = eachWidgetConfig.optString("CONTAINER_NAME",null);
                increasedCount = embededWidgetCountDetails.optInt(containerName,0)+1;
                embededWidgetCountDetails.put(containerName, increasedCount);
            }
            if(embededWidgetCountDetails.length()>0){
                pro.put("EMBED_WIDGET",embededWidgetCountDetails.toString());
            }
        }catch(Exception e){out.log(Level.INFO, e.getMessage());}
    }
    /**
     * Reads only the first SSPMobileAppSettings row, and stores nothing when there is none.
     * RESTRICT_MOBILE_ACCESS bits become names (1 MobileWebapp, 2 MobileNativeApp; mask 3 gives
     * MobileWebapp,MobileNativeApp). The HOME_VIEW_PROPERTIES array becomes a map from ACTION to
     * ENABLED_STATUS.
     */
    public static void setMobileSettingsDetails(Properties pro){
        try{
            JSONObject featureEnabledDetails,mobileAppSettings,eachFeature;
            JSONArray mobileAppSettingsArr,mobileFeatures;
            int mobileFeaturesCount,featureIndex;
            mobileAppSettingsArr = DBUtil.getTableData("SSPMobileAppSettings", (Criteria)null, Arrays.asList("HOME_VIEW_PROPERTIES","MOBILE_AUTO_LOGIN","RESTRICT_MOBILE_ACCESS"));
            if(mobileAppSettingsArr != null && mobileAppSettingsArr.length()>0)
            {
                mobileAppSettings = mobileAppSettingsArr.getJSONObject(0);
                pro.put("MOBILE_AUTO_LOGIN",mobileAppSettings.optBoolean("MOBILE_AUTO_LOGIN"));
                String mobileAccessRestriction="";
                int mobileAccess=mobileAppSettings.optInt("RESTRICT_MOBILE_ACCESS");
                if((mobileAccess & 1)== 1)
                {
                    mobileAccessRestriction+="MobileWebapp,";
                }
                if((mobileAccess & 2) ==2)
                {
                    mobileAccessRestriction +="MobileNativeApp";
                }
                if(!"".equalsIgnoreCase(mobileAccessRestriction))
                {
                    pro.put("RESTRICT_MOBILE_ACCESS", mobileAccessRestriction);
                }
                featureEnabledDetails  = new JSONObject();
                // HOME_VIEW_PROPERTIES must hold JSON array text. A missing or malformed value
                // throws and the catch logs it; MOBILE_CUSTOMIZATION is then not set, though the
                // keys stored earlier stay.
                mobileFeatures = new JSONArray(mobileAppSettings.optString("HOME_VIEW_PROPERTIES", null));
                mobileFeaturesCount = mobileFeatures.length();
                for(featureIndex=0; featureIndex < mobileFeaturesCount ; featureIndex++){
                    eachFeature = mobileFeatures.getJSONObject(featureIndex);
                    featureEnabledDetails.put(eachFeature.optString("ACTION",null), eachFeature.optBoolean("ENABLED_STATUS"));
                }
                if(featureEnabledDetails.length()>0){
                    // Stored as a JSONObject, while the other JSON values in this class are stored
                    // as strings.
                    pro.put("MOBILE_CUSTOMIZATION",featureEnabledDetails);
                }
            }
        }catch(Exception e){out.log(Level.INFO, e.getMessage());}
    }
    /**
     * For each of two products looked up by name, stores whether an ADSProductDetails row has that
     * PRODUCT_ID with IS_INTEGRATED true. SDP_OD_INTEGRATED takes SDPCloudHandler's flag as is.
     */
    public static void setIntegratedMEProducts(Properties pro){
        try{
            Long productID=CommonUtil.getProductId("CalvoDex ADManager Plus");
            Criteria isIntegratedCrit = new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), Boolean.valueOf(true), 0);
            Criteria crit = isIntegratedCrit.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), (Object)productID, 0));
            pro.put("ADMP_INTEGRATED", DBUtil.isRowExist("ADSProductDetails", crit));
            productID=CommonUtil.getProductId("CalvoDex ServiceDesk Plus");
            crit = isIntegratedCrit.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), (Object)productID, 0));
            pro.put("SDP_INTEGRATED", DBUtil.isRowExist("ADSProductDetails", crit));
            pro.put("SDP_OD_INTEGRATED", SDPCloudHandler.isSDPCloudIntegrated());
        }catch(Exception e){out.log(Level.INFO, e.getMessage());}
        
    }
    /**
     * Keeps only configurations whose TYPE is one of the two names in logForwarders, mapping each
     * type to its IS_ENABLED flag; a later configuration of the same type overwrites an earlier
     * one. LOG_FORWARDER is a JSON string, set only when at least one such configuration exists.
     */
    public static void setLogForwarderDetails(Properties pro){
        String logForwarders[] = new String[]{"splunk","syslog"};
        JSONObject eachLogForwarder,logForwarderDetails = new JSONObject();
        JSONArray allLogForwarders;
        List logForwardersList;
        int index,noOfLogFowarders;
        String logforwarderType;
        try{
            logForwardersList = Arrays.asList(logForwarders);
            allLogForwarders = LogForwardHandler.getInstance().getAllConfigs();
            noOfLogFowarders = allLogForwarders.length();
            for(index=0;index<noOfLogFowarders;index++){
                eachLogForwarder = allLogForwarders.getJSONObject(index);
                logforwarderType = eachLogForwarder.optString("TYPE",null);
                if(logForwardersList.contains(logforwarderType)){
                    logForwarderDetails.put(logforwarderType, eachLogForwarder.optBoolean("IS_ENABLED"));
                }
            }
            if(logForwarderDetails.length()>0){
                pro.put("LOG_FORWARDER",logForwarderDetails.toString());
            }
        }catch(Exception e){out.log(Level.INFO, e.getMessage());}
    }
    /**
     * Lists the LOGIN_AUTH SAML configurations as one comma-joined string. An IDP_AUTHENTICATOR
     * among the four built-in names is kept as it is, and any other becomes Custom App - followed
     * by IDP_PROVIDER_NAME. Returns an empty string when there are none or the read fails.
     */
    public static String getIDPSamlAuthName()
        {
            JSONObject SAMLConfigurations;
            Iterator it;
            String SAMLConfigId,samlProviderName = "",samlAuthName;
            List builtInAuths = null;
            JSONObject samlConfig;
        try{
            builtInAuths = Arrays.asList("Okta","Onelogin","ADFS","LINE WORKS");
            SAMLConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH");
            it = SAMLConfigurations.keys();
            while(it.hasNext()){
                SAMLConfigId = it.next().toString();
                samlConfig = SAMLConfigurations.getJSONObject(SAMLConfigId);
                samlAuthName = samlConfig.optString("IDP_AUTHENTICATOR",null);
                if(!builtInAuths.contains(samlAuthName))
                {
                    samlAuthName="Custom App - "+samlConfig.optString("IDP_PROVIDER_NAME");
                }
                // Every name is followed by a comma, which the substring below removes once at the
                // end.
                samlProviderName = samlProviderName + samlAuthName+",";
            }
            if(samlProviderName.length() > 0)
                    samlProviderName=samlProviderName.substring(0,samlProviderName.length()-1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	return samlProviderName;
    }

    /**
     * GINA_LINK_TILE_MODE is BOTH when both link and tile are shown, otherwise LINK or TILE for
     * the one that is shown. With neither shown, or no values returned, the key is not set.
     */
    public static void setGINAMode(Properties pro)
    {
        JSONObject columnValues=DBUtil.getColumnsValue("SSPASCustomValues",new String[]{"SHOW_ADSSP_TILE","SHOW_ADSSP_LINK"},(Criteria)null);
        if(columnValues!=null)
        {
            if(columnValues.optBoolean("SHOW_ADSSP_LINK")&&columnValues.optBoolean("SHOW_ADSSP_TILE"))
            {
                pro.put("GINA_LINK_TILE_MODE","BOTH");
            }
            else if(columnValues.optBoolean("SHOW_ADSSP_LINK"))
            {
               pro.put("GINA_LINK_TILE_MODE","LINK");
            }
            else if(columnValues.optBoolean("SHOW_ADSSP_TILE"))
            {
             pro.put("GINA_LINK_TILE_MODE","TILE");   
            }   
        }
         
    }
    /**
     * Check whether Notify Admin feature is enabled and whether the configured emails consist of '%manager'. 
     */
    public static boolean isNotifyAdminManagerUsed(){
        try {
            // Selects enabled rows (ENABLED 1) for notification id 9; their MAIL_ID values go to
            // notifyAdmin, and any failure is logged and read as false.
            Criteria criteria = new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), 9L, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyNotifications", "ENABLED"), 1L, 0));
            List notifyAdminEmailsList = DBUtil.getColumnValues("PolicyNotifications", "MAIL_ID", criteria);
            return notifyAdmin(notifyAdminEmailsList);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "isNotifyAdminManagerUsed : Exception - ", ex);
            return false;
        }
    }
    /**
     * Check whether Notify Upon Failure feature is enabled and whether the configured emails consist of '%manager'. 
     */
    public static boolean isNotifyAdminManagerFailureUsed() {
        try {
            // Same steps as isNotifyAdminManagerUsed, but for notification id 32.
            Criteria criteria = new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), 32L, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyNotifications", "ENABLED"), 1L, 0));
            List notifyAdminEmailsList = DBUtil.getColumnValues("PolicyNotifications", "MAIL_ID", criteria);
            return notifyAdmin(notifyAdminEmailsList);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "isNotifyAdminManagerFailureUsed : Exception - ", ex);
            return false;
        }
    }
    /**
     * Returns true as soon as one non-empty MAIL_ID entry, split on commas into a set, holds more
     * than one distinct part or a single part other than %manager%. Example: %manager% alone gives
     * false; %manager%,%manager% collapses to one part and gives false; %manager%,a@b gives true.
     * Parts are not trimmed, so a space after a comma makes a separate part.
     */
    public static boolean notifyAdmin(List notifyAdminEmailsList ){
        if (notifyAdminEmailsList != null) {
            for (Object emails : notifyAdminEmailsList) {
                if (emails != null && !((String) emails).isEmpty()) {
                    Set<String> emailSet = new HashSet<String>(new ArrayList(Arrays.asList(((String) emails).split(","))));
                    if ((emailSet.size() == 1 && !emailSet.contains("%manager%")) || (emailSet.size() > 1)){
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Returns one Properties per authenticator that has an enabled enrollment row, with its
     * display name and, for enrollment and each MFA module, yes, no or mandatory. Each module's
     * rows are loaded once into mfaModuleDOs and then filtered in memory per authenticator, so the
     * loop runs no module queries. Any exception is logged and the records built so far are
     * returned.
     */
    public static Vector<Properties> getMFAConfigData() {
        Vector<Properties> mfaUsageData = new Vector<Properties>();
        JSONObject authDetails;
        String authIdStr;
        Long authId;
        try {
            out.log(Level.INFO, "METrackHandler getMFAConfigData called");
            final Long technicianPolicyId = PolicyHandler.getTechnicianPolicyID();
            final Long localUserPolicyId = PolicyHandler.getLocalUserPolicyID();
            final String rpModule = String.valueOf(MFAConstants.MFAAccessModule.RESET_MODULE_ID);
            final String uaModule = String.valueOf(MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID);
            final String tfaModule = String.valueOf(MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID);
            final String ssoModule = String.valueOf(MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID);
            final String winTFAModule = String.valueOf(MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID);
            final String vpnModule = String.valueOf(MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID);
            final String owaModule = String.valueOf(MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID);
            final String offlineMFAModule = String.valueOf(MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID);
            // Anonymous HashMap filled in its initializer. Every module except product login
            // excludes the technician policy while loading, and the product login module loads all
            // policies so that SSP_ADMIN_MFA can look for the technician policy's rows.
            Map<String, DataObject> mfaModuleDOs = new HashMap<String, DataObject>() {
                {
                    put("SSPEnrollmentSettings", DBUtil.getDataObject("SSPEnrollmentSettings", (Criteria) null));
                    put(rpModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 1, false).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) rpModule, 0))));
                    put(uaModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 1, false).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) uaModule, 0))));
                    put(tfaModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) tfaModule, 0)));
                    put(ssoModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 1, false).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) ssoModule, 0))));
                    put(winTFAModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 1, false).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) winTFAModule, 0))));
                    put(vpnModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 1, false).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) vpnModule, 0))));
                    put(owaModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 1, false).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) owaModule, 0))));
                    put(offlineMFAModule, DBUtil.getDataObject("SSPMFASettings", new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 1, false).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) offlineMFAModule, 0))));
                }
            };
            // Maps each key of mfaModuleDOs to its output property name. Both maps must share the
            // same keys, or the put below receives a null key and throws.
            Map<String, String> mfaModulesFormColMappings = new HashMap<String, String>() {
                {
                    put("SSPEnrollmentSettings", "ENROLLMENT");
                    put(rpModule, "RP_MFA");
                    put(uaModule, "UA_MFA");
                    put(tfaModule, "SSP_MFA");
                    put(ssoModule, "SSO_LOGIN_MFA");
                    put(winTFAModule, "MACHINE_MFA");
                    put(vpnModule, "VPN_MFA");
                    put(owaModule, "OWA_MFA");
                    put(offlineMFAModule, "OFFLINE_MACHINE_MFA");
                }
            };
            authDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            Row row;
            String tableName;
            Properties mfaAuthConfigData;
            Criteria enabledCrit;
            Criteria mandatoryCrit;
            // Uses the US bundle, so display names in the report are the same whatever the server
            // locale.
            final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Locale.US);
            for (Iterator<String> iterator = authDetails.keys(); iterator.hasNext(); ) {
                authIdStr = iterator.next();
                final JSONObject authObject = authDetails.getJSONObject(authIdStr);
                authId = Long.parseLong(authIdStr);
                Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentSettings", "IS_ENABLED"), true, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), authId, 0));
                // Only authenticators with an enabled enrollment row produce a record; the rest
                // are skipped.
                row = mfaModuleDOs.get("SSPEnrollmentSettings").getRow("SSPEnrollmentSettings", criteria);
                if (row != null) {
                    mfaAuthConfigData = new Properties();
                    mfaAuthConfigData.put("AUTHENTICATOR", rb.getString(authObject.optString("AUTHENTICATOR_DISPLAY_NAME", (String) null)));
                    mfaAuthConfigData.put("CONFIGURED", true);
                    for (Map.Entry<String, DataObject> mfaModuleDOEntry : mfaModuleDOs.entrySet()) {
                        // The enrollment entry is filtered on its own table, and every module
                        // entry on SSPMFASettings.
                        tableName = ("SSPEnrollmentSettings".equalsIgnoreCase(mfaModuleDOEntry.getKey()) ? "SSPEnrollmentSettings" : "SSPMFASettings");
                        // For product login, SSP_ADMIN_MFA records whether the technician policy
                        // has this authenticator enabled for that module.
                        if (tfaModule.equalsIgnoreCase(mfaModuleDOEntry.getKey())) {
                            enabledCrit = new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), authId, 0);
                            enabledCrit = enabledCrit.and(new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, 0));
                            enabledCrit = enabledCrit.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), technicianPolicyId, 0));
                            enabledCrit = enabledCrit.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) mfaModuleDOEntry.getKey(), 0));
                            row = mfaModuleDOEntry.getValue().getRow("SSPMFASettings", enabledCrit);
                            mfaAuthConfigData.put("SSP_ADMIN_MFA", (row != null) ? "yes" : "no");
                        }
                        // For machine login, MACHINE_MFA_LOCAL_USER is mandatory when the
                        // local-user policy enables and requires this authenticator, and yes when
                        // it only enables it. It is no otherwise, or when there is no local-user
                        // policy (id 0).
                        if (winTFAModule.equalsIgnoreCase(mfaModuleDOEntry.getKey())) {
                            if (localUserPolicyId != 0L) {
                                enabledCrit = new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), authId, 0);
                                enabledCrit = enabledCrit.and(new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, 0));
                                enabledCrit = enabledCrit.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), localUserPolicyId, 0));
                                enabledCrit = enabledCrit.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) mfaModuleDOEntry.getKey(), 0));
                                mandatoryCrit = enabledCrit.and(new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, 0));
                                row = mfaModuleDOEntry.getValue().getRow("SSPMFASettings", mandatoryCrit);
                                if (row == null) {
                                    row = mfaModuleDOEntry.getValue().getRow(tableName, enabledCrit);
                                    mfaAuthConfigData.put("MACHINE_MFA_LOCAL_USER", (row != null) ? "yes" : "no");
                                } else {
                                    mfaAuthConfigData.put("MACHINE_MFA_LOCAL_USER", "mandatory");
                                }
                            } else {
                                mfaAuthConfigData.put("MACHINE_MFA_LOCAL_USER", "no");
                            }
                        }
                        // General test for every entry: this authenticator is enabled in a policy
                        // other than the technician and local-user policies, narrowed to the
                        // entry's module for SSPMFASettings. A mandatory match is reported in
                        // preference to a plain enabled match.
                        enabledCrit = new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), authId, 0);
                        enabledCrit = enabledCrit.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, 0));
                        enabledCrit = enabledCrit.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), technicianPolicyId, 1));
                        if (localUserPolicyId != 0L) {
                            enabledCrit = enabledCrit.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), localUserPolicyId, 1));
                        }
                        if (!tableName.equalsIgnoreCase("SSPEnrollmentSettings")) {
                            enabledCrit = enabledCrit.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (Object) mfaModuleDOEntry.getKey(), 0));
                        }
                        mandatoryCrit = enabledCrit.and(new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, 0));
                        row = mfaModuleDOEntry.getValue().getRow(tableName, mandatoryCrit);
                        if (row == null) {
                            row = mfaModuleDOEntry.getValue().getRow(tableName, enabledCrit);
                            mfaAuthConfigData.put((String) mfaModulesFormColMappings.get(mfaModuleDOEntry.getKey()), (row != null) ? "yes" : "no");
                        } else {
                            mfaAuthConfigData.put((String) mfaModulesFormColMappings.get(mfaModuleDOEntry.getKey()), "mandatory");
                        }
                    }
                  	// Authenticator-specific extras are added under AUTH_PROPS as a JSON string.
                  	if(authId.equals(MFAConfigurationHandler.DUO_VERIFICATION_ID)){
                      		setDUOAuthProps(mfaAuthConfigData);
                  	}
                    // For custom TOTP, software is yes when any configuration row has
                    // IS_HARDWARE_TOKEN false, and hardware is yes when any row has it true; each
                    // is no otherwise.
                    if(authId.equals(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)){
                        JSONObject data = new JSONObject();
                        data.put("IS_CUSTOM_TOTP_SOFTWARE_CONFIGURED", "no");
                        data.put("IS_CUSTOM_TOTP_HARDWARE_CONFIGURED", "no");
                        List customTOTPTokenType = DBUtil.getColumnValues("SSPCustomTOTPConfiguration","IS_HARDWARE_TOKEN");
                        if((customTOTPTokenType!=null) && customTOTPTokenType.contains(false)){
                            data.put("IS_CUSTOM_TOTP_SOFTWARE_CONFIGURED", "yes");
                        }
                        if((customTOTPTokenType != null) && customTOTPTokenType.contains(true)){
                            data.put("IS_CUSTOM_TOTP_HARDWARE_CONFIGURED", "yes");
                        }
                        mfaAuthConfigData.put("AUTH_PROPS",data.toString());
                    }
                    mfaUsageData.add(mfaAuthConfigData);
                }
            }
            out.log(Level.INFO, "METrackHandler getMFAConfigData ends");
        } catch (Exception ex) {
            out.log(Level.SEVERE, "getMFAConfigData : Exception - ", ex);
        }
        return mfaUsageData;
    }
      /*Set the auth property details**/
      private static void setDUOAuthProps(Properties prop){
            try{
              JSONObject data = new JSONObject();
              Criteria authApiCrit = new Criteria(Column.getColumn("SSPDuoConfiguration", "I_KEY_AUTHAPI"), null, 1);
              authApiCrit = authApiCrit.and(new Criteria(Column.getColumn("SSPDuoConfiguration", "I_KEY_AUTHAPI"), "", 1));
              
              Criteria dmpApiCrit = new Criteria(Column.getColumn("SSPDuoConfiguration", "I_KEY_DMP"), null, 1);
              dmpApiCrit = dmpApiCrit.and(new Criteria(Column.getColumn("SSPDuoConfiguration", "I_KEY_DMP"), "", 1));
              
              data.put("DUO_AUTH_API_ENABLED",DBUtil.getRowsCount("SSPDuoConfiguration", authApiCrit)>0);
              data.put("DUO_DEVICE_MGMT_ENABLED",DBUtil.getRowsCount("SSPDuoConfiguration", dmpApiCrit)>0);
              prop.put("AUTH_PROPS",data.toString());
            
             }catch(Exception e){out.log(Level.INFO, e.getMessage()); }
      }
    /**
     * This method provides authenticator and module based usage details 
     * @return properties which consist of authenticator ,modules based usage counts
     */
    public static Vector<Properties> getMFAUsageData() {
        Vector<Properties> mfaUsageData = new Vector<Properties>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        ResultSet dataSet = null;
        Statement statement = null;                
        String unionQuery = "";
        Long accessModesUsageCount,totalCount;
        Iterator<String> iterator;
        Properties mfaAuthActionUsageData;
        JSONObject authDetails;
        String authIdStr;
        Long authId;
        String actionName,moduleNames,moduleCriteria,accessModes[];
        StringBuffer resultQuery,localUseResultQuery;
        // The UNION ALL text over all MFA audit tables is built once, outside the try, and reused
        // for every count query.
        unionQuery = getMFAUsageAuditData("SSPMFAAudit", "SSPAuthenticatorAudit");
        try {
            out.log(Level.INFO, "METrackHandler getMFAUsageData called");
            // Each action maps to the module display-name keys that its audits carry.
            Map<String, String[]> mfaActionMappings = new HashMap<String, String[]>() {
                {
                    put("RP_UA_MFA", new String[]{"adssp.mfa.module.reset_password", "adssp.mfa.module.unlock_account"});
                    put("SSP_LOGIN_MFA", new String[]{"adssp.mfa.module.adssp_login_mfa"});
                    put("MACHINE_LOGIN_MFA", new String[]{"adssp.mfa.module.machine_login_mfa"});
                    put("VPN_LOGIN_MFA", new String[]{"adssp.mfa.module.vpn_login_mfa"});
                    put("SSO_LOGIN_MFA", new String[]{"adssp.mfa.module.sso_login_mfa"});
                    put("UAC_LOGIN_MFA", new String[]{"adssp.mfa.module.machine.uac_mfa"});
                    put("RDP_LOGIN_MFA", new String[]{"adssp.mfa.module.machine.rdp_mfa"});
                    put("RDP_CLIENT_LOGIN_MFA", new String[]{"adssp.mfa.module.machine.rdp_client_mfa"});
                    put("UNLOCK_MFA", new String[]{"adssp.mfa.module.machine.unlock_mfa"});            
                    put("OWA_LOGIN_MFA", new String[]{"adssp.mfa.module.owa_login_mfa"});
                }
            };
            Map<String, String> mfaAccessModeMappings = new HashMap<String, String>() {
                {
                    put("adssp.mfa.access_mode.desktop", "SYSTEM_WEB");
                    put("adssp.mfa.access_mode.mobile_site", "MOBILE_WEB");
                    put("adssp.mfa.access_mode.ios_napp", "IOS_APP");
                    put("adssp.mfa.access_mode.android_napp", "ANDROID_APP");
                    put("adssp.mfa.access_mode.windows_agent", "WIN_AGENT");
                    put("adssp.mfa.access_mode.mac_agent", "MAC_AGENT");
                    put("adssp.mfa.access_mode.linux_agent", "LINUX_AGENT");
                    put("adssp.mfa.access_mode.vpn_radiusapp", "VPN_SERVER");
                }
            };
            // Access modes counted for each action; each one becomes a count query and a property
            // named through mfaAccessModeMappings.
            Map<String, String[]> mfaActionsAccessModeMappings = new HashMap<String, String[]>() {
                {
                    put("RP_UA_MFA", new String[]{"adssp.mfa.access_mode.desktop", "adssp.mfa.access_mode.mobile_site", "adssp.mfa.access_mode.ios_napp", "adssp.mfa.access_mode.android_napp", "adssp.mfa.access_mode.windows_agent", "adssp.mfa.access_mode.mac_agent", "adssp.mfa.access_mode.linux_agent"});
                    put("SSP_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.desktop", "adssp.mfa.access_mode.mobile_site", "adssp.mfa.access_mode.ios_napp", "adssp.mfa.access_mode.android_napp"});
                    put("SSO_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.desktop"});
                    put("MACHINE_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.windows_agent", "adssp.mfa.access_mode.mac_agent", "adssp.mfa.access_mode.linux_agent"});
                    put("VPN_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.vpn_radiusapp"});
                    put("UAC_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.windows_agent"});
                    put("RDP_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.windows_agent"});
                    put("RDP_CLIENT_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.windows_agent"});
                    put("UNLOCK_MFA", new String[]{"adssp.mfa.access_mode.windows_agent"});
                    put("OWA_LOGIN_MFA", new String[]{"adssp.mfa.access_mode.desktop"});
                }
            };            
            final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Locale.US);
            try {
                authDetails = MFAConfigurationHandler.getAuthenticatorDetails();
                connection = relationalAPI.getConnection();
                statement = connection.createStatement();
                for (iterator = authDetails.keys(); iterator.hasNext();) {
                    authIdStr = iterator.next();
                    authId = Long.parseLong(authIdStr);
                    for (Map.Entry<String, String[]> key : mfaActionMappings.entrySet()) {
                        mfaAuthActionUsageData = new Properties();
                        mfaAuthActionUsageData.put("AUTHENTICATOR", rb.getString(authDetails.getJSONObject(authIdStr).getString("AUTHENTICATOR_DISPLAY_NAME")));
                        actionName = key.getKey();
                        // Example: RP_UA_MFA gives 'adssp.mfa.module.reset_password',
                        // 'adssp.mfa.module.unlock_account' inside the IN list.
                        moduleNames = "'" + String.join("', '", mfaActionMappings.get(actionName)) + "'";
                        moduleCriteria = " AND MFA_USAGE_UNION_TABLE.MODULE_DISPLAY_NAME IN (" + moduleNames + ") ";
                        totalCount = 0L;
                        accessModes = mfaActionsAccessModeMappings.get(actionName);
                        for (String accessModeName : accessModes) {
                            resultQuery = getMFAUsageQuery(unionQuery, authId, moduleCriteria, accessModeName);
                            // Windows agent audits are split. Local-user audits (domain and policy
                            // both localusers.domain) go to WIN_AGENT_LOCAL_USER, and the
                            // WIN_AGENT count below excludes them, so TOTAL_USAGE adds the two
                            // without counting an audit twice.
                            if ("adssp.mfa.access_mode.windows_agent".equalsIgnoreCase(accessModeName)) {
                                localUseResultQuery = getMFAUsageQuery(unionQuery, authId, moduleCriteria, accessModeName);
                                localUseResultQuery.append(" AND MFA_USAGE_UNION_TABLE.DOMAIN_NAME = 'localusers.domain' AND MFA_USAGE_UNION_TABLE.POLICY_NAME = 'localusers.domain'");
                                dataSet = QueryUtil.executeQuery("", statement, localUseResultQuery.toString(), false);
                                accessModesUsageCount = 0L;
                                if (dataSet.next()) {
                                    accessModesUsageCount = dataSet.getLong(1);
                                }
                                totalCount += accessModesUsageCount;
                                mfaAuthActionUsageData.put("WIN_AGENT_LOCAL_USER", accessModesUsageCount);
                                dataSet.close();
                                resultQuery.append(" AND MFA_USAGE_UNION_TABLE.DOMAIN_NAME != 'localusers.domain' AND MFA_USAGE_UNION_TABLE.POLICY_NAME != 'localusers.domain'");
                            }
                            dataSet = QueryUtil.executeQuery("", statement, resultQuery.toString(), false);
                            accessModesUsageCount = 0L;
                            if (dataSet.next()) {
                                accessModesUsageCount = dataSet.getLong(1);
                            }
                            totalCount += accessModesUsageCount;
                            mfaAuthActionUsageData.put(mfaAccessModeMappings.get(accessModeName), accessModesUsageCount);
                            dataSet.close();
                        }
                        mfaAuthActionUsageData.put("TOTAL_USAGE", totalCount);
                        mfaAuthActionUsageData.put("MFA_FOR", actionName);
                        // Authenticator and action pairs without any audits are left out of the
                        // result.
                        if (totalCount > 0) {
                            mfaUsageData.add(mfaAuthActionUsageData);
                        }
                    }
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Exception in getMFAUsageData ::", ex);
            } finally {
                // Closes the statement shared by all count queries, the last result set and the
                // connection.
                DBUtil.closeQuietly(connection, dataSet, statement);
            }
            out.log(Level.INFO, "METrackHandler getMFAUsageData ends");
        } catch (Exception ex) {
            out.log(Level.SEVERE, "getMFAUsageData : Exception - ", ex);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return mfaUsageData;
    }
    /**
     * 
     * @param unionQuery mfa audit query 
     * @param authId authenticator id
     * @param moduleCriteria scenarios criteria
     * @param accessModeName access mode name
     * @return audit count query
     */
    public static StringBuffer getMFAUsageQuery(String unionQuery, Long authId, String moduleCriteria, String accessModeName) {
        StringBuffer resultQuery = new StringBuffer("Select COUNT(AUDIT_ID) FROM ");
        resultQuery.append("( " + unionQuery + " ) AS MFA_USAGE_UNION_TABLE");
        // Example: authId 3 with access mode adssp.mfa.access_mode.desktop gives Select
        // COUNT(AUDIT_ID) FROM ( union ) AS MFA_USAGE_UNION_TABLE WHERE
        // MFA_USAGE_UNION_TABLE.AUTHENTICATOR_ID = '3', then the module criteria, then AND
        // MFA_USAGE_UNION_TABLE.ACCESS_MODE_DISPLAY_NAME = 'adssp.mfa.access_mode.desktop'. A
        // StringBuffer is returned so callers can append more conditions.
        resultQuery.append(" WHERE MFA_USAGE_UNION_TABLE.AUTHENTICATOR_ID = '" + authId + "'");
        resultQuery.append(moduleCriteria);
        resultQuery.append(" AND MFA_USAGE_UNION_TABLE.ACCESS_MODE_DISPLAY_NAME = '" + accessModeName + "'");
        return resultQuery;
    }
    /**
     * This method provides the details of MFA settings and options enabled/disabled
     */
    public static Vector<Properties> getMFASettingsData() {
        Vector<Properties> mfaSettingsUsageData = new Vector<Properties>();
        try {
            out.log(Level.INFO, "METrackHandler getMFASettingsData called");
            Properties mfaSettingsProps = new Properties();
            // Each entry is a lambda that computes one setting. All of them are run in the loop at
            // the end, and only Boolean or String results are stored.
            Map<String, SingleRowMEFormColDef> mfaSettingsDefinition = new HashMap<String, SingleRowMEFormColDef>();
            // Tests SSPSecurity rows against parallel arrays of columns, values and comparators,
            // here NOTIFY_VC_MANAGER with 1 and the CC address column with the %manager% pattern.
            mfaSettingsDefinition.put("IS_VC_MAIL_MANAGER_ENABLED", () -> DBUtil.isRowExist(new String[]{"NOTIFY_VC_MANAGER", "NOTIFY_VC_AS_CC_EMAIL_ADDRESS"}, new Object[]{1L, "*%manager%*"}, new int[]{0, 2}, new boolean[]{true}, "SSPSecurity"));
            // Applies the same test as notifyAdmin to the verification-code CC addresses of rows
            // that notify the manager.
            mfaSettingsDefinition.put("IS_VC_MAIL_CC_ENABLED", () -> {
                List vcNotifEmailsList = DBUtil.getColumnValues("SSPSecurity", "NOTIFY_VC_AS_CC_EMAIL_ADDRESS", new Criteria(Column.getColumn("SSPSecurity", "NOTIFY_VC_MANAGER"), 1L, 0));
                if (vcNotifEmailsList != null) {
                    for (Object emails : vcNotifEmailsList) {
                        if (emails != null && !((String) emails).isEmpty()) {
                            Set<String> emailSet = new HashSet<String>(new ArrayList(Arrays.asList(((String) emails).split(","))));
                            if ((emailSet.size() == 1 && !emailSet.contains("%manager%")) || (emailSet.size() > 1)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            });
            mfaSettingsDefinition.put("VC_LENGTH_LIST", () -> {
                List vcLengthList = DBUtil.getColumnValues("SSPSecurity", "VERIFICATION_CODE_LENGTH", null);
                // Stored as the list's string form, for example [6, 8] for two rows.
                return vcLengthList.toString();
            });
            mfaSettingsDefinition.put("SYS_MFA_FORCE_ENROLLMENT", () -> DBUtil.isRowExist(new String[]{"SYSTEM_MFA_UNENROLLED_ACTION"}, new Integer[]{3}, new int[]{0}, null, "SSPSecurity"));
            mfaSettingsDefinition.put("PWDLESS_PROD_LOGIN_MFA", () -> DBUtil.isRowExist(new String[]{"PRODUCT_MFA_PWDLESS_LOGIN"}, new Boolean[]{true}, new int[]{0}, null, "SSPSecurity"));
            mfaSettingsDefinition.put("PWDLESS_SSO_LOGIN_MFA", () -> DBUtil.isRowExist(new String[]{"SSO_APPS_MFA_PWDLESS_LOGIN"}, new Boolean[]{true}, new int[]{0}, null, "SSPSecurity"));
            // Scans each policy's flag mask for module 1 and reports whether secure mail or mobile
            // enrollment is forced in any of them. FORCED_FOR lists Mail before Mobile, each once,
            // or a dash when neither is forced. Example: a mask forcing only mobile, then one
            // forcing only mail, gives Mail,Mobile.
            mfaSettingsDefinition.put("SEC_MAIL_MOB_ENROLLMENT", () -> {
                boolean isForced = false;
                StringBuilder forcedFor = new StringBuilder();
                List vcBitMaskList = DBUtil.getColumnValues("SSPPCPOLICYVSMODULES", "FLAG_BIT_VALS", new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "PC_MODULE_ID"), Long.valueOf(1), 0));
                if (vcBitMaskList != null) {
                    for (Iterator iterator = vcBitMaskList.iterator(); iterator.hasNext();) {
                        Object vcBitMask = iterator.next();
                        boolean forceSecMail = MFAAdvancedConfigHandler.getBitValue(MFAAdvancedConfigHandler.getFlagPos(1L), (Long) vcBitMask).equals("1");
                        boolean forceSecMob = MFAAdvancedConfigHandler.getBitValue(MFAAdvancedConfigHandler.getFlagPos(2L), (Long) vcBitMask).equals("1");
                        if (!isForced && (forceSecMail || forceSecMob)) {
                            isForced = true;
                        }
                        if (forcedFor.indexOf("Mail") == -1 && forceSecMail) {
                            if (forcedFor.length() > 0) {
                                forcedFor.insert(0, ",");
                            }
                            forcedFor.insert(0, "Mail");
                        }
                        if (forcedFor.indexOf("Mobile") == -1 && forceSecMob) {
                            if (forcedFor.length() > 0) {
                                forcedFor.append(",");
                            }
                            forcedFor.append("Mobile");
                        }
                        if (isForced && forcedFor.equals("Mail,Mobile")) {
                            break;
                        }
                    }
                }
                JSONObject result = new JSONObject();
                result.put("IS_FORCED", isForced);
                result.put("FORCED_FOR", forcedFor.length() != 0 ? forcedFor.toString() : "-");
                return result.toString();
            });
            // Collects the restriction types of policies where secure mail is forced or enabled.
            // Type 1 puts Allow at the front and type 2 puts Deny at the end, each once, and the
            // result is a dash when there are none. Example: policies of type 2 then type 1 give
            // Allow,Deny.
            mfaSettingsDefinition.put("SEC_MAIL_FORMAT", () -> {
                StringBuilder mailFormatTypes = new StringBuilder();
                JSONArray vcPolModuleArray = DBUtil.getTableData("SSPPCPOLICYVSMODULES", new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "PC_MODULE_ID"), Long.valueOf(1), 0), Arrays.asList("POLICY_ID", "FLAG_BIT_VALS"));
                for (int i = 0; i < vcPolModuleArray.length(); i++) {
                    JSONObject vcPolModuleRow = vcPolModuleArray.getJSONObject(i);
                    Long policyId = vcPolModuleRow.optLong("POLICY_ID");
                    Long vcBitMask = vcPolModuleRow.optLong("FLAG_BIT_VALS");
                    boolean forceSecMail = MFAAdvancedConfigHandler.getBitValue(MFAAdvancedConfigHandler.getFlagPos(1L), vcBitMask).equals("1");
                    boolean enableSecMail = MFAAdvancedConfigHandler.getBitValue(MFAAdvancedConfigHandler.getFlagPos(8L), vcBitMask).equals("1");
                    if (forceSecMail || enableSecMail) {
                        // mailRestrictType is unboxed in the comparisons, so a policy without an
                        // SSPSecurity value throws. The exception leaves the lambda and sends
                        // getMFASettingsData to its catch.
                        Integer mailRestrictType = (Integer) DBUtil.getColumnValue("SSPSecurity", "EMAIL_DOMAIN_RESTRICT_TYPE", new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyId, 0));
                        if (mailRestrictType == 1 && mailFormatTypes.indexOf("Allow") == -1) {
                            if (mailFormatTypes.length() > 0) {
                                mailFormatTypes.insert(0, ",");
                            }
                            mailFormatTypes.insert(0, "Allow");
                        } else if (mailRestrictType == 2 && mailFormatTypes.indexOf("Deny") == -1) {
                            if (mailFormatTypes.length() > 0) {
                                mailFormatTypes.append(",");
                            }
                            mailFormatTypes.append("Deny");
                        }
                        if (mailFormatTypes.equals("Allow,Deny")) {
                            break;
                        }
                    }
                }
                return (mailFormatTypes.length() != 0) ? mailFormatTypes.toString() : "-";
            });
            // Same scheme as SEC_MAIL_FORMAT, using the mobile flags and
            // MOBILE_FORMAT_RESTRICT_TYPE.
            mfaSettingsDefinition.put("SEC_MOB_FORMAT", () -> {
                StringBuilder mobileFormatTypes = new StringBuilder();
                JSONArray vcPolModuleArray = DBUtil.getTableData("SSPPCPOLICYVSMODULES", new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "PC_MODULE_ID"), Long.valueOf(1), 0), Arrays.asList("POLICY_ID", "FLAG_BIT_VALS"));
                for (int i = 0; i < vcPolModuleArray.length(); i++) {
                    JSONObject vcPolModuleRow = vcPolModuleArray.getJSONObject(i);
                    Long policyId = vcPolModuleRow.optLong("POLICY_ID");
                    Long vcBitMask = vcPolModuleRow.optLong("FLAG_BIT_VALS");
                    boolean forceSecMob = MFAAdvancedConfigHandler.getBitValue(MFAAdvancedConfigHandler.getFlagPos(2L), vcBitMask).equals("1");
                    boolean enableSecMob = MFAAdvancedConfigHandler.getBitValue(MFAAdvancedConfigHandler.getFlagPos(16L), vcBitMask).equals("1");
                    if (forceSecMob || enableSecMob) {
                        Integer mobRestrictType = (Integer) DBUtil.getColumnValue("SSPSecurity", "MOBILE_FORMAT_RESTRICT_TYPE", new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyId, 0));
                        if (mobRestrictType == 1 && mobileFormatTypes.indexOf("Allow") == -1) {
                            if (mobileFormatTypes.length() > 0) {
                                mobileFormatTypes.insert(0, ",");
                            }
                            mobileFormatTypes.insert(0, "Allow");
                        } else if (mobRestrictType == 2 && mobileFormatTypes.indexOf("Deny") == -1) {
                            if (mobileFormatTypes.length() > 0) {
                                mobileFormatTypes.append(",");
                            }
                            mobileFormatTypes.append("Deny");
                        }
                        if (mobileFormatTypes.equals("Allow,Deny")) {
                            break;
                        }
                    }
                }
                return (mobileFormatTypes.length() != 0) ? mobileFormatTypes.toString() : "-";
            });
            mfaSettingsDefinition.put("IS_BACKUP_CODE_ENABLED", () -> DBUtil.isRowExist(new String[]{"BACKUP_VERIFICATION_CODE_ENABLED"}, new Long[]{1L}, new int[]{0}, null, "SSPSecurity"));
            // Four flags, each true when some SSPSecurity row passes the comparator-5 test against
            // 0 on that trust-validity column; returned as a JSON string.
            mfaSettingsDefinition.put("MFA_TRUST_ENABLED", () -> {
                JSONObject result = new JSONObject();
                result.put("TRUST_PRODUCT_MFA", DBUtil.isRowExist(new String[]{"TFA_COOKIE_VALIDITY"}, new Long[]{0L}, new int[]{5}, null, "SSPSecurity"));
                result.put("TRUST_SSO_APPS_MFA", DBUtil.isRowExist(new String[]{"SSO_APPS_MFA_TRUST_VALIDITY"}, new Long[]{0L}, new int[]{5}, null, "SSPSecurity"));
                result.put("TRUST_MACHINE_MFA", DBUtil.isRowExist(new String[]{"ENDPOINT_MFA_TRUST_VALIDITY"}, new Long[]{0L}, new int[]{5}, null, "SSPSecurity"));
                result.put("TRUST_OWA_MFA", DBUtil.isRowExist(new String[]{"OWA_MFA_TRUST_VALIDITY"}, new Long[]{0L}, new int[]{5}, null, "SSPSecurity"));
                return result.toString();
            });
            mfaSettingsDefinition.put("RP_ALLOW_PARTIAL_ENROLL_USER", () -> DBUtil.isRowExist(new String[]{"ENROLL_DURING_RP"}, new Long[]{1L}, new int[]{0}, null, "SSPSecurity"));
            mfaSettingsDefinition.put("UA_ALLOW_PARTIAL_ENROLL_USER", () -> DBUtil.isRowExist(new String[]{"ENROLL_DURING_UA"}, new Long[]{1L}, new int[]{0}, null, "SSPSecurity"));
            mfaSettingsDefinition.put("MACHINE_MFA_ENABLED_MODULES", () -> {
                JSONObject result = new JSONObject();
                // Turns the stored usage-scenario mask into one flag per scenario through MFAUtil.
                JSONObject usageScenarios = MFAUtil.getMachineMFAScenarioDetails((Integer) AgentSchedulerHandler.getCustomPropValue("MACHINE_MFA_USAGE_SCENARIO_MASK"));
                result.put("LOGON_MFA", usageScenarios.getBoolean(MFAConstants.MachineMFAUsageScenario.LOGON.name()));
                result.put("UNLOCK_MFA", usageScenarios.getBoolean(MFAConstants.MachineMFAUsageScenario.UNLOCK.name()));
                result.put("RDP_MFA", usageScenarios.getBoolean(MFAConstants.MachineMFAUsageScenario.RDP.name()));
                result.put("UAC_MFA", usageScenarios.getBoolean(MFAConstants.MachineMFAUsageScenario.UAC.name()));
                result.put("RDP_CLIENT_MFA", usageScenarios.getBoolean(MFAConstants.MachineMFAUsageScenario.RDP_CLIENT.name()));
                return result.toString();
            });
            final Long enforcedADComputersCount = MachineMFAHandler.getEnforcedComputersCount(false);
            // Both counts are read once, before the lambdas run; zero or less is reported as -1.
            mfaSettingsDefinition.put("MFA_ENFORCED_MACHINES_COUNT", () -> Long.toString((enforcedADComputersCount > 0L) ? enforcedADComputersCount : -1));
            final Long enforcedWorkgroupComputersCount = MachineMFAHandler.getEnforcedComputersCount(true);
            mfaSettingsDefinition.put("MFA_ENFORCED_WORKGROUP_MACHINES_COUNT", () -> Long.toString((enforcedWorkgroupComputersCount > 0L) ? enforcedWorkgroupComputersCount : -1));
            // Reads the offline settings of policies that have offline machine MFA enabled, and
            // returns {} when there are none. LIMIT_TYPE 1 rows supply the day values and
            // LIMIT_TYPE 2 rows the attempt values. Its own catch keeps a failure here from
            // stopping the other settings.
            mfaSettingsDefinition.put("OFFLINE_MACHINE_MFA_SETTINGS", () -> {
                JSONObject result = new JSONObject();
                try {
                    List policyList = DBUtil.getColumnValues("SSPMFASettings", "POLICY_ID", new Criteria(new Column("SSPMFASettings", "IS_ENABLED"), true, 0).and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID, 0)));
                    if (policyList == null || policyList.isEmpty()) {
                        return result.toString();
                    }
                    // Duplicate policy ids are removed before the policy list criteria is built.
                    HashSet<Integer> policySet = new HashSet<Integer>(policyList);
                    Criteria crit = new Criteria(Column.getColumn("SSPOfflineMFASettings", "POLICY_ID"), policySet.toArray(), 8);
                    DataObject dataObject = DBUtil.getDataObject("SSPOfflineMFASettings", crit);
                    if (!dataObject.isEmpty()) {
                        Iterator it = dataObject.getRows("SSPOfflineMFASettings", new Criteria(new Column("SSPOfflineMFASettings", "LIMIT_TYPE"), 1L, 0));
                        // hasNext is read before the loop, so the flag tells whether at least one
                        // row of that limit type exists.
                        Boolean isDaysLimitUsed = it.hasNext();
                        List<Long> daysValues = new ArrayList<Long>();
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            daysValues.add((Long) r.get("LIMIT_VALUE"));
                        }
                        it = dataObject.getRows("SSPOfflineMFASettings", new Criteria(new Column("SSPOfflineMFASettings", "LIMIT_TYPE"), 2L, 0));
                        Boolean isAttemptsLimitUsed = it.hasNext();
                        List<Long> attemptsValues = new ArrayList<Long>();
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            attemptsValues.add((Long) r.get("LIMIT_VALUE"));
                        }
                        it = dataObject.getRows("SSPOfflineMFASettings", new Criteria(new Column("SSPOfflineMFASettings", "IS_ENROLLMENT_FORCED"), true, 0));
                        Boolean isForceEnrollment = it.hasNext();
                        result.put("IS_DAYS_LIMIT_USED", (boolean) isDaysLimitUsed);
                        result.put("IS_ATTEMPTS_LIMIT_USED", (boolean) isAttemptsLimitUsed);
                        result.put("LIMIT_VALUE_DAYS", daysValues);
                        result.put("LIMIT_VALUE_ATTEMPTS", attemptsValues);
                        result.put("IS_OFFLINE_MFA_ENROLLMENT_FORCED", (boolean) isForceEnrollment);
                    }
                } catch (Exception ex) {
                    out.log(Level.SEVERE, "Exception while fetching offline machine mfa settings", ex);
                }
                return result.toString();
            });
            // Each scenario is true when any policy's mask has that scenario's bit; the loop stops
            // once all five are found.
            mfaSettingsDefinition.put("POLICY_BASED_MACHINE_MFA_USAGE_SCENARIO", () -> {
                List usageScenarioList = DBUtil.getColumnValues("SSPSecurity", "MACHINE_MFA_USAGE_SCENARIO_MASK", null);
                JSONObject result = new JSONObject();
                boolean logonFound = false;
                boolean unlockFound = false;
                boolean rdpFound = false;
                boolean uacFound = false;
                boolean rdpClientFound = false;
                for (Object bitValueObj : usageScenarioList) {
                    Integer bitValue = (Integer) bitValueObj;
                    if (!logonFound && (bitValue & MFAConstants.MachineMFAUsageScenario.LOGON.getBitValue()) != 0x0) {
                        logonFound = true;
                    }
                    if (!unlockFound && (bitValue & MFAConstants.MachineMFAUsageScenario.UNLOCK.getBitValue()) != 0x0) {
                        unlockFound = true;
                    }
                    if (!rdpFound && (bitValue & MFAConstants.MachineMFAUsageScenario.RDP.getBitValue()) != 0x0) {
                        rdpFound = true;
                    }
                    if (!uacFound && (bitValue & MFAConstants.MachineMFAUsageScenario.UAC.getBitValue()) != 0x0) {
                        uacFound = true;
                    }
                    if (!rdpClientFound && (bitValue & MFAConstants.MachineMFAUsageScenario.RDP_CLIENT.getBitValue()) != 0x0) {
                        rdpClientFound = true;
                    }
                    if (logonFound && unlockFound && rdpFound && uacFound && rdpClientFound) {
                        break;
                    }
                }
                result.put("LOGON_MFA", logonFound);
                result.put("UNLOCK_MFA", unlockFound);
                result.put("RDP_MFA", rdpFound);
                result.put("UAC_MFA", uacFound);
                result.put("RDP_CLIENT_MFA", rdpClientFound);
                return result.toString();
            });
            mfaSettingsDefinition.put("VPN_MFA_SECURE_MAIL_VERIFICATION_MODE", () -> DBUtil.isRowExist(new String[]{"VPN_MFA_VERIFICATION_MODE"}, new Long[]{2L}, new int[]{0}, null, "SSPSecurity"));
            mfaSettingsDefinition.put("SEC_MAIL_MAX_LIMIT", () -> {
                List secMailMaxLimitList = DBUtil.getColumnValues("SSPSecurity", "SEC_MAIL_MAX_LIMIT", null);
                return secMailMaxLimitList.toString();
            });
            mfaSettingsDefinition.put("SEC_MOBILE_MAX_LIMIT", () -> {
                List secMobileMaxLimitList = DBUtil.getColumnValues("SSPSecurity", "SEC_MOBILE_MAX_LIMIT", null);
                return secMobileMaxLimitList.toString();
            });
            mfaSettingsDefinition.put("ALLOW_NOTENROLLED_USERS_FOR_OWA_MFA", () -> DBUtil.isRowExist(new String[]{"OWA_MFA_BYPASS_NOTENROLLED"}, new Boolean[]{true}, new int[]{0}, null, "SSPSecurity"));
            mfaSettingsDefinition.put("ALLOW_NOTENROLLED_USERS_FOR_VPN_MFA", () -> DBUtil.isRowExist(new String[]{"VPN_MFA_BYPASS_NOTENROLLED"}, new Boolean[]{true}, new int[]{0}, null, "SSPSecurity"));
            // Evaluation follows HashMap iteration order, not insertion order. A runtime exception
            // in any lambda jumps to the outer catch before the add below, and the returned vector
            // is then empty.
            for (Map.Entry<String, SingleRowMEFormColDef> colDefEntry : mfaSettingsDefinition.entrySet()) {
                final Object columnValue = colDefEntry.getValue().getValue();
                if (columnValue instanceof Boolean) {
                    mfaSettingsProps.put(colDefEntry.getKey(), (Boolean) columnValue);
                } else if (columnValue instanceof String) {
                    mfaSettingsProps.put(colDefEntry.getKey(), (String) columnValue);
                }
            }
            mfaSettingsUsageData.add(mfaSettingsProps);
            out.log(Level.INFO, "METrackHandler getMFASettingsData ends");
        } catch (Exception ex) {
            out.log(Level.SEVERE, "getMFASettingsData : Exception - ", ex);
        }
        return mfaSettingsUsageData;
    }

    /**
     * Joins, in list order and with commas, the SEND_VIA of the first enabled PolicyNotifications
     * row for each id; returns a dash when no id is enabled. Example: two enabled ids whose
     * SEND_VIA values are X and Y give X,Y.
     */
    public static String geEnabledNotificationModes(List<Long> notificationIds) {
        StringBuilder enabledMode = new StringBuilder();
        DataObject dataObject;
        try {

            for (Iterator<Long> iter = notificationIds.iterator(); iter.hasNext();) {
                Criteria criteria = new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), iter.next(), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("PolicyNotifications", "ENABLED"), 1L, 0));
                dataObject = DBUtil.getDataObject("PolicyNotifications", criteria);
                if (!dataObject.isEmpty()) {
                    if (!StringUtil.isEmpty(enabledMode.toString())) {
                        enabledMode.append(",");
                    }
                    Row row = dataObject.getFirstRow("PolicyNotifications");
                    enabledMode.append((String) row.get("SEND_VIA"));
                }
            }
            if (StringUtil.isEmpty(enabledMode.toString())) {
                enabledMode.append("-");
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in geEnabledNotificationModes method :: " + ex.getMessage(), ex);

        }
        return enabledMode.toString();
    }

    /**
     * This method generates Union query for all MFA usages
     *
     * @param baseTableName SSPMFAAudit table
     * @param mappingTableName SSPAuthenticatorAudit table
     */
    public static String getMFAUsageAuditData(String baseTableName, String mappingTableName) {
        StringBuffer unionQuery = new StringBuffer();
        SelectQuery currentSelectQuery = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataObject dataObject;
        Row row;
        Iterator itr;
        String lookUpTableName, authAuditTableName;
        Row authTableDataObjectRow;
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), baseTableName, 0);
            dataObject = DBUtil.getPersistence().get("SSPMETATABLE", crit);
            
            if (!dataObject.isEmpty()) {
                DataObject authTableDataObject = null;
                if (!StringUtil.isEmpty(mappingTableName)) {
                    // Loads the mapping table's metadata rows with comparator 12 on TABLE_NAME.
                    // Each lookup table below is paired with the row whose LOOKUP_TABLENAME is
                    // mappingTableName plus the lookup name's suffix from its last underscore.
                    authTableDataObject = DBUtil.getPersistence().get("SSPMETATABLE", new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), mappingTableName, 12));
                }
                itr = dataObject.getRows("SSPMETATABLE");
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                    // Example: a lookup table SSPMFAAudit_2 pairs with SSPAuthenticatorAudit_2.
                    authTableDataObjectRow = authTableDataObject.getRow("SSPMETATABLE", new Criteria(Column.getColumn("SSPMETATABLE", "LOOKUP_TABLENAME"), (mappingTableName + lookUpTableName.substring(lookUpTableName.lastIndexOf("_"))), 0));
                    authAuditTableName = (String) authTableDataObjectRow.get("LOOKUP_TABLENAME");
                    // A pair joins the union only when both of its audit tables exist.
                    if (ReportUtil.isAuditTableExist(lookUpTableName) && ReportUtil.isAuditTableExist(authAuditTableName)) {
                        currentSelectQuery = (SelectQuery) getMFAUsageSelectQuery(lookUpTableName, authAuditTableName);
                        if (unionQuery.length() > 0) {
                            unionQuery.append(" UNION ALL ");
                        }
                        unionQuery.append(relationalAPI.getSelectSQL(currentSelectQuery));
                    }
                }
            }
            // The base table and the mapping table go last, so the union lists the lookup pairs
            // first and then the base pair.
            if (ReportUtil.isAuditTableExist(baseTableName)) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                currentSelectQuery = (SelectQuery) getMFAUsageSelectQuery(baseTableName, mappingTableName);
                unionQuery.append(relationalAPI.getSelectSQL(currentSelectQuery));
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in getMFAUsageAuditData", ex);
        }
        return unionQuery.toString();
    }

    /**
     * This method provides a select query for all audit tables regarding the
     * SSPMFAAudit table
     *
     * @param baseTableName SSPMFAAudit table name
     * @param mappingTableName SSPAuthenticatorAudit table name
     */
    public static Query getMFAUsageSelectQuery(String baseTableName, String mappingTableName) {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));

            // All three joins use type 1. Every branch of the union comes from this method, so
            // each selects the same eight columns, including those that getMFAUsageQuery filters
            // on: AUTHENTICATOR_ID, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, DOMAIN_NAME and
            // POLICY_NAME.
            Join mfaAuditJoin = new Join(baseTableName, mappingTableName, new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 1);
            Join endPointModuleJoin = new Join(baseTableName, "SSPMFAEndpointModule", new String[]{"ENDPOINT_MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
            Join mfaAccessModeJoin = new Join(baseTableName, "SSPMFAAccessMode", new String[]{"ACCESS_MODE_ID"}, new String[]{"ACCESS_MODE_ID"}, 1);
            selectQuery.addJoin(mfaAuditJoin);
            selectQuery.addJoin(endPointModuleJoin);
            selectQuery.addJoin(mfaAccessModeJoin);

            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "AUDIT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(mappingTableName, "AUTHENTICATOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "ENDPOINT_MODULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "ACCESS_MODE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "DOMAIN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "POLICY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFAEndpointModule", "MODULE_DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFAAccessMode", "ACCESS_MODE_DISPLAY_NAME"));

        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in getMFAUsageSelectQuery ", ex);
        }
        return selectQuery;
    }

    /**
     * This method generates a UNION ALL query over the base audit table and its
     * lookup tables, each inner joined with the mapping table and the given join
     * tables. The tablesVsCriteria parameter maps a table name to a column and its
     * allowed values, e.g. {"TABLE_1": {"TABLE_1_COLUMN_NAME": ["VALUE_1", "VALUE_2"]}}.
     * A non-empty whereClause is added to each WHERE clause with AND.
     */
    public static String getQuery(String baseTableName, String mappingTableName, String mappingColumnName, String[] addJoinsTables, String[] joinTablesColumns, String[] selectColumns, String whereClause, JSONObject tablesVsCriteria) {
        StringBuilder unionQuery = new StringBuilder();
        DataObject dataObject;
        Row row;
        Iterator itr;
        String lookUpTableName;
        Row authTableDataObjectRow;
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), baseTableName, 0);
            dataObject = DBUtil.getPersistence().get("SSPMETATABLE", crit);
            DataObject authTableDataObject = null;
            // The table names in tablesVsCriteria set the IN filters, and every branch gets the
            // same filters.
            String[] tableNames = JSONObject.getNames(tablesVsCriteria);
            String tableName = null;
            String columnName = null;
            String childTableName = null;
            String[] columnValues = new String[0];
            if (!dataObject.isEmpty()) {
                if (!StringUtil.isEmpty(mappingTableName)) {
                    authTableDataObject = DBUtil.getPersistence().get("SSPMETATABLE", new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), mappingTableName, 12));
                }
                itr = dataObject.getRows("SSPMETATABLE");
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    lookUpTableName = (String) row.get("LOOKUP_TABLENAME");
                    if (unionQuery.length() > 0) {
                        unionQuery.append(" UNION ALL ");
                    }
                    unionQuery.append("SELECT ");
                    // Example: selectColumns {A}, mappingColumnName ID and lookup table L_1 give
                    // SELECT L_1.A , L_1.ID FROM  L_1.
                    for (int i = 0; i < selectColumns.length; i++) {
                        unionQuery.append(lookUpTableName + "." + selectColumns[i] + " , ");
                    }
                    unionQuery.append(lookUpTableName + "." + mappingColumnName + " FROM  " + lookUpTableName);
                    if (!authTableDataObject.isEmpty()) {
                        // Pairs the lookup table with the mapping metadata row named
                        // mappingTableName plus its suffix, as getMFAUsageAuditData does, and
                        // joins the two on mappingColumnName.
                        authTableDataObjectRow = authTableDataObject.getRow("SSPMETATABLE", new Criteria(Column.getColumn("SSPMETATABLE", "LOOKUP_TABLENAME"), (mappingTableName + lookUpTableName.substring(lookUpTableName.lastIndexOf("_"))), 0));
                        childTableName = (String) authTableDataObjectRow.get("LOOKUP_TABLENAME");
                        unionQuery.append(" INNER JOIN " + childTableName + " ON " + lookUpTableName + "." + mappingColumnName + " = " + childTableName + "." + mappingColumnName);
                    }
                    // Extra joins pair addJoinsTables[i] with joinTablesColumns[i]; surplus
                    // entries in the longer array are ignored.
                    for (int i = 0; i < addJoinsTables.length && i < joinTablesColumns.length; i++) {
                        unionQuery.append(" INNER JOIN " + addJoinsTables[i] + " ON " + lookUpTableName + "." + joinTablesColumns[i] + " = " + addJoinsTables[i] + "." + joinTablesColumns[i]);
                    }
                    unionQuery.append(" WHERE ( ");
                    for (int i = 0; i < tableNames.length; i++) {
                        tableName = tableNames[i];
                        // Only the first column name of each table's object is used. Its value
                        // must be a Java String[] put into the object, not a parsed JSON array, or
                        // the cast fails. Example: T mapped to C with a, b adds T.C IN ('a', 'b').
                        columnName = JSONObject.getNames(tablesVsCriteria.optJSONObject(tableNames[i]))[0];
                        columnValues = (String[]) (String[]) tablesVsCriteria.optJSONObject(tableName).opt(columnName);
                        unionQuery.append(tableName + "." + columnName + " IN ('" + String.join("', '", columnValues) + "')");
                        if (i != tableNames.length - 1) {
                            unionQuery.append(" AND ");
                        }
                    }
                    unionQuery.append(" ) ");
                    if (!whereClause.isEmpty()) {
                        // replaceAll treats mappingTableName as a regular expression and replaces
                        // it with the paired child table name, so a where clause written against
                        // the mapping table fits each lookup branch.
                        unionQuery.append("AND (" + whereClause.replaceAll(mappingTableName, childTableName) + ")");
                    }
                }
            }
            // The base branch is added only when the base table exists, and its where clause keeps
            // mappingTableName unchanged.
            if (ReportUtil.isAuditTableExist(baseTableName)) {
                if (unionQuery.length() > 0) {
                    unionQuery.append(" UNION ALL ");
                }
                unionQuery.append("SELECT ");
                for (int i = 0; i < selectColumns.length; i++) {
                    unionQuery.append(baseTableName + "." + selectColumns[i] + " , ");
                }
                unionQuery.append(baseTableName + "." + mappingColumnName + " FROM  " + baseTableName);
                if (!mappingTableName.isEmpty()) {
                    unionQuery.append(" INNER JOIN " + mappingTableName + " ON " + baseTableName + "." + mappingColumnName + " = " + mappingTableName + "." + mappingColumnName);
                }
                for (int i = 0; i < addJoinsTables.length && i < joinTablesColumns.length; i++) {
                    unionQuery.append(" INNER JOIN " + addJoinsTables[i] + " ON " + baseTableName + "." + joinTablesColumns[i] + " = " + addJoinsTables[i] + "." + joinTablesColumns[i]);
                }
                unionQuery.append(" WHERE ( ");
                for (int i = 0; i < tableNames.length; i++) {
                    tableName = tableNames[i];
                    columnName = JSONObject.getNames(tablesVsCriteria.optJSONObject(tableNames[i]))[0];
                    columnValues = (String[]) (String[]) tablesVsCriteria.optJSONObject(tableName).opt(columnName);
                    unionQuery.append(tableName + "." + columnName + " IN ('" + String.join("', '", columnValues) + "')");
                    if (i != tableNames.length - 1) {
                        unionQuery.append(" AND ");
                    }
                }
                unionQuery.append(" ) ");
                if (!whereClause.isEmpty()) {
                    unionQuery.append("AND (" + whereClause + ")");
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, ex.getMessage());
        }
        return unionQuery.toString();
    }
 /**
  * Supplies one computed setting to getMFASettingsData. getValue declares no checked exception, so
  * the lambdas either call code that throws only unchecked exceptions or catch their own.
  */
 @FunctionalInterface
    interface SingleRowMEFormColDef {
        Object getValue();
    }
}
