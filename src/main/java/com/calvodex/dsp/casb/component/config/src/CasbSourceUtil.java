/*
 * Reads and writes CASB source records across three tables: DspSources and DspCasbSource, linked
 * by SOURCE_ID, plus DspCredentials for user name, password and extra info. Lookups by name, ID or
 * GUID query DspCasbSource and return null when nothing matches. addSourceDetails and
 * updateSourceDetails write the source rows, then add or update the credential row, or delete it,
 * depending on the authentication flag. When ZcpUtils.isZcp() is true the credential table is
 * never read, written or deleted.
 */
package com.calvodex.dsp.casb.component.config.src;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.constants.CasbSourceConstants;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CasbSourceUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Builds one JSON object. For each table that has a matching row, it holds the Row under the
     * table name and the row's JSON form under the name plus "_JSON"; tables without a row leave
     * their keys out. A DataAccessException or JSONException is logged and whatever was gathered
     * so far is returned, so callers must not assume every key is present.
     */
    protected static JSONObject getSourceDetails(Long sourceID) {
        JSONObject sourceDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceID, 0);
            DataObject dataObject = DBUtils.getPersistence().get("DspSources", crit);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DspSources");
                sourceDetails.put("DspSources", row);
                sourceDetails.put("DspSources_JSON", row.getAsJSON());
            }
            crit = new Criteria(Column.getColumn("DspCasbSource", "SOURCE_ID"), sourceID, 0);
            dataObject = DBUtils.getPersistence().get("DspCasbSource", crit);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DspCasbSource");
                sourceDetails.put("DspCasbSource", row);
                sourceDetails.put("DspCasbSource_JSON", row.getAsJSON());
            }
            if (!ZcpUtils.isZcp()) {
                crit = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceID, 0);
                dataObject = DBUtils.getPersistence().get("DspCredentials", crit);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("DspCredentials");
                    sourceDetails.put("DspCredentials", row);
                    sourceDetails.put("DspCredentials_JSON", row.getAsJSON());
                }
            }
        } catch (DataAccessException | JSONException ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return sourceDetails;
    }

    /**
     * Returns null when no DspCasbSource row has this name; otherwise returns the SOURCE_ID of the
     * row that getRow picks.
     */
    protected static Long sourceIdFromSourceName(String sourceName) throws Exception {
        Long sourceID = null;
        Criteria criteria = new Criteria(Column.getColumn("DspCasbSource", "CASB_SOURCE_NAME"), sourceName, 0);
        DataObject dObj = DBUtils.getPersistence().get("DspCasbSource", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspCasbSource");
            sourceID = (Long) row.get("SOURCE_ID");
        }
        return sourceID;
    }

    protected static String sourceNameFromSourceID(Long sourceID) throws Exception {
        String sourceName = null;
        Criteria criteria = new Criteria(Column.getColumn("DspCasbSource", "SOURCE_ID"), sourceID, 0);
        DataObject dObj = DBUtils.getPersistence().get("DspCasbSource", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspCasbSource");
            sourceName = (String) row.get("CASB_SOURCE_NAME");
        }
        return sourceName;
    }

    /**
     * Matches the OBJECT_GUID that addSourceDetails writes, which is the source name plus
     * "_CASB_SOURCE_GUID".
     */
    protected static Long sourceIdFromGUID(String guid) throws Exception {
        Long sourceID = null;
        Criteria criteria = new Criteria(Column.getColumn("DspCasbSource", "OBJECT_GUID"), guid, 0);
        DataObject dObj = DBUtils.getPersistence().get("DspCasbSource", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspCasbSource");
            sourceID = (Long) row.get("SOURCE_ID");
        }
        return sourceID;
    }

    /**
     * Joins DspCasbSource to DspSources on SOURCE_ID and copies selected columns, renaming
     * CASB_SOURCE_NAME to SOURCE_NAME. USER_NAME and PASSWORD are always empty strings, so stored
     * credentials are not sent to the UI. An unknown ID yields an empty map.
     */
    protected static Map<String, Object> sourceConfigForUI(Long sourceID) throws Exception {
        Map<String, Object> detail = new HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("DspCasbSource", "SOURCE_ID"), sourceID, 0);

        Join join = new Join("DspCasbSource", "DspSources", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 2);
        SelectQuery selectquery = new SelectQueryImpl(Table.getTable("DspCasbSource"));
        selectquery.addJoin(join);
        selectquery.setCriteria(criteria);
        selectquery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = DBUtils.getPersistence().get(selectquery);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspCasbSource");
            detail.put("SOURCE_ID", row.get("SOURCE_ID"));
            detail.put("SOURCE_NAME", row.get("CASB_SOURCE_NAME"));
            detail.put("OBJECT_GUID", row.get("OBJECT_GUID"));
            detail.put("IS_DEFAULT_CASB_SOURCE", row.get("IS_DEFAULT_CASB_SOURCE"));
            detail.put("IS_AUTHENTICATION_REQUIRED", row.get("IS_AUTHENTICATION_REQUIRED"));
            detail.put("USER_NAME", "");
            detail.put("PASSWORD", "");
        }

        return detail;
    }

    protected static Long addSourceDetails(Properties prop) throws Exception {
        String sourceName = prop.getProperty("SOURCE_NAME");
        // The flag must be a String in prop, or getProperty yields null and equals throws. The
        // comparison is case-sensitive, so "true" gives true but "TRUE" gives false.
        Boolean authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true");
        Boolean isDefaultCasbSource = (Boolean) prop.get("IS_DEFAULT_CASB_SOURCE");

        Row sourceRow = new Row("DspSources");
        sourceRow.set("SOURCE_NAME", sourceName);
        sourceRow.set("SOURCE_TYPE_ID", CasbSourceConstants.SourceType.getCasbSource());

        Row casbSourceRow = new Row("DspCasbSource");
        // sourceRow has not been added yet, so this copies whatever SOURCE_ID value the new row
        // holds at this point; the ID is read back from casbSourceRow only after the add.
        casbSourceRow.set("SOURCE_ID", sourceRow.get("SOURCE_ID"));
        casbSourceRow.set("CASB_SOURCE_NAME", sourceName);
        casbSourceRow.set("IS_DEFAULT_CASB_SOURCE", (isDefaultCasbSource == null) ? Boolean.FALSE : isDefaultCasbSource);
        // addSource does not set STATUS, so this stays null for sources created there.
        casbSourceRow.set("STATUS_MESSAGE", prop.getProperty("STATUS"));
        casbSourceRow.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
        // Derived from the name: "Box" becomes "Box_CASB_SOURCE_GUID", which is what
        // sourceIdFromGUID matches.
        casbSourceRow.set("OBJECT_GUID", sourceName + "_CASB_SOURCE_GUID");

        DataObject dataObject = new WritableDataObject();
        // Both rows go into one DataObject so a single add call writes them together.
        dataObject.addRow(sourceRow);
        dataObject.addRow(casbSourceRow);

        DBUtils.getPersistence().add(dataObject);

        Long sourceID = (Long) casbSourceRow.get("SOURCE_ID");
        //create the credential entry if authentication is required, else delete any existing entry
        if (authenticationRequired) {
            // addOrUpdateCredential reads SOURCE_ID with get and a Long cast, so the ID is put
            // into prop here, before the call.
            prop.put("SOURCE_ID", sourceID);
            addOrUpdateCredential(prop);
        } else {
            // With authentication off, any credential row left for this ID is removed.
            deleteCredential(sourceID);
        }

        return Long.parseLong(sourceID.toString());
    }

    /**
     * Updates the existing DspCredentials row for SOURCE_ID in place, or adds a new one when none
     * exists. OTHER_INFO is stored as its toString form, so a JSONObject becomes JSON text and a
     * missing OTHER_INFO would throw.
     */
    private static void addOrUpdateCredential(Properties prop) throws Exception {
        if (ZcpUtils.isZcp()) {
            LOGGER.log(Level.INFO, "Invalid operation addOrUpdateCredential in ZCP");
            return;
        }
        Long sourceID = (Long) prop.get("SOURCE_ID");
        Criteria criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceID, 0);
        DataObject dataObject = DBUtils.getPersistence().get("DspCredentials", criteria);
        Row credsRow = null;
        if (dataObject.isEmpty()) {
            credsRow = new Row("DspCredentials");
        } else {
            credsRow = dataObject.getRow("DspCredentials");
        }
        credsRow.set("USER_NAME", prop.get("USER_NAME"));
        credsRow.set("PASSWORD", prop.get("PASSWORD"));
        credsRow.set("OTHER_INFO", prop.get("OTHER_INFO").toString());
        credsRow.set("SOURCE_ID", sourceID);

        if (dataObject.isEmpty()) {
            DataObject writableDO = new WritableDataObject();
            writableDO.addRow(credsRow);
            DBUtils.getPersistence().add(writableDO);
        } else {
            dataObject.updateRow(credsRow);
            DBUtils.getPersistence().update(dataObject);
        }
    }

    /**
     * Only IS_AUTHENTICATION_REQUIRED changes on DspCasbSource; the name and other columns keep
     * their stored values. The credential row is added, updated or deleted before this row is
     * written, and nothing happens when no row has the ID.
     */
    protected static Boolean updateSourceDetails(Properties prop) throws Exception {
        boolean updated = false;
        Long sourceID = (Long) prop.get("SOURCE_ID");
        Criteria criteria = new Criteria(Column.getColumn("DspCasbSource", "SOURCE_ID"), sourceID, 0);
        DataObject dataObject = DBUtils.getPersistence().get("DspCasbSource", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("DspCasbSource");
            // Rejects the update if the fetched row carries a different ID than the one requested.
            if (!sourceID.equals(row.get("SOURCE_ID"))) {
                throw new Exception("Source Id is not matched with the updated Casb Source ");
            }
            Boolean authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true");
            row.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
            dataObject.updateRow(row);

            if (authenticationRequired) {
                addOrUpdateCredential(prop);
            } else {
                deleteCredential(sourceID);
            }
            DBUtils.getPersistence().update(dataObject);
        }
        return updated;
    }

    /**
     * Deletes every DspCredentials row whose SOURCE_ID matches; does nothing in ZCP mode.
     */
    private static void deleteCredential(Long sourceID) throws Exception {
        if (ZcpUtils.isZcp()) {
            LOGGER.log(Level.INFO, "Invalid operation deleteCredential in ZCP");
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceID, 0);
        DBUtils.getPersistence().delete(criteria);
    }

    /**
     * A null criteria fetches every DspCasbSource row; an empty table gives an empty list.
     */
    protected static List<Long> getAllSourceIds() throws Exception {
        List<Long> sourceIds = new ArrayList<>();
        DataObject dObj = DBUtils.getPersistence().get("DspCasbSource", (Criteria) null);
        Iterator<Row> ite = dObj.getRows("DspCasbSource");
        while (ite.hasNext()) {
            Row sourceRow = ite.next();
            sourceIds.add((Long) sourceRow.get("SOURCE_ID"));
        }
        return sourceIds;
    }

}
