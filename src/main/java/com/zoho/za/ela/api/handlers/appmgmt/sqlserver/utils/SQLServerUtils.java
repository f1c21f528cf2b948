package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.query.SQLServerQueryHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;
import org.json.JSONArray;
import org.json.JSONObject;

public class SQLServerUtils {
    /**
     * Shared persistence handle used by nearly every query here; getDetailsOfAnInstance(Long) uses
     * the full persistence from PersistenceDBUtil.getPersistence() instead, and getAllInstances
     * fetches the lite handle again rather than reading this field.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    /**
     * Connection properties left by the most recent call to either getDetailsOfAnInstance
     * overload, which replaces it with a fresh object on each lookup; getDetailsAsProperties hands
     * it back, so its value depends on which call ran last. It stays null until one of those calls
     * gets past reading its instance id.
     */
    private static SQLServerProperties instanceProps = null;
    /**
     * Every caught exception in this class is logged here at INFO with an empty message, so the
     * stack trace is the only record of a failure.
     */
    private static final Logger LOGGER = Logger.getLogger(SQLServerUtils.class.getName());
    
    /**
     * The result is the fixed prefix followed by a random UUID in its 36-character hyphenated
     * form, so two calls practically never return the same string.
     */
    public static String getRandomString() {
        return "ME_LOG360" + UUID.randomUUID().toString();
    }
    
    /**
     * Builds connection properties from the request and reports whether a login succeeds. PORT and
     * AUTHENTICATION are read with getInt, so a missing or non-numeric value throws and the method
     * returns false without trying to connect. INSTANCE_NAME uses optString without a default, so
     * a missing instance name becomes an empty string, not null.
     */
    public static boolean getPropertiesAndVerifyConnection(JSONObject req) {
        try {
            SQLServerProperties prop = new SQLServerProperties(req.optString("HOST_NAME",null), req.getInt("PORT"),
                    req.getInt("AUTHENTICATION"), req.optString("USERNAME",null), req.optString("PASSWORD",null), req.optString("INSTANCE_NAME"), req.optBoolean("IS_AUDITING_ENABLED"), req.optString("DOMAIN",null));
            SQLServerQueryHandler handler = new SQLServerQueryHandler(prop);
            return handler.verifyConnection();
        }
        catch (Exception e) {
            // Any failure, whether bad input or a refused connection, ends here and is reported as
            // false, so callers cannot tell a malformed request from an unreachable server.
            LOGGER.log(Level.INFO, "", e);
        }
        return false;
    }
    
    /**
     * Checks whether any of the given hosts or devices is already configured as a SQL Server. When
     * the host name list is non-null it alone decides and deviceIDs is ignored; otherwise the
     * device ids are matched against log-format configurations restricted to the MSSQL format id.
     * The answer is true when the row count is non-zero, and false on any error.
     */
    public static boolean isDevicePresentAsSQLServer(List<String> device, Long[] deviceIDs) {
        try {
            Criteria crit = null;
            String tableName = null;
            if(device!=null) {
                // Host names are compared with the HOST_NAME column stored for each configured
                // instance, so a device added under a different spelling of its name does not
                // match.
                crit = new Criteria(Column.getColumn("SQLServerDetails","HOST_NAME"), device.toArray(new String[device.size()]), 8);
                tableName = "SQLServerDetails";
            }
            else {
                crit = new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"), deviceIDs, 8);
                // Limiting to the MSSQL format id keeps other application log formats on the same
                // device from counting as a SQL Server.
                crit = crit.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"),Long.valueOf(ApplicationMgmtUtils.getMssqlFormatId()), 0));
                tableName = "ELAConfiguredLogFormats";
            }
            return DBUtil.getCountLong(tableName, crit)!=0L;
        }catch(Exception e) {
            LOGGER.log(Level.INFO,"",e);
        }
        return false;
    }

