/*
 * Static helpers that read threat-feed server and schedule settings from the database and turn
 * them into JSON, plus one action that queues an immediate feed poll. getServersList reads the
 * configured ThreatServers table, and getServersListForDropdown reads the ThreatPredefinedServers
 * table. getScheduleDetails combines three lookups: the configured server row, a
 * Schedule/Periodic/Calendar join, and the predefined server whose URL matches. Display labels
 * come from the product resource bundle, and predefined-server rows store bundle keys rather than
 * text. Failures are logged, and every method except the dropdown one turns them into
 * BaseStatusCode errors: 7429, or 7427 for a JSONException while polling.
 */
package com.calvodex.ela.server.threat.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.schedule.config.CalendarScheduleImpl;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.taxii.FeedStatus;
import com.zoho.za.dae.database.DBManager;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatManagementDataHandler {

    public static final Logger LOGGER = Logger.getLogger(ThreatManagementDataHandler.class.getName());

    /**
     * Builds a JSONArray of {title, value} objects, one per ThreatServers row except the row whose
     * ID equals ThreatConstants.DEFAULT_SERVER_ID. Any exception is logged and rethrown as status
     * code 7429.
     */
    public static JSONArray getServersList() throws BaseStatusCode {
        JSONArray serverList = new JSONArray();
        try {
            Iterator 	executeSELECTQueryTransaction	= DBManager.executeSELECTQuery("ThreatServers", new String[]{"DISPLAY_NAME","ID"}, null, null);

            while (executeSELECTQueryTransaction.hasNext()) {
                Row row = (Row) executeSELECTQueryTransaction.next();
                Long id = (Long)row.get("ID");
                // equals compares the boxed Long IDs by value; == would compare object identity.
                if(!ThreatConstants.DEFAULT_SERVER_ID.equals(id)) {
                    JSONObject json = new JSONObject();
                    json.put("title", String.valueOf(row.get("DISPLAY_NAME")));
                    // The value is the ID as a string, e.g. 12 becomes "12".
                    json.put("value", String.valueOf(row.get("ID")));
                    serverList.put(json);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return serverList;
    }

    /**
     * Never throws. On an exception it logs and returns whatever was built so far, which may lack
     * "serversList". On success the result holds "allPredefinedServersConfigured" and
     * "serversList", and the custom-server option is always the first list entry.
     */
    public static JSONObject getServersListForDropdown(){
        final ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        JSONObject serversDetails = new JSONObject();
        JSONArray serversList = new JSONArray();
        JSONObject json;
        try {
            //Predefined servers
            Map<String, Object> criteriaMap = new HashMap<>();
            // The criterion compares IS_CONFIGURED with the string "false", so only predefined
            // servers not yet configured are offered.
            criteriaMap.put("IS_CONFIGURED", "false");
            Iterator serverList = DBManager.executeSELECTQuery("ThreatPredefinedServers", new String[]{"ID", "DISPLAY_NAME", "URL", "IS_CONFIGURED", "TAXII_TYPE", "USERNAME_FIELD", "PASSWORD_FIELD"}, DBManager.formCriteriaMap(criteriaMap), null);

            json = new JSONObject();
            json.put("title", bundle.getString("ela.threat.stix_taxii.add_custom_server"));
            json.put("value", bundle.getString("ela.threat.stix_taxii.add_custom_server"));
            json.put("isPredefinedServer", false);
            json.put("usernameField", bundle.getString("ela.threat.stix_taxii.authfield.username"));
            json.put("passwordField", bundle.getString("ela.threat.stix_taxii.authfield.password"));
            json.put("isPasswordRequired", true);
            serversList.put(json);

            // This must be read before the loop consumes the iterator. It is true when no
            // unconfigured predefined server remains, leaving only the custom option.
            serversDetails.put("allPredefinedServersConfigured", !serverList.hasNext());

            while (serverList.hasNext()) {
                json = new JSONObject();
                Row row = (Row) serverList.next();
                // DISPLAY_NAME, USERNAME_FIELD and PASSWORD_FIELD hold bundle keys. A key missing
                // from the bundle makes getString throw, which ends the method through the catch.
                json.put("title", bundle.getString(row.get("DISPLAY_NAME").toString()));
                json.put("value", bundle.getString(row.get("DISPLAY_NAME").toString()));
                json.put("url", row.get("URL"));
                json.put("usernameField", bundle.getString(row.get("USERNAME_FIELD").toString()));
                json.put("passwordField", bundle.getString(row.get("PASSWORD_FIELD").toString()));
                json.put("taxii_type", row.get("TAXII_TYPE"));
                json.put("isPredefinedServer",true);
                // The raw stored key is checked before localisation. Only the exact "notrequired"
                // key turns the password requirement off.
                if(row.get("PASSWORD_FIELD").equals("ela.threat.stix_taxii.authfield.notrequired"))
                    json.put("isPasswordRequired", false);
                else
                    json.put("isPasswordRequired", true);
                serversList.put(json);
            }

            // The list is attached only after the loop finishes, so a failure in any row drops the
            // whole list.
            serversDetails.put("serversList",serversList);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getServersListForDropdown", e);
        }
        return serversDetails;
    }

    /**
     * Loads every predefined server URL into a set and tests exact string membership, so a
     * differing case or a trailing slash gives false. Database exceptions propagate to the caller.
     */
    public static Boolean isPredefinedServer(String url) throws Exception{
        Iterator serverList = DBManager.executeSELECTQuery("ThreatPredefinedServers", new String[]{"ID","URL"}, null, null);
        Set<String> urlSet = DBManager.getSingleRow(serverList, "URL");
        return urlSet.contains(url);
    }

    /**
     * Returns isPredefinedServer and SCHEDULE_TYPE (0 periodic, 1 daily, 2 weekly, 3 none), with
     * SCHEDULE_TIME_MINUTES and, for weekly, DAY_OF_WEEK. It also returns the auth-field labels
     * and isPasswordRequired. Every failure becomes status code 7429.
     */
    public static JSONObject getScheduleDetails(Long serverId) throws BaseStatusCode {
        JSONObject feedScheduleDetails = new JSONObject();
        final ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        try {

            Long scheduleId = null;
            URL url = null;

            Map<String, Object> criteriaMap = new HashMap<>();
            criteriaMap.put("ID", serverId);
            Iterator serverList = DBManager.executeSELECTQuery("ThreatServers", new String[]{"ID","SCHEDULE_ID","URL" }, DBManager.formCriteriaMap(criteriaMap), null);

            // If no server has this ID, scheduleId and url stay null, SCHEDULE_TYPE becomes 3 and
            // the later URL lookup runs with a null value.
            if (serverList.hasNext()) {
                Row row = (Row) serverList.next();
                scheduleId = (Long) row.get("SCHEDULE_ID");

                String configuredFeedURLString = (String) row.get("URL");
                // A malformed stored URL throws here and ends as status code 7429.
                url = new URL(configuredFeedURLString);
                // The flag is true only when the stored URL string exactly matches a predefined
                // server URL.
                Boolean invalidServerURL = isPredefinedServer(configuredFeedURLString);
                feedScheduleDetails.put("isPredefinedServer",invalidServerURL);
            }

            if (scheduleId == null) {

                feedScheduleDetails.put("SCHEDULE_TYPE", 3);

            } else {

                DataObject dataObject;
                Persistence persistence = DBManager.getPersistence();

                Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);

                SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
                query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
                query.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("Calendar", "REPEAT_FREQUENCY"));
                query.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
                query.addSelectColumn(Column.getColumn("Calendar", "TIME_OF_DAY"));
                query.setCriteria(criteria);

                // Joining on SCHEDULE_ID returns the schedule's Periodic and Calendar rows in one
                // DataObject, so the code below can tell which kind of schedule exists.
                query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"},
                        new String[]{"SCHEDULE_ID"}, 1));

                query.addJoin(new Join("Schedule", "Calendar",new String[] {"SCHEDULE_ID"}, 
                            new String[]{"SCHEDULE_ID"}, 1));

                dataObject = persistence.get(query);

                // An empty result means the server refers to a schedule ID that has no Schedule
                // row.
                if (! dataObject.isEmpty()) {

                    // Periodic is checked first, so it wins if both kinds of row exist.
                    if (dataObject.size("Periodic") > 0) {
                        feedScheduleDetails.put("SCHEDULE_TYPE", 0);

                        feedScheduleDetails.put("SCHEDULE_TIME_MINUTES", 0);

                        Row row = dataObject.getFirstRow("Periodic");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime((Date)row.get("START_DATE"));

                        // Only the minute field of START_DATE is kept. For example, a start at
                        // 10:25 yields 25.
                        feedScheduleDetails.put("SCHEDULE_TIME_MINUTES", ((Integer)cal.get(Calendar.MINUTE)));

                    } else if (dataObject.size("Calendar") > 0) {

                        Row row = dataObject.getFirstRow("Calendar");
                        String scheduleFrequency = String.valueOf(row.get("REPEAT_FREQUENCY"));
                        // String.valueOf turns a null frequency into "null", which matches neither
                        // enum value and so raises the exception below.
                        if (CalendarScheduleImpl.RepeatFrequency.DAILY.toString().equals(scheduleFrequency)) {
                            feedScheduleDetails.put("SCHEDULE_TYPE", 1);
                        } else if (CalendarScheduleImpl.RepeatFrequency.WEEKLY.toString().equals(scheduleFrequency)) {
                            feedScheduleDetails.put("SCHEDULE_TYPE", 2);
                            feedScheduleDetails.put("DAY_OF_WEEK", row.get("DAY_OF_WEEK"));
                        } else {
                            throw new Exception("Valid schedule type not found");
                        }
                        // TIME_OF_DAY is passed on exactly as stored, with no conversion.
                        feedScheduleDetails.put("SCHEDULE_TIME_MINUTES", row.get("TIME_OF_DAY"));
                    } else {
                        throw new Exception("Schedule type not found");
                    }
                } else {
                    throw new Exception("Schedule not found");
                }
            }
            // Looks up a predefined server by URL to choose the auth-field labels. If no row comes
            // back, the defaults below apply.
            criteriaMap = new HashMap<>();
            criteriaMap.put("URL", url);
            serverList = DBManager.executeSELECTQuery("ThreatPredefinedServers", new String[]{"ID","URL","PASSWORD_FIELD","USERNAME_FIELD"}, DBManager.formCriteriaMap(criteriaMap), null);

            String usernameField = bundle.getString("ela.threat.stix_taxii.authfield.username");
            String passwordField = bundle.getString("ela.threat.stix_taxii.authfield.password");
            // The defaults are the generic username and password labels, with a password required.
            boolean isPasswordRequired = true;

            if(serverList.hasNext()) {
                Row row = (Row) serverList.next();
                usernameField = bundle.getString((String) row.get("USERNAME_FIELD"));
                passwordField = bundle.getString((String) row.get("PASSWORD_FIELD"));
                // Same rule as in the dropdown: only the "notrequired" key marks the password as
                // optional.
                if(row.get("PASSWORD_FIELD").equals("ela.threat.stix_taxii.authfield.notrequired"))
                    isPasswordRequired = false;
            }

            feedScheduleDetails.put("usernameField",usernameField);
            feedScheduleDetails.put("passwordField",passwordField);
            feedScheduleDetails.put("isPasswordRequired",isPasswordRequired);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception: ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return feedScheduleDetails;
    }

    /**
     * Sets the feed status to POLL_WAITING before queuing the poll task, so the waiting state is
     * already recorded when the task is added. A JSONException maps to 7427, and any other
     * exception to 7429.
     */
    public static void pollFeedNow(long serverId, long feedId) throws BaseStatusCode {
        try {
            ThreatManagementAPI.updateFeedStatus(feedId, FeedStatus.POLL_WAITING.getValue());
            ThreatManagementAPI.addPollTask(serverId, feedId);
        } catch (JSONException je) {
            LOGGER.log(Level.SEVERE, "Exception: Failed to add poll task: ", je);
            throw BaseStatusCode.getBaseStatusCode(7427);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception: Failed to add poll task: ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }
}
