/*
 * Keeps configured domains, their controllers and their accounts in three tables through the
 * persistence layer, and hands them out as JSON or Properties. Name lookups go through
 * getDomainRow, and every JSON view is built by toJSON, which adds the controllers ordered by
 * PRIORITY_ID. A write goes through addDomainDetails or updateDomainDetails, then fillDomainRow,
 * which may create or update an account through getCredentialId before the domain row is saved.
 * saveControllers then replaces all controller rows of that domain. Public readers rethrow
 * unchecked exceptions unchanged and wrap checked ones in IllegalStateException.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured domains ({@link #tableName}: DOMAIN_ID, DOMAIN_NAME, DOMAIN_FLAT_NAME,
 * DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, CREDENTIAL_ID, IS_AUTHENTICATION_REQUIRED,
 * IS_SSL_ENABLED, IS_DEFAULT), their controllers in priority order ({@link #tableDCName}) and the
 * accounts used to reach them ({@link #credentialsTableName}). A domain is named by any of its
 * three names, ignoring case. Domain details come as Properties: DOMAIN_NAME,
 * DOMAIN_CONTROLLER_LIST (names, or Properties with DOMAIN_CONTROLLER_NAME and PRIORITY_ID),
 * IS_AUTHENTICATION_REQUIRED, USER_NAME, PASSWORD and the names found in the directory.
 */
