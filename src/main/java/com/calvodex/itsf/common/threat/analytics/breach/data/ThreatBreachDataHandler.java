/*
 * Stores and reads breach-monitoring records in two database tables: one monitor row per client
 * and vendor, plus the monitored field values linked to it by MONITOR_ID. Writes load a DataObject
 * through getMonitoringDO, change its rows in memory, and then persist them in one add or update
 * call; the bulk update and delete helpers go straight to the database instead. After a monitor
 * row is added, updated or disabled, the vendor's server-configured flag is set to match. The read
 * methods turn the first matching monitor row, or every row, into JSON. A mail builder at the end
 * renders breach details as an escaped HTML table.
 */
package com.calvodex.itsf.common.threat.analytics.breach.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.ThreatIntegrationConfigHandler;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class holds no state beyond its logger, so the database tables
 * are the only state its methods share.
 */
public class ThreatBreachDataHandler {

    private static final Logger LOGGER = Logger.getLogger(ThreatBreachDataHandler.class.getName());

    //Add or Update
    public static void addOrUpdateMonitoringInfo(long vendorId, String clientId, JSONObject fields, JSONObject response, long status, boolean isEnabled, String licenseId) throws Exception {
        // The monitor row is looked up by client and vendor; an empty result means no row exists
        // yet, so a new one is inserted, and otherwise the loaded object, which already holds its
        // field rows, is changed in place.
        try {
            DataObject dataObject = getMonitoringDO(vendorId, clientId);
            if (!dataObject.isEmpty()) {
                updateMonitoringInfo(dataObject, vendorId, fields, response, status, isEnabled, licenseId);
            } else {
                addMonitoringInfo(vendorId, clientId, fields, response, status, isEnabled, licenseId);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred during add/update DB, exception:", ex);
            // Monitoring is reverted only when this call was enabling it. The revert request
            // carries just the client id.
            if (isEnabled) {
                LOGGER.log(Level.SEVERE, "Reverting breach monitoring");
                ThreatFactory.getThreatBreachConfigHandler().removeDarkWebMonitoring(new JSONObject().put("CLIENT_ID", clientId), licenseId);
            }
        }
    }

    /**
     * The monitor row and its field rows are built in one new DataObject and sent in a single add
     * call, so the field rows reach the database together with the row whose MONITOR_ID they
     * reference.
     */
    private static void addMonitoringInfo(long vendorId, String clientId, JSONObject fields, JSONObject response, long status, boolean isEnabled, String licenseId) throws DataAccessException {
        DataObject dataObject = new WritableDataObject();
        // The id is generated before any row exists, because the field rows built below need it
        // too.
        long monitorId = (Long) DBUtilHandler.generateUniqueId("ITSThreatBreachMonitoring", "MONITOR_ID");
        Row row = new Row("ITSThreatBreachMonitoring");
        row.set("CLIENT_ID", clientId);
        row.set("VENDOR_ID", vendorId);
        // VENDOR_UID is set only when the response has a "data" object. A data object without "id"
        // gives optString's empty default.
        if (response != null && response.has("data")) {
            row.set("VENDOR_UID", response.getJSONObject("data").optString("id"));
        }
        row.set("START_TIME", System.currentTimeMillis());
        row.set("IS_ENABLED", isEnabled);
        row.set("STATUS_CODE", status);
        // The cloud flag is taken from the license: a null licenseId stores IS_CLOUD_USER as true,
        // and any non-null license stores false.
        row.set("IS_CLOUD_USER", licenseId == null);
        row.set("LICENSE_ID", licenseId);
        row.set("MONITOR_ID", monitorId);
        dataObject.addRow(row);
        addMonitoringFields(dataObject, monitorId, fields);
        DBHandler.getPersistence().add(dataObject);
        // The vendor is marked configured only after the add call returns; if it throws, this line
        // is skipped.
        ThreatIntegrationConfigHandler.setServerConfigured(vendorId, true);
        LOGGER.log(Level.INFO, "Threat breach monitoring info added in DB");
    }

    /**
     * The DataObject must already contain the ITSThreatBreachMonitoring row, as getMonitoringDO
     * loads it, or getRow returns null. fields must not be null, because its key set is read
     * below.
     */
    public static void updateMonitoringInfo(DataObject dataObject, long vendorId, JSONObject fields, JSONObject response, long status, boolean isEnabled, String licenseId) throws DataAccessException {
        Row row = dataObject.getRow("ITSThreatBreachMonitoring");
        // The vendor id is copied only when the response has a data object that holds "id";
        // otherwise the stored VENDOR_UID stays as it was.
        JSONObject data = response != null ? response.optJSONObject("data") : null;
        if (data != null && data.has("id")) {
            row.set("VENDOR_UID", data.getString("id"));
        }
        // Start time is reset only on enable, so an update that leaves monitoring off keeps the
        // old start time. MODIFIED_TIME changes on every call.
        if (isEnabled) {
            row.set("START_TIME", System.currentTimeMillis());
        }
        row.set("IS_ENABLED", isEnabled);
        row.set("MODIFIED_TIME", System.currentTimeMillis());
        row.set("STATUS_CODE", status);
        row.set("LICENSE_ID", licenseId);
        long monitorId = (Long) row.get("MONITOR_ID");
        dataObject.updateRow(row);
        // An empty fields object leaves every field row as it is. Otherwise every field row is set
        // inactive, and then the given values are reactivated or added. For example, with stored
        // values a.com and b.com and fields {d1: b.com, d2: c.com}, a.com stays inactive, b.com
        // becomes active again, and a new row is added for c.com.
        if (!fields.keySet().isEmpty()) {
            disableMonitoringFields(dataObject);
            updateMonitoringFields(dataObject, monitorId, fields);
        }
        DBHandler.getPersistence().update(dataObject);
        // The configured flag follows isEnabled, so an update that disables monitoring also clears
        // it for the vendor.
        ThreatIntegrationConfigHandler.setServerConfigured(vendorId, isEnabled);
        LOGGER.log(Level.INFO, "Threat breach monitoring info updated in DB");
    }

    /**
     * Works only on the monitor row of the fixed vendor constant for this client. The field rows
     * are set inactive but not deleted.
     */
    public static void disableMonitoring(String clientId) throws DataAccessException {
        DataObject dataObject = getMonitoringDO(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), clientId);
        Row row = dataObject.getRow("ITSThreatBreachMonitoring");
        row.set("IS_ENABLED", false);
        row.set("END_TIME", System.currentTimeMillis());
        // The last alert time and the last file name are reset, so tracking of received alerts
        // starts afresh the next time monitoring runs.
        row.set("LAST_ALERT_RECEIVED_TIME", null);
        row.set("LAST_FILE_NAME", 0);
        dataObject.updateRow(row);
        disableMonitoringFields(dataObject);
        DBHandler.getPersistence().update(dataObject);
        ThreatIntegrationConfigHandler.setServerConfigured(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), false);
        LOGGER.log(Level.INFO, "Threat breach monitoring disabled in DB");
    }

    /**
     * Changes the given row only inside the DataObject. Nothing is written until the caller
     * persists the object, and unlike the other overload it touches neither field rows nor the
     * configured flag.
     */
    public static void disableMonitoring(DataObject dataObject, Row row) throws DataAccessException {
        row.set("IS_ENABLED", false);
        row.set("END_TIME", System.currentTimeMillis());
        dataObject.updateRow(row);
    }

    /**
     * One field row is added per key of fields, with the key stored as TYPE and its value as
     * VALUE. Rows are only added to the DataObject; the caller's add or update call writes them.
     * An empty fields object adds nothing.
     */
    public static void addMonitoringFields(DataObject dataObject, Long monitorId, JSONObject fields) throws DataAccessException {
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Row row = new Row("ITSThreatBreachMonitorFields");
            row.set("MONITOR_ID", monitorId);
            row.set("TYPE", key);
            row.set("VALUE", fields.get(key));
            dataObject.addRow(row);
        }
        LOGGER.log(Level.INFO, "Threat breach monitoring fields added in DB");
    }

    /**
     * Deletes the field rows held in this DataObject in memory only; the database changes when the
     * caller persists the object.
     */
    public static void removeMonitoringFields(DataObject dataObject) throws DataAccessException {
        dataObject.deleteRows("ITSThreatBreachMonitorFields", (Criteria) null);
        LOGGER.log(Level.INFO, "Threat breach monitoring fields removed from DB");
    }

    /**
     * Each field row loaded in the object is marked inactive in memory. updateMonitoringInfo runs
     * this before updateMonitoringFields, so only the values passed in again end up active.
     */
    public static void disableMonitoringFields(DataObject dataObject) throws DataAccessException {
        Iterator rows = dataObject.getRows("ITSThreatBreachMonitorFields");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("IS_ACTIVE", false);
            dataObject.updateRow(row);
        }
        LOGGER.log(Level.INFO, "Threat breach monitoring fields disabled in DB");
    }

    /**
     * Values must be strings, or the cast throws ClassCastException. Existing rows are matched by
     * VALUE alone among the rows already in the DataObject, so a value stored under a different
     * TYPE still counts as a match.
     */
    public static void updateMonitoringFields(DataObject dataObject, Long monitorId, JSONObject fields) throws DataAccessException {
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = (String) fields.get(key);
            Criteria criteria = new Criteria(new Column("ITSThreatBreachMonitorFields", "VALUE"), value, 0);
            Row row = dataObject.getRow("ITSThreatBreachMonitorFields", criteria);
            if (row != null) {
                row.set("IS_ACTIVE", true);
                dataObject.updateRow(row);
            } else {
                // only the field that has no row yet is added
                addMonitoringFields(dataObject, monitorId, new JSONObject().put(key, value));
            }
        }
        LOGGER.log(Level.INFO, "Threat breach monitoring fields updated in DB");
    }

    /**
     * Deletes the field rows of every listed monitor id directly in the database, with no
     * DataObject involved.
     */
    public static void removeMonitoringFields(List<Long> monitorIdList) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ITSThreatBreachMonitorFields");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ITSThreatBreachMonitorFields", "MONITOR_ID"), monitorIdList.toArray(new Long[0]), 8));
        DBHandler.getPersistence().delete(deleteQuery);
        LOGGER.log(Level.INFO, "Threat breach monitoring fields removed from DB");
    }

    //Getters
    public static DataObject getMonitoringDO(long vendorId, String clientId) throws DataAccessException {
        // MONITOR_ID, CLIENT_ID and VENDOR_ID are left out here because the general overload
        // always selects them.
        String[] columns = new String[]{"VENDOR_UID", "START_TIME", "END_TIME", "MODIFIED_TIME", "IS_ENABLED", "STATUS_CODE", "IS_CLOUD_USER", "LICENSE_ID", "LAST_FILE_NAME", "LAST_ALERT_RECEIVED_TIME"};
        // Field rows are joined in and no range is set, so the zero start index and limit are not
        // used.
        return getMonitoringDO(true, false, getCriteria(vendorId, clientId), 0, 0, columns);
    }

    /**
     * A null criteria selects every monitor row. startIdx and limit take effect only when
     * setRangeQuery is true. When includeFieldTable is true, the result also holds the linked
     * field rows, joined on MONITOR_ID.
     */
    public static DataObject getMonitoringDO(boolean includeFieldTable, boolean setRangeQuery, Criteria criteria, int startIdx, int limit, String... columns) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSThreatBreachMonitoring"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "MONITOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "VENDOR_ID"));
        selectQuery.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ITSThreatBreachMonitoring", columns));

        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        if (setRangeQuery) {
            selectQuery.setRange(new Range(startIdx, limit));
        }
        if (includeFieldTable) {
            String[] fieldCols = new String[]{"UNIQUE_ID", "MONITOR_ID", "TYPE", "VALUE"};
            selectQuery.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ITSThreatBreachMonitorFields", fieldCols));
            Join join = new Join("ITSThreatBreachMonitoring", "ITSThreatBreachMonitorFields", new String[]{"MONITOR_ID"}, new String[]{"MONITOR_ID"}, 1);
            selectQuery.addJoin(join);
        }
        return DBHandler.getPersistence().get(selectQuery);
    }

    /**
     * Writes one column straight to the database for the row matching the client and vendor,
     * without loading it first, so no DataObject needs to be persisted afterwards.
     */
    public static void updateColumn(long vendorId, String clientId, String columnName, Object value) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("ITSThreatBreachMonitoring");
        query.setUpdateColumn(columnName, value);
        query.setCriteria(getCriteria(vendorId, clientId));
        DBHandler.getPersistence().update(query);
    }

    /**
     * Only field rows of this monitor that are active are changed; inactive rows keep their old
     * value.
     */
    public static void updateMonitoringFieldsColumn(long monitorId, String columnName, Object value) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("ITSThreatBreachMonitorFields");
        query.setUpdateColumn(columnName, value);
        Criteria criteria = new Criteria(new Column("ITSThreatBreachMonitorFields", "IS_ACTIVE"), true, 0);
        criteria = criteria.and(new Criteria(new Column("ITSThreatBreachMonitorFields", "MONITOR_ID"), monitorId, 0));
        query.setCriteria(criteria);
        DBHandler.getPersistence().update(query);
    }

    /**
     * Returns an empty JSON object when no row matches. Otherwise only the first row is read.
     * org.json drops a key whose value is put as null, so columns that are null in the database
     * are missing from the result rather than present as null.
     */
    public static JSONObject getMonitoringInfo(String clientId, long vendorId, String... columns) throws DataAccessException {
        JSONObject retJSON = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSThreatBreachMonitoring"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "MONITOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "VENDOR_ID"));
        selectQuery.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ITSThreatBreachMonitoring", columns));
        selectQuery.setCriteria(getCriteria(vendorId, clientId));
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ITSThreatBreachMonitoring");
            retJSON.put("CLIENT_ID", row.get("CLIENT_ID"));
            retJSON.put("VENDOR_ID", row.get("VENDOR_ID"));
            for (String col : columns) {
                retJSON.put(col, row.get(col));
            }
        }
        return retJSON;
    }

    /**
     * Requests the same column set that getMonitoringDO uses.
     */
    public static JSONObject getMonitoringInfo(String clientId, long vendorId) throws DataAccessException {
        String[] columns = new String[]{"VENDOR_UID", "START_TIME", "END_TIME", "MODIFIED_TIME", "IS_ENABLED", "STATUS_CODE", "IS_CLOUD_USER", "LICENSE_ID", "LAST_FILE_NAME", "LAST_ALERT_RECEIVED_TIME"};
        return getMonitoringInfo(clientId, vendorId, columns);
    }

    /**
     * Reads every monitor row with no criteria. The result has one JSON object per row and is
     * empty when the table has none.
     */
    public static JSONArray getMonitoringInfo() throws DataAccessException {
        JSONArray jsonArray = new JSONArray();
        String[] columns = new String[]{"MONITOR_ID", "CLIENT_ID", "VENDOR_ID", "VENDOR_UID", "START_TIME", "END_TIME", "MODIFIED_TIME", "IS_ENABLED", "STATUS_CODE", "IS_CLOUD_USER", "LICENSE_ID", "LAST_FILE_NAME", "LAST_ALERT_RECEIVED_TIME"};
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSThreatBreachMonitoring"));
        selectQuery.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ITSThreatBreachMonitoring", columns));
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        Iterator<Row> iter = dataObject.getRows("ITSThreatBreachMonitoring");
        while (iter.hasNext()) {
            Row row = iter.next();
            JSONObject retJSON = new JSONObject();
            for (String col : columns) {
                retJSON.put(col, row.get(col));
            }
            jsonArray.put(retJSON);
        }
        return jsonArray;
    }

    /**
     * Filters by vendor and cloud flag only, not by client, so when several rows match, the first
     * one returned is used.
     */
    public static JSONObject getMonitoringInfo(long vendorId, boolean isCloudUser, String... columns) throws DataAccessException {
        JSONObject retJSON = new JSONObject();
        SelectQuery selectQuery = getSelectQuery(columns);
        Criteria criteria = getCriteria(vendorId);
        criteria = criteria.and(getUserCriteria(isCloudUser));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ITSThreatBreachMonitoring");
            retJSON.put("VENDOR_ID", row.get("VENDOR_ID"));
            for (String col : columns) {
                retJSON.put(col, row.get(col));
            }
        }
        return retJSON;
    }

    /**
     * The field table is joined so that the active-field criterion can be applied. A monitor with
     * no active field row matches nothing, and the result is then an empty JSON object.
     */
    public static JSONObject getMonitoringInfoWithFields(long vendorId, boolean isCloudUser, String... columns) throws DataAccessException {
        JSONObject retJSON = new JSONObject();
        SelectQuery selectQuery = getSelectQuery(columns);
        joinMonitoringFieldsColumns(selectQuery);
        Criteria criteria = getCriteria(vendorId);
        criteria = criteria.and(getUserCriteria(isCloudUser));
        criteria = criteria.and(new Criteria(new Column("ITSThreatBreachMonitorFields", "IS_ACTIVE"), true, 0));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ITSThreatBreachMonitoring");
            retJSON.put("VENDOR_ID", row.get("VENDOR_ID"));
            for (String col : columns) {
                retJSON.put(col, row.get(col));
            }
            Iterator<Row> fieldIter = dataObject.getRows("ITSThreatBreachMonitorFields");
            while (fieldIter.hasNext()) {
                Row fieldRow = fieldIter.next();
                retJSON.put("TYPE", fieldRow.get("TYPE"));
                retJSON.put("VALUE", fieldRow.get("VALUE"));
            }
        }
        return retJSON;
    }

    /**
     * Like the vendor and cloud-flag variant, but matched by client and vendor. Each field entry
     * also reports its LAST_BREACH_TIME.
     */
    public static JSONObject getMonitoringInfoWithFields(String clientId, long vendorId, String... columns) throws DataAccessException {
        JSONObject retJSON = new JSONObject();
        SelectQuery selectQuery = getSelectQuery(columns);
        joinMonitoringFieldsColumns(selectQuery);
        Criteria criteria = getCriteria(vendorId, clientId);
        criteria = criteria.and(new Criteria(new Column("ITSThreatBreachMonitorFields", "IS_ACTIVE"), true, 0));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ITSThreatBreachMonitoring");
            retJSON.put("VENDOR_ID", row.get("VENDOR_ID"));
            retJSON.put("CLIENT_ID", row.get("CLIENT_ID"));
            for (String col : columns) {
                retJSON.put(col, row.get(col));
            }
            Iterator<Row> fieldIter = dataObject.getRows("ITSThreatBreachMonitorFields");
            while (fieldIter.hasNext()) {
                Row fieldRow = fieldIter.next();
                retJSON.put("TYPE", fieldRow.get("TYPE"));
                retJSON.put("VALUE", fieldRow.get("VALUE"));
                retJSON.put("LAST_BREACH_TIME", fieldRow.get("LAST_BREACH_TIME"));
            }
        }
        return retJSON;
    }

    /**
     * True when at least one field row with this exact value belongs to an enabled monitor of the
     * vendor, whatever its client. The field row's own IS_ACTIVE flag is not part of the criteria.
     */
    public static boolean isDomainConfigured(long vendorId, String domainName) throws DataAccessException {
        boolean isConfigured = false;
        // With no extra columns, only the four base monitor columns are selected; this check needs
        // no more than that.
        SelectQuery selectQuery = getSelectQuery();
        joinMonitoringFieldsColumns(selectQuery);
        Criteria criteria = getCriteria(vendorId).and(new Criteria(Column.getColumn("ITSThreatBreachMonitorFields", "VALUE"), domainName, 0));
        criteria = criteria.and(getMonitoringEnabledCriteria());
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        int size = dataObject.size("ITSThreatBreachMonitorFields");
        if (size > 0) {
            isConfigured = true;
        }
        return isConfigured;
    }

    /**
     * Upsert keyed by email address: an existing row gets a new LAST_MAIL_TIME, and otherwise a
     * row is created. The one update call persists either case.
     */
    public static void updateMailSentDetails(String mailAddress) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ITSThreatBreachMAILDetails", "EMAIL"), mailAddress, 0);
        DataObject dataObject = DBHandler.getPersistence().get("ITSThreatBreachMAILDetails", criteria);
        Row row = dataObject.getRow("ITSThreatBreachMAILDetails");
        if (row == null) {
            row = new Row("ITSThreatBreachMAILDetails");
            row.set("EMAIL", mailAddress);
            row.set("LAST_MAIL_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
        } else {
            row.set("LAST_MAIL_TIME", System.currentTimeMillis());
            dataObject.updateRow(row);
        }
        DBHandler.getPersistence().update(dataObject);
    }

    //Select
    private static SelectQuery getSelectQuery(String... columns) {
        // Every query built here selects MONITOR_ID, VENDOR_ID, CLIENT_ID and IS_CLOUD_USER, plus
        // whatever columns the caller passes, so the JSON builders can read VENDOR_ID and
        // CLIENT_ID without asking for them.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSThreatBreachMonitoring"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "MONITOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "VENDOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "IS_CLOUD_USER"));

        selectQuery.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ITSThreatBreachMonitoring", columns));
        return selectQuery;
    }

    /**
     * Callers that put ITSThreatBreachMonitorFields columns in their criteria depend on this join
     * being present in the query. The join type passed differs from the one used in
     * getMonitoringDO.
     */
    private static void joinMonitoringFieldsColumns(SelectQuery selectQuery) {
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitorFields", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitorFields", "MONITOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitorFields", "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitorFields", "VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitorFields", "IS_ACTIVE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitorFields", "LAST_BREACH_TIME"));

        Join join = new Join("ITSThreatBreachMonitoring", "ITSThreatBreachMonitorFields", new String[]{"MONITOR_ID"}, new String[]{"MONITOR_ID"}, 2);
        selectQuery.addJoin(join);
    }

    //Criteria
    private static Criteria getCriteria(long vendorId, String clientId) {
        // Both conditions test equality, so at most the rows for this exact client and vendor pair
        // match.
        Criteria criteria = new Criteria(Column.getColumn("ITSThreatBreachMonitoring", "CLIENT_ID"), clientId, 0);
        return criteria.and(new Criteria(Column.getColumn("ITSThreatBreachMonitoring", "VENDOR_ID"), vendorId, 0));
    }

    private static Criteria getCriteria(long vendorId) {
        return new Criteria(Column.getColumn("ITSThreatBreachMonitoring", "VENDOR_ID"), vendorId, 0);
    }

    /**
     * Public so that other code can combine it with its own criteria; the value is compared for
     * equality with the stored IS_CLOUD_USER flag.
     */
    public static Criteria getUserCriteria(boolean isCloudUser) {
        return new Criteria(Column.getColumn("ITSThreatBreachMonitoring", "IS_CLOUD_USER"), isCloudUser, 0);
    }

    public static Criteria getMonitoringEnabledCriteria() {
        return new Criteria(Column.getColumn("ITSThreatBreachMonitoring", "IS_ENABLED"), Boolean.TRUE, 0);
    }

    /**
     * isCustomHTMLWrapNeeded must not be null, because it is unboxed in the tests below. The table
     * rows follow the fixed order of the fields array.
     */
    public static String getThreatBreachMailContent(JSONObject doc, ADSResourceBundle resourceBundle, Boolean isCustomHTMLWrapNeeded) {
        // DESCRIPTION is written as a paragraph even when the document lacks it, since the append
        // below does not check for null.
        Object description = doc.opt("DESCRIPTION");
        StringBuilder content = new StringBuilder();
        String[] fields = {"USERNAME", "EMAIL", "DATE", "PASSWORD", "RECOMMENDATION"};
        if (isCustomHTMLWrapNeeded) {
            content.append("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head><body align='center'>");
        }
        content.append("<p>");
        content.append(escapeHtml(description));
        content.append("</p>");
        content.append("<table style='border: 1px solid black;border-collapse: collapse;padding: 8px;'>");
        for (String field : fields) {
            // A field missing from the document is skipped, so its table row is left out. For
            // example, a document with only DESCRIPTION and EMAIL produces the paragraph and a
            // one-row table.
            Object value = doc.opt(field);
            if (value != null) {
                content.append("<tr  style='border: 1px solid black;border-collapse: collapse;padding: 8px;'><td style='border: 1px solid black;border-collapse: collapse;padding: 8px;'>");
                // The label comes from the resource bundle, with the field name as the last part
                // of the key, such as its.analysis.tabs.component.dark_web_insights.EMAIL. Labels
                // are appended unescaped, while values go through escapeHtml.
                content.append(resourceBundle.getString("its.analysis.tabs.component.dark_web_insights." + field));
                content.append("</td><td style='border: 1px solid black;border-collapse: collapse;padding: 8px;'>");
                content.append(escapeHtml(value));
                content.append("</td></tr>");
            }
        }
        content.append("</table>");
        // The closing body tag is added only when the opening wrapper was, so unwrapped output is
        // just the paragraph and the table.
        if (isCustomHTMLWrapNeeded) {
            content.append("</body>");
        }
        return content.toString();
    }

    /**
     * Escapes the five HTML-significant characters. For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. A null value becomes "null".
     */
    private static String escapeHtml(Object value) {
        // Characters are copied one by one, so the output is the input's length when nothing needs
        // escaping and grows by each entity's extra length otherwise.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