    /**
     * Asks the connected server for its service name and returns the first cell of the first
     * result row. If the connection or query fails, or the result is empty, the exception is
     * caught and the method returns null, even though the signature declares BaseStatusCode.
     */
    public static String getInstanceName(SQLServerProperties prop) throws BaseStatusCode {
        String instanceName = null;
        try {
            SQLServerQueryHandler handler = new SQLServerQueryHandler(prop);
            String query = "SELECT @@SERVICENAME;";
            instanceName = (String) (handler.executeQueryWithMultipleResults(null,query).get(0)).get(0);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return instanceName;
    }
    
    public static void validateSQLVersion(SQLServerProperties properties) throws BaseStatusCode {
        SQLServerQueryHandler handler = new SQLServerQueryHandler(properties);
        boolean isLoginSuccess = handler.verifyConnection();
        if(isLoginSuccess) {
            // The first row's first column holds the whole version banner, which is why a plain
            // substring test is enough.
            String res = (String) ( (List)handler.executeQueryWithMultipleResults(null,"SELECT @@VERSION;").get(0)).get(0);
            if(!res.contains("Windows")) {
                throw BaseStatusCode.getBaseStatusCode(474); // SQL Version Not Supported
            }
        }
    }
    
    
    /**
     * Returns one JSON object with HOST_NAME, PORT and INSTANCE_NAME per discovered-instance row
     * whose INSTANCE_ID is in the array. If an exception occurs while rows are being read, the
     * objects built so far are still returned.
     */
    public static JSONArray getInstanceDetailsForIDS(Long[] instanceIDs) {
        JSONArray ret = new JSONArray();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDiscoveredInstances"));
            sq.addSelectColumn(Column.getColumn("SQLServerDiscoveredInstances", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("SQLServerDiscoveredInstances","INSTANCE_ID"), instanceIDs, 8));
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator it = dob.getRows("SQLServerDiscoveredInstances");
            while(it.hasNext()) {
                JSONObject curr = new JSONObject();
                Row r = (Row)it.next();
                curr.put("HOST_NAME", (String)r.get("HOST_NAME"));
                // PORT is unboxed with an int cast, so a null PORT in the table throws here and
                // ends the loop early.
                curr.put("PORT", (int)r.get("PORT"));
                curr.put("INSTANCE_NAME", (String)r.get("INSTANCE_NAME"));
                ret.put(curr);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return ret;
    }
    
    /**
     * Returns true only when an instance row already exists with the same APPID, PORT and
     * INSTANCE_NAME. A query failure is reported as false, meaning "not a duplicate", so callers
     * proceed with adding in that case.
     */
    public static boolean checkDuplicate(Long appID, int port, String instance) {
        try {
            String sqlTable = "SQLServerDetails";
            SelectQuery dup = new SelectQueryImpl(Table.getTable(sqlTable));
            dup.addSelectColumn(Column.getColumn(sqlTable, "*"));
            Criteria dupCrit = new Criteria(Column.getColumn(sqlTable, "APPID"), appID, 0);
            Criteria dupCrit1 = new Criteria(Column.getColumn(sqlTable, "PORT"), port, 0);
            Criteria instanceCrit = new Criteria(Column.getColumn(sqlTable, "INSTANCE_NAME"), instance, 0);
            Criteria dupCrit2 = dupCrit.and(dupCrit1).and(instanceCrit);
            dup.setCriteria(dupCrit2);
            DataObject dupObj = PERSISTENCELITE.get(dup);
            if (dupObj.isEmpty()) {
                return false;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
            return false;
        }
        return true;
    }
    
    /**
     * Looks up the id of the query whose REPORTNAME is DELETEOPS; addLastPointerForDatabase takes
     * that id. Returns null when no such query is stored or when reading fails; if several rows
     * matched, the first row returned by the DataObject wins.
     */
    public static Long getQuerys() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerQueries"));
        sq.addSelectColumn(Column.getColumn("SQLServerQueries", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SQLServerQueries", "REPORTNAME"),"DELETEOPS",0));
        try {
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator iterator = dob.getRows("SQLServerQueries");
            if (!iterator.hasNext()) {
                return null;
            }
            Long queryId = (Long)((Row)iterator.next()).get("ID");
            return queryId;
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "", e);
            return null;
        }
    }
    
    /**
     * Writes one SQLServerDatabaseReportsDetails row per database id, each pairing the database
     * with queryId and an empty LAST_REPORT_POINTER, so getLastTimeForDatabase later finds a row
     * for every enabled database. All rows go out in a single add call after the loop; when that
     * call throws, the error is only logged.
     */
    public static void addLastPointerForDatabase(Long queryId, List<Long> dbIds) {
        Iterator iterator = dbIds.iterator();
        try {
            DataObject dob = PERSISTENCELITE.constructDataObject();
            while (iterator.hasNext()) {
                Row r = new Row("SQLServerDatabaseReportsDetails");
                r.set("DATABASE_ID", iterator.next());
                r.set("QUERY_ID", queryId);
                // A null pointer marks a database whose report has not yet been read;
                // getLastTimeForDatabase returns that null as the map value.
                r.set("LAST_REPORT_POINTER", null);
                dob.addRow(r);
            }
            PERSISTENCELITE.add(dob);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "", e);
        }
    }
    
    /**
     * Sets one column to the given boolean for every row of any table whose primary key is in
     * pKeys, for example switching monitoring on or off for several instances at once. Returns the
     * status built from code 0 when the update call returns, and the one built from 7429 when it
     * throws.
     */
    public static BaseStatusCode changeMonitoringStatus(String table, String pkColumn, String column, List<Long> pKeys, boolean value) {
        BaseStatusCode bs = null;
        try {
            DataBaseReqestProcessor.executeUpdateQuery(table, column, value,
                    new Criteria(Column.getColumn(table, pkColumn), pKeys.toArray(new Long[pKeys.size()]), 8),
                    new boolean[] {true});
            bs = BaseStatusCode.getBaseStatusCode(0);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
            bs = BaseStatusCode.getBaseStatusCode(7429);
        }
        return bs;
    }
    
    /**
     * Maps instance ids to the device ids of the hosts they run on by joining each instance's
     * APPID to the FORMAT_CONFIG_ID of its log-format configuration. A null or empty argument
     * returns an empty array without querying. Unlike most methods here, a persistence failure is
     * thrown to the caller.
     */
    public static JSONArray getHostIdFromInstanceIds(Long... instanceId) throws DataAccessException 
    {
     JSONArray hostIds = new JSONArray();
       if(instanceId == null || instanceId.length == 0)

         return hostIds;
        
        
       SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));

       Column sqlserverdetails_serverid = Column.getColumn("SQLServerDetails","SERVER_ID");
       Column appresources_appid = Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID");
       Column appresources_hostid = Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID");

       sq.addSelectColumn(sqlserverdetails_serverid);
       sq.addSelectColumn(appresources_appid);
       sq.addSelectColumn(appresources_hostid);
       // Only instances that have a matching configuration row can yield a DEVICE_ID, because the
       // ids are read from the ELAConfiguredLogFormats rows of the joined result.
       sq.addJoin(new Join("SQLServerDetails","ELAConfiguredLogFormats", new String[] {"APPID"}, new String[] {"FORMAT_CONFIG_ID"}, 2));

       Criteria crit = new Criteria(Column.getColumn("SQLServerDetails","SERVER_ID"),
        instanceId, 8);

       sq.setCriteria(crit);
       DataObject dobj = PERSISTENCELITE.get(sq);
       if(dobj != null && ! dobj.isEmpty()) {
           
           Iterator<?> itr = dobj.getRows("ELAConfiguredLogFormats");
           while (itr.hasNext()) {
               Row row = (Row) itr.next();
               hostIds.put((Object) row.get("DEVICE_ID"));
           }
       }
       return hostIds;
    }
    