public class ADSDomainHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSDomainHandler.class.getName());

    public static final String tableName = "ADSDomainConfiguration";
    public static final String tableDCName = "ADSDomainControllers";
    public static final String credentialsTableName = "ADSCredentials";

    /**
     * The name columns copied between details and rows by fillDomainRow and
     * getDomainCredentialValues, so both follow this list.
     */
    private static final String[] DOMAIN_COLUMNS = {"DOMAIN_NAME", "DOMAIN_FLAT_NAME", "DOMAIN_DNS_NAME", "DEFAULT_NAMING_CONTEXT"};

    protected ADSDomainHandler() {
    }

    private static Criteria getNameCriteria(String domainName) {
        return new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false))
                .or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false));
    }

    private static Row getDomainRow(String domainName) throws Exception {
        // A null name returns null without a query, so checkDomainExists(null) is false.
        if (domainName == null) {
            return null;
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get(tableName, getNameCriteria(domainName));
        // When a name matches more than one row, the first row returned is taken.
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
    }

    private static Row getDomainRow(Long domainId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
    }

    private static JSONObject toJSON(Row row) throws Exception {
        JSONObject details = new JSONObject();
        // An unknown domain gives an empty object, which callers probe with opt methods, as in
        // optLong("DOMAIN_ID", -1).
        if (row == null) {
            return details;
        }
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            // JSONObject drops a key put with Java null, so JSONObject.NULL keeps every column
            // present in the result.
            details.put((String) column, value == null ? JSONObject.NULL : value);
        }
        // Costs one controller query per domain, so listing all domains runs one such query for
        // each row.
        details.put("DOMAIN_CONTROLLER_LIST", new JSONArray(getDCList((Long) row.get("DOMAIN_ID"))));
        return details;
    }

    public static boolean checkDomainExists(String domainName) {
        try {
            return getDomainRow(domainName) != null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to look up domain " + domainName, e);
            return false;
        }
    }

    /** The domain's columns with its DOMAIN_CONTROLLER_LIST; empty when it is not configured. */
    public static JSONObject getDomainDetails(String domainName) {
        try {
            return toJSON(getDomainRow(domainName));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getDomainDetails failed", e);
        }
    }

    public static JSONObject getDomainDetails(Long domainId) {
        try {
            return toJSON(getDomainRow(domainId));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getDomainDetails failed", e);
        }
    }

    public static JSONObject getDomainDetailsFromID(Long domainId) {
        try {
            // getDomainDetails(Long) already wraps checked failures, so only unchecked exceptions
            // reach this catch and pass through.
            return getDomainDetails(domainId);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getDomainDetailsFromID failed", e);
        }
    }

    /** Every configured domain, by DOMAIN_ID. */
    public static JSONArray getDomainDetails() {
        try {
            JSONArray domains = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            // Ascending DOMAIN_ID order; getDefaultDomainName falls back to index 0 of this list.
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DOMAIN_ID"), true));
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            for (Iterator<?> rows = dataObject.getRows(tableName); rows.hasNext();) {
                domains.put(toJSON((Row) rows.next()));
            }
            return domains;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getDomainDetails failed", e);
        }
    }

    public static JSONArray getAllDomainDetails() {
        try {
            return getDomainDetails();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getAllDomainDetails failed", e);
        }
    }

    /** The domains a technician may choose from: every configured domain. */
    public static JSONArray getAllowedDomainsList() {
        try {
            return getDomainDetails();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getAllowedDomainsList failed", e);
        }
    }

    /** The names of the domains the login may work on. */
    public static ArrayList<String> getAllowedDomainList(Long loginId) {
        try {
            ArrayList<String> names = new ArrayList<String>();
            JSONArray domains = getDomainDetails();
            for (int i = 0; i < domains.length(); i++) {
                names.add(domains.getJSONObject(i).getString("DOMAIN_NAME"));
            }
            return names;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getAllowedDomainList failed", e);
        }
    }

    /** The default domain (IS_DEFAULT), else the first configured; null when none is configured. */
    public static String getDefaultDomainName() {
        try {
            JSONArray domains = getDomainDetails();
            for (int i = 0; i < domains.length(); i++) {
                // optBoolean accepts Boolean true or the text "true"; if several domains are
                // marked, the lowest DOMAIN_ID wins.
                if (domains.getJSONObject(i).optBoolean("IS_DEFAULT")) {
                    return domains.getJSONObject(i).getString("DOMAIN_NAME");
                }
            }
            // With none marked, the domain with the lowest DOMAIN_ID is used.
            return domains.length() == 0 ? null : domains.getJSONObject(0).getString("DOMAIN_NAME");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getDefaultDomainName failed", e);
        }
    }

    /** The domain's controllers by priority; empty when it is not configured. */
    public static List<String> getDCList(String domainName) {
        try {
            Row row = getDomainRow(domainName);
            // An unknown or null name gives a new empty list rather than an exception.
            return row == null ? new ArrayList<String>() : getDCList((Long) row.get("DOMAIN_ID"));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getDCList failed", e);
        }
    }

    private static List<String> getDCList(Long domainId) throws Exception {
        List<String> controllers = new ArrayList<String>();
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableDCName));
        query.addSelectColumn(Column.getColumn(tableDCName, "*"));
        query.setCriteria(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        // Ascending PRIORITY_ID, so priority 1 comes first and is the first host
        // DomainNativeImpl.getDomainDetails tries.
        query.addSortColumn(new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        for (Iterator<?> rows = dataObject.getRows(tableDCName); rows.hasNext();) {
            controllers.add((String) ((Row) rows.next()).get("DOMAIN_CONTROLLER_NAME"));
        }
        return controllers;
    }

    /** CREDENTIAL_ID, USER_NAME, PASSWORD and DOMAIN_NAME of the account; empty when unknown. */
    public static JSONObject getCredential(Long credentialId) {
        try {
            JSONObject credential = new JSONObject();
            DataObject dataObject = DBHandler.getPersistenceObject().get(credentialsTableName,
                    new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(credentialsTableName);
                credential.put("CREDENTIAL_ID", row.get("CREDENTIAL_ID"));
                credential.put("USER_NAME", row.get("USER_NAME"));
                credential.put("PASSWORD", row.get("PASSWORD"));
                credential.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
            }
            return credential;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getCredential failed", e);
        }
    }

    /**
     * The id of the account with this user name in the domain, made or given the new password as
     * needed.
     */
    public static Long getCredentialId(String userName, String password, String domainName) {
        try {
            // User name and domain are compared ignoring case, so "Admin" in "CORP" and "admin" in
            // "corp" share one account row.
            Criteria criteria = new Criteria(Column.getColumn(credentialsTableName, "USER_NAME"), userName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn(credentialsTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
            DataObject dataObject = DBHandler.getPersistenceObject().get(credentialsTableName, criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row(credentialsTableName);
                row.set("USER_NAME", userName);
                row.set("PASSWORD", password);
                row.set("DOMAIN_NAME", domainName);
                dataObject.addRow(row);
                // add returns the stored data, from which the CREDENTIAL_ID assigned to the new
                // row is read.
                dataObject = DBHandler.getPersistenceObject().add(dataObject);
                return (Long) dataObject.getFirstValue(credentialsTableName, "CREDENTIAL_ID");
            }
            Row row = dataObject.getFirstRow(credentialsTableName);
            // A null password keeps the stored one, and an equal one skips the write.
            if (password != null && !password.equals(row.get("PASSWORD"))) {
                row.set("PASSWORD", password);
                dataObject.updateRow(row);
                DBHandler.getPersistenceObject().update(dataObject);
            }
            return (Long) row.get("CREDENTIAL_ID");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getCredentialId failed", e);
        }
    }

    /**
     * The domain's details as Properties: its names, DOMAIN_CONTROLLER_LIST and, when it has an
     * account, IS_AUTHENTICATION_REQUIRED "true" with USER_NAME, USER_DISTINGUISHED_NAME and
     * PASSWORD. Empty when it is not configured.
     */
    public static Properties getDomainCredentialValues(String domainName) {
        try {
            Properties details = new Properties();
            Row row = getDomainRow(domainName);
            if (row == null) {
                return details;
            }
            for (String column : DOMAIN_COLUMNS) {
                if (row.get(column) != null) {
                    details.put(column, row.get(column));
                }
            }
            details.put("DOMAIN_ID", row.get("DOMAIN_ID"));
            details.put("DOMAIN_CONTROLLER_LIST", new ArrayList<String>(getDCList((Long) row.get("DOMAIN_ID"))));
            // Always written as the text "true" or "false", the form getDirContext parses with
            // Boolean.parseBoolean.
            details.put("IS_SSL_ENABLED", String.valueOf(Boolean.TRUE.equals(row.get("IS_SSL_ENABLED"))));
            // A domain flagged for authentication but without a CREDENTIAL_ID is reported as
            // anonymous.
            boolean authenticated = Boolean.TRUE.equals(row.get("IS_AUTHENTICATION_REQUIRED")) && row.get("CREDENTIAL_ID") != null;
            details.put("IS_AUTHENTICATION_REQUIRED", String.valueOf(authenticated));
            if (authenticated) {
                JSONObject credential = getCredential((Long) row.get("CREDENTIAL_ID"));
                String userName = credential.optString("USER_NAME", "");
                details.put("USER_NAME", userName);
                details.put("PASSWORD", credential.optString("PASSWORD", ""));
                String flatName = (String) (row.get("DOMAIN_FLAT_NAME") != null ? row.get("DOMAIN_FLAT_NAME") : row.get("DOMAIN_NAME"));
                details.put("USER_DISTINGUISHED_NAME", userName.contains("\\") || userName.contains("@") ? userName : flatName + "\\" + userName);
            }
            return details;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getDomainCredentialValues failed", e);
        }
    }

    /**
     * Takes a domain that the domain discovery found (its details as for addDomainDetails):
     * adds it, or updates it when it is configured already. A failure is logged.
     */
    public void addDetails(Properties domainDetails) {
        // Exceptions from addDomainDetails are logged and not passed on, so the caller carries on
        // after a failed add.
        try {
            addDomainDetails(domainDetails);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Discovered domain " + domainDetails.getProperty("DOMAIN_NAME") + " could not be added", e);
        }
    }

    /** Adds the domain; returns its id. A domain already configured is updated instead. */
    public static Long addDomainDetails(Properties domainDetails, boolean... flags) throws Exception {
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        // The name is matched against all three name columns, so a rediscovered domain updates its
        // row instead of adding a second one.
        if (checkDomainExists(domainName)) {
            updateDomainDetails(domainDetails, flags);
            return (Long) getDomainRow(domainName).get("DOMAIN_ID");
        }
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        Row row = new Row(tableName);
        fillDomainRow(row, domainDetails);
        // The first domain stored becomes the default: the list is read before this row is added,
        // so its length is 0 only then.
        row.set("IS_DEFAULT", getDomainDetails().length() == 0);
        dataObject.addRow(row);
        dataObject = DBHandler.getPersistenceObject().add(dataObject);
        Long domainId = (Long) dataObject.getFirstValue(tableName, "DOMAIN_ID");
        // Controllers are written after the add because their rows need the new DOMAIN_ID.
        saveControllers(domainId, domainDetails.get("DOMAIN_CONTROLLER_LIST"));
        LOGGER.info("Domain " + domainName + " added");
        return domainId;
    }

    /** Stores the new details and controllers of a configured domain; false when it is not configured. */
    public static boolean updateDomainDetails(Properties domainDetails, boolean... flags) throws Exception {
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        DataObject dataObject = DBHandler.getPersistenceObject().get(tableName, getNameCriteria(domainName));
        if (dataObject.isEmpty()) {
            return false;
        }
        Row row = dataObject.getFirstRow(tableName);
        fillDomainRow(row, domainDetails);
        dataObject.updateRow(row);
        DBHandler.getPersistenceObject().update(dataObject);
        Object controllers = domainDetails.get("DOMAIN_CONTROLLER_LIST");
        // Without a DOMAIN_CONTROLLER_LIST the stored controllers stay; with one, even an empty
        // one, they are replaced.
        if (controllers != null) {
            saveControllers((Long) row.get("DOMAIN_ID"), controllers);
        }
        return true;
    }

    private static void fillDomainRow(Row row, Properties domainDetails) throws Exception {
        for (String column : DOMAIN_COLUMNS) {
            // Only names present in the details are written, so an update lacking DOMAIN_FLAT_NAME
            // keeps the stored one.
            if (domainDetails.getProperty(column) != null) {
                row.set(column, domainDetails.getProperty(column));
            }
        }
        // A missing IS_SSL_ENABLED leaves the column as it was; any text other than "true" stores
        // false.
        if (domainDetails.getProperty("IS_SSL_ENABLED") != null) {
            row.set("IS_SSL_ENABLED", Boolean.parseBoolean(domainDetails.getProperty("IS_SSL_ENABLED")));
        }
        // Unlike SSL, a missing IS_AUTHENTICATION_REQUIRED counts as false and is written, and the
        // CREDENTIAL_ID is then cleared below.
        boolean authenticated = Boolean.parseBoolean(domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED", "false"));
        row.set("IS_AUTHENTICATION_REQUIRED", authenticated);
        String userName = domainDetails.getProperty("USER_NAME", "");
        if (authenticated && !userName.isEmpty()) {
            // The account is filed under the flat name when the details carry one, else
            // DOMAIN_NAME.
            String accountDomain = domainDetails.getProperty("DOMAIN_FLAT_NAME", domainDetails.getProperty("DOMAIN_NAME"));
            row.set("CREDENTIAL_ID", getCredentialId(userName, domainDetails.getProperty("PASSWORD", ""), accountDomain));
        } else if (!authenticated) {
            row.set("CREDENTIAL_ID", null);
        }
    }

    private static void saveControllers(Long domainId, Object controllers) throws Exception {
        // All of the domain's controller rows are deleted first, so the list replaces rather than
        // merges, and a value that is not a List leaves the domain with none.
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        if (!(controllers instanceof List)) {
            return;
        }
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        // Position counter starting at 1, used when an entry has no PRIORITY_ID. It advances for
        // every entry, so names [a, b] get 1 and 2, and a given PRIORITY_ID does not shift the
        // others.
        long priority = 1;
        for (Object controller : (List<?>) controllers) {
            Row row = new Row(tableDCName);
            row.set("DOMAIN_ID", domainId);
            if (controller instanceof Properties) {
                Properties props = (Properties) controller;
                row.set("DOMAIN_CONTROLLER_NAME", props.getProperty("DOMAIN_CONTROLLER_NAME"));
                Object given = props.get("PRIORITY_ID");
                row.set("PRIORITY_ID", given == null ? priority : Long.valueOf(given.toString()));
            } else {
                row.set("DOMAIN_CONTROLLER_NAME", String.valueOf(controller));
                row.set("PRIORITY_ID", priority);
            }
            priority++;
            dataObject.addRow(row);
        }
        // An empty list skips the add call.
        if (!dataObject.isEmpty()) {
            DBHandler.getPersistenceObject().add(dataObject);
        }
    }

    /** Removes the domain with its controllers; false when it is not configured. */
    public static boolean deleteDomain(String domainName) throws Exception {
        Row row = getDomainRow(domainName);
        if (row == null) {
            return false;
        }
        Long domainId = (Long) row.get("DOMAIN_ID");
        // Controller rows are removed before the domain row they refer to.
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        LOGGER.info("Domain " + domainName + " removed");
        return true;
    }
}
