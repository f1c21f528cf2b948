/*
 * Reads and deletes the links that share a dashboard tab or a widget by an access token, with one
 * table for each kind of link, and finds the EMBED_DASHBOARD action and the roles that hold it.
 * The two getEmbedRow lookups pick the table by isDashboard and find a link by its token or by its
 * UNIQUE_ID. getTimeRange uses the id lookup to turn a link's fixed times, or its DURATION, into a
 * period. Database failures are logged and answered as null, an empty set or a skipped table
 * rather than thrown.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The shared links of dashboards (ADSEmbedDashboardDetails) and widgets (ADSEmbedWidgetDetails)
 * and the EMBED_DASHBOARD action (ADSActions) that allows them.
 */
public class EmbedDashboardUtils {

    private static final Logger LOGGER = Logger.getLogger(EmbedDashboardUtils.class.getName());

    /**
     * The table for each kind of link; every lookup below picks DASHBOARD_TABLE when isDashboard
     * is true, else WIDGET_TABLE.
     */
    static final String DASHBOARD_TABLE = "ADSEmbedDashboardDetails";
    static final String WIDGET_TABLE = "ADSEmbedWidgetDetails";
    private static final String EMBED_ACTION = "EMBED_DASHBOARD";

    /**
     * Deletes the dashboard and widget links the users shared.
     */
    public static void deleteAllEmbedLinksBasedOnUserIds(Set<Long> userIds) {
        // Null or empty input deletes nothing and reads no table.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // Each table is deleted in its own try, so when the dashboard links fail to delete, the
        // failure is logged and the widget links are still deleted.
        for (String table : new String[] {DASHBOARD_TABLE, WIDGET_TABLE}) {
            try {
                DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(table, "USER_ID"), userIds.toArray(), 8));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Embed links could not be deleted from " + table, e);
            }
        }
    }

    /**
     * The ACTION_ID of the EMBED_DASHBOARD action; null when it is not defined.
     */
    public static Long getEmbedDashboardActionId() {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSActions",
                    new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), EMBED_ACTION, 0));
            // When several ADSActions rows carry the name, the first row's id is answered; no row
            // gives null, as does a failed read.
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("ADSActions").get("ACTION_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Embed dashboard action could not be read", e);
            return null;
        }
    }

    /**
     * The roles (ADSRoleVsActions) that hold the EMBED_DASHBOARD action.
     */
    public static Set<Long> getEmbedDashboardRoleIds() {
        Set<Long> roleIds = new HashSet<Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoleVsActions"));
            // The inner join keeps only the role rows whose action exists in ADSActions, so the
            // criteria on ACTION_NAME can filter them.
            query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), EMBED_ACTION, 0));
            Iterator<?> rows = DBHandler.getPersistenceObject().get(query).getRows("ADSRoleVsActions");
            while (rows.hasNext()) {
                // A role listed more than once becomes a single entry in the set.
                roleIds.add((Long) ((Row) rows.next()).get("ROLE_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Roles of the embed dashboard action could not be read", e);
        }
        // After a failed read the set holds whatever was added before the failure; it is empty
        // when the query itself failed.
        return roleIds;
    }

    /**
     * {startTime, endTime} of the shared dashboard (isDashboard) or widget of the id (uniqueId,
     * else UNIQUE_ID): its START_TIME and END_TIME when it was shared with a fixed period, else
     * the period of its DURATION (a calendar range offset, today when it has none).
     */
    public static JSONObject getTimeRange(JSONObject embedDetails) {
        long startTime;
        long endTime;
        // isDashboard defaults to true, and uniqueId wins over UNIQUE_ID; with neither key the
        // lookup uses id 0.
        Row row = getEmbedRow(embedDetails.optBoolean("isDashboard", true), embedDetails.optLong("uniqueId", embedDetails.optLong("UNIQUE_ID")));
        // Both times must be set for the fixed period: a link with START_TIME but no END_TIME
        // falls through to its DURATION instead.
        if (row != null && row.get("START_TIME") != null && row.get("END_TIME") != null) {
            startTime = ((Number) row.get("START_TIME")).longValue();
            endTime = ((Number) row.get("END_TIME")).longValue();
        } else {
            CalendarRangeOffset offset = CalendarRangeOffset.TODAY;
            // A missing link, or a DURATION that is not a number, keeps TODAY.
            if (row != null && row.get("DURATION") instanceof Number) {
                try {
                    offset = CalendarRangeOffset.getCalendarRangeOffset(((Number) row.get("DURATION")).longValue());
                } catch (IllegalArgumentException e) {
                    LOGGER.log(Level.WARNING, "Unknown duration of embed link", e);
                }
            }
            CalendarRangeOffset.DateRange range = offset.getDateRange();
            startTime = range.getStartTime();
            endTime = range.getEndTime();
        }
        return new JSONObject().put("startTime", startTime).put("endTime", endTime);
    }

    /**
     * The link of the dashboard (isDashboard) or widget shared by the access token; null when
     * none.
     */
    static Row getEmbedRow(boolean isDashboard, String accessToken) {
        String table = isDashboard ? DASHBOARD_TABLE : WIDGET_TABLE;
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, "ACCESS_TOKEN"), accessToken, 0));
            // A null token answers null even when the query matched rows, so no link is found
            // without a token.
            return accessToken == null || dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Embed link could not be read", e);
            return null;
        }
    }

    /**
     * The same lookup by the link's UNIQUE_ID, used by getTimeRange; when several rows match, the
     * first is answered.
     */
    static Row getEmbedRow(boolean isDashboard, long uniqueId) {
        String table = isDashboard ? DASHBOARD_TABLE : WIDGET_TABLE;
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, "UNIQUE_ID"), uniqueId, 0));
            return dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Embed link " + uniqueId + " could not be read", e);
            return null;
        }
    }
}