    /**
     * Loads one instance by INSTANCE_ID, joined with its credential, log-format configuration,
     * host and network-node rows, and returns the fields as JSON while also filling a fresh
     * instanceProps for connecting. The result keys differ from the column names: HOSTNAME,
     * HOSTID, CREDENTIALID, ISAUDITINGENABLED, SERVER_ID and URL. When REQUEST_FROM_CLIENT is true
     * the password is left out of both the JSON and the properties.
     */
    public static JSONObject getDetailsOfAnInstance(JSONObject json) {
        JSONObject res = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
        Column c = Column.getColumn("SQLServerDetails", "*");
        Column c1 = Column.getColumn("ADSCredentials", "*");
        Column c2 = Column.getColumn("ELAConfiguredLogFormats", "*");
        Column c3 = Column.getColumn("ELANetworkNodeInfo", "*");
        Column c4 = Column.getColumn("Hosts", "*");

        sq.addSelectColumn(c);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addJoin(new Join("SQLServerDetails", "ADSCredentials", new String[] { "CREDENTIAL_ID" },
                new String[] { "CREDENTIAL_ID" }, 1));
        sq.addJoin(new Join("SQLServerDetails", "ELAConfiguredLogFormats", new String[] { "APPID" },
                new String[] { "FORMAT_CONFIG_ID" }, 1));
        sq.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
        sq.addJoin(new Join("Hosts","ELANetworkNodeInfo",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},1));
        try {
            // The flag defaults to false, so internal callers such as getAllColumns and
            // getDetailsAsProperties receive the password; only requests that set it explicitly
            // get the reduced result.
            boolean isRequestFromClient = json.optBoolean("REQUEST_FROM_CLIENT", false);
            // A missing INSTANCE_ID throws here, before instanceProps is replaced, so the result
            // is empty and the previous properties stay in the shared field.
            long instanceID = json.getLong("INSTANCE_ID");
            Criteria crit = new Criteria(Column.getColumn("SQLServerDetails", "SERVER_ID"), instanceID,
                    0);
            sq.setCriteria(crit);
            DataObject dobj = PERSISTENCELITE.get(sq);
            Iterator it = dobj.getRows("SQLServerDetails");
            Iterator it1 = dobj.getRows("ADSCredentials");
            Iterator it2 = dobj.getRows("ELAConfiguredLogFormats");
            Iterator it3 = dobj.getRows("ELANetworkNodeInfo");
            String host = null;
            String username = null;
            String password = null;
            String domain = null;

            int auth = -1;
            int port = -1;
            // The shared field is reset before any row is read, so a lookup that matches nothing
            // leaves it holding empty properties rather than those of an earlier instance.
            instanceProps = new SQLServerProperties();
            if (it.hasNext()) {
                Row row = (Row) it.next();
                // The first row of each joined table is taken in step with the instance row; the
                // code reads credential, configuration and node rows on the assumption that each
                // is present whenever an instance row is.
                Row crow = (Row) it1.next();
                Row hrow = (Row) it2.next();
                Row nrow = (Row) it3.next();
                username = (String) crow.get("USER_NAME");
                res.put("USERNAME", username);
                instanceProps.setUsername(username);
                if (!isRequestFromClient) {
                    password = (String) crow.get("PASSWORD");
                    res.put("PASSWORD", password);
                    instanceProps.setPassword(password);
                }
                domain = (String)crow.get("DOMAIN_NAME");
                res.put("DOMAIN_NAME",domain);
                instanceProps.setDomain(domain);
                port = (int) row.get("PORT");
                res.put("PORT", port);
                instanceProps.setPort(port);
                auth = (int) row.get("AUTHENTICATION");
                res.put("AUTHENTICATION", auth);
                instanceProps.setAuth(auth);
                host = (String) row.get("HOST_NAME");
                res.put("HOSTNAME", host);
                instanceProps.setHostname(host);
                res.put("HOSTID", (Long) hrow.get("DEVICE_ID"));
                res.put("APPID", (long) row.get("APPID"));
                res.put("INSTANCE_NAME", (String) row.get("INSTANCE_NAME"));
                res.put("CREDENTIALID", (long) row.get("CREDENTIAL_ID"));
                res.put("ISAUDITINGENABLED", (boolean) row.get("IS_AUDITING_ENABLED"));
                res.put("SERVER_STATUS", (int)row.get("SERVER_STATUS"));
                // isPolicyCreated reads INSTANCE_ID from the same request object, so the policy
                // flag always refers to the instance looked up here.
                res.put("IS_POLICY_CREATED", isPolicyCreated(json));
            }
            // SERVER_ID and URL are added even when no instance row matched, in which case URL is
            // resolved from properties that have no host or port set.
            res.put("SERVER_ID", instanceID);
            res.put("URL", SQLServerQueryHandler.resolveURL(instanceProps));
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return res;
    }

