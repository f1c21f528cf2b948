/*
 * Database lookups for applications that send logs over HTTP, keyed by application key or format
 * configuration id, plus a tag stripper for text values. getApplicationDetails joins the
 * configured format with its key, host and format details. It flattens the first row of each table
 * into a JSON object of string values and caches it in the inherited APPLICATION_DETAILS_CACHE.
 * getApplicationKey goes the other way, from a format configuration id to its key.
 * isDataEnrichmentAvailable checks whether the collection for a format configuration has a
 * credential attached.
 */
package com.calvodex.ela.server.logcollection.httplogcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MELogCollectorUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OnPremLogCollectorUtil extends MELogCollectorUtil {

    /**
     * Non-greedy and needs at least one character inside, so "<b>x</b>" becomes "x" while "<>" is
     * kept; a tag spanning a line break is not matched, since . excludes line terminators.
     */
    private static final Pattern REMOVE_TAGS = Pattern.compile("<.+?>");

    public static JSONObject getApplicationDetails(String applicationKey) throws DataAccessException, JSONException {

        // A cached entry is used only when it has more than one key; an entry with zero or one key
        // forces a fresh query.
        if (APPLICATION_DETAILS_CACHE.containsKey(applicationKey) && APPLICATION_DETAILS_CACHE.get(applicationKey).keySet().size() > 1) {
            return APPLICATION_DETAILS_CACHE.get(applicationKey);
        }

        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        // All three joins start from ELAConfiguredLogFormats: FORMAT_CONFIG_ID to APPID, DEVICE_ID
        // to HOST_ID and FORMAT_ID to FORMAT_ID.
        query.addJoin(new Join(Table.getTable("ELAConfiguredLogFormats"), Table.getTable("AppResourceUniqueIdentifier"), new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APPID"}, 2));
        query.addJoin(new Join(Table.getTable("ELAConfiguredLogFormats"), Table.getTable("Hosts"), new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        query.addJoin(new Join(Table.getTable("ELAConfiguredLogFormats"), Table.getTable("ELALogFormatDetails"), new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));

        // Limits the joined rows to the given application key.
        Criteria criteria = new Criteria(new Column("AppResourceUniqueIdentifier", "APPLICATION_KEY"), applicationKey, 0);
        query.setCriteria(criteria);

        query.addSelectColumn(new Column("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        query.addSelectColumn(new Column("ELAConfiguredLogFormats", "FORMAT_ID"));
        query.addSelectColumn(new Column("ELAConfiguredLogFormats", "DEVICE_ID"));
        query.addSelectColumn(new Column("Hosts", "HOST_ID"));
        query.addSelectColumn(new Column("Hosts", "HOST_NAME"));
        query.addSelectColumn(new Column("ELALogFormatDetails", "FORMAT_ID"));
        query.addSelectColumn(new Column("ELALogFormatDetails", "FORMAT_IDENTITY"));

        DataObject dataObject = PersistenceHandler.getPersistence().get(query);
        if (dataObject != null) {
            JSONObject applicationDetails = new JSONObject();
            // If any of the three tables is absent from the result, null is returned and nothing
            // is cached.
            if (!(dataObject.containsTable("ELAConfiguredLogFormats") && dataObject.containsTable("Hosts") && dataObject.containsTable("ELALogFormatDetails"))) {
                return null;
            }
            // Only the first row of each table is read, and every value is stored as a string,
            // e.g. a FORMAT_ID of 12 becomes "12".
            Row row = dataObject.getFirstRow("ELAConfiguredLogFormats");
            if (row != null) {
                applicationDetails.put("formatId", row.get("FORMAT_ID").toString());
                applicationDetails.put("hostId", row.get("DEVICE_ID").toString());
                applicationDetails.put("formatConfigId", row.get("FORMAT_CONFIG_ID").toString());
            }
            row = dataObject.getFirstRow("Hosts");
            if (row != null) {
                applicationDetails.put("deviceName", row.get("HOST_NAME").toString());
            }
            row = dataObject.getFirstRow("ELALogFormatDetails");
            if (row != null) {
                applicationDetails.put("formatName", row.get("FORMAT_IDENTITY").toString());
            }
            // The object is cached even when some rows were missing; with only one key, the size
            // check above skips it on the next call and the query runs again.
            addToApplicationDetailCache(applicationKey, applicationDetails);
            return applicationDetails;
        } else {
            return null;
        }
    }

    /**
     * Returns the key stored for the given APPID, or null when there is no matching row.
     */
    public static String getApplicationKey(Long formatConfigId) throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AppResourceUniqueIdentifier"));
        Criteria criteria = new Criteria(new Column("AppResourceUniqueIdentifier", "APPID"), formatConfigId, 0);
        query.setCriteria(criteria);
        query.addSelectColumn(new Column("AppResourceUniqueIdentifier", "APPLICATION_KEY"));
        DataObject dataObject = PersistenceHandler.getPersistence().get(query);
        Row row = dataObject.getRow("AppResourceUniqueIdentifier");
        return row != null ? (String) row.get("APPLICATION_KEY") : null;
    }

    public static boolean isDataEnrichmentAvailable(long formatConfigId) throws  DataAccessException  {
        DataObject dataObject = PersistenceHandler.getPersistenceLite().get("ELAConfiguredLogCollection", new Criteria(new Column("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), formatConfigId, 0));
        // True when the first matching collection row has a non-null AUTH_CREDENTIAL_ID.
        return dataObject.getFirstValue("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID") != null;
    }

    public static String removeHTMLTags(String value){
        // Null and empty input come back unchanged.
        if (StringUtil.isNullOrEmpty(value)){
            return value;
        }
        Matcher m = REMOVE_TAGS.matcher(value);
        return m.replaceAll("");
    }

}
