/*
 * Reads and validates settings for the supported ME applications. getAllMEApplicationFormatDetails
 * joins the ELALogFormatDetails rows for the ME application format names with their
 * Parser_LogFormats rows by format name. It turns each match into a JSON object that holds display
 * values and support flags. Data-enrichment formats also get enrichment flags, and the UEM cloud
 * format also gets its region list. isValidSchedule checks the time fields of an optional SCHEDULE
 * block against limits that depend on its frequency.
 */
package com.calvodex.ela.server.application.meapplication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ela.server.dataenrichment.uem.cloud.UEMELACloudDataUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class MEApplicationUtil {

    /**
     * Resolved once when the class loads and then reused by every query in this class.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();

    /**
     * To Get the CLIENT_VALUE and SERVER_VALUE and IS_LOG_IMPORT_SUPPORTED and IS_LOG_FORWARD_SUPPORTED of all MEApplications
     * @return ArrayList of all the MEApplications details
     * @throws DataAccessException
     */
    public static ArrayList<JSONObject> getAllMEApplicationFormatDetails() throws DataAccessException {
        ArrayList<JSONObject> meApplicationArrayList = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), ITSFFormatUtil.getMEAppFormatNames(), 8);
        DataObject dataObject = PERSISTENCE.get("ELALogFormatDetails", criteria);
        SelectQuery parserquery = new SelectQueryImpl(new Table("Parser_LogFormats"));
        parserquery.addSelectColumn(new Column(null, "*"));
        // The whole Parser_LogFormats table is loaded once, so the loop below looks rows up in
        // memory instead of running one query per format.
        DataObject parserDo = PERSISTENCE.get(parserquery);
        if (dataObject != null) {
            Iterator itr = dataObject.getRows("ELALogFormatDetails");
            while (itr.hasNext()) {
                JSONObject json = new JSONObject();
                Row row = (Row) itr.next();
                String formatname = (String) row.get("FORMAT_IDENTITY");
                // The parser row is matched on FORMAT_NAME equal to this detail row's
                // FORMAT_IDENTITY, which makes FORMAT_IDENTITY the join key between the two
                // tables.
                Row parserRow = parserDo.getRow("Parser_LogFormats", new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatname, 0));
                // The description becomes the value shown to the client, and the format identity
                // becomes the value sent back to the server.
                json.put("CLIENT_VALUE", row.get("FORMAT_DESCRIPTION"));
                json.put("SERVER_VALUE", formatname);
                json.put("FORMAT_ID", row.get("FORMAT_ID"));
                json.put("FORMAT_NAME", row.get("FORMAT_IDENTITY"));
                json.put("IS_LOG_IMPORT_SUPPORTED", ((Boolean) parserRow.get("IS_FILE_IMPORT_SUPPORTED")).booleanValue());
                // IS_AGENT_SUPPORTED is compared with Integer 1, so a stored 1 gives true and any
                // other value gives false.
                json.put("IS_LOG_FORWARD_SUPPORTED", parserRow.get("IS_AGENT_SUPPORTED").equals(1) ? true : false);
                if (LogFormats.getDataEnrichmentApplications().contains(formatname)) {
                    json.put("IS_HTTP_LOG_FORWARD_SUPPORTED", formatname.equals(LogFormats.UEM.getFormatName()) ? true : false); // To make it true only for UEM
                    json.put("IS_DATA_ENRICHMENT_SUPPORTED", true);
                    // Every data-enrichment format gets the same configured flag, because it is
                    // computed over the whole list of enrichment applications rather than the
                    // current format.
                    json.put("IS_DATA_ENRICHMENT_CONFIGURED", UEMELACommonDataUtil.isIntegrated(LogFormats.getDataEnrichmentApplications().toArray()));
                    if (formatname.equals(LogFormats.UEM_CLOUD.getFormatName()))
                        json.put("REGIONS", UEMELACloudDataUtil.getRegions());
                }
                meApplicationArrayList.add(json);
            }
        }
        return meApplicationArrayList;
    }

    /**
     * Checks whether the schedule time values in the request are within the allowed range.
     *
     * @param reqJSONObject request that may contain the SCHEDULE details
     */
    public static boolean isValidSchedule(JSONObject reqJSONObject) {
        // A request without SCHEDULE is always valid.
        if (reqJSONObject.has("SCHEDULE")) {
            JSONObject schedue = reqJSONObject.getJSONObject("SCHEDULE");
            JSONObject time = schedue.getJSONObject("TIME");
            // The numeric FREQUENCY code is mapped to a SchedulerUtil.Frequency, and that
            // frequency decides which limits apply. A missing TIME or FREQUENCY throws
            // JSONException instead of returning false.
            SchedulerUtil.Frequency frequency = SchedulerUtil.Frequency.getFrequency(schedue.getInt("FREQUENCY"));
            // For ONCE, MINUTES is an interval that must be between 10 and 999. For example, 5 is
            // rejected and 10 is accepted.
            if (frequency == SchedulerUtil.Frequency.ONCE) {
                int everyMinute = time.getInt("MINUTES");
                if (everyMinute < 10 || everyMinute > 999)
                    return false;
            } else {
                int minutes = time.getInt("MINUTES");
                int hours = time.getInt("HOURS");
                // For other frequencies, HOURS and MINUTES form a clock time from 00:00 to 23:59.
                // For example, hours 24 or minutes 60 are rejected.
                if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59)
                    return false;
            }
        }
        return true;
    }
}