    /**
     * Lighter lookup returning HOSTNAME, PORT, INSTANCE_NAME and SERVER_STATUS for one instance,
     * read through the full persistence rather than the lite handle. It also replaces the shared
     * instanceProps, setting only host name and port on it.
     */
    public static JSONObject getDetailsOfAnInstance(Long instanceID) {
        JSONObject res = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
        Column c = Column.getColumn("SQLServerDetails", "*");

        sq.addSelectColumn(c);

        try {
            Criteria crit = new Criteria(Column.getColumn("SQLServerDetails", "SERVER_ID"), instanceID,
                    0);
            sq.setCriteria(crit);
            DataObject dobj = PersistenceDBUtil.getPersistence().get(sq);
            Iterator it = dobj.getRows("SQLServerDetails");
            instanceProps = new SQLServerProperties();
            if (it.hasNext()) {
                Row row = (Row) it.next();
                String host = null;
                int port = -1;
                host = (String) row.get("HOST_NAME");
                res.put("HOSTNAME", host);
                instanceProps.setHostname(host);
                port = (int) row.get("PORT");
                res.put("PORT", port);
                instanceProps.setPort(port);
                res.put("INSTANCE_NAME", (String) row.get("INSTANCE_NAME"));
                // SERVER_STATUS is unboxed with an int cast, so a null status throws and is
                // caught, leaving the result with only the keys already added.
                res.put("SERVER_STATUS", (int)row.get("SERVER_STATUS"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return res;
    }
    
    /**
     * Fills instanceProps through the JSON overload and returns that field, so the properties
     * include the password because REQUEST_FROM_CLIENT is not set. When the lookup finds nothing,
     * the result is an empty properties object, not null.
     */
    public static SQLServerProperties getDetailsAsProperties(long instanceID) {
        JSONObject json = new JSONObject();
        try {
            json.put("INSTANCE_ID", instanceID);
            getDetailsOfAnInstance(json);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return instanceProps;
    }
    
    /**
     * Reads one column of the row whose primaryKeyColumn equals primaryKey in any table, for
     * example a database name from its DATABASE_ID. Returns null when no row matches, on any
     * error, and when the stored value is itself null; with several matches the first row wins.
     */
    public static Object getName(String tableName, String columnName, String primaryKeyColumn, long primaryKey) {
        Object ans = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria crit = new Criteria(Column.getColumn(tableName, primaryKeyColumn), primaryKey, 0);
            sq.setCriteria(crit);
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator it = dob.getRows(tableName);
            if (!dob.isEmpty()) {
                Row r = (Row) it.next();
                ans = (Object) r.get(columnName);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return ans;
    }
    
    /**
     * Builds the database dropdown for one server in the shape
     * {"result":[{"group":"listOfDatabases"},{"option":[...]}]}. The option list starts with a
     * hidden "Nothing Selected" entry with value 0, followed by one value/title pair per stored
     * database, disabled ones included.
     */
    public static JSONObject getAllDatabases(JSONObject sqlConfig) {
        JSONObject res = new JSONObject();
        try {
            long serverid = (long) sqlConfig.getLong("SERVER_ID");
            JSONArray dbDetails = SQLServerUtils.getDatabases(serverid);
            JSONArray options = new JSONArray();
            // The same variable first holds the placeholder option and is later replaced by the
            // wrapper; if SERVER_ID is missing, getLong throws before anything is put and the
            // method returns {}.
            res.put("value", 0);
            res.put("title", "Nothing Selected");
            res.put("class", "hidden");
            options.put(res);
            for (int i = 0; i < dbDetails.length(); i++) {
                JSONObject r = (JSONObject) dbDetails.getJSONObject(i);
                long databaseID = (long) r.getLong("DATABASE_ID");
                String databaseName = (String) r.optString("DATABASE_NAME",null);
                res = new JSONObject();
                res.put("value", databaseID);
                res.put("title", databaseName);
                options.put(res);
            }
            JSONArray response = new JSONArray();
            res = new JSONObject();
            res.put("group", "listOfDatabases");
            response.put(res);
            res = new JSONObject();
            res.put("option", options);
            response.put(res);
            res = new JSONObject();
            res.put("result", response);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return res;
    }
    
    /**
     * Same dropdown shape as getAllDatabases with group listOfTables, holding the tables of one
     * database; the options come out sorted by table name because getTables sorts them.
     */
    public static JSONObject getAllTables(JSONObject sqlConfig) {
        JSONObject res = new JSONObject();
        try {
            long databaseid = (long) sqlConfig.getLong("DATABASE_ID");
            JSONArray tableDetails = SQLServerUtils.getTables(databaseid);
            JSONArray options = new JSONArray();
            res.put("value", 0);
            res.put("title", "Nothing Selected");
            res.put("class", "hidden");
            options.put(res);
            for (int i = 0; i < tableDetails.length(); i++) {
                JSONObject r = (JSONObject) tableDetails.getJSONObject(i);
                long tableID = (long) r.getLong("TABLE_ID");
                String tableName = (String) r.optString("TABLE_NAME",null);
                res = new JSONObject();
                res.put("value", tableID);
                res.put("title", tableName);
                options.put(res);
            }
            JSONArray response = new JSONArray();
            res = new JSONObject();
            res.put("group", "listOfTables");
            response.put(res);
            res = new JSONObject();
            res.put("option", options);
            response.put(res);
            res = new JSONObject();
            res.put("result", response);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return res;
    }
    
    /**
     * Connects to the instance, lists the columns of the chosen table, and builds a dropdown where
     * columns already saved for this server, database and table are disabled. The first column not
     * yet saved becomes "selected": for columns A, B and C with A saved, A is disabled and B is
     * selected; if all are saved, no selected key is written. Any failure, such as an unknown
     * instance without AUTHENTICATION, returns an empty object.
     */
    public static JSONObject getAllColumns(JSONObject sqlConfig) {
        JSONObject ret =  new JSONObject();
        String selected=null;
        boolean seen = false;
        try {
            // Credentials come from the stored instance, with the password included unless the
            // request set REQUEST_FROM_CLIENT.
            JSONObject details = SQLServerUtils.getDetailsOfAnInstance(sqlConfig);
            int auth = details.getInt("AUTHENTICATION");
            String username = (String)details.optString("USERNAME", null);
            String password = (String)details.optString("PASSWORD",  null);
            long databaseID = sqlConfig.getLong("DATABASE_ID");
            String database = (String)SQLServerUtils.getName("SQLServerDatabases", "DATABASE_NAME", "DATABASE_ID", databaseID);
            long tableID = sqlConfig.getLong("TABLE_ID");
            String table = (String)SQLServerUtils.getName("SQLServerTables", "TABLE_NAME", "TABLE_ID", tableID);
            String url = (String)details.optString("URL",null);
            SQLServerQueryHandler reportHandler = new SQLServerQueryHandler(auth, username,password,url);
            // The stored table name may be schema-qualified, so it is split into table and schema
            // and quote-escaped before being substituted into the INFORMATION_SCHEMA query.
            String req = SQLServerUtils.normalizeTableName("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='[$TABLE]' AND TABLE_SCHEMA='[$SCHEMA]';", table);
            String query = req;
            // The query runs against the selected database on the monitored server, and only the
            // first cell of each result row, the column name, is used.
            List<List<String>> cols = reportHandler.executeQueryWithMultipleResults(database, query);
            // These names are written into the caller's sqlConfig because checkIfColumnAdded reads
            // them from there; sqlConfig keeps them, and COLUMN_NAME ends up holding the last
            // column in the list.
            sqlConfig.put("DATABASE_NAME",database);
            sqlConfig.put("TABLE_NAME",table);
            JSONArray options  =new JSONArray();
            JSONObject temp = new JSONObject();
            temp.put("value",0);
            temp.put("title", "Nothing Selected");
            temp.put("class","hidden");
            options.put(temp);
            for(int i=0; i<cols.size(); i++) {
                temp = new JSONObject();
                String currColumn = cols.get(i).get(0);
                temp.put("value",currColumn);
                temp.put("title",currColumn);
                sqlConfig.put("COLUMN_NAME",currColumn);
                temp.put("icon","ela-icon icn-checkbox");
                if(checkIfColumnAdded(sqlConfig)) {
                    temp.put("disabled",true);
                }
                else if(seen==false) {
                    selected = currColumn;
                    seen = true;
                }
                options.put(temp);
            }
            JSONArray response = new JSONArray();
            temp = new JSONObject();
            temp.put("group","columnsInTable");
            response.put(temp);
            temp = new JSONObject();
            temp.put("option",options);
            response.put(temp);
            temp = new JSONObject();
            temp.put("result",response);
            if(seen==true) {
                temp.put("selected", selected);
            }
            return temp;
            
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO,"",e);
        }
        return ret;
    }
    
    /**
     * Groups the given instances by host device and returns {"LIST":[...]} with one entry per
     * host: ID, NAME, an icon flag, TOOLTIP listing the instance names and BYLINE_TEXT with the
     * count. For rows host1/A, host1/B, host2/C the list holds host1 with TOOLTIP [A,B] and
     * "INSTANCES - 2", then host2 with [C] and "INSTANCES - 1". No matching rows gives
     * {"LIST":[]}.
     */
    public static JSONObject getServersWithCount(Long[] serverids) {
        JSONObject ret = null;
        JSONArray res = new JSONArray();
        HashMap<Long, Boolean> processed = new HashMap<>();
        HashMap<Long,Long> appIdHostId = new HashMap<>();
        try {
            int count=0;
            String prevHost = null;
            JSONArray instances = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
            sq.addSelectColumn(Column.getColumn("SQLServerDetails", "*"));
            sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
            sq.addJoin(
                    new Join("SQLServerDetails", "ELAConfiguredLogFormats", new String[] { "APPID" }, new String[] { "FORMAT_CONFIG_ID" }, 1));
            Criteria crit = new Criteria(Column.getColumn("SQLServerDetails", "SERVER_ID"), serverids,
                    8);
            sq.setCriteria(crit);
            // Sorting by DEVICE_ID brings instances of the same host next to each other, which the
            // grouping below needs because a group is closed as soon as a new host id appears.
            SortColumn sc = new SortColumn("ELAConfiguredLogFormats", "DEVICE_ID", true);
            sq.addSortColumn(sc);
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator it = dob.getRows("SQLServerDetails");
            Iterator it1 = dob.getRows("ELAConfiguredLogFormats");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long appID = (Long)r.get("APPID");
                Long host_id = null;
                String host_name = (String)r.get("HOST_NAME");
                Row r1 = null;
                // A configuration row is taken from the second iterator only the first time an
                // APPID is seen, and its DEVICE_ID is cached for that APPID, so the two row
                // streams are expected to line up in the same order.
                if(appIdHostId.get(appID)!=null) {
                    host_id = appIdHostId.get(appID);
                }
                else {
                    r1 = (Row) it1.next();
                    host_id = (Long)r1.get("DEVICE_ID");
                    appIdHostId.put(appID, host_id);
                }
                if(!processed.containsKey(host_id)) {
                    // Meeting a new host closes the previous group, using prevHost, the HOST_NAME
                    // of the row that opened it, as NAME.
                    if(instances!=null && ret!=null) {
                        ret.put("TOOLTIP",instances);
                        ret.put("NAME", prevHost);
                        ret.put("BYLINE",true);
                        ret.put("BYLINE_TEXT","INSTANCES - "+ count);
                        res.put(ret);
                    }
                    ret = new JSONObject();
                    instances = new JSONArray();
                    ret.put("ID",host_id);
                    ret.put("ICON_CLASS","icn-tick-10");
                    DataObject dobj = DeviceUtil.getDeviceDetailsDO(host_id);
                    // ICON_DISPLAY holds the compareTo result against ENABLED, so it is 0 when log
                    // collection is enabled and non-zero otherwise.
                    ret.put("ICON_DISPLAY", DeviceUtil.getLogCollectionStatus(dobj).compareTo(LogCollectionStatus.ENABLED));
                    processed.put(host_id, true);
                    count=0;
                    prevHost = host_name;
                }
                count++;
                instances.put((String)r.get("INSTANCE_NAME"));
                // The last row closes the open group, since no later host change would flush it;
                // here NAME comes from the final row instead of prevHost.
                if(!it.hasNext()) {
                    ret.put("TOOLTIP",instances);
                    ret.put("NAME", host_name);
                    ret.put("BYLINE",true);
                    ret.put("BYLINE_TEXT","INSTANCES - "+ count);
                    res.put(ret);
                }
            }
            ret = new JSONObject();
            ret.put("LIST",res);
        }
        catch (Exception e) {
            // If an exception occurs before the LIST wrapper is built, the method returns whatever
            // ret held at that point, which is null when no row was read.
            LOGGER.log(Level.INFO, "", e);
        }
        return ret;
    }
    
    /**
     * Returns every SQLServerReportsDetails row of one server, or null when the query fails;
     * callers treat null and empty alike as "not seeded yet".
     */
    public static DataObject checkIfLastTimeInserted(Long serverid) {
        DataObject dob = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerReportsDetails"));
            sq.addSelectColumn(Column.getColumn("SQLServerReportsDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("SQLServerReportsDetails", "SERVER_ID"), serverid,
                    0);
            sq.setCriteria(crit);
            dob = PERSISTENCELITE.get(sq);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return dob;
    }
    
    /**
     * Seeds report progress for a server once: if any row already exists nothing is written,
     * otherwise each stored query gets a row with the current time as LAST_REPORT_TIME and
     * IS_EXECUTED false. All rows are added together after the loop, so an error on any query row
     * means none are written.
     */
    public static void insertLastReportTimeForCurrentInstance(Long serverid) {
        // check whether the instance already present
        DataObject isIns = checkIfLastTimeInserted(serverid);
        boolean isInserted = isIns != null && !isIns.isEmpty() ? true : false;
        if (isInserted) {
            return;// no need to insert this time
        }
        try {
            // use querys table to get all the ids for this table
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerQueries"));
            sq.addSelectColumn(Column.getColumn("SQLServerQueries", "*"));
            // Rows are built in ascending query id order.
            SortColumn sc = new SortColumn("SQLServerQueries", "ID", true);
            sq.addSortColumn(sc);
            DataObject dob = PERSISTENCELITE.get(sq);
            if (!dob.isEmpty()) {
                int count = 0;
                Iterator it = dob.getRows("SQLServerQueries");
                DataObject dob1 = PERSISTENCELITE.constructDataObject();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Row r1 = new Row("SQLServerReportsDetails");
                    count++;
                    r1.set("SERVER_ID", serverid);
                    r1.set("QUERY_ID", (Long) r.get("ID"));
                    Date date = new Date(System.currentTimeMillis());
                    String format = "yyyy-MM-dd HH:mm:ss.SSS";
                    // DELETEOPS stores its start time with slashes between date parts and a colon
                    // before milliseconds, while every other query uses dashes and a dot; readers
                    // of LAST_REPORT_TIME must parse each with the matching pattern. A null
                    // REPORTNAME throws here and, through the catch, cancels the whole batch.
                    if(r.get("REPORTNAME").equals("DELETEOPS")) {
                        format = "yyyy/MM/dd HH:mm:ss:SSS";
                    }
                    String initialReportTime = new SimpleDateFormat(format)
                            .format(date);
                    r1.set("LAST_REPORT_TIME", initialReportTime);
                    r1.set("IS_EXECUTED", false);
                    dob1.addRow(r1);
                }
                PERSISTENCELITE.add(dob1);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
    }

    /**
     * Maps each query id to the LAST_REPORT_TIME text stored for the server. When the lookup
     * returned null, getRows throws, the exception is caught, and an empty map is returned.
     */
    public static HashMap<Long, String> getLastReportTimeForInstance(long serverid) {
        HashMap<Long,String> ret = new HashMap<>();
        try {
            DataObject dob  = checkIfLastTimeInserted(serverid);
            Iterator it = dob.getRows("SQLServerReportsDetails");
            while(it.hasNext()) {
                Row r = (Row)it.next();
                Long queryid = (Long)r.get("QUERY_ID");
                String time = (String)r.get("LAST_REPORT_TIME");
                ret.put(queryid, time);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return ret;
    }
    
    /**
     * Returns IS_EXECUTED from the first progress row for the server and query pair, and false
     * when there is no row or the read fails.
     */
    public static boolean isReportExecuted(long serverid, long queryid) {
        boolean isExecuted = false;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerReportsDetails"));
            sq.addSelectColumn(Column.getColumn("SQLServerReportsDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("SQLServerReportsDetails", "SERVER_ID"), serverid,
                    0);
            Criteria crit1 = new Criteria(Column.getColumn("SQLServerReportsDetails", "QUERY_ID"), queryid,
                    0);
            Criteria baseCrit = crit.and(crit1);
            sq.setCriteria(baseCrit);
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator it = dob.getRows("SQLServerReportsDetails");
            if (!dob.isEmpty()) {
                Row r = (Row) it.next();
                isExecuted = (boolean) r.get("IS_EXECUTED");
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return isExecuted;
    }
    
    /**
     * Sets one column of the progress row for a server and query pair, for example
     * LAST_REPORT_TIME after a report run; failures are only logged.
     */
    public static void updateReportsDetails(String columnName, Object columnValue, long serverid, long queryid) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SQLServerReportsDetails","SERVER_ID"), serverid, 0);
            Criteria crit1 = new Criteria(Column.getColumn("SQLServerReportsDetails","QUERY_ID"), queryid, 0);
            DataBaseReqestProcessor.executeUpdateQuery("SQLServerReportsDetails", columnName, columnValue, crit.and(crit1), new boolean[] {true});
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
    }

    /**
     * Per-database counterpart of updateReportsDetails, matched on DATABASE_ID and QUERY_ID;
     * failures are only logged.
     */
    public static void updateDatabaseReportsDetails(String columnName, Object columnValue, long databaseid, long queryid) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SQLServerDatabaseReportsDetails","DATABASE_ID"), databaseid, 0);
            Criteria crit1 = new Criteria(Column.getColumn("SQLServerDatabaseReportsDetails","QUERY_ID"), queryid, 0);
            DataBaseReqestProcessor.executeUpdateQuery("SQLServerDatabaseReportsDetails", columnName, columnValue, crit.and(crit1), new boolean[] {true});
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
    }
    
    /**
     * Maps the id of every enabled database of a server, as a decimal string, to its name;
     * disabled databases are left out, unlike getDatabases.
     */
    public static Map<String, String> getDatabasesWithId(long serverid) {
        Map<String, String> databasesList = new HashMap<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDatabases"));
        sq.addSelectColumn(Column.getColumn("SQLServerDatabases", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SQLServerDatabases", "SERVER_ID"), serverid, 0)
                                .and(new Criteria(Column.getColumn("SQLServerDatabases", "IS_ENABLED"), true, 0)));
        try {
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator<Row> rows = dob.getRows("SQLServerDatabases");
            while (rows.hasNext()) {
                Row row = rows.next();
                databasesList.put(row.get("DATABASE_ID")+"", (String) row.get("DATABASE_NAME"));
            }
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return databasesList;
    }

    /**
     * Maps each enabled database of a server, id as string, to its LAST_REPORT_POINTER, which is
     * null until a pointer has been stored. If a database has rows for several queries, the row
     * read last overwrites the earlier ones for that id.
     */
    public static Map<String, String> getLastTimeForDatabase(long serverid) {
        Map<String,String> databasesList = new HashMap<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDatabaseReportsDetails"));
        sq.addSelectColumn(Column.getColumn("SQLServerDatabaseReportsDetails", "*"));
        String[] columns = { "DATABASE_ID" };
        // The join on DATABASE_ID lets the server and IS_ENABLED filters, which live on
        // SQLServerDatabases, restrict the progress rows.
        Join join = new Join(Table.getTable("SQLServerDatabaseReportsDetails"), Table.getTable("SQLServerDatabases"),
                columns, columns, 2);
        sq.setCriteria(new Criteria(Column.getColumn("SQLServerDatabases","SERVER_ID"), serverid, 0)
                .and(new Criteria(Column.getColumn("SQLServerDatabases", "IS_ENABLED"), true, 0)));
        sq.addJoin(join);
        try {
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator<Row> rows = dob.getRows("SQLServerDatabaseReportsDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                databasesList.put(row.get("DATABASE_ID")+ "", (String) row.get("LAST_REPORT_POINTER"));
            }
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return databasesList;
    }
    
    /**
     * Lists every stored database of the server, enabled or not, as DATABASE_ID and DATABASE_NAME
     * pairs; errors leave an empty or partial array.
     */
    public static JSONArray getDatabases(long serverid) {
        JSONArray dbDetails = new JSONArray();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDatabases"));
            sq.addSelectColumn(Column.getColumn("SQLServerDatabases", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("SQLServerDatabases", "SERVER_ID"),serverid, 0));
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator it = dob.getRows("SQLServerDatabases");
            while(it.hasNext()) {
                Row r = (Row)it.next();
                JSONObject temp = new JSONObject();
                temp.put("DATABASE_ID", (long)r.get("DATABASE_ID"));
                temp.put("DATABASE_NAME", (String)r.get("DATABASE_NAME"));
                dbDetails.put(temp);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return dbDetails;
    }
    
    /**
     * Lists the tables of one database as TABLE_ID and TABLE_NAME pairs in ascending order of
     * name.
     */
    public static JSONArray getTables(long databaseID) {
        JSONArray tableDetails = new JSONArray();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerTables"));
            sq.addSelectColumn(Column.getColumn("SQLServerTables", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("SQLServerTables", "TABLE_NAME"), true));
            Criteria crit = new Criteria(Column.getColumn("SQLServerTables", "DATABASE_ID"), databaseID, 0);
            sq.setCriteria(crit);
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator it = dob.getRows("SQLServerTables");
            while(it.hasNext()) {
                Row r = (Row)it.next();
                JSONObject temp = new JSONObject();
                temp.put("TABLE_ID", (long)r.get("TABLE_ID"));
                temp.put("TABLE_NAME", (String)r.get("TABLE_NAME"));
                tableDetails.put(temp);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return tableDetails;
    }
    
    /**
     * True when an auditing-details row exists for INSTANCE_ID. The id is read through toString,
     * so a number or a numeric string both work; a missing or non-numeric id, or a query failure,
     * yields false.
     */
    public static boolean isPolicyCreated(JSONObject sqlConfig) {
        boolean isCreated = true;
        try {
            long serverid = Long.parseLong(sqlConfig.get("INSTANCE_ID").toString());
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerAuditingDetails"));
            sq.addSelectColumn(Column.getColumn("SQLServerAuditingDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("SQLServerAuditingDetails", "INSTANCE_ID"), serverid,
                    0);
            sq.setCriteria(crit);
            DataObject dob = PERSISTENCELITE.get(sq);
            if (dob.isEmpty()) {
                isCreated = false;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
            isCreated = false;
        }
        return isCreated;
    }
    
    /**
     * Maps each port to the lower-cased display names of the hosts running an instance on it,
     * across all configured instances. The same name can appear more than once in a list when a
     * host has several instances on that port.
     */
    public static Map<Integer,List<String>> getAllInstances() {
        Map<Integer, List<String>> instanceList = new HashMap<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
            sq.addJoin(
                    new Join("SQLServerDetails", "ELAConfiguredLogFormats", new String[] { "APPID" }, new String[] { "FORMAT_CONFIG_ID" }, 1));
            sq.addJoin(
                    new Join("ELAConfiguredLogFormats", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
            sq.addJoin(
                    new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
            sq.addJoin(new Join("Hosts","ELANetworkNodeInfo",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},1));
            sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));
            sq.addSelectColumn(Column.getColumn("SQLServerDetails", "*"));
           
            DataObject dob = PersistenceDBUtil.getPersistenceLite().get(sq);
            Iterator it = dob.getRows("SQLServerDetails");
            Iterator it1 = dob.getRows("ELANetworkNodeInfo");
            // Instance rows and node rows are paired by position, and the loop stops as soon as
            // either runs out. A null DISPLAYNAME throws at toLowerCase and the map built up to
            // then is returned.
            while (it.hasNext() && it1.hasNext()) {
                Row r = (Row) it.next();
                Row r1 = (Row) it1.next();
                Integer port = (Integer) r.get("PORT");
                String hostName = (String)r1.get("DISPLAYNAME");
                if(instanceList.get(port)==null) {
                    List<String> tempList = new ArrayList<>();
                    tempList.add(hostName.toLowerCase());
                    instanceList.put(port,tempList);
                }
                else {
                    instanceList.get(port).add(hostName.toLowerCase());
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return instanceList;
    }
    
    /**
     * True when SQLServerColumns already holds the exact INSTANCE_ID, DATABASE_NAME, TABLE_NAME
     * and COLUMN_NAME in the request; missing names go into the criteria as null. Errors give
     * false, so the column is shown as selectable.
     */
    public static boolean checkIfColumnAdded(JSONObject json) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerColumns"));
            sq.addSelectColumn(Column.getColumn("SQLServerColumns","*"));
            Criteria crit = new Criteria(Column.getColumn("SQLServerColumns","SERVER_ID"), json.getLong("INSTANCE_ID"),0);
            Criteria crit1= new Criteria(Column.getColumn("SQLServerColumns","DATABASE_NAME"), json.optString("DATABASE_NAME", null), 0);
            Criteria crit2= new Criteria(Column.getColumn("SQLServerColumns", "TABLE_NAME"), json.optString("TABLE_NAME", null), 0);
            Criteria crit3= new Criteria(Column.getColumn("SQLServerColumns", "COLUMN_NAME"), json.optString("COLUMN_NAME",null), 0);
            Criteria baseCrit = crit.and(crit1).and(crit2).and(crit3);
            sq.setCriteria(baseCrit);
            DataObject dob = PERSISTENCELITE.get(sq);
            return !dob.isEmpty();
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return false;
    }
    
    /**
     * Returns DEVICE_NAME plus the domain details DeviceUtil fills in, and, when the name belongs
     * to a known EXTENDED_APPL_WINDOWS device, IS_ADDED true and the credential's domain-qualified
     * user name if it is not blank. For an unknown device the IS_ADDED key is left out.
     */
    public static JSONObject getDomainWorkgroupDetails(JSONObject reqJson) {
        JSONObject details = new JSONObject();
        try {
            String hostName = reqJson.optString("DEVICE_NAME",null);
            details.put("DEVICE_NAME",reqJson.optString("DEVICE_NAME",null));
            DeviceUtil.fillDiscoveredDomainInfo(details);
            Long hostid = DeviceUtil.getDeviceID(hostName, DeviceCategory.EXTENDED_APPL_WINDOWS);
            if(hostid!=null) {
                DataObject dob = DeviceUtil.getDeviceDetailsDO(hostid);
                Iterator it = dob.getRows("HostDetails");
                if(!dob.isEmpty()) {
                    Row r = (Row)it.next();
                    Long credID = (Long)r.get("CREDENTIAL_ID");
                    HostCredential cred = null;
                    // A host without a stored credential still counts as added; it just gets no
                    // USERNAME.
                    if(credID!=null) {
                        cred = HostCredentialHandler.getADSCredential(credID);
                    }
                    details.put("IS_ADDED",true);
                    if(cred!=null && !Strings.isNullOrEmpty(cred.getUserNameWithDomain())) {
                        details.put("USERNAME", cred.getUserNameWithDomain());
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return details;
    }
    
    /**
     * Adds the discovery request as a WINDOWS-category device under the caller's access rights;
     * any failure from the device API is caught and logged.
     */
    public static boolean setDevicePropertiesAndAddDevice(JSONObject discoveryRequest, UserAccessResource accessControl) {
        try {
            new ResponseBuilder();
            DeviceAPI.addNewDevice(discoveryRequest, DeviceCategory.WINDOWS, accessControl);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return false;
    }
    
    /**
     * Reduces a filter such as "REPORTNAME:(DELETEOPS)" to "DELETEOPS" and returns true when a
     * stored query has that report name. COLCHANGED, in any letter case, is accepted without a
     * lookup. A null filter or a failed query gives false.
     */
    public static boolean isAdvancedAuditingReport(String criteria) {
        try {
            criteria = criteria.replace("REPORTNAME:", "").replace("(", "").replace(")", "");
            if(criteria.equalsIgnoreCase("COLCHANGED")) {
                return true;
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerQueries"));
            sq.addSelectColumn(Column.getColumn("SQLServerQueries","*"));
            Criteria crit = new Criteria(Column.getColumn("SQLServerQueries", "REPORTNAME"),criteria,0);
            sq.setCriteria(crit);
            DataObject dob = PERSISTENCELITE.get(sq);
            return !dob.isEmpty();
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return false;
    }
    
    /**
     * Returns the SERVER_ID of every instance row matching the criteria, or of all instances when
     * it is null.
     */
    public static List<Long> getAllInstanceIDs(Criteria criteria) {
        List<Long> instanceIDs = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
            sq.addSelectColumn(Column.getColumn("SQLServerDetails","*"));
            if(criteria!=null) {
                sq.setCriteria(criteria);
            }
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator it = dob.getRows("SQLServerDetails");
            while(it.hasNext()) {
                Row r = (Row)it.next();
                instanceIDs.add((Long) r.get("SERVER_ID"));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return instanceIDs;
    }
    
    /**
     * Splits device ids into "apps", those with an MSSQL log-format configuration, and "device",
     * the rest. For [1,2,3] where only 2 is configured the result is device [1,3] and apps [2];
     * when none match, only the "device" key is present. A null array throws before the try block
     * and reaches the caller.
     */
    public static Map<String, List<Long>> splitSQLServersFromNormalDevices(Long[] deviceIDs) {
        HashMap<String,List<Long>> res = new HashMap<>();
        List<Long> deviceIDList = new ArrayList<>();
        deviceIDList.addAll(Arrays.asList(deviceIDs));
        List<Long> appHostList = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","*"));
            Criteria crit = new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"),ApplicationMgmtUtils.getMssqlFormatId(),0);
            Criteria crit1 = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceIDs, 8);
            sq.setCriteria(crit.and(crit1));
            DataObject dob = PERSISTENCELITE.get(sq);
            if(dob.isEmpty()) {
                res.put("device", deviceIDList);
                return res;
            }
            else {
                Iterator it1 = dob.getRows("ELAConfiguredLogFormats");
                Long appHostID = null;
                while(it1.hasNext()) {
                    Row r1 = (Row)it1.next();
                    appHostID = (Long)r1.get("DEVICE_ID");
                    appHostList.add(appHostID);
                    // appHostID is a Long, so this uses remove(Object), dropping the first equal
                    // element rather than treating the value as an index.
                    deviceIDList.remove(appHostID);
                }
                res.put("device", deviceIDList);
                res.put("apps", appHostList);
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return res;
    }
    
    /**
     * Extracts the table part of a bracketed schema.table name: "[dbo].[Users]" splits into "[dbo"
     * and "Users]", and dropping the last character gives "Users". A name without "].[" comes back
     * unchanged.
     */
    public static String getTableName(String name) {
        if(name.contains("].[")) {
            String[] names = name.split("\\].\\[");
            return names[1].substring(0, names[1].length()-1);
        }
        return name;
    }
    
    /**
     * Extracts the schema from the same bracketed form: "[dbo].[Users]" yields "dbo" by dropping
     * the leading bracket. Without "].[" the schema is an empty string.
     */
    public static String getSchemaName(String name) {
        if(name.contains("].[")) {
            String[] names = name.split("\\].\\[");
            return names[0].substring(1);
        }
        return "";
    }
    
    /**
     * Fills the [$TABLE] and [$SCHEMA] placeholders of a query with the parts of a possibly
     * qualified table name, doubling each single quote so a name such as O'Brien becomes O''Brien
     * inside a SQL string literal.
     */
    public static String normalizeTableName(String query, String table) {
        String tablename = SQLServerUtils.getTableName(table);
        String schemaname = SQLServerUtils.getSchemaName(table);
        String res = query.replace("[$TABLE]", tablename.replace("\'", "\'\'")).replace("[$SCHEMA]", schemaname.replace("\'", "\'\'"));
        return res;
    }
}
