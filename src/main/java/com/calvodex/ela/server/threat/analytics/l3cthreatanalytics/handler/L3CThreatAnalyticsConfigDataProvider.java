/*
 * Builds the JSON summary of the threat-analytics server's schedule and sync state that the action
 * handler returns for GET_SCHEDULE_DATA. One joined query loads the server row, its feeds'
 * activities and its Periodic or Calendar schedule. From that single DataObject the method derives
 * a masked access key, the last sync time in the client's time zone, a status message, and the
 * schedule type and minute. An empty result gives an empty object, and any other failure is logged
 * and reported as status code 7429.
 */
package com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.schedule.config.CalendarScheduleImpl;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;
import com.calvodex.itsf.common.util.StringUtil;
import com.zoho.za.dae.database.DBManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class L3CThreatAnalyticsConfigDataProvider {
    /**
     * The first find() always succeeds at index 0, since the pattern can match an empty run. It
     * yields the text before the first dot, or the whole token when there is no dot.
     */
    public static final Pattern KEY_PREFIX_PATTERN = Pattern.compile("[^\\.]*", Pattern.CASE_INSENSITIVE);
    public static final Logger LOGGER = Logger.getLogger(L3CThreatAnalyticsConfigDataProvider.class.getName());

    /**
     * The time zone is passed to the date transformer only to format LAST_SYNC, and it may be null
     * when the request carried none.
     */
    public static JSONObject getScheduleDetails(TimeZone timeZone) throws BaseStatusCode {
        JSONObject serverObject = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsActivities", "ANALYTICS_ACTIVITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsActivities", "ANALYTICS_ACTIVITY_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsActivities", "ANALYTICS_ACTIVITY_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsActivities", "ANALYTICS_ACTIVITY_STATUS_CODE"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "REPEAT_FREQUENCY"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "TIME_OF_DAY"));
            // Orders activity rows by activity time, which affects which matching row getRow
            // returns further down.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ThreatAnalyticsActivities",
                    "ANALYTICS_ACTIVITY_TIME"), false));
            // Every join hangs off ThreatAnalyticsServers, either directly or through Schedule and
            // ThreatAnalyticsFeeds, so one DataObject carries all the tables the fields below
            // read.
            selectQuery.addJoin(new Join("ThreatAnalyticsServers", "Schedule",
                    new String[]{"ANALYTICS_SERVER_SCHEDULE_ID"},
                    new String[]{"SCHEDULE_ID"}, 1));
            selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ThreatAnalyticsFeeds",
                    new String[]{"ANALYTICS_SERVER_ID"},
                    new String[]{"ANALYTICS_FEED_SERVER_ID"}, 1));
            selectQuery.addJoin(new Join("ThreatAnalyticsFeeds", "ThreatAnalyticsActivities",
                    new String[]{"ANALYTICS_FEED_ID"},
                    new String[]{"ANALYTICS_ACTIVITY_FEED_ID"}, 1));
            selectQuery.addJoin(new Join("Schedule", "Periodic",
                    new String[]{"SCHEDULE_ID"},
                    new String[]{"SCHEDULE_ID"}, 1));
            selectQuery.addJoin(new Join("Schedule", "Calendar",
                    new String[]{"SCHEDULE_ID"},
                    new String[]{"SCHEDULE_ID"}, 1));
            Persistence persistence = DBManager.getPersistence();
            DataObject dataObject = persistence.get(selectQuery);

            // With no rows the method returns an empty object, which callers see as missing
            // SYNC_STATUS and schedule keys.
            if (!dataObject.isEmpty()) {
                String token = L3CThreatAnalyticsConfigHandler.getAuthToken();
                if (token != null) {
                    // Drop a non-numeric prefix before the first dot, then mask the key
                    Matcher match = KEY_PREFIX_PATTERN.matcher(token);
                    String prefix = match.find() ? match.group(0) : null;
                    // With "abc.XYZ" the prefix "abc" is not numeric, so "abc." is removed and
                    // "XYZ" is masked; "123.XYZ" keeps its whole text. The replacement is a regex,
                    // so for "XYZ" without a dot the pattern "XYZ." finds no match and the token
                    // stays unchanged.
                    String accessKey = StringUtil.isNumeric(prefix) ? token : token.replaceFirst(prefix + ".", "");
                    serverObject.put("ACCESS_KEY", ITSFThreatUtil.getMaskedAccessToken(accessKey));
                }
                Map<Object, Object> additionalArgs = new HashMap<>();
                additionalArgs.put("clienttimezone", timeZone);
                // LAST_SYNC comes from an activity row matching this status-code criterion on 200;
                // when no activity row matches, a "-" placeholder is shown instead.
                Criteria criteria = new Criteria(Column.getColumn("ThreatAnalyticsActivities",
                        "ANALYTICS_ACTIVITY_STATUS_CODE"), 200, 0);
                Row activityRow = dataObject.getRow("ThreatAnalyticsActivities", criteria);
                if (activityRow != null) {
                    serverObject.put("LAST_SYNC", TransformerUtil.getDateFromMilliSec(
                            (long) activityRow.get("ANALYTICS_ACTIVITY_TIME"), additionalArgs));
                } else {
                    serverObject.put("LAST_SYNC", "-");
                }
                if (dataObject.size("ThreatAnalyticsServers") > 0) {
                    long syncStatus = (long) dataObject.getRow("ThreatAnalyticsServers")
                            .get("ANALYTICS_SERVER_STATUS");
                    serverObject.put("SYNC_STATUS", syncStatus);
                    // The schedule counts as enabled for any stored status except the DISABLED
                    // ordinal.
                    serverObject.put("IS_SCHEDULE_ENABLED", syncStatus != ThreatServerStatus.DISABLED.ordinal());
                } else {
                    serverObject.put("SYNC_STATUS", "-");
                    serverObject.put("IS_SCHEDULE_ENABLED", false);
                }
                ProductBundle i18n = ProductBundle.getInstance();
                // The stored status is used as an index into ThreatServerStatus.values(). If
                // SYNC_STATUS is the "-" string, or the index is out of range, the exception
                // reaches the outer catch and becomes 7429.
                switch (ThreatServerStatus.values()[(int) (long) serverObject.get("SYNC_STATUS")]) {
                    case IDLE:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("Success"));
                        serverObject.put("FEED_TB_LINK", "");
                        break;
                    case POLLING:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("settings.config.threatmanagement.syncing"));
                        serverObject.put("FEED_TB_LINK", "");
                        break;
                    case DISABLED:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("settings.config.threatmanagement.paused"));
                        serverObject.put("FEED_TB_LINK", "");
                        break;
                    // Any status other than IDLE, POLLING or DISABLED shows the failed message
                    // together with a troubleshoot link.
                    default:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("settings.config.threatmanagement.failed"));
                        serverObject.put("FEED_TB_LINK", i18n.getString("settings.config.threatmanagement.troubleshoot"));
                        break;
                }
                // A Periodic row wins over a Calendar row. It reports type 0, and the minute is
                // read from START_DATE, so a start at 10:45 gives 45.
                if (dataObject.size("Periodic") > 0) {
                    serverObject.put("SCHEDULE_TYPE", 0);
                    serverObject.put("SCHEDULE_TIME_MINUTES", 0);
                    Row row = dataObject.getFirstRow("Periodic");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime((Date) row.get("START_DATE"));
                    serverObject.put("SCHEDULE_TIME_MINUTES", calendar.get(Calendar.MINUTE));
                } else if (dataObject.size("Calendar") > 0) {
                    // DAILY maps to type 1 and WEEKLY to type 2 plus DAY_OF_WEEK. Any other
                    // frequency sets no type, but TIME_OF_DAY is still copied as the minutes.
                    Row row = dataObject.getFirstRow("Calendar");
                    String repeatFrequency = String.valueOf(row.get("REPEAT_FREQUENCY"));
                    if (CalendarScheduleImpl.RepeatFrequency.DAILY.toString().equals(repeatFrequency)) {
                        serverObject.put("SCHEDULE_TYPE", 1);
                    } else if (CalendarScheduleImpl.RepeatFrequency.WEEKLY.toString().equals(repeatFrequency)) {
                        serverObject.put("SCHEDULE_TYPE", 2);
                        serverObject.put("DAY_OF_WEEK", row.get("DAY_OF_WEEK"));
                    }
                    serverObject.put("SCHEDULE_TIME_MINUTES", row.get("TIME_OF_DAY"));
                }
            }
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception: ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return serverObject;
    }
}
