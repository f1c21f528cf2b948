/*
 * Manages the external-database data fetchers that feed automatic enrollment: each fetcher row in
 * SSPSQAVerification links a data source, a policy, a SQL query and a set of column flags. Reads
 * join that row with DataSource and PolicyConfiguration and are limited by the caller's
 * enroll-permitted policies. fetchData runs a fetcher's query and turns each result row into
 * per-user enrollment data keyed by user name. That table then goes to populate or enrollUsers,
 * which wrap it in a ProfileBuilder with audit properties and a locale and call buildProfile.
 * Failures are mostly logged and turned into empty or null results; populate, enrollUsers and
 * fetchData rethrow instead.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.datafetcher;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mysql.DBManager;
import com.adventnet.sym.adsm.common.server.mysql.DBManagerObject;
import com.adventnet.sym.adsm.common.server.reports.AuditReportHandler;
import com.adventnet.sym.adsm.common.server.scheduler.ScheduleQAFetcher;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.usermanagement.profile.ProfileBuilder;
import com.calvodex.adssp.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataProviderEnrollmentHandler
{
  private static final Logger LOGGER = Logger.getLogger(DataProviderEnrollmentHandler.class.getName());
  
  /**
   * Import-type flag values kept as strings; SQA is 3, the only one that is not a single power of
   * two, and the same 3 is the fallback the readers use for a null or zero COLUMN_FLAGS.
   */
  public static final String SQA = "3";
  public static final String MOBILE_NO = "4";
  public static final String MAIL = "8";
  public static final String DUO = "16";
  public static final String GOOGLE_AUTH = "32";
  public static final String MS_AUTH = "64";
  public static final String ZOHO_ONE_AUTH = "128";
  public static final String CUSTOM_TOTP_AUTH = "256";

  /**
   * Pass null to list every data source that meets the DSNAME condition, or an id to narrow it to
   * that DSID; each source becomes one JSON object of connector and adapter fields.
   */
  public static JSONArray getDataSources(Long dataSourceId)
  {
    JSONArray dataSources = new JSONArray();
    // Both are declared outside the try so the finally block can close them even when the query
    // fails part way.
    Connection connection = null; DataSet dataSet = null;
    try
    {
      SelectQueryImpl sq = new SelectQueryImpl(new Table("DataSource"));
      Criteria c = new Criteria(Column.getColumn("DataSource", "DSNAME"), "default", 1);
      if (dataSourceId != null) {
        c = c.and(new Criteria(Column.getColumn("DataSource", "DSID"), dataSourceId, 0));
      }
      sq.setCriteria(c);
      sq.addJoin(new Join(new Table("DataSource"), new Table("DBAdapter"), new String[] { "DSID" }, new String[] { "DSID" }, 1));
      sq.addJoin(new Join(new Table("DataSource"), new Table("DBConnector"), new String[] { "DSID" }, new String[] { "DSID" }, 1));
      sq.addSelectColumn(Column.getColumn("DataSource", "DSID"));
      sq.addSelectColumn(Column.getColumn("DataSource", "DSNAME"));
      sq.addSelectColumn(Column.getColumn("DBConnector", "DBSERVER"));
      sq.addSelectColumn(Column.getColumn("DBConnector", "HOSTNAME"));
      sq.addSelectColumn(Column.getColumn("DBConnector", "PORT"));
      sq.addSelectColumn(Column.getColumn("DBConnector", "DBNAME"));
      sq.addSelectColumn(Column.getColumn("DBConnector", "DOMAINNAME"));
      sq.addSelectColumn(Column.getColumn("DBAdapter", "USERNAME"));
      sq.addSelectColumn(Column.getColumn("DBAdapter", "URL"));
      RelationalAPI relAPI = RelationalAPI.getInstance();
      connection = relAPI.getConnection();
      dataSet = relAPI.executeQuery(sq, connection);
      while (dataSet.next())
      {
        JSONObject dsProps = new JSONObject();
        dsProps.put("DSID", dataSet.getAsLong("DSID"));
        dsProps.put("DSNAME", dataSet.getAsString("DSNAME"));
        dsProps.put("USERNAME", dataSet.getAsString("USERNAME"));
        dsProps.put("DBSERVER", dataSet.getAsString("DBSERVER"));
        dsProps.put("HOSTNAME", dataSet.getAsString("HOSTNAME"));
        dsProps.put("PORT", dataSet.getAsString("PORT"));
        dsProps.put("DBNAME", dataSet.getAsString("DBNAME"));
        String domainName = dataSet.getAsString("DOMAINNAME");
        // AUTHEN_TYPE starts as SQL and the checks below can override it, so their order decides
        // the result.
        String authType = "SQL";String url = dataSet.getAsString("URL");
        // SSL_CONNECTION is only added when the URL has an encrypt= setting; otherwise the key is
        // absent rather than false.
        if (url.contains("encrypt=")) {
          dsProps.put("SSL_CONNECTION", true);
        }
        // A non-empty DOMAINNAME switches the type to WIN, e.g. a connector with a domain and a
        // non-Oracle server gives WIN.
        if ((domainName != null) && (!domainName.equals("")))
        {
          dsProps.put("DOMAINNAME", domainName);
          authType = "WIN";
        }
        // An ORACLE server (any case) replaces SQL or WIN: a URL with the jdbc:oracle:thin:@//
        // prefix gives SERVICE, any other URL gives SID.
        if (dataSet.getAsString("DBSERVER").equalsIgnoreCase("ORACLE")) {
          if (url.contains("jdbc:oracle:thin:@//")) {
            authType = "SERVICE";
          } else {
            authType = "SID";
          }
        }
        dsProps.put("AUTHEN_TYPE", authType);
        dataSources.put(dsProps);
      }
    }
    catch (Exception e)
    {
      // Sources added before the failure stay in the returned array, so callers can get a partial
      // list rather than an error.
      LOGGER.log(Level.SEVERE, " :: Exception in getDataSources :: " + e.getMessage(),e);
    }
    finally
    {
      DBUtil.closeQuietly(connection, dataSet);
    }
    return dataSources;
  }
  
  /**
   * Builds one DataObject holding fetcher, data source and policy rows, optionally for one
   * verification id, and returns null if anything throws.
   */
  public static DataObject getFetcherDataObject(Long verificationId) {
    DataObject obj = null;
    try {
      Credential cred = AuthUtil.getUserCredential();
      // With no credential in the current context the login id falls back to 1 for the role check
      // below.
      Long loginId = new Long(1L);
      if (cred != null) {
    	  loginId = cred.getLoginId();
      }
      ArrayList tablesList = new ArrayList();
      tablesList.add("SSPSQAVerification");
      tablesList.add("DataSource");
      tablesList.add("PolicyConfiguration");
      Criteria crit = verificationId == null ? null : new Criteria(Column.getColumn("SSPSQAVerification", "VERIFICATION_ID"),verificationId, 0);
      // Callers that are not ADSSP users only see fetchers whose POLICY_ID is among the
      // enroll-permitted policies of their domain; that condition is ANDed with any
      // verification-id condition.
      if (!ADSSPRoleHandler.isADSSPUser(loginId)){
          String domainName = DomainHandler.getDomainName(loginId);
          Boolean isLocalUserPolicyNeeded = ADSSPRoleHandler.isLocalUserPermissionEnabled();
          ArrayList policyIds = PolicyHandler.getPolicyIdsWithEnrollPermission(domainName, isLocalUserPolicyNeeded);
          Criteria c = new Criteria(new Column("SSPSQAVerification", "POLICY_ID"), policyIds.toArray(new Long[policyIds.size()]), 8);
          if (crit == null)
          {
            // With no verification id the policy condition becomes the whole criteria.
            crit = c;
          }
          else
          {
            crit = crit.and(c);
          }
        }
        obj = CommonUtil.getPersistenceLite().get(tablesList, crit);
     
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " :: Exception in getDBFetchers :: " + e.getMessage(),e);
    }
    return obj;
  }
  
 
  /**
   * Returns one JSON object per fetcher row for display, including schedule details; an empty
   * array means no visible rows or a failure that was logged.
   */
  public static JSONArray getDBFetchers(Long verificationId) {
    JSONArray fetchers = new JSONArray();
    try {
      DataObject obj = getFetcherDataObject(verificationId);
      if (obj != null && !obj.isEmpty()) {
        Iterator it = obj.getRows("SSPSQAVerification");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          Long dsId = (Long) r.get("DSID");
          Long pId = (Long) r.get("POLICY_ID");
          // The parameter is reused to hold each row's own id, so the schedule lookup below uses
          // the current row and not the caller's argument.
          verificationId = (Long) r.get("VERIFICATION_ID");
          JSONObject props = new JSONObject();
          props.put("VERIFICATION_ID", verificationId);
          props.put("VERIFICATION_NAME", r.get("VERIFICATION_NAME"));
          props.put("DSID", dsId);
          props.put("POLICY_ID", pId);
          props.put("QUERY", r.get("QUERY"));
          props.put("OVERWRITE", r.get("OVERWRITE"));
          Long columnFlags = (Long) r.get("COLUMN_FLAGS");
          // A null or zero COLUMN_FLAGS reads as 3, e.g. a stored 0 is shown as 3 while a stored
          // 12 stays 12.
          props.put("COLUMN_FLAGS", ((columnFlags != null) && (!columnFlags.equals(new Long(0L))) ? columnFlags.longValue() : 3L));
          // The data source and policy rows come from the same DataObject, so a missing match
          // shows "-" instead of running another query.
          r = obj.getRow("DataSource", new Criteria(Column.getColumn("DataSource", "DSID"), dsId, 0));
          props.put("DSNAME", r != null ? r.get("DSNAME") : "-");
          r = obj.getRow("PolicyConfiguration", new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), pId, 0));
          props.put("POLICY_NAME", r != null ? r.get("POLICY_NAME") : "-");
          props.put("SCHEDULE_DETAILS", DataProviderEnrollmentSchedulerHandler.getSchedulerDetails(verificationId));
          fetchers.put(props);
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " :: Exception in getDBFetchers :: " + e.getMessage(),e);
    }
    return fetchers;
  }
  
  /**
   * Same walk as getDBFetchers but builds Hashtables and adds ADMIN_STATUS instead of schedule
   * details.
   */
  public static ArrayList getSQAVerifications(Long verId) {
    ArrayList verList = new ArrayList();
    try {
      DataObject obj = getFetcherDataObject(verId);
      if (obj != null && !obj.isEmpty()) {
        Iterator it = obj.getRows("SSPSQAVerification");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          Long dsId = (Long) r.get("DSID");
          Long pId = (Long) r.get("POLICY_ID");
          // Hashtable rejects null values, so a row with a null column throws here; the exception
          // is logged and the rows built so far are returned.
          Hashtable props = new Hashtable();
          verId = (Long) r.get("VERIFICATION_ID");
          props.put("VERIFICATION_ID", verId);
          props.put("VERIFICATION_NAME", (String) r.get("VERIFICATION_NAME"));
          props.put("DSID", dsId);
          props.put("POLICY_ID", pId);
          props.put("QUERY", (String) r.get("QUERY"));
          props.put("OVERWRITE", (Boolean) r.get("OVERWRITE"));
          Long columnFlags = (Long) r.get("COLUMN_FLAGS");
          props.put("COLUMN_FLAGS", ((columnFlags != null) && (!columnFlags.equals(new Long(0L))) ? columnFlags.longValue() : 3L));
          r = obj.getRow("DataSource", new Criteria(Column.getColumn("DataSource", "DSID"), dsId, 0));
          props.put("DSNAME", r != null ? r.get("DSNAME") : "-");
          r = obj.getRow("PolicyConfiguration", new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), pId, 0));
          props.put("POLICY_NAME", r != null ? r.get("POLICY_NAME") : "-");
          props.put("ADMIN_STATUS", ScheduleQAFetcher.getAdminStatus(verId));
          verList.add(props);
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " :: Exception in getSQAVerfications :: " + e.getMessage(),e);
    }
    return verList;
  }
  
  /**
   * Enrolls a fetched user table under the initiator named in props, or the default admin when
   * props has no LOGIN_ID, and reports the table size and the failed-user map.
   */
  public static Hashtable populate(JSONObject props, Hashtable<String, ArrayList> toBeEnrolledList, Long policyId, Boolean overwrite) throws Exception
  {
    Hashtable result = new Hashtable();
    try
    {
      // LOGIN_ID is read as a string and parsed, so a non-numeric value throws and ends in the
      // rethrow below.
      Long loginId = props.has("LOGIN_ID") ? Long.parseLong(props.optString("LOGIN_ID")) : TechnicianUtil.getDefaultAdminLoginId().longValue();
      Hashtable userDetails = ADSSPUserHandler.getUser(loginId);
      Hashtable enrollProperties = new Hashtable();
      enrollProperties.put("INITIATED_BY", (String)userDetails.get("NAME"));
      enrollProperties.put("INITIATOR_DOMAIN_NAME", (String)userDetails.get("DOMAIN_NAME"));
      enrollProperties.put("SCHEDULE_NAME", props.get("SCHEDULE_NAME"));
      enrollProperties.put("ENROLL_MODULE_NAME", "ADMIN_AUTO_ENROLLMENT_DB");
      enrollProperties.put("USER_AGENT", MFAAudit.getSystemBasedUserAgentVal());
      enrollProperties.put("IS_LOCAL_USER_ENROLLMENT", PolicyHandler.isLocalUserPolicyID(policyId));
      Map<String, String> failedUsers = new HashMap<>();
      // The failedUsers map is handed to the builder and later returned as FAILED, so it must be
      // the same instance.
      ProfileBuilder profileBuilder = new ProfileBuilder(policyId, toBeEnrolledList, overwrite, failedUsers, enrollProperties);
      ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
  	  // Unlike enrollUsers, the locale here is the manager's default locale rather than one looked
  	  // up for the user.
  	  Locale locale = ResourceBundleMgr.getInstance().getDefaultLocale();
  	  profileBuilder.setDefaultLocale(locale);
      profileBuilder.buildProfile();
      // TOTALSIZE counts distinct user names (the table keys), not result rows, e.g. three rows
      // for two names give 2.
      result.put("TOTALSIZE", toBeEnrolledList.size());
      result.put("FAILED", failedUsers);
      return result;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " :: Exception in populate :: " + e.getMessage(),e); 
      // Only the message is kept; the original exception type and stack are lost to callers after
      // being logged here.
      throw new Exception(e.getMessage());
    }

  }
  
  /**
   * Returns true when a different existing data source has the same DBSERVER, host or IP, PORT and
   * DBNAME as the request, i.e. the request would duplicate it.
   */
  public static boolean checkIfDBSourceExists(JSONObject requestObject) throws Exception {
    JSONArray dataSources = getDataSources(null);
    String dbServer = requestObject.optString("DBSERVER");
    String host = requestObject.optString("HOSTNAME");
    JSONObject hostDetails = CommonUtil.getHostDetails(host);
    // Hosts are compared both by resolved name and by IP, so an entry given by name matches one
    // stored by address when either resolves alike.
    String resolvedHost = hostDetails.optString("host");
    String ip = hostDetails.optString("ip");
    String port = requestObject.optString("PORT");
    String dbName = requestObject.optString("DBNAME");
    // optString returns an empty string for a missing key, so a new source with no DSID never
    // equals an existing id and is checked against every source.
    String dsId = requestObject.optString("DSID");
    for (int i = 0; i < dataSources.length(); i++) {
      JSONObject dataSource = dataSources.optJSONObject(i);
      hostDetails = CommonUtil.getHostDetails(dataSource.optString("HOSTNAME"));
      String exResolvedHost = hostDetails.optString("host");
      String exIp = hostDetails.optString("ip");
      String exDsId = dataSource.optString("DSID");
      // Example: request MSSQL on dbhost:1433 db1 with DSID 5 against existing DSID 7 with the
      // same values gives true; the same values under DSID 5 are skipped as the source being
      // edited.
      if ((dsId != null) && (!dsId.equals(exDsId)) 
        && (dbServer.equals(dataSource.optString("DBSERVER"))) && ((resolvedHost.equals(exResolvedHost)) || (ip.equals(exIp))) && (port.equals(dataSource.optString("PORT"))) && (dbName.equals(dataSource.optString("DBNAME")))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Removes the fetcher row by VERIFICATION_ID; a failure is only logged, so the caller is not
   * told whether the delete happened.
   */
  public static void deleteDataFetcher(Long fetcherId)
  {
    try {
      DBUtil.delete("SSPSQAVerification", "VERIFICATION_ID", fetcherId, 0);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " :: Exception in deleteDataFetcher :: " + e.getMessage(),e);
    }
  }
  
  /**
   * Updates the fetcher named by VERIFICATION_ID when the key is present, otherwise inserts a new
   * row; returns the row's id or null on failure.
   */
  public static Long setFetcherDetails(JSONObject fetcherDetails)
  {
    try {
      Row r = null; DataObject obj = null;
      if (fetcherDetails.has("VERIFICATION_ID"))
      {
        Criteria crit = new Criteria(Column.getColumn("SSPSQAVerification", "VERIFICATION_ID"), 
          Long.valueOf(fetcherDetails.optLong("VERIFICATION_ID")), 0);
        obj = CommonUtil.getPersistence().get("SSPSQAVerification", crit);
        // Assumes the id exists; if no row matches, the failure is caught and null is returned.
        r = obj.getRow("SSPSQAVerification");
        setFetcherRow(r, fetcherDetails);
        obj.updateRow(r);
      }
      else {
        obj = CommonUtil.getPersistence().constructDataObject();
        r = new Row("SSPSQAVerification");
        setFetcherRow(r, fetcherDetails);
        obj.addRow(r);
      }
      // The id is read from the row only after this update, so for an insert the returned value is
      // whatever the row holds once persisted.
      CommonUtil.getPersistence().update(obj);
      return (Long)r.get("VERIFICATION_ID");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " :: Exception in setFetcherDetails :: " + e.getMessage(),e);
    }
    return null;
  }
  
  /**
   * Returns true when no fetcher other than verificationId has columnValue in columnName, so a
   * true result means the value is free to use.
   */
  public static boolean isFetcherExists(Long verificationId, String columnName, Object columnValue, boolean caseSensitive)
  {
    Criteria criteria = 
      new Criteria(Column.getColumn(
      "SSPSQAVerification", columnName), columnValue, 
      0, caseSensitive);
    if (verificationId != null) {
      // Excluding the fetcher's own id lets an edit keep its current name without matching itself.
      criteria = criteria.and(new Criteria(Column.getColumn("SSPSQAVerification", "VERIFICATION_ID"), verificationId, 1));
    }
    return DBUtil.getColumnValue("SSPSQAVerification",  "VERIFICATION_ID", criteria) == null;
  }
  
  /**
   * Copies request fields onto the row; missing keys become "" for strings, 0 for numbers and
   * false for OVERWRITE.
   */
  private static void setFetcherRow(Row row, JSONObject fetcherDetails)
  {
    row.set("VERIFICATION_NAME", fetcherDetails.optString("VERIFICATION_NAME"));
    row.set("DSID", Long.valueOf(fetcherDetails.optLong("DSID")));
    row.set("POLICY_ID", Long.valueOf(fetcherDetails.optLong("POLICY_ID")));
    row.set("QUERY", fetcherDetails.optString("QUERY"));
    // The request key IMPORT_COLUMNS is stored as COLUMN_FLAGS; a missing value stores 0, which
    // the readers above show as 3.
    row.set("COLUMN_FLAGS", Long.valueOf(fetcherDetails.optLong("IMPORT_COLUMNS")));
    row.set("OVERWRITE", Boolean.valueOf(fetcherDetails.optBoolean("OVERWRITE")));
  }
  
  /**
   * Runs the fetcher query on the given data source and returns user name to list of per-row field
   * tables, keeping only rows that have something to enroll.
   */
  public static Hashtable<String, ArrayList> fetchData(String dataSourceId, String query, int importColumns,JSONObject responseObj, Long policyId) throws Exception {
    Hashtable<String, ArrayList> result = new Hashtable();
    Connection connection = null; Statement statement = null;
    ResultSet resultSet = null; ResultSetMetaData resultSetMetaData = null;
    try {
      DBManagerObject dbManObj = DBManager.getConnectionObject(DBManager.getDSProp(dataSourceId, "DSID", "DSNAME"));
      connection = dbManObj.getConnection();
      statement = connection.createStatement(1003, 1007);
      // The query is passed through getMickeyReadOnlyQuery before it runs, so the text executed
      // can differ from the stored query.
      query = DBUtil.getMickeyReadOnlyQuery(query);
      resultSet = QueryUtil.executeQuery("Getting value from tables", statement, query, Boolean.valueOf(false));
      Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
      // index is never read in this method.
      int index = 0;
      resultSetMetaData = resultSet.getMetaData();
      // Despite its name this holds the column count; it is reported below minus one for the
      // leading name column.
      int rowCount = resultSetMetaData.getColumnCount();
      while (resultSet.next()) {
        boolean isAllowedToEnroll = false;
        boolean isPartialEmpty = false;
        int columnIndex = 1;
        Hashtable hash = new Hashtable();
        // Column 1 is always the user name; the later columns are consumed in IMPORT_NAMES order,
        // one per enabled type, so the query's column order must match that order.
        String name = resultSet.getString(columnIndex++);
        if ((name != null) && (name.length() > 0))
        {
          hash.put("NAME", name);
          for (int iN = 0;iN < ProfileBuilder.IMPORT_NAMES.length; iN++) {
        	  
            // ENROLL_DUO uses no result column: when enabled it just marks the user as allowed.
            if (AuditReportHandler.isFilterEnabled(ProfileBuilder.IMPORT_NAMES_VALUES[iN], importColumns)) {
              if (ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("ENROLL_DUO"))
              {
                hash.put(ProfileBuilder.IMPORT_NAMES[iN], Boolean.valueOf(true));
                isAllowedToEnroll = true;
              } else {
                String value = resultSet.getString(columnIndex++);
                if ((value != null) && (value.length() > 0))
                {
                  hash.put(ProfileBuilder.IMPORT_NAMES[iN], value);
                  isAllowedToEnroll = true;
                  // With a hardware-token policy, CUSTOM_TOTP takes one extra column for the
                  // serial number; an empty serial blocks enrollment and marks the row partial.
                  if ((ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("CUSTOM_TOTP")) && isHardwareToken) {
                	hash.put(ProfileBuilder.IMPORT_NAMES[iN], value);
                    String hardwareTokenSerialNumber = resultSet.getString(columnIndex++);
                    if ((hardwareTokenSerialNumber != null) && (hardwareTokenSerialNumber.length() > 0)) {
                      hash.put("HARDWARE_TOKEN_SERIAL_NUMBER", hardwareTokenSerialNumber);
                    } else {
                      hash.put("HARDWARE_TOKEN_SERIAL_NUMBER", "-");
                      isPartialEmpty = true;
                      isAllowedToEnroll = false;
                    }
                  }
                }
                else {
                  // An empty value is stored as "-" and marks the row partial but does not by
                  // itself block enrollment if another column was filled.
                  hash.put(ProfileBuilder.IMPORT_NAMES[iN], "-");
                  if ((ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("CUSTOM_TOTP")) && isHardwareToken) {
                	hash.put("HARDWARE_TOKEN_SERIAL_NUMBER", "-");
                  }
                  isPartialEmpty = true;
                }
                // Relies on QUESTION having been filled earlier in the loop; a "-" question or
                // answer clears the allow flag, though a later filled column sets it back to true.
                if ((ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("ANSWER")) && ((hash.get("QUESTION").equals("-")) || 
                  (hash.get("ANSWER").equals("-"))))
                {
                  isAllowedToEnroll = false;
                }
              }
            } else if (ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("ENROLL_DUO")) {
              hash.put(ProfileBuilder.IMPORT_NAMES[iN], Boolean.valueOf(false));
            } else if ((ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("CUSTOM_TOTP")) && isHardwareToken) {
            	hash.put(ProfileBuilder.IMPORT_NAMES[iN], "-");
            	hash.put("HARDWARE_TOKEN_SERIAL_NUMBER", "-");
            } else {
              hash.put(ProfileBuilder.IMPORT_NAMES[iN], "-");
            }
          }
          // Example: name jdoe with two enabled text types holding "555" and "" gives jdoe, 555,
          // "-", IS_PARTIAL_EMPTY true, and the row is kept because one value was set.
          hash.put("IS_SELECTED", Boolean.valueOf(true));
          hash.put("IS_PARTIAL_EMPTY", Boolean.valueOf(isPartialEmpty));

          if (isAllowedToEnroll) {
            ArrayList userList = new ArrayList();
            // Repeated names add another table to that user's list instead of replacing the
            // earlier row.
            if (result.containsKey(name)) {
              userList = (ArrayList)result.get(name);
            }
            userList.add(hash);
            result.put(name, userList);
          } 
        }
      }
      responseObj.put("RESULTSET_COLUMN_COUNT", rowCount - 1);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " :: Exception in fetchData :: " + e.getMessage(),e);
      // Any failure, including a bad query, reaches the caller only as this resource key; the
      // cause is in the log.
      throw new Exception("adssp.configuration.admin_tools.ext_dat_source.sqafetcher_invalid_query");
    } finally {
      DBUtil.closeQuietly(connection, resultSet, statement);
    }
    return result;
  }
  
  /**
   * Enrolls the table as the logged-in user, passing allowPartiallyEmpty to the builder, and
   * returns the builder's failed-user map.
   */
  public static Map<String, String> enrollUsers(Long policyId,Hashtable<String, ArrayList> toBeEnrolledList, boolean isOverwrite, boolean allowPartiallyEmpty)throws Exception {
    try {
      Map<String,String> failedUsers = new HashMap();
      Hashtable enrollProperties = new Hashtable();
      enrollProperties.put("ALLOW_PARTIAL_EMPTY", Boolean.valueOf(allowPartiallyEmpty));
      // These calls need a credential in the current context; without one the call fails and the
      // exception is rethrown with its message.
      enrollProperties.put("INITIATED_BY", AuthUtil.getUserCredential().getLoginName());
      enrollProperties.put("INITIATOR_DOMAIN_NAME", AuthUtil.getUserCredential().getDomainName());
      enrollProperties.put("ENROLL_MODULE_NAME", "ADMIN_AUTO_ENROLLMENT_DB");
      enrollProperties.put("USER_AGENT", MFAAudit.getSystemBasedUserAgentVal());
      enrollProperties.put("IS_LOCAL_USER_ENROLLMENT", PolicyHandler.isLocalUserPolicyID(policyId));
      ProfileBuilder profileBuilder = new ProfileBuilder(policyId, toBeEnrolledList, isOverwrite, failedUsers, enrollProperties);
      Long id = AuthUtil.getUserCredential().getLoginId();
      // The locale comes from the user's stored locale id, unlike populate, which uses the default
      // locale.
      Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(id);
  	  Locale locale = ResourceBundleMgr.getInstance().getLocale(new Long(localeId.longValue()));
  	  profileBuilder.setDefaultLocale(locale);
      profileBuilder.buildProfile();
      return failedUsers;
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }

  }

  /**
   * Maps the flag values SQA through ZOHO_ONE_AUTH to resource-bundle keys for labelling the
   * import choices; keys match the string constants above.
   */
  public static JSONObject getImportOptions()
  {
    JSONObject importOptions = new JSONObject();
    importOptions.put("3", "adssp.configuration.auto_enroll.question_with_answer");
    importOptions.put("4", "adssp.configuration.auto_enroll.mobile");
    importOptions.put("8", "adssp.configuration.auto_enroll.email_id");
    importOptions.put("16", "adssp.login.tfa.duoweb_heading");
    importOptions.put("32", "adssp.config.quick_enroll.import_types.google_auth_secret");
    importOptions.put("64", "adssp.config.quick_enroll.import_types.ms_auth_secret");
    importOptions.put("128",  "adssp.config.quick_enroll.import_types.zoho_auth_secret");
    return importOptions;
  }
}
