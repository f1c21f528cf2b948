/*
 * Serves a paged report of FIDO credentials enrolled by the users of one domain, plus the details
 * of credentials a user has picked in that report. handleReportAction dispatches each request: on
 * initialize it resets the session's SELECTED_USERS list, for the getSelectedCredentials action it
 * looks up the selected credentials, and otherwise it calls the request-driven getCredentials.
 * That method turns the domain, OUs, search, filter, sort and paging into a properties object. It
 * counts matching rows with getCredentialsCount and fetches one page with getCredentialsData, and
 * both build their query through getSelectQuery. The props-driven getCredentials fetches every row
 * for a domain, and the column arrays feed getServerColumnList, which describes the report's
 * columns to the client.
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.constants.FIDOConstants;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIDOCredentialsReportHandler {
    private static Logger logger = Logger.getLogger(FIDOCredentialsReportHandler.class.getName());
    
    /**
     * Attribute IDs sent to the client as ATTRIB_ID. A request's SORT_COLUMN_ATTRIB_ID is matched
     * against them, so 1705 selects ENROLLED_TIME. Arrays indexed together with COLUMNS must keep
     * the same order and be at least as long, because getServerColumnList reads each of them at
     * every index of COLUMNS.
     */
    public static final int[] COLUMNS_ID = {1701, 1702, 1703, 1704, 1705, 1706, 1707, 1708};
    /**
     * These names serve three roles: keys of each row object built in getCredentialsData,
     * ATTRIB_COLUMN_NAME in the column list, and database column names used for sorting and
     * filtering. NAME is read from AaaLogin and the rest from SSPFIDOUserEnrollmentVsCredential.
     */
    public static final String[] COLUMNS = {"NAME", "FIDO_TYPE", "ENROLLED_CLIENT_USER_AGENT", "IS_BACKUP_ELIGIBLE", "ENROLLED_TIME", "LAST_USED_TIME", "LAST_USED_CLIENT_USER_AGENT", "CREDENTIAL_ID"};
    /**
     * Resource-bundle keys for the column headers, in COLUMNS order; the last entry is the bare
     * column name, matching the hidden CREDENTIAL_ID column.
     */
    public static final String[] COLUMNS_DISPLAY = {"adssp.reports.common.text.audit_login_name" ,"adssp.reports.fido.credential_type", "adssp.reports.fido.registered_device_type", "adssp.reports.fido.passkey", "adssp.reports.fido.enrolled_time", "adssp.reports.fido.last_used_time", "adssp.reports.fido.last_used_device_type", "CREDENTIAL_ID"};
    public static final String[] SEARCH_COLUMNS = {COLUMNS[0]};
    /**
     * Marks columns as IS_FILTER_COLUMN; only membership by name is checked, so the order of this
     * array does not matter.
     */
    public static final String[] FILTER_COLUMNS = {COLUMNS[0], COLUMNS[1], COLUMNS[3]};
    /**
     * Read at each index of COLUMNS into COLUMN_TYPE, so it holds one entry for every column, not
     * only for the three filter columns.
     */
    public static final int[] FILTER_COLUMNS_TYPES = {1, 10, 1, 10, 1, 1, 1, 1};
    /**
     * CREDENTIAL_ID is fetched and sent in every row but flagged as not visible.
     */
    public static final boolean[] VISIBLE_COLUMNS = {true, true, true, true, true, true, true, false};
    public static final boolean[] SORT_COLUMNS = {true, true, false, false, true, true, false, false};
    
    /**
     * Entry point for report requests. It returns resultData, which is left partly filled if an
     * exception is logged midway. IS_INITIALIZE clears the selection before loading. The
     * getSelectedCredentials action returns only SELECTED_CREDENTIALS_LIST and
     * SELECTED_CREDENTIALS_COUNT. Any other call loads the report page and adds the selection
     * count.
     */
    public static JSONObject handleReportAction(HttpServletRequest request, JSONObject requestObj, boolean export) {
        JSONObject resultData = new JSONObject();
        HttpSession session = request.getSession();
        try {
            boolean isInitialize = requestObj.optBoolean("IS_INITIALIZE", false);
            String action = requestObj.optString("ACTION");
            // Called before either branch, so it runs for every request, including initialize and
            // the selected-credential lookup.
            ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            if(isInitialize) {
                // A fresh empty list replaces any earlier selection; getSelectedCredentialList
                // later reads this attribute and casts its items to String.
                session.setAttribute("SELECTED_USERS", new ArrayList<>());
            } else if(action != null && action.equalsIgnoreCase("getSelectedCredentials")) {
                JSONArray selectedCredentialsDataArray = getSelectedCredentialList(request, requestObj);
                resultData.put("SELECTED_CREDENTIALS_LIST", selectedCredentialsDataArray);
                resultData.put("SELECTED_CREDENTIALS_COUNT", selectedCredentialsDataArray.length());
                // Returns early, so the page load and the SELECTED_USERS_COUNT key are skipped for
                // this action.
                return resultData;
            }
            getCredentials(request, requestObj, resultData, export);
            // Runs after getCredentials has put RESULTLIST and the other page keys into
            // resultData, which both of these calls receive.
            ReportUtil.updateSelectedList(request, resultData);
            resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "FIDOCredentialsReportHandler ::  handleReportAction : Exception - ", e);
        }
        return resultData;
    }
    
    /**
     * Builds one report page from the request. It fills resultData with the page rows, total
     * count, column list, sort, domain and technician keys, and it returns the same row list. On
     * an exception it logs, returns whatever list it had, and leaves only the resultData keys put
     * before the failure.
     */
    public static ArrayList getCredentials(HttpServletRequest request, JSONObject requestObj, JSONObject resultData, boolean export) {
        ArrayList credentials = new ArrayList<>();
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Hashtable userHash = ADMPUserHandler.getUser(loginId);
            String technicianName = (String) userHash.get("NAME");
            String technicianDomainName = (String) userHash.get("DOMAIN_NAME");
            // Flags requestObj when the logged-in technician belongs to the ADSSP domain; the flag
            // travels in requestObj to ReportUtil.fillDomainDetails whenever that call is made
            // below.
            if(CommonUtil.isADSSPDomain(technicianDomainName)){
            	requestObj.put("addSSPDomain", true);
            }
            String domainName = requestObj.has("DOMAIN_NAME") ? requestObj.optString("DOMAIN_NAME", null) : null;
            JSONObject domainDetails = new JSONObject();
            // The requested domain is kept only when it is non-empty, is the ADSSP domain and the
            // user is an ADSSP user. Otherwise fillDomainDetails chooses the domain and supplies
            // OU_LIST. When the domain is kept, domainDetails stays empty, so no OU restriction is
            // applied.
            if(StringUtil.isEmpty(domainName) || !CommonUtil.isADSSPDomain(domainName) || !ADSSPRoleHandler.isADSSPUser(loginId)) {
                ReportUtil.fillDomainDetails(requestObj, domainDetails);
                domainName = (String) domainDetails.get("DOMAIN_NAME");
            }
            // Child OUs are inherited unless DONT_INHERIT_OUS is present and true; a missing key
            // or a false value both mean inherit.
            boolean inheritChildOus = !requestObj.has("DONT_INHERIT_OUS") || !requestObj.optBoolean("DONT_INHERIT_OUS");
            JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
            ArrayList ouList = new ArrayList();
            if(ouArray != null && !ouArray.isEmpty()) {
                // When inheriting, the list is reduced through OUUtil.getParentOUs; otherwise
                // every listed OU is used as given.
                ouList = inheritChildOus ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }
            JSONArray columnList = getServerColumnList();
            // The search text is HTML-unescaped and then rewritten against the server column list.
            // An empty search skips the rewrite, and getSelectQuery then adds no search criterion.
            String searchString = StringUtil.htmlUnescape(requestObj.optString("SEARCH_CRITERIA", ""));
            if(!searchString.isEmpty()) {
                searchString = ReportHandler.convertSearchString(searchString, columnList);
            }
            String sortColumn = "NAME";
            JSONObject sortingProp;
            // An absent key or an ID of -1 keeps the default NAME column; any other ID is looked
            // up by ATTRIB_ID.
            if(requestObj.has("SORT_COLUMN_ATTRIB_ID") && requestObj.optInt("SORT_COLUMN_ATTRIB_ID", -1) != -1) {
                sortColumn = requestObj.optString("SORT_COLUMN_ATTRIB_ID", null);
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
            }
            else {
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
            }
            // Both branches end with the column name from the lookup, so ID 1706 gives
            // LAST_USED_TIME and the default gives NAME.
            sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
            boolean ascending = requestObj.optBoolean("IS_ASCENDING", true);
            int startIndex = requestObj.optInt("FROM_INDEX", 0);
            // Paging defaults to 25 rows from index 0; these values only take effect when export
            // is false, because getCredentialsData skips the range on export.
            int numOfObjects = requestObj.optInt("RANGE", 25);
            JSONObject reportQueryProperties = new JSONObject();
            reportQueryProperties.put("ACTION", requestObj.optString("ACTION", ""));
            reportQueryProperties.put("DOMAIN_NAME", domainName);
            reportQueryProperties.put("OU_LIST", ouList);
            reportQueryProperties.put("INHERIT_CHILD_OUS", inheritChildOus);
            reportQueryProperties.put("FILTER", requestObj.optString("FILTER_ARRAY"));
            reportQueryProperties.put("SEARCH_STRING", searchString);
            reportQueryProperties.put("SORT_COLUMN", sortColumn);
            reportQueryProperties.put("ASCENDING", ascending);
            reportQueryProperties.put("START_INDEX", startIndex);
            reportQueryProperties.put("NO_OF_OBJECTS", numOfObjects);
            reportQueryProperties.put("EXPORT", export);
            // The count runs the same filtered query without a range, so TOTALCOUNT is the full
            // match count while RESULTLIST holds one page. A zero count skips the data query and
            // leaves the empty list.
            long credentialCount = getCredentialsCount(reportQueryProperties);
            if(credentialCount != 0) {
                credentials = getCredentialsData(requestObj, reportQueryProperties);
            }
            ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
            resultData.put("TOTALCOUNT", credentialCount);
            resultData.put("RESULTLIST", credentials);
            resultData.put("COLUMN_LIST", columnList);
            // Integer.parseInt throws if the sorting lookup returned no ATTRIB_ID; the exception
            // is logged and the keys below are not set.
            resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID", null)));
            // Blank for the technician named admin or for any technician of the ADSSP domain;
            // otherwise the technician's own name.
            resultData.put("LOGGED_ON_USER_NAME", (technicianName.equalsIgnoreCase("admin") || CommonUtil.isADSSPDomain(technicianDomainName)) ? "" : technicianName);
            resultData.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA", ""));
            resultData.put("DOMAIN_NAME", domainName);
            resultData.put("IS_ADSSP_DOMAIN", CommonUtil.isADSSPDomain(domainName));
            // Counted only over the rows fetched above, so for a paged request this is the count
            // within the current page, not within the whole result.
            int totalCountOfTechnician = getTechnicianCount(credentials, technicianName, domainName);
            resultData.put("TOTAL_TECHNICIAN_COUNT", totalCountOfTechnician);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "FIDOCredentialsReportHandler ::  getCredentials : Exception - ", e);
        }
        return credentials;
    }
    
    /**
     * Fetches every credential row for the DOMAIN_NAME and OU_LIST in props without a request: no
     * search, no filter, ascending by NAME, and EXPORT set so no range applies. Child OUs are
     * inherited unless DOMAIN_VS_DONT_INHERIT_OUS lists this domain. No count runs first, and the
     * null requestObj makes getCredentialsData use the default date format and resource bundle.
     */
    public static ArrayList getCredentials(JSONObject props) {
        ArrayList credentials = new ArrayList();
        try {
            // props.get throws when DOMAIN_NAME is absent, so the method then logs and returns an
            // empty list.
            String domainName = (String) props.get("DOMAIN_NAME");
            JSONArray ouArray = props.optJSONArray("OU_LIST");
            ArrayList ouList = new ArrayList();
            boolean inheritChildOus = !props.has("DOMAIN_VS_DONT_INHERIT_OUS") || !JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"), domainName);
            if(ouArray != null && !ouArray.isEmpty()) {
                ouList = inheritChildOus ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }
            JSONObject reportQueryProperties = new JSONObject();
            reportQueryProperties.put("DOMAIN_NAME", domainName);
            reportQueryProperties.put("OU_LIST", ouList);
            reportQueryProperties.put("INHERIT_CHILD_OUS", inheritChildOus);
            reportQueryProperties.put("EXPORT", true);
            reportQueryProperties.put("SORT_COLUMN", "NAME");
            reportQueryProperties.put("EXPORT", true);
            reportQueryProperties.put("ASCENDING", true);
            reportQueryProperties.put("SEARCH_STRING", "");
            credentials = getCredentialsData(null, reportQueryProperties);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "FIDOCredentialsReportHandler ::  getCredentials : Exception - ", e);
        }
        return credentials;
    }

    /**
     * Runs the row query described by reportData and turns each result row into a JSONObject keyed
     * by the COLUMNS names, with localized labels and formatted times. requestObj only chooses the
     * date format and language; a null or empty one falls back to defaults. The connection and
     * data set are closed in finally, and on an exception the rows read so far are returned.
     */
    public static ArrayList getCredentialsData(JSONObject requestObj, JSONObject reportData) {
        ArrayList credentialsData = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {

            JSONObject customDateFormat;
            ADSSPResourceBundle rb;
            if(requestObj != null && !requestObj.isEmpty()) {
                customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObj);
                rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
            }
            else{
                customDateFormat = TimeZoneUtil.getCustomDateFormat(1L);
                rb =  ResourceBundleMgr.getInstance().getBundle();
            }
            String usersTableName;
            // ADSSP-domain users are looked up only in AaaLogin; other domains use their own user
            // table, which getSelectQuery joins and uses for OU and search conditions.
            if(CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME"))){
            	usersTableName = "AaaLogin";
            }
            else{
            	usersTableName = DomainUtil.getDomainUserTableName(reportData.optString("DOMAIN_NAME"));
            }
            SelectQuery selectQuery = FIDOCredentialsReportHandler.getSelectQuery(usersTableName, reportData);
            // Select columns are added only after getSelectQuery returns, because that method
            // builds just the tables, joins and criteria, which getCredentialsCount reuses for
            // counting.
            selectQuery.addSelectColumn(new Column("AaaLogin", "NAME"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "FIDO_TYPE"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "IS_BACKUP_ELIGIBLE"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "ENROLLED_TIME"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "ENROLLED_CLIENT_USER_AGENT"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "LAST_USED_TIME"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "LAST_USED_CLIENT_USER_AGENT"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "CREDENTIAL_ID"));
            String sortColumn = reportData.optString("SORT_COLUMN", null);
            boolean ascending = reportData.optBoolean("ASCENDING", true);
            // A NAME sort must reference AaaLogin, while every other sort column lives in the
            // credential table. An empty or missing SORT_COLUMN adds no sort.
            if((sortColumn != null) && !sortColumn.isEmpty()){
                String sortTable = "SSPFIDOUserEnrollmentVsCredential";
                if(sortColumn.equalsIgnoreCase("NAME")){
                    sortTable = "AaaLogin";
                }
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn), ascending));
            }
            // Exports fetch all rows. Otherwise START_INDEX 50 with NO_OF_OBJECTS 25, for example,
            // passes Range(50, 25) to the query.
            if(!reportData.optBoolean("EXPORT")) {
                int startIndex = reportData.optInt("START_INDEX", 0);
                int numOfObjects = reportData.optInt("NO_OF_OBJECTS", 25);
                selectQuery.setRange(new Range(startIndex, numOfObjects));
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while(dataSet.next()) {
                JSONObject credentialRecord = new JSONObject();
                credentialRecord.put("NAME", dataSet.getAsString("NAME"));
                // Only a stored value equal to the ordinal of AuthenticatorAttachment.PLATFORM
                // gets the platform label; any other value gets the roaming label.
                if(dataSet.getAsLong("FIDO_TYPE") == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal()){
                    credentialRecord.put("FIDO_TYPE", rb.getString("adssp.reports.fido.platform"));
                }
                else{
                    credentialRecord.put("FIDO_TYPE", rb.getString("adssp.reports.fido.roaming"));
                }
                // The stored user agent is reduced to the CLIENT_OS field of the parsed client
                // details; a null agent shows as -.
                if(dataSet.getAsString("ENROLLED_CLIENT_USER_AGENT") != null){
                	JSONObject clientDetails = com.calvodex.ads.fw.common.util.CommonUtil.getClientDetails(dataSet.getAsString("ENROLLED_CLIENT_USER_AGENT"));
                	credentialRecord.put("ENROLLED_CLIENT_USER_AGENT", clientDetails.getString("CLIENT_OS"));
                }else{
                	credentialRecord.put("ENROLLED_CLIENT_USER_AGENT", "-");
                }
                // Backup-eligible credentials are labelled as synced passkeys and all others as
                // device-bound passkeys.
                if(dataSet.getAsBoolean("IS_BACKUP_ELIGIBLE")){
                    credentialRecord.put("IS_BACKUP_ELIGIBLE", rb.getString("adssp.reports.fido.synced_passkey"));
                }
                else{
                    credentialRecord.put("IS_BACKUP_ELIGIBLE", rb.getString("adssp.reports.fido.device_bound_passkey"));
                }
                // A null or zero timestamp shows as -; any other value is formatted with the
                // chosen date format and bundle.
                if((dataSet.getAsLong("ENROLLED_TIME") != null) && (dataSet.getAsLong("ENROLLED_TIME") != 0)) {
                    credentialRecord.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(dataSet.getAsLong("ENROLLED_TIME"), customDateFormat, rb));
                }
                else{
                    credentialRecord.put("ENROLLED_TIME", "-");
                }
                if((dataSet.getAsLong("LAST_USED_TIME") != null) && (dataSet.getAsLong("LAST_USED_TIME") != 0)){
                    credentialRecord.put("LAST_USED_TIME", TimeZoneUtil.getTimeInCustomFormat(dataSet.getAsLong("LAST_USED_TIME"), customDateFormat, rb));
                }
                else{
                    credentialRecord.put("LAST_USED_TIME", "-");
                }
                if(dataSet.getAsString("LAST_USED_CLIENT_USER_AGENT") != null){
                	JSONObject clientDetails = com.calvodex.ads.fw.common.util.CommonUtil.getClientDetails(dataSet.getAsString("LAST_USED_CLIENT_USER_AGENT"));
                	credentialRecord.put("LAST_USED_CLIENT_USER_AGENT", clientDetails.getString("CLIENT_OS"));
                }else{
                	credentialRecord.put("LAST_USED_CLIENT_USER_AGENT", "-");
                }
                // Stored as the raw number, unformatted, under a column that the column list marks
                // as not visible.
                credentialRecord.put("CREDENTIAL_ID", dataSet.getAsLong("CREDENTIAL_ID"));
                credentialsData.add(credentialRecord);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "FIDOCredentialsReportHandler ::  getCredentialsData : Exception - ", e);
        } finally {
            CommonUtil.closeResources(connection, dataSet);
        }
        return credentialsData;
    }
    
    /**
     * Returns the name, type and enrolment time of the credentials whose IDs are held in the
     * session's SELECTED_USERS list, limited to the DOMAIN_NAME in requestObj. A missing session
     * list or a missing DOMAIN_NAME throws inside the try, so the method logs and returns an empty
     * array.
     */
    public static JSONArray getSelectedCredentialList(HttpServletRequest request, JSONObject requestObj) {
        JSONArray selectedCredentialsDataArray = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            JSONObject customDateFormat;
            ADSSPResourceBundle rb = null;
            if(requestObj != null && !requestObj.isEmpty()){
                customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObj);
                rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
            } else {
                customDateFormat = TimeZoneUtil.getCustomDateFormat(1L);
                rb = ResourceBundleMgr.getInstance().getBundle();
            }
            ArrayList selectedCredential = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
            // Items are copied into a String array, so the list must hold credential IDs as
            // strings; any other item type throws ArrayStoreException, which is logged like other
            // failures.
            String[] selectedCredentialArray = (String[]) (String[]) selectedCredential.toArray(new String[selectedCredential.size()]);
            String domainName = requestObj.getString("DOMAIN_NAME");
            String usersTableName;
            if(CommonUtil.isADSSPDomain(domainName)){
            	usersTableName = "AaaLogin";
            }else{
            	usersTableName = DomainUtil.getDomainUserTableName(domainName);
            }
            // Only the domain is passed, so the report's OU, search and filter conditions do not
            // narrow the selection.
            SelectQuery selectQuery = getSelectQuery(usersTableName, new JSONObject().put("DOMAIN_NAME", domainName));
            // Matches CREDENTIAL_ID against the selected IDs and adds a condition on
            // AaaLogin.DOMAINNAME for the same domain.
            Criteria criteria = new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential","CREDENTIAL_ID"),selectedCredentialArray,8);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
            // Users who are not ADSSP users get an added NAME condition built from their own login
            // name. ADSSP users viewing the ADSSP domain get two NAME conditions, one on the
            // default admin name and one on their own login name, joined with and. ADSSP users on
            // other domains get no name condition.
            if (!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()) ) {
                selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("AaaLogin", "NAME"),AuthUtil.getUserCredential().getLoginName(), 1)));
            } 
            else if(ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()) && CommonUtil.isADSSPDomain(domainName)){
                Criteria subcriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), TechnicianUtil.getDefaultAdminName(), 1);
                subcriteria = subcriteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), AuthUtil.getUserCredential().getLoginName(), 1));
                selectQuery.setCriteria(selectQuery.getCriteria().and(subcriteria));
            } 
            // The selection criteria are attached last, on top of the domain criterion and any
            // name condition added above.
            selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));
            selectQuery.addSelectColumn(new Column("AaaLogin", "NAME"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "FIDO_TYPE"));
            selectQuery.addSelectColumn(new Column("SSPFIDOUserEnrollmentVsCredential", "ENROLLED_TIME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            
            while(dataSet.next()) {
                JSONObject credentialDataObj = new JSONObject();
                credentialDataObj.put("NAME", dataSet.getAsString("NAME"));
                if(dataSet.getAsLong("FIDO_TYPE") == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal()){
                    credentialDataObj.put("FIDO_TYPE", rb.getString("adssp.reports.fido.platform"));
                }
                else{
                    credentialDataObj.put("FIDO_TYPE", rb.getString("adssp.reports.fido.roaming"));
                }
                if((dataSet.getAsLong("ENROLLED_TIME") != null) && (dataSet.getAsLong("ENROLLED_TIME") != 0)) {
                    credentialDataObj.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(dataSet.getAsLong("ENROLLED_TIME"), customDateFormat, rb));
                }
                else{
                    credentialDataObj.put("ENROLLED_TIME", "-");
                }
                selectedCredentialsDataArray.put(credentialDataObj);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"FIDOCredentialsReportHandler ::  getSelectedCredentialList : Exception - ", e);
        } 
        finally {
            CommonUtil.closeResources(connection, dataSet);
        }
        return selectedCredentialsDataArray;
    }
    
    /**
     * Builds the base query shared by counting and fetching: enrolment rows joined to AaaLogin by
     * LOGIN_ID and to their credentials by USER_ENROLLMENT_ID, plus the domain user table when the
     * domain is not the ADSSP domain. It sets criteria but no select columns, sort or range. On an
     * exception it logs and returns the query as built so far, which may have no criteria set.
     */
    public static SelectQuery getSelectQuery(String usersTable, JSONObject reportQueryProperties) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPFIDOUserEnrollment"));
        try{
            Join fidoUsertoAaaLoginJoin = new Join(Table.getTable("SSPFIDOUserEnrollment"), Table.getTable("AaaLogin"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            selectQuery.addJoin(fidoUsertoAaaLoginJoin);
            String domainName = reportQueryProperties.optString("DOMAIN_NAME", null);
            // The domain user table is joined on AaaLogin.NAME equal to SAM_ACCOUNT_NAME, so OU
            // and search conditions can use its columns. For the ADSSP domain usersTable is
            // AaaLogin itself, which is already joined.
            if(domainName != null && !CommonUtil.isADSSPDomain(domainName)){
                Join aaaLoginToDomainUsersJoin = new Join(Table.getTable("AaaLogin"),Table.getTable(usersTable), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2);
                selectQuery.addJoin(aaaLoginToDomainUsersJoin);
            }
            Join fidoUserToCredentialsJoin = new Join(Table.getTable("SSPFIDOUserEnrollment"), Table.getTable("SSPFIDOUserEnrollmentVsCredential"), new String[]{"USER_ENROLLMENT_ID"}, new String[]{"USER_ENROLLMENT_ID"}, 2);
            selectQuery.addJoin(fidoUserToCredentialsJoin);
            // Every query starts from a condition on AaaLogin.DOMAINNAME, and all other conditions
            // are combined onto it.
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
            JSONArray ouList = reportQueryProperties.optJSONArray("OU_LIST");
            if(ouList != null && !ouList.isEmpty()){
                boolean inheritChildOus = reportQueryProperties.optBoolean("INHERIT_CHILD_OUS", true);
                // OU conditions are built on the users table and follow INHERIT_CHILD_OUS, which
                // defaults to true when the key is absent.
                criteria = criteria.and(OUUtil.getOUCriteria(usersTable, ouList, inheritChildOus));
            }
            String searchString = reportQueryProperties.optString("SEARCH_STRING", null);
            if(searchString != null && !searchString.isEmpty()) {
                criteria = criteria.and(EnrollmentReportHandler.getSearchCriteria(usersTable, searchString));
            }
            String filter = reportQueryProperties.optString("FILTER", null);
            // FILTER is a JSON array string; a string that does not parse throws here, so
            // setCriteria below is never reached.
            if(filter != null && !filter.isEmpty()){
                JSONArray filterArray = new JSONArray(filter);
                for (int i = 0; i < filterArray.length(); i++) {
                    JSONObject currentFilter = filterArray.getJSONObject(i);
                    String columnName = currentFilter.optString("COLUMN_NAME");
                    String columnValue = currentFilter.optString("FILTER_VALUE").trim();
                    String queryConstant = currentFilter.optString("QUERY_CONSTANT");
                    String condition = currentFilter.optString("FILTER_CONDITION");
                    // A filter with any of its four fields empty is ignored; FILTER_VALUE is
                    // trimmed first, so an all-blank value also causes the filter to be ignored.
                    if(!columnName.isEmpty() && !queryConstant.isEmpty() && !columnValue.isEmpty() && !condition.isEmpty()) {
                        // Condition 0 adds the filter with and, and any other number adds it with
                        // or, each applied to the criteria built so far, so the result depends on
                        // filter order. Filters [NAME with condition 0, FIDO_TYPE with condition
                        // 1] give ((domain and NAME) or FIDO_TYPE). A non-numeric condition or
                        // query constant throws NumberFormatException.
                        if(Integer.parseInt(condition) == 0) {
                            criteria = criteria.and(new Criteria(Column.getColumn(getFilterTable(columnName), columnName), QueryUtil.mickeyCriteriaEscape(columnValue), Integer.parseInt(queryConstant), false));
                        } else {
                            criteria = criteria.or(new Criteria(Column.getColumn(getFilterTable(columnName), columnName), QueryUtil.mickeyCriteriaEscape(columnValue), Integer.parseInt(queryConstant), false));
                        }
                    }
                }
            }
            selectQuery.setCriteria(criteria);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "FIDOCredentialsReportHandler ::  getSelectQuery : Exception - ", e);
        } 
        return selectQuery;
    }
    
    /**
     * Counts rows of the same base query that getCredentialsData uses, with no range, so the count
     * covers all pages. Any exception, including a missing DOMAIN_NAME, makes it return 0.
     */
    public static long getCredentialsCount(JSONObject reportData) {
        int count = 0;
        try {
            String domainName = reportData.getString("DOMAIN_NAME");
            String usersTableName;
            if(CommonUtil.isADSSPDomain(domainName)){
            	usersTableName = "AaaLogin";
            }
            else{
            	usersTableName = DomainUtil.getDomainUserTableName(domainName);
            }
            SelectQuery selectQuery = FIDOCredentialsReportHandler.getSelectQuery(usersTableName, reportData);
            count = DBUtil.getCount(selectQuery);
            logger.log(Level.INFO, "Total enrolled Credentials :: " + count + " ::For Domain :: "+ domainName);
            
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, "FIDOCredentialsReportHandler :: getCredentialsCount : Exception - ", e);
        }
        return count;
    }
    
    /**
     * Maps a filter column to its table, ignoring case: NAME goes to AaaLogin and every other name
     * to the credential table.
     */
    public static String getFilterTable(String column) {
        String filterTable = "SSPFIDOUserEnrollmentVsCredential";
        if(column.equalsIgnoreCase("NAME")){
        	filterTable = "AaaLogin";
        }
        return filterTable;
    }

	/**
	 * Builds one descriptor per COLUMNS entry by index. Index 3, for example, gives ATTRIB_ID
	 * 1704, column IS_BACKUP_ELIGIBLE, COLUMN_TYPE 10, SHOW_SEARCH false, IS_FILTER_COLUMN true,
	 * IS_SORTABLE false and IS_VISIBLE true. getCredentials uses the list to resolve search and
	 * sort and returns it as COLUMN_LIST.
	 */
	public static JSONArray getServerColumnList() {
		JSONArray columnList = new JSONArray();
		for (int i = 0; i < COLUMNS.length; i++) {
			JSONObject columnObj = new JSONObject();
			columnObj.put("ATTRIB_ID", COLUMNS_ID[i]);
			columnObj.put("ATTRIB_DISP_NAME", COLUMNS_DISPLAY[i]);
			columnObj.put("ATTRIB_COLUMN_NAME", COLUMNS[i]);
			columnObj.put("COLUMN_TYPE", FILTER_COLUMNS_TYPES[i]);
			columnObj.put("SHOW_SEARCH", Arrays.asList(SEARCH_COLUMNS).contains(COLUMNS[i]));
			columnObj.put("IS_FILTER_COLUMN", Arrays.asList(FILTER_COLUMNS).contains(COLUMNS[i]));
			columnObj.put("IS_SORTABLE", SORT_COLUMNS[i]);
			columnObj.put("IS_VISIBLE", VISIBLE_COLUMNS[i]);
			columnList.put(columnObj);
		}
		return columnList;
	}

    /**
     * Counts rows by NAME, ignoring case, depending on the domain and the logged-in user. On the
     * ADSSP domain the default admin counts rows named after itself, and any other user counts
     * rows named after the default admin or after itself. On other domains a non-ADSSP user counts
     * rows named after itself, and an ADSSP user counts nothing. For example, user tech1 on the
     * ADSSP domain with rows for the default admin, tech1 and tech2 gets 2.
     */
    public static int getTechnicianCount(ArrayList credentials, String technicianName, String domainName) {
		int totalCount = 0;
		String defaultTechnicianName = TechnicianUtil.getDefaultAdminName();
		String loginName = AuthUtil.getUserCredential().getLoginName();
		for (int i = 0; i < credentials.size(); i++) {
			JSONObject usersDetails = (JSONObject) credentials.get(i);
			if (CommonUtil.isADSSPDomain(domainName) && loginName.equalsIgnoreCase(defaultTechnicianName) && usersDetails.optString("NAME").equalsIgnoreCase(defaultTechnicianName)) {
				totalCount++;
			} else if ((CommonUtil.isADSSPDomain(domainName) && !AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase(defaultTechnicianName)) && (usersDetails.optString("NAME").equalsIgnoreCase(defaultTechnicianName) || (AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase(usersDetails.optString("NAME"))))) {
				totalCount++;
			} else if ((!CommonUtil.isADSSPDomain(domainName)) && (!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()))){
				if(AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase(usersDetails.optString("NAME"))){
					totalCount++;
				}
			}
        }
		return totalCount;
	}

}
