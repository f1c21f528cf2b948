/*
 * Keeps per-domain records of restricted users: a row in StaleAccountUsers, keyed by OBJECT_GUID
 * and joined to ADSMUserGeneralDetails, marks a user as restricted and stores a numeric reason
 * code. Restriction and unrestriction run in batches and are audited through LogForwarderAPI.
 * Restricting also removes the user's AaaLogin record and the rows that depend on it. Read paths
 * build paged, sorted and searched queries over that join, with matching count and GUID-only
 * variants, plus queries for AaaLogin names that no longer have a user row. Per-domain
 * unrestriction options are stored as a bit mask in SSPStaleAccountUnrestriction, and computer
 * selections are kept in the HTTP session under SELECTED_COMPUTERS and REJECTED_COMPUTERS. Most
 * methods catch and log every exception and return an empty or default result, so callers see
 * failures only as missing data.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mailalias.GSConfigHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the class holds no per-call state, so the public static maps and
 * arrays are shared by all callers and threads.
 */
public class RestrictUsersHandler {

    private static Logger logger = Logger.getLogger(RestrictUsersHandler.class.getName());

    /**
     * The four option values are distinct powers of two, so they combine with bitwise OR in
     * UNRESTRICTION_FLAGS; for example 1 | 8 = 9 means "account enabled" plus "logged in within N
     * days".
     */
    public static final long ACCOUNT_ENABLED = 1;
    public static final long SMARTCARD_DISABLED = 2;
    public static final long EXPIRATION_CHANGES = 4;
    public static final long LOGGED_IN_CHANGES = 8;
    public static final Integer RESTRICTED_USER_REP_ID = 306;
    /**
     * Table names used as plain strings in every query built below.
     */
    public static final String STALE_ACCOUNT_USERS = "StaleAccountUsers";
    public static final String SSP_STALE_ACCOUNT_UNRESTRICTION = "SSPStaleAccountUnrestriction";
    public static final String ADSM_USER_GENERAL_DETAILS = "ADSMUserGeneralDetails";
    /**
     * This column name and ATTRIB_ID 1 name the same column, DISPLAY_NAME, in getColumnList, so
     * sorting by ID 1 and the fallback sort agree.
     */
    public static final String RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME = "DISPLAY_NAME";
    public static final int RESTRICTED_USERS_DEFAULT_SORT_COLUMN_ID = 1;

    /**
     * getUsers declares a local list with the same name, so that method reads its column names
     * from the selectedTables argument and not from this array.
     */
    public static String[] attrList = { "DISPLAY_NAME", "SAM_ACCOUNT_NAME", "EMAIL_ADDRESS", "OU_NAME", "REASON_FOR_RESTRICTION", "OBJECT_GUID", "STALE_ACCOUNT_ID" };

    //reasons for restriction
    public static HashMap<String, String> accountType = new HashMap<String, String>(){
        {
            // Keys are reason codes as decimal strings, matched against String.valueOf of the
            // stored REASON_FOR_RESTRICTION integer, and values are resource-bundle keys resolved
            // when a row is shown or audited; codes 305 and 306 have no entry.
            put("301", "adssp.admin.general.restrict_users.account_type.inactive_user");
            put("302", "adssp.admin.general.restrict_users.account_type.disabled_user");
            put("303", "adssp.admin.general.restrict_users.account_type.account_expired");
            put("304", "adssp.admin.general.restrict_users.account_type.deleted_user");
            put("307", "adssp.admin.general.restrict_users.account_type.service_account");
            put("308", "adssp.admin.general.restrict_users.account_type.all_user");
            put("309", "adssp.admin.general.restrict_users.account_type.smartcard_user");
        }
    };

    /**
     * The columns a quick search may target; it is the display list without the two identifier
     * columns.
     */
    public static String[] quickSearchList = { "DISPLAY_NAME", "SAM_ACCOUNT_NAME", "EMAIL_ADDRESS", "OU_NAME", "REASON_FOR_RESTRICTION" };

