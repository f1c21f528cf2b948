/*
 * Prepares the threat servers table, sorted and searched on DISPLAY_NAME and optionally limited to
 * chosen server IDs. After the search, each row's Task_Input_SCHEDULE_TIME is turned into a
 * display date. Rows that carry a time use it, and the row named Default Server gets its time from
 * the ThreatCreatorPollSchedule schedule. For rows that carry a time and whose URL contains either
 * of two checked hostnames, the username is cut to a short prefix followed by dots.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.threat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServersListTableModel extends BaseClientDBTableModel {

    /**
     * This display name is compared case-insensitively to pick the row whose schedule time is read
     * from the Schedule table.
     */
    private static final String DEFAULT_SERVER = "Default Server";
    private static final Logger LOGGER = Logger.getLogger(ServersListTableModel.class.getName());

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ThreatServers", "DISPLAY_NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("ThreatServers", "DISPLAY_NAME");
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elaRequestHandler, EmberTableRequestHandler requestHandler) {
        Criteria criteria =  null;
        if(requestHandler.containsParameter("SERVER_ID")) {
            // SERVER_ID values resolved by getCustomValues become one criteria with comparator 8
            // on ThreatServers.ID. Without the parameter, no default filter is applied.
            List<?> serverIds = requestHandler.getCustomValues("SERVER_ID", "ThreatServers", "ID", true);
            criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), serverIds.toArray(new Object[serverIds.size()]), 8);
        }
        return criteria;
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        String nextScheduleTime = "-";
        try {
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject resultRow = resultJsonArray.getJSONObject(i);
                // Rows that already carry a schedule time use it directly; only rows without one
                // are checked against DEFAULT_SERVER.
                if (resultRow.has("Task_Input_SCHEDULE_TIME")) {
                    nextScheduleTime = resultRow.optString("Task_Input_SCHEDULE_TIME", null);
                    if (resultRow.optString("ThreatServers_URL").contains("otx.alienvault.com") || resultRow.optString("ThreatServers_URL").contains("api.xforce.ibmcloud.com")) {
                        String username = resultRow.optString("ThreatServers_USERNAME");
                        if (username != null) {
                            StringBuilder maskedUserName;
                            // Keeps the first three characters, or for shorter names drops the
                            // first character, and nine dots follow. So "analyst" becomes
                            // "ana........." and "ab" becomes "b.........".
                            if (username.length() < 3) {
                                maskedUserName = new StringBuilder(username.substring(1));
                            } else {
                                maskedUserName = new StringBuilder(username.substring(0, 3));
                            }
                            for (int mask = 1; mask < 10; mask++) {
                                maskedUserName.append(".");
                            }
                            resultRow.put("ThreatServers_USERNAME", maskedUserName);
                        }
                    }
                } else if (DEFAULT_SERVER.equalsIgnoreCase(resultRow.optString("ThreatServers_DISPLAY_NAME", null))) {
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
                    // Schedule is joined to Task_Input on SCHEDULE_ID with join type 2 and
                    // filtered by schedule name. Only the first Task_Input row's SCHEDULE_TIME is
                    // used, and no row gives "-".
                    selectQuery.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
                    Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ThreatCreatorPollSchedule", 0);
                    selectQuery.setCriteria(criteria);
                    selectQuery.addSelectColumn(new Column("Task_Input", "SCHEDULE_TIME"));
                    selectQuery.addSelectColumn(new Column("Task_Input", "INSTANCE_ID"));
                    DataObject result = PersistenceDBUtil.getPersistence().get(selectQuery);
                    Iterator itr = result.getRows("Task_Input");
                    if (itr.hasNext()) {
                        nextScheduleTime = ((Row) itr.next()).get("SCHEDULE_TIME").toString();
                    } else {
                        nextScheduleTime = "-";
                    }
                }
                // "-" means no schedule and is written unchanged. Anything else is parsed first as
                // a timestamp with milliseconds, then without, and reformatted by DateFormatUtil
                // for display.
                if (!"-".equalsIgnoreCase(nextScheduleTime)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Date date;
                    try {
                        date = sdf.parse(nextScheduleTime);
                    } catch (ParseException e) {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        date = sdf.parse(nextScheduleTime);
                    }
                    nextScheduleTime = DateFormatUtil.getDisplayDateString(date);
                }
                resultRow.put("Task_Input_SCHEDULE_TIME", nextScheduleTime);
            }
        } catch (Exception e) {
            // Any failure is logged by message only. The array is returned with the rows already
            // updated in place and the rest untouched.
            LOGGER.log(Level.SEVERE,e.getMessage());
        }
        return resultJsonArray;
    }

}