    /*
     * saves the unrestriction settings of a domain
     */
    public static void setUnrestrictDetails(String domainName, Long flag, Long noOfDays) throws Exception
    {
        try
        {
            // All rows for the domain are deleted before the new row is inserted, so repeated
            // saves replace the setting and do not pile up rows for one domain.
            Criteria crit = new Criteria(Column.getColumn(SSP_STALE_ACCOUNT_UNRESTRICTION,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(crit);
            DataObject dO = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(SSP_STALE_ACCOUNT_UNRESTRICTION);
            r.set("DOMAIN_NAME", domainName);
            r.set("UNRESTRICTION_FLAGS", flag);
            // The day count is stored only when the LOGGED_IN_CHANGES bit is set: flag 9 stores
            // noOfDays, flag 5 leaves the column null, and getUnrestrictDetails then reports the
            // default of 7.
            if ((flag & LOGGED_IN_CHANGES) == LOGGED_IN_CHANGES)
                r.set("USER_ACTIVE_LOGON_DAYS", noOfDays);

            dO.addRow(r);
            CommonUtil.getPersistence().add(dO);
        } catch (Exception e)
        {
            // Every failure, whether in the delete or the insert, is logged and replaced by an
            // exception whose only content is the message SET_UNRESTRICTION_EXCEPTION; the
            // original cause is not attached.
            logger.log(Level.INFO, "Exception occured while setting Unrestriction settings", e);
            throw new Exception("SET_UNRESTRICTION_EXCEPTION");
        }
    }

    /**
     * Reads the domain's settings row and expands the bit mask into one boolean per option; a
     * domain with no row gets flags 0 and days 7, so every boolean is false and NO_OF_DAYS is "7".
     */
    public static JSONObject getUnrestrictDetails(String domName) throws Exception
    {
        JSONObject unrestrictionSettings = new JSONObject();
        try
        {
            Criteria crit = new Criteria(Column.getColumn(SSP_STALE_ACCOUNT_UNRESTRICTION,"DOMAIN_NAME"), domName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(SSP_STALE_ACCOUNT_UNRESTRICTION, crit);
            Long flags = 0L;
            Long noOfDays = 7L;
            if (!dO.isEmpty())
            {
                // getRow returns the first matching row; setUnrestrictDetails keeps one row per
                // domain by deleting before it inserts.
                Row row = dO.getRow(SSP_STALE_ACCOUNT_UNRESTRICTION);
                flags = (Long) row.get("UNRESTRICTION_FLAGS");
                // A null day count, which happens whenever the logged-in bit was not set at save
                // time, falls back to 7.
                noOfDays = ((Long) row.get("USER_ACTIVE_LOGON_DAYS") != null) ? (Long) row.get("USER_ACTIVE_LOGON_DAYS") : 7L;

            }
            // Any nonzero mask counts as enabled; for example flags 12 (4 + 8) gives
            // ACCOUNT_EXPIRY_CHANGED and USER_LOGGED_IN true and the other two false.
            unrestrictionSettings.put("UNRESTRICTION_ENABLED", flags != 0L);
            unrestrictionSettings.put("ACCOUNT_ENABLED", (flags & ACCOUNT_ENABLED) != 0L);
            unrestrictionSettings.put("SMART_CARD_USERS", (flags & SMARTCARD_DISABLED) != 0L);
            unrestrictionSettings.put("ACCOUNT_EXPIRY_CHANGED", (flags & EXPIRATION_CHANGES) != 0L);
            unrestrictionSettings.put("USER_LOGGED_IN", (flags & LOGGED_IN_CHANGES) != 0L);
            // The day count is returned as a string, not a number.
            unrestrictionSettings.put("NO_OF_DAYS", String.valueOf(noOfDays));

        } catch (Exception e)
        {
            // On failure the object is returned as far as it was filled, which can be empty.
            logger.log(Level.INFO, "Exception occured while getting Unrestriction settings", e);
        }
        return unrestrictionSettings;
    }

    /**
     * Convenience overload that selects the default seven display columns, five from the user
     * table and two from the stale table, and delegates to the four-argument getUsers.
     */
    public static JSONArray getUsers(Boolean export, HttpServletRequest request, JSONObject requestObj)
    {
        JSONArray resultList = new JSONArray();
        try
        {
            JSONObject selectedTables = new JSONObject();
            // org.json's lenient parser reads the unquoted names inside the brackets as string
            // elements.
            selectedTables.put("ADSMUserGeneralDetails", new JSONArray("[SAM_ACCOUNT_NAME,DISPLAY_NAME,EMAIL_ADDRESS,OU_NAME,OBJECT_GUID]"));
            selectedTables.put("StaleAccountUsers", new JSONArray("[STALE_ACCOUNT_ID,REASON_FOR_RESTRICTION]"));
            resultList = getUsers(export, request, requestObj, selectedTables);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getUsers method", e);
        }
        return resultList;
    }
    /*
     * list of restricted users with the selected columns
     */
    public static JSONArray getUsers(Boolean export, HttpServletRequest request, JSONObject requestObj, JSONObject selectedTables)
    {
        // The bundle translates reason codes into display text for the REASON_FOR_RESTRICTION
        // column.
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray resultList = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {

            // REPORT_TYPE only matters for exports, where it is passed to the formula-escaping
            // step for each row.
            String exportType = requestObj.optString("REPORT_TYPE", "-");
            String usersTable = ADSM_USER_GENERAL_DETAILS;
            String staleAccountTable = STALE_ACCOUNT_USERS;
            // DOMAIN_NAME is required: get throws JSONException when the key is absent, and the
            // catch below then returns an empty list.
            String domainName = (String) requestObj.get("DOMAIN_NAME");
            // Paging defaults are FROM_INDEX 0 and RANGE 25, and a FROM_INDEX of -1 turns paging
            // off further down.
            int fromIndex = requestObj.optInt("FROM_INDEX", 0);
            int range = requestObj.optInt("RANGE", 25);
            // A non-empty SORT_COLUMN_ATTRIB_ID is mapped through getSortColumnName; "3" gives
            // EMAIL_ADDRESS and an unknown ID such as "9" gives DISPLAY_NAME. A non-numeric value
            // throws NumberFormatException, and the method then returns an empty list.
            String sortColumn = requestObj.has("SORT_COLUMN_ATTRIB_ID") && !requestObj.optString("SORT_COLUMN_ATTRIB_ID", null).equals("") ? getSortColumnName(Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null))) : RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME;
            Boolean sortAscending = requestObj.optBoolean("IS_ASCENDING", true);
            SelectQuery sq = new SelectQueryImpl(new Table(usersTable));
            Criteria criteria = new Criteria(new Column(usersTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            // The inner join on OBJECT_GUID keeps only users that have a StaleAccountUsers row,
            // which means only restricted users are listed.
            Join join = new Join(new Table(usersTable), new Table(STALE_ACCOUNT_USERS), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
            // Search filters are applied unless ACTION is UNRESTRICT_USERS. getUsersCount uses the
            // same test, so the page and its count describe the same set.
            if (requestObj.has("SEARCH_CRITERIA") && !"UNRESTRICT_USERS".equals(requestObj.optString("ACTION")))
            {
                criteria = criteria.and(getColumnSearchCriteria(requestObj, usersTable));
            }

            // OU Criteria
            ArrayList ouList = new ArrayList();
            if (ouList != null && !ouList.isEmpty())
            {
                Criteria c = getQueryCriteria(ouList, usersTable);
                criteria = criteria.and(c);
            }

            // Column names are collected in selection order and then read back from each result
            // row by bare name, without a table prefix.
            ArrayList<String> attrList = new ArrayList<String>();
            // JSONObject.getNames returns null for an object with no keys, so an empty
            // selectedTables fails in the loop and the method returns an empty list.
            String[] tableNames = JSONObject.getNames(selectedTables);
            for (String tableName : tableNames)
            {
                JSONArray columns = selectedTables.getJSONArray(tableName);
                for (int i = 0; i < columns.length(); i++)
                {
                    attrList.add(columns.getString(i));
                    sq.addSelectColumn(new Column(tableName, columns.getString(i)));
                }
            }

            sq.setCriteria(criteria);
            sq.addJoin(join);
            // Exports and requests with FROM_INDEX -1 get every matching row, and all other
            // requests get one page of RANGE rows.
            if (fromIndex != -1 && !export)
                sq.setRange(new Range(fromIndex, range));
            // The sort column is always qualified with the user table. getColumnList marks
            // REASON_FOR_RESTRICTION, which lives in the stale table, as not sortable.
            sq.addSortColumn(new SortColumn(Column.getColumn(usersTable, sortColumn), sortAscending));

            RelationalAPI rapi = RelationalAPI.getInstance();

            logger.log(Level.INFO, "SELECT QUERY ::::::" + rapi.getSelectSQL(sq));
            connection = rapi.getConnection();
            dataSet = rapi.executeQuery(sq, connection);

            while (dataSet.next())
            {
                JSONObject resultTable = new JSONObject();
                for (int j = 0; j < attrList.size(); j++)
                {

                    // Null column values are shown as "-" so that every key is present in each
                    // result object.
                    if (dataSet.getValue(attrList.get(j)) == null)
                    {
                        resultTable.put(attrList.get(j), "-");
                    } else
                    {
                        String value = dataSet.getValue(attrList.get(j)).toString();

                        // Reason codes are replaced by localized text: a stored 302 becomes "302",
                        // then the disabled_user bundle key, then that key's translated string. A
                        // code with no map entry, such as 305, is shown as "-".
                        if (attrList.get(j).equals("REASON_FOR_RESTRICTION"))
                        {
                            if (accountType.containsKey(value))
                                value = rb.getString(accountType.get(value));
                            else
                                value = "-";
                        }
                        resultTable.put(attrList.get(j), value);
                    }
                }
                // Only exported rows pass through formula escaping, which is applied per row
                // according to exportType.
                if (export)
                    com.calvodex.adssp.server.util.CommonUtil.escapeFormulaInjectionInJson(resultTable, exportType); // No I18N
                resultList.put(resultTable);
            }

        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getUsers method", e);
        } finally
        {
            // The connection and data set are closed on every path, including after an exception,
            // because the DataSet reads through the open connection until this point.
            DBUtil.closeQuietly(connection, dataSet);
        }

        return resultList;
    }

    /**
     * Counts the rows that getUsers would list without paging: restricted users of the domain,
     * joined the same way and filtered by the same search rule. It returns 0 on any failure.
     */
    public static int getUsersCount(HttpServletRequest request, JSONObject requestObj)
    {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            // Unlike getUsers, a missing DOMAIN_NAME does not throw here; it becomes a null
            // comparison value.
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            String usersTable = ADSM_USER_GENERAL_DETAILS;
            String baseTable = STALE_ACCOUNT_USERS;

            ArrayList ouList = new ArrayList();
            Criteria crit = new Criteria(new Column(usersTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            logger.log(Level.INFO, "Ou list is empty ::: " + ouList.isEmpty());

            if (!ouList.isEmpty())
            {
                crit = getQueryCriteria(ouList, usersTable);
            }
            SelectQueryImpl sq = new SelectQueryImpl(new Table(usersTable));
            Join join = new Join(new Table(usersTable), new Table(baseTable), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
            sq.addJoin(join);
            // getColumnSearchCriteria can return null, so the new condition is combined with the
            // existing one only when one exists.
            if (requestObj.has("SEARCH_CRITERIA") && !"UNRESTRICT_USERS".equals(requestObj.optString("ACTION")))
            {
                Criteria c = getColumnSearchCriteria(requestObj, usersTable);
                if (crit != null)
                    crit = crit.and(c);
                else
                    crit = c;
            }

            sq.setCriteria(crit);

            // COUNT over the stale table's OBJECT_GUID; because of the inner join this equals the
            // number of restricted users that match.
            Column col = (new Column(baseTable, "OBJECT_GUID")).count();
            sq.addSelectColumn(col);
            RelationalAPI relAPI = RelationalAPI.getInstance();

            logger.log(Level.INFO, "SELECT COUNT QUERY ::::::" + relAPI.getSelectSQL(sq));

            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next())
            {
                // The aggregate query yields one row, and its single column is read by position
                // and cast to Integer.
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getUsersCount method", e);
        } finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        logger.log(Level.INFO, "COUNT :::: " + count);
        return count;
    }

    /**
     * Parses SEARCH_CRITERIA such as "DISPLAY_NAME=jo||REASON_FOR_RESTRICTION=302" into ANDed
     * conditions: DISPLAY_NAME contains "jo" in the user table, and the stale table's
     * REASON_FOR_RESTRICTION equals 302. It returns null when there is no search string.
     */
    public static Criteria getColumnSearchCriteria(JSONObject requestObj, String usersTable)
    {
        Criteria crit = null;
        try
        {
            String searchString = requestObj.optString("SEARCH_CRITERIA", null);

            if (searchString != null)
            {

                String searchKey = null;

                // StringTokenizer treats every '|' character as a delimiter and skips empty
                // tokens, so "A=x|B=y" splits the same way as "A=x||B=y".
                StringTokenizer st = new StringTokenizer(searchString, "||");
                while (st.hasMoreTokens())
                {
                    String columnSearchStr = st.nextToken();
                    // split("=") cuts a value at any further '='. A token with no '=' throws when
                    // keys[1] is read, and the catch then returns the conditions built up to that
                    // point.
                    String[] keys = columnSearchStr.split("=");
                    if ("REASON_FOR_RESTRICTION".equalsIgnoreCase(keys[0]))
                    {
                        // Reason filters are exact integer matches against the stale table, so the
                        // value must be a numeric code such as 303. A non-number throws
                        // NumberFormatException and ends parsing the same way.
                        int reportId = Integer.parseInt(keys[1]);
                        if (crit == null)
                        {
                            crit = new Criteria(Column.getColumn(STALE_ACCOUNT_USERS, keys[0]), reportId, QueryConstants.EQUAL);
                        } else
                        {
                            crit = crit.and(new Criteria(Column.getColumn(STALE_ACCOUNT_USERS, keys[0]), reportId, QueryConstants.EQUAL));
                        }
                    } else
                    {
                        if (crit == null)
                        {
                            // Every other column is matched with CONTAINS against the user table,
                            // after the value passes through QueryUtil.mickeyCriteriaEscape.
                            crit = new Criteria(Column.getColumn(usersTable, keys[0]), QueryUtil.mickeyCriteriaEscape(keys[1]), QueryConstants.CONTAINS, false);

                        } else
                        {
                            crit = crit.and(new Criteria(Column.getColumn(usersTable, keys[0]), QueryUtil.mickeyCriteriaEscape(keys[1]), QueryConstants.CONTAINS, false));
                        }
                    }
                }
                logger.log(Level.INFO, "SEARCH STRING ::::::" + searchString);
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getColumnSearchCriteria method", e);
        }
        return crit;
    }

    /*
     * unrestricts the given users in batches
     */
    public static void unRestrictUsers(ArrayList list, String domainName)
    {
        try
        {
            // GUIDs are processed 500 at a time; for 1200 GUIDs the batches are [0,500),
            // [500,1000) and [1000,1200).
            int batchSize = 500;
            for (int from = 0; from < list.size(); from += batchSize)
                {
                    int length = Math.min((from + batchSize), (list.size()));
                    // The sublist is copied so that each batch has its own list for the IN
                    // condition and for auditing.
                    ArrayList userGUIDS = new ArrayList(list.subList(from, length));
                    try
                    {
                        // delete from StaleAccountUsers table
                        Criteria criteria = new Criteria(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "OBJECT_GUID"), userGUIDS.toArray(), QueryConstants.IN, false);
                        // Limiting the derived table to this domain's users means only stale rows
                        // for GUIDs found in the domain's user records are deleted.
                        criteria = criteria.and(new Criteria(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));

                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSM_USER_GENERAL_DETAILS));
                        selectQuery.addSelectColumn(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "OBJECT_GUID"));
                        selectQuery.setCriteria(criteria);
                        DerivedTable restrictedUsers = new DerivedTable("RestrictedUsers", selectQuery);
                        // query to delete the users
                        DeleteQuery deleteQuery = new DeleteQueryImpl(STALE_ACCOUNT_USERS);
                        // The delete joins StaleAccountUsers to the derived set of GUIDs, so it
                        // removes restriction rows only and leaves the user records in place.
                        deleteQuery.addJoin(new Join(Table.getTable(STALE_ACCOUNT_USERS), restrictedUsers, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));
                        CommonUtil.getPersistence().delete(deleteQuery);
                        // Each batch is audited after its delete succeeds. The reason value -1
                        // tells auditRestrictedUser to add no reason field.
                        auditRestrictedUser(userGUIDS, domainName, "adssp.layout.admin.license_man_unrestrict_users", -1);
                        logger.log(Level.INFO, "Successfully unrestrict the users (batch operation) :: Users Count -" + userGUIDS.size() + " Domain -" + domainName);
                    } catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception in unRestrictUsers method", e);
                    }
                }
            logger.log(Level.INFO, "Successfully unrestrict the users completely:: Users Count -" + list.size() + " Domain -" + domainName);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in unRestrictUsers method outer loop: ", e);
        }
    }

    /**
     * Finds AaaLogin names in the domain with no matching SAM_ACCOUNT_NAME in the domain's user
     * table. It optionally narrows them to the selected names and leaves out the rejected ones,
     * then deletes those AaaLogin rows and their SSPTFATrust rows.
     */
    public static void deleteUnOwnedLicenses(ArrayList selectedUsersList, ArrayList rejectedList, String domainName)
    {

        Connection connection = null;
        DataSet dataSet = null;

        try
        {
            String tableName = "AaaLogin";
            String colName = "NAME";
            // The user table is looked up per domain through DomainUtil and is not the fixed
            // ADSMUserGeneralDetails table.
            String usersTable = DomainUtil.getDomainUserTableName(domainName);
            String critCol = "SAM_ACCOUNT_NAME";
            ArrayList list = new ArrayList();
            // select * from tableName LEFT JOIN usersTable ON tableName.colName == usersTable.critCol WHERE usersTable.critCol = NULL;
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, colName));
            sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
            sq.addSelectColumn(Column.getColumn(usersTable, critCol));
            Join join = new Join(Table.getTable(tableName), Table.getTable(usersTable), new String[] { colName }, new String[] { critCol }, Join.LEFT_JOIN);

            // With the left join, a null SAM_ACCOUNT_NAME on the user side keeps only logins that
            // have no user row.
            Criteria crit = new Criteria(Column.getColumn(usersTable, critCol), null, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAINNAME"), domainName, QueryConstants.EQUAL));
            // A null or empty selection list adds no IN condition, so every unowned login in the
            // domain qualifies.
            if (selectedUsersList != null && selectedUsersList.size() > 0)
                crit = crit.and(new Criteria(Column.getColumn(tableName, colName), selectedUsersList.toArray(), QueryConstants.IN));
            // Rejected names are excluded with NOT_IN, and this applies whether or not a selection
            // list is given.
            if (rejectedList != null && rejectedList.size() > 0)
                crit = crit.and(new Criteria(Column.getColumn(tableName, colName), rejectedList.toArray(), QueryConstants.NOT_IN));
            sq.setCriteria(crit);
            sq.addJoin(join);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            logger.log(Level.INFO, "The SELECT QUERY ::: " + relAPI.getSelectSQL(sq));
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next())
            {
                list.add((String) dataSet.getValue(colName));
            }

            //deleting the unowned licenses
            Criteria delCrit = new Criteria(Column.getColumn(tableName, colName), list.toArray(), QueryConstants.IN);
            // The delete again matches both name and domain, so identical login names in other
            // domains are untouched.
            delCrit = delCrit.and(new Criteria(Column.getColumn(tableName, "DOMAINNAME"), domainName, QueryConstants.EQUAL));

            CommonUtil.getPersistence().delete(delCrit);

            //delete from SSPTFATrust
            delCrit = new Criteria(Column.getColumn("SSPTFATrust", "LOGIN_NAME"), list.toArray(), QueryConstants.IN);
            delCrit = delCrit.and(new Criteria(Column.getColumn("SSPTFATrust", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            DBUtil.getPersistence().delete(delCrit);

        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in deleteAllUnOwnedLicenses method", e);
        } finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
    }

    /**
     * Resolves the GUIDs to users through UserUtil, builds one bulk audit record holding the
     * action key and the current time, adds the localized reason when one is given, and forwards
     * the record. Failures are only logged, so callers cannot tell whether auditing happened.
     */
    public static void auditRestrictedUser(ArrayList selectedUsers, String domainName, String action, int reason)
    {
        try
        {
            ArrayList userList = UserUtil.getUsersArrayFromGUID(selectedUsers, domainName);
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONObject jsonLog = AuditAPI.getInstance().setBulkAuditProps(domainName, userList.toString(), action, System.currentTimeMillis());
            
            // -1 means no reason, which is what unRestrictUsers passes; restriction passes the
            // real code, for example 307, which is written as the service_account text.
            if(reason != -1)
            {
                jsonLog.put("REASON_FOR_RESTRICTION", rb.getString(accountType.get(String.valueOf(reason))));
            }
            LogForwarderAPI.getInstance().sendMessage(jsonLog);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in auditRestrictedUser method", e);
        }
    }

    /**
     * Lists AaaLogin names in the domain that have no row in the given user table, optionally
     * filtered by a name search, sorted by name and paged unless allRows is true.
     */
    public static JSONArray getDeletedUsers(String usersTable, JSONObject requestObj, boolean allRows)
    {
        JSONArray deletedUserslist = new JSONArray();
        try
        {
            // RANGE is required, and getInt throws when it is missing, which yields an empty list.
            int range = requestObj.getInt("RANGE");
            // FROM_INDEX defaults to 1 here, while getUsers defaults it to 0.
            Long fromIndex = requestObj.optLong("FROM_INDEX", 1);
            // IS_ASCENDING is read as a string and parsed with Boolean.parseBoolean, so a missing
            // value (null) or any text other than "true" in any case sorts descending.
            String ascending = requestObj.optString("IS_ASCENDING", null);
            String searchString = requestObj.optString("SEARCH_CRITERIA", null);
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));

            Join join = new Join(new Table("AaaLogin"), new Table(usersTable), new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.LEFT_JOIN);
            // The criteria carries the domain filter and the null-match test that turns the left
            // join into "logins without a user row", together with any name search.
            Criteria searchAndOucriteria = getSearchCriteria(searchString, usersTable, domainName);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(searchAndOucriteria);

            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));

            if (allRows == false)
                selectQuery.setRange(new Range(fromIndex.intValue(), range));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), Boolean.parseBoolean(ascending)));

            DataObject dO = CommonUtil.getPersistenceLite().get(selectQuery);
            RelationalAPI relAPI = RelationalAPI.getInstance();

            logger.log(Level.INFO, "The query String : " + relAPI.getSelectSQL(selectQuery));
            if (!dO.isEmpty())
            {
                // Only AaaLogin rows are read and only NAME is returned, even though LOGIN_ID and
                // OBJECT_GUID are also selected.
                Iterator it = dO.getRows("AaaLogin");
                while (it.hasNext())
                {
                    Row row = (Row) it.next();
                    String userName = (String) row.get("NAME");
                    JSONObject deletedUser = new JSONObject();
                    deletedUser.put("SAM_ACCOUNT_NAME", userName);
                    deletedUserslist.put(deletedUser);
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getDeletedUsers method", e);
        }
        return deletedUserslist;
    }

    /**
     * Counts the same set that getDeletedUsers pages through, using COUNT(*) over the same join
     * and criteria, and returns 0 on failure.
     */
    public static Integer getDeletedUsersCount(String usersTable, JSONObject requestObj) throws Exception
    {
        Integer count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
            Join join = new Join(new Table("AaaLogin"), new Table(usersTable), new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.LEFT_JOIN);
            // optString with no default gives "" for a missing SEARCH_CRITERIA, and
            // getSearchCriteria treats "" as no search.
            Criteria ouAndSearchCriteria = getSearchCriteria(requestObj.optString("SEARCH_CRITERIA"), usersTable, requestObj.optString("DOMAIN_NAME", null));
            selectQuery.addJoin(join);
            selectQuery.setCriteria(ouAndSearchCriteria);
            selectQuery.addSelectColumn((Column.getColumn(null, "*").count()));

            RelationalAPI relAPI = RelationalAPI.getInstance();

            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            while (dataSet.next())
            {
                count = (Integer) dataSet.getValue(1);
            }
            logger.log(Level.INFO, "The query String : " + relAPI.getSelectSQL(selectQuery));

        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getDeletedUsersCount method", e);
        } finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return count;
    }

    /**
     * Builds the base test for logins without a user row (the user table's SAM_ACCOUNT_NAME is
     * null and AaaLogin.DOMAINNAME equals the domain) and ANDs on one LIKE condition on
     * AaaLogin.NAME for each search term.
     */
    public static Criteria getSearchCriteria(String searchString, String usersTable, String domainName)
    {
        Criteria searchCrit = new Criteria(Column.getColumn(usersTable, "SAM_ACCOUNT_NAME"), null, QueryConstants.EQUAL, false);
        searchCrit = searchCrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        try
        {
            // A null searchString passes this test and makes the tokenizer throw; the exception is
            // logged, and the base criteria is returned without any search applied.
            if (!"".equals(searchString))
            {
                StringTokenizer st = new StringTokenizer(searchString, "||");
                while (st.hasMoreTokens())
                {
                    String param = st.nextToken();
                    // Only the value after '=' is used, and the column name before it is ignored.
                    // "NAME=ad||X=min" requires NAME to match both "*ad*" and "*min*".
                    String[] arr = param.split("=");
                    if (searchCrit != null)
                    {
                        searchCrit = searchCrit.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "*" + arr[1] + "*", QueryConstants.LIKE, false));
                    } else
                    {
                        searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), "*" + arr[1] + "*", QueryConstants.LIKE, false);
                    }
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getSearchCriteria method", e);
        }
        return searchCrit;
    }

    /**
     * Deletes the login data of the given users in the domain, in this order: MFA backup codes,
     * TFA trust rows, then the AaaLogin rows. All three deletes join to the same derived set of
     * LOGIN_ID and SAM_ACCOUNT_NAME. The input list is returned unchanged, whatever the outcome.
     */
    public static ArrayList deleteFromAaaLogin(ArrayList selectedUsers, String domainName)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "OBJECT_GUID"), selectedUsers.toArray(), QueryConstants.IN, false);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
            // AaaLogin.NAME is matched to SAM_ACCOUNT_NAME, and both the login and the user record
            // must belong to the domain.
            Join join = new Join(Table.getTable("AaaLogin"), Table.getTable(ADSM_USER_GENERAL_DETAILS), new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.INNER_JOIN);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "SAM_ACCOUNT_NAME"));
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            // The derived table is a subquery that joins AaaLogin. AaaLogin must therefore be
            // deleted last, because deleting it first would leave the subquery empty for the two
            // dependent deletes.
            DerivedTable restrictedUsers = new DerivedTable("RestrictedUsers", selectQuery);
            DeleteQuery deleteQuery = new DeleteQueryImpl("IDMFMFABackupCode");
            deleteQuery.addJoin(new Join(Table.getTable("IDMFMFABackupCode"), restrictedUsers, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            CommonUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("SSPTFATrust");
            deleteQuery.addJoin(new Join(Table.getTable("SSPTFATrust"), restrictedUsers, new String[] { "LOGIN_NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.INNER_JOIN));
            // Trust rows are joined by name rather than by ID, so they are also restricted to this
            // domain.
            deleteQuery.setCriteria(new Criteria(Column.getColumn("SSPTFATrust", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
            CommonUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("AaaLogin");
            deleteQuery.addJoin(new Join(Table.getTable("AaaLogin"), restrictedUsers, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            CommonUtil.getPersistence().delete(deleteQuery);
            logger.log(Level.INFO, "deleteFromAaaLogin :: Successfully delete the users :: Users Count -" + selectedUsers.size() + " Domain -" + domainName);
            // When the product runs integrated, technician details are resynced after the logins
            // are removed.
            if(CommonUtil.isProductIntegrated())
            {
                TechnicianHandler.syncTechnicianDetails();
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in deleteFromAaaLogin method", e);
        }
        return selectedUsers;
    }

    /**
     * Restricts users in batches of 200. For each batch it removes their logins and their GS user
     * rows, inserts a StaleAccountUsers row with the reason for every GUID found in the domain's
     * user records, and audits the batch.
     */
    public static void addUserToRestrict(ArrayList selectedUsers, String domainName, int reason)
    {
        try
        {
            final int batchSize = 200;
            for (int from = 0; from < selectedUsers.size(); from += batchSize)
            {
                int length = Math.min((from + batchSize), (selectedUsers.size()));
                ArrayList userGUIDS = new ArrayList(selectedUsers.subList(from, length));
                try
                {
                    // Login data is removed before the restriction rows are written. A failure in
                    // any step is caught per batch, so the remaining batches still run.
                    deleteFromAaaLogin(userGUIDS, domainName);
                    GSConfigHandler.deleteFromGSUsersTable(userGUIDS);
                    Criteria criteria = new Criteria(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "OBJECT_GUID"), userGUIDS.toArray(), QueryConstants.IN);
                    criteria = criteria.and(new Criteria(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                    // Only GUIDs present in the domain's user table get a row. With 200 GUIDs of
                    // which 3 are unknown, 197 rows are inserted, while the log line and the audit
                    // still use all 200.
                    List selectedUsersList = DBUtil.getColumnValues(ADSM_USER_GENERAL_DETAILS, "OBJECT_GUID", criteria);

                    DataObject dO = CommonUtil.getPersistence().constructDataObject();
                    Row r = null;
                    for (int i = 0; i < selectedUsersList.size(); i++)
                    {
                        r = new Row(STALE_ACCOUNT_USERS);
                        r.set("OBJECT_GUID", (String) selectedUsersList.get(i));
                        r.set("REASON_FOR_RESTRICTION", reason);
                        dO.addRow(r);
                    }
                    CommonUtil.getPersistence().add(dO);
                    logger.log(Level.INFO, "addUserToRestrict :: Successfully restrict the users :: Users Count -" + userGUIDS.size() + " Domain -" + domainName);
                    auditRestrictedUser(userGUIDS, domainName, "adssp.layout.admin.license_man_restrict_users", reason);

                } catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Exception in addUserToRestrict method", e);
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in addUserToRestrict method", e);
        }
    }

    /**
     * ORs one DN_STRING condition per entry of ouList, with all conditions using the same
     * comparator, and returns null for an empty list.
     */
    public static Criteria getQueryCriteria(ArrayList ouList, String usersTable)
    {
        Criteria crit = null;
        try
        {
            if (!ouList.isEmpty())
            {
                for (int i = 0; i < ouList.size(); i++)
                {
                    if (crit != null)
                    {
                        crit = crit.or(new Criteria(Column.getColumn(usersTable, "DN_STRING"), ouList.get(i), 11, false));
                    } else
                    {
                        crit = new Criteria(Column.getColumn(usersTable, "DN_STRING"), ouList.get(i), 11, false);
                    }
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getQueryCriteria method", e);
        }
        return crit;
    }

    /**
     * Returns the OBJECT_GUIDs stored for one report generation, joined to the user details,
     * optionally narrowed by a ready-made Criteria and with rejected GUIDs left out.
     */
    public static ArrayList getGeneratedUsers(Hashtable reportParams)
    {
        ArrayList guIdList = new ArrayList();
        try
        {
            // The parameters are cast to Long, ArrayList and Criteria. A value of the wrong type
            // throws ClassCastException, and the method then returns an empty list.
            Long generationId = ((Long) reportParams.get("REPORT_GENERATION_ID"));
            ArrayList rejectedUsers = (ArrayList) reportParams.get("REJECTED_USERS_LIST");
            Criteria searchCrit = (Criteria) reportParams.get("SEARCH_CRITERIA");

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMUserReportResult"));
            sq.addSelectColumn(new Column(null, "*"));
            Join join = new Join(Table.getTable("ADSMUserReportResult"), Table.getTable("ADSMUserGeneralDetails"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
            sq.addJoin(join);

            Criteria crit = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL, false);
            if (searchCrit != null)
                crit = crit.and(searchCrit);
            // A null rejected list adds no exclusion, so all generated users are returned.
            if (rejectedUsers != null)
                crit = crit.and(new Criteria(Column.getColumn("ADSMUserReportResult", "OBJECT_GUID"), rejectedUsers.toArray(), QueryConstants.NOT_IN));

            sq.setCriteria(crit);

            // Only the ADSMUserReportResult rows of the result are iterated, one GUID per row.
            DataObject dob = CommonUtil.getPersistenceLite().get(sq);
            if (!dob.isEmpty())
            {
                Iterator it = dob.getRows("ADSMUserReportResult");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    guIdList.add(r.get("OBJECT_GUID"));
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getGeneratedUsers method", e);
        }
        return guIdList;
    }


    /**
     * Builds the column descriptors for the restricted-user table: ATTRIB_ID links sorting
     * (getSortColumnName) and "SEARCH_<id>" search keys (setSearchCriteriaInColumnList) to column
     * names. ATTRIB_DISP_NAME holds bundle keys, not translated text. A new array is built on
     * every call, so callers can modify it without affecting others.
     */
    public static JSONArray getColumnList()
    {
        JSONArray columnList = new JSONArray();
        try
        {
            ResourceBundleMgr.getInstance().getBundle();
            columnList.put(new JSONObject("{ATTRIB_ID:1,ATTRIB_COLUMN_NAME:DISPLAY_NAME,ATTRIB_DISP_NAME:adssp.reports.common.text.display_name_txt,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
            columnList.put(new JSONObject("{ATTRIB_ID:2,ATTRIB_COLUMN_NAME:SAM_ACCOUNT_NAME,ATTRIB_DISP_NAME:adssp.reports.common.text.sam_name,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
            columnList.put(new JSONObject("{ATTRIB_ID:3,ATTRIB_COLUMN_NAME:EMAIL_ADDRESS,ATTRIB_DISP_NAME:adssp.xml.actiondetails.e_mail,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
            columnList.put(new JSONObject("{ATTRIB_ID:4,ATTRIB_COLUMN_NAME:OU_NAME,ATTRIB_DISP_NAME:adssp.xml.attributedetails.ouName,SHOW_SEARCH:true,IS_SORT_AVAIL:true}"));
            columnList.put(new JSONObject("{ATTRIB_ID:5,ATTRIB_COLUMN_NAME:REASON_FOR_RESTRICTION,ATTRIB_DISP_NAME:adssp.xml.attributedetails.reason,SHOW_SEARCH:true,IS_SORT_AVAIL:false}"));
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getColumnList method", e);
        }
        return columnList;
    }

    /**
     * Returns every row of the named table (the criteria is null), or null on failure. static
     * synchronized locks the class object, so concurrent calls to this method run one at a time.
     */
    public static synchronized DataObject getListOfColumns(String tableName)
    {

        DataObject dO = null;
        try
        {
            dO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getListOfColumns method", e);
        }
        return dO;
    }

    /**
     * Returns the OBJECT_GUID of every restricted user in the domain that matches the search,
     * without paging or sorting, as strings.
     */
    public static ArrayList getUsersGuidList(HttpServletRequest request, JSONObject requestObj)
    {
        ArrayList guidList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            String searchCriteria = requestObj.optString("SEARCH_CRITERIA", null);
            String usersTable = ADSM_USER_GENERAL_DETAILS; 
            Criteria crit = null;
            ArrayList ouList = new ArrayList();
            SelectQueryImpl sq = null;

                crit = new Criteria(new Column(usersTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                logger.log(Level.INFO, "OU list is Empty ::: " + ouList.isEmpty());
                if (!ouList.isEmpty())
                {
                    crit = crit.and(getQueryCriteria(ouList, usersTable));
                }
                sq = new SelectQueryImpl(new Table(usersTable));

                Join join = new Join(new Table(usersTable), new Table("StaleAccountUsers"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
                sq.addJoin(join);

                // Here the search is applied whenever SEARCH_CRITERIA is present; unlike getUsers
                // and getUsersCount, the ACTION value is not checked.
                if (searchCriteria != null)
                {
                    Criteria c = getColumnSearchCriteria(requestObj, usersTable);
                    crit = crit.and(c);
                }
                sq.setCriteria(crit);
                sq.addSelectColumn(Column.getColumn(STALE_ACCOUNT_USERS, "OBJECT_GUID"));

                RelationalAPI relAPI = RelationalAPI.getInstance();

                logger.log(Level.INFO, "SELECT QUERY ::::" + relAPI.getSelectSQL(sq));
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(sq, connection);

                while (dataSet.next())
                {
                    // GUIDs are turned into strings so they can be compared with the string GUIDs
                    // used in the session lists and IN conditions.
                    guidList.add(dataSet.getValue("OBJECT_GUID").toString());
                }

        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getUsersGuidList method", e);
        } finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return guidList;
    }

    /**
     * Fetches a computer page from OUUtil and marks each entry IS_SELECTED according to the
     * session's SELECTED_COMPUTERS list; with no list in the session, no IS_SELECTED keys are
     * added.
     */
    public static JSONObject getComputerList(HttpServletRequest request, JSONObject requestObj)
    {
        JSONObject resultObj = new JSONObject();
        try
        {
            resultObj = OUUtil.getComputerList(requestObj);
            // COMPUTER_LIST must be a JSONArray. Otherwise the cast throws, and the object is
            // returned as OUUtil produced it.
            JSONArray compList = (JSONArray) resultObj.get("COMPUTER_LIST");
            ArrayList selectedComputers = (ArrayList) request.getSession().getAttribute("SELECTED_COMPUTERS");
            if (selectedComputers != null)
            {
                for (int i = 0; i < compList.length(); i++)
                {
                    JSONObject computerDetails = (JSONObject) compList.get(i);
                    computerDetails.put("IS_SELECTED", selectedComputers.contains(computerDetails.optString("OBJECT_GUID", null)));
                    compList.put(i, computerDetails);
                }
            }
            resultObj.put("COMPUTER_LIST", compList);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getComputerList method", e);
        }
        return resultObj;
    }

    /**
     * Merges one request's selections into the session lists: each selected GUID joins
     * SELECTED_COMPUTERS and leaves REJECTED_COMPUTERS, and each rejected GUID not selected in the
     * same request does the reverse. With session selected [A], rejected [B] and request selected
     * "B,C", rejected "A,C", the result is selected [B,C] and rejected [A].
     */
    public static void checkAndSetSelectedComputers(HttpServletRequest request, JSONObject requestObj)
    {
        try
        {
            // Existing session lists are changed in place; missing ones start empty and are stored
            // at the end.
            ArrayList rejectedComputers = request.getSession().getAttribute("REJECTED_COMPUTERS") != null ? (ArrayList) request.getSession().getAttribute("REJECTED_COMPUTERS") : new ArrayList();
            ArrayList selectedComputers = request.getSession().getAttribute("SELECTED_COMPUTERS") != null ? (ArrayList) request.getSession().getAttribute("SELECTED_COMPUTERS") : new ArrayList();
            ArrayList currentlySelected = new ArrayList();
            String selectedCompGuids = requestObj.optString("SELECTED_COMPUTERS");
            if (selectedCompGuids != null && !"".equals(selectedCompGuids))
            {
                StringTokenizer token = new StringTokenizer(selectedCompGuids, ",");
                while (token.hasMoreElements())
                {
                    String objectGuid = (String) token.nextElement();
                    currentlySelected.add(objectGuid);
                    // Checking contains before adding keeps each GUID in each list once.
                    if (!selectedComputers.contains(objectGuid))
                        selectedComputers.add(objectGuid);
                    int index = rejectedComputers.indexOf(objectGuid);
                    if (index != -1)
                        rejectedComputers.remove(index);
                }
            }

            String rejectedCompGuids = requestObj.optString("REJECTED_COMPUTERS");
            if (!"".equals(rejectedCompGuids))
            {
                StringTokenizer token = new StringTokenizer(rejectedCompGuids, ",");
                while (token.hasMoreElements())
                {
                    String objectGuid = (String) token.nextElement();
                    // A GUID that this request both selects and rejects stays selected, because
                    // the selection is processed first and wins.
                    if (!currentlySelected.contains(objectGuid))
                    {
                        if (!rejectedComputers.contains(objectGuid))
                            rejectedComputers.add(objectGuid);
                        if (selectedComputers.contains(objectGuid))
                            selectedComputers.remove(objectGuid);

                    }
                }
            }

            // Writing both lists back makes newly created lists persist in the session for later
            // requests.
            request.getSession().setAttribute("REJECTED_COMPUTERS", rejectedComputers);
            request.getSession().setAttribute("SELECTED_COMPUTERS", selectedComputers);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in checkAndSetSelectedComputers method", e);
        }
    }

    /**
     * Adds this request's SELECTED_COMPUTERS GUIDs to the session selection, ignoring duplicates,
     * and returns the whole accumulated list. The rejected list is left untouched.
     */
    public static ArrayList getSelectedComputers(HttpServletRequest request, JSONObject requestObj)
    {
        ArrayList selectedComputers = request.getSession().getAttribute("SELECTED_COMPUTERS") != null ? (ArrayList) request.getSession().getAttribute("SELECTED_COMPUTERS") : new ArrayList();
        try
        {
            ArrayList currentlySelected = new ArrayList();
            String selectedComputer = requestObj.optString("SELECTED_COMPUTERS");
            // optString gives "" when the key is missing, so nothing is added in that case.
            if (!"".equals(selectedComputer))
            {
                StringTokenizer token = new StringTokenizer(selectedComputer, ",");
                while (token.hasMoreElements())
                {
                    String objectGuid = (String) token.nextElement();
                    currentlySelected.add(objectGuid);
                    if (!selectedComputers.contains(objectGuid))
                        selectedComputers.add(objectGuid);
                }
            }
            request.getSession().setAttribute("SELECTED_COMPUTERS", selectedComputers);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getSelectedComputers method", e);
        }
        return selectedComputers;
    }

    /**
     * For each scheduled domain, looks up its computer GUIDs and resolves them through OUUtil into
     * property objects. The per-domain result is also written into restrictScheduler under
     * SELECTED_COMPUTERS_PROPS.
     */
    public static JSONObject updateSelectedComputers(JSONObject restrictScheduler)
    {
        JSONObject selectedComputers = new JSONObject();
        try
        {
            JSONArray scheduledDomains = restrictScheduler.getJSONArray("SCHEDULED_DOMAINS");
            JSONObject domainVsComputers = restrictScheduler.getJSONObject("DOMAIN_VS_COMPUTERS");
            for (int i = 0; i < scheduledDomains.length(); i++)
            {
                String domainName = (String) scheduledDomains.get(i);
                JSONArray selectedCompProps = new JSONArray();
                ArrayList<String> tempList = new ArrayList<String>();
                // A domain with no entry maps to an empty array, so every scheduled domain appears
                // in the result.
                if (domainVsComputers.has(domainName))
                {
                    // The value is cast to a Java ArrayList, so the caller must have put a list
                    // object into DOMAIN_VS_COMPUTERS, not a JSONArray. Otherwise the cast throws,
                    // and the partial result is returned without SELECTED_COMPUTERS_PROPS being
                    // set.
                    tempList = (ArrayList) domainVsComputers.get(domainName);
                    String[] guidsList = new String[tempList.size()];
                    guidsList = tempList.toArray(guidsList);
                    selectedCompProps = OUUtil.getSelectedComputers(domainName, guidsList);
                }
                selectedComputers.put(domainName, selectedCompProps);
            }
            restrictScheduler.put("SELECTED_COMPUTERS_PROPS", selectedComputers);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in updateSelectedComputers method", e);
        }
        return selectedComputers;
    }

    /**
     * For each configured domain, turns the user's saved OU selections for the report (a GUID to
     * DN map from ReportHandler) into objects holding the name, path, GUID and DN. The objects are
     * grouped under the domain name.
     */
    public static JSONObject setSelectedOus(long loginId, int reportId, JSONArray configuredDomains)
    {
        JSONObject selectedOuDetails = new JSONObject();
        try
        {
            for (int i = 0; i < configuredDomains.length(); i++)
            {
                JSONObject domainProps = (JSONObject) configuredDomains.get(i);
                String domainName = domainProps.optString("DOMAIN_NAME", null);
                String defaultNamingContext = DomainHandler.getDefaultNamingContext(domainName);
                String domainDNSName = DomainHandler.getDomainDNSName(domainName);
                JSONArray selectedOus = new JSONArray();
                HashMap<String, String> selectedOuList = ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName);
                for (Map.Entry<String, String> ouEntrySet : selectedOuList.entrySet())
                {
                    JSONObject selectedOu = new JSONObject();
                    String ouDn = ouEntrySet.getValue();
                    // The domain root, meaning a DN equal to the default naming context ignoring
                    // case, is named by the domain's DNS name, and every other DN by
                    // StringUtil.getNameFromDN.
                    selectedOu.put("NAME", ouDn.equalsIgnoreCase(defaultNamingContext) ? domainDNSName : StringUtil.getNameFromDN(ouDn));
                    selectedOu.put("OU_PATH", OUUtil.getOUPath(domainName, domainDNSName, defaultNamingContext, ouDn));
                    selectedOu.put("OBJECT_GUID", ouEntrySet.getKey());
                    selectedOu.put("DISTINGUISHED_NAME", ouEntrySet.getValue());
                    selectedOus.put(selectedOu);
                }
                selectedOuDetails.put(domainName, selectedOus);
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in setSelectedOus method", e);
        }
        return selectedOuDetails;
    }

    /**
     * Returns the given member DNs minus those of restricted users. The input array is copied, so
     * it is never modified, and on failure the full copy is returned.
     */
    public static ArrayList removeRestrictedUsersByDN(String[] groupMembers, String domainName)
    {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList list = new ArrayList(Arrays.asList(groupMembers));
        try
        {
            RelationalAPI rapi = RelationalAPI.getInstance();
            connection = rapi.getConnection();
            ArrayList staleUsersList = new ArrayList();
            String usersTable = ADSM_USER_GENERAL_DETAILS;
            // The query has no domain condition; it reads the DN of every user that has a
            // StaleAccountUsers row.
            SelectQuery selectQuery = new SelectQueryImpl(new Table(usersTable));
            selectQuery.addSelectColumn(Column.getColumn(usersTable, "DISTINGUISHED_NAME"));
            Join join = new Join(new Table(usersTable), new Table(STALE_ACCOUNT_USERS), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            dataSet = rapi.executeQuery(selectQuery, connection);
            while (dataSet.next())
            {
                staleUsersList.add(dataSet.getString("DISTINGUISHED_NAME"));
            }
            // removeAll uses exact, case-sensitive string equality and removes every occurrence of
            // a matching DN.
            list.removeAll(staleUsersList);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in removeRestrictedUsersByDN method", e);
        } finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return list;
    }

    /**
     * Copies search values from a search string onto matching column descriptors as SEARCH_STRING,
     * for example "SEARCH_3=abc" or "EMAIL_ADDRESS=abc" on the column with ID 3. The columnList
     * passed in is modified in place.
     */
    public static void setSearchCriteriaInColumnList(String searchString, JSONArray columnList) throws JSONException
    {
        try
        {
            if (searchString != null && searchString.length() > 0)
            {
                // The string is split on the literal "||" through Pattern.quote, unlike
                // getColumnSearchCriteria, which splits on every single '|'.
                String[] splittedStr = searchString.split(Pattern.quote("||"));
                for (String param : splittedStr)
                {
                    // The limit of 2 keeps any '=' inside the value: "DISPLAY_NAME=a=b" gives the
                    // value "a=b". A term with no '=' throws when arr[1] is read, which stops the
                    // remaining terms.
                    String[] arr = param.split("=", 2);
                    for (int i = 0; i < columnList.length(); i++)
                    {
                        JSONObject column = (JSONObject) columnList.get(i);
                        // A term matches a column either by its column name or by "SEARCH_" plus
                        // its ATTRIB_ID, in both cases ignoring case.
                        if (column.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase(arr[0]) || ("SEARCH_" + column.optString("ATTRIB_ID")).equalsIgnoreCase(arr[0]))
                        {
                            column.put("SEARCH_STRING", arr[1]);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in setSearchCriteriaInColumnList method", e);
        }
    }

    /**
     * Scans the column list for the ATTRIB_ID and returns its column name: 4 gives OU_NAME, and an
     * unknown ID such as 0 gives DISPLAY_NAME. IS_SORT_AVAIL is not checked, so 5 returns
     * REASON_FOR_RESTRICTION.
     */
    public static String getSortColumnName(int sortColAttId)
    {
        try
        {
            JSONArray restrictedColList = RestrictUsersHandler.getColumnList();
            for (int i = 0; i < restrictedColList.length(); i++)
            {
                if (Integer.parseInt(restrictedColList.getJSONObject(i).optString("ATTRIB_ID", null)) == sortColAttId)
                    return restrictedColList.getJSONObject(i).optString("ATTRIB_COLUMN_NAME", null);
            }
            return RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME;
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getSortColumnName method", e);
        }
        return RESTRICTED_USERS_DEFAULT_SORT_COLUMN_NAME;
    }
}
