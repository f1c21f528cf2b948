/*
 * Reads alert profile rows through one query builder. getProfiles selects from NotificationType
 * and, unless the caller is an administrator, joins UserToNotificationType and limits the rows to
 * the user. It can also limit them to STATUS 1. getValidAlertProfiles collects the ids of all such
 * rows whatever their status, and getAlertProfiles splits them into two JSON arrays by TYPE.
 */
package com.adventnet.la.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alert profiles (NotificationType) a user may see: all for an administrator, else those
 * assigned to the user (UserToNotificationType).
 */
public class AlertUtil {

    public static Set<Long> getValidAlertProfiles(Long userId, boolean isAdmin) throws DataAccessException {
        Set<Long> profiles = new HashSet<Long>();
        Iterator<?> rows = getProfiles(userId, isAdmin, false);
        while (rows.hasNext()) {
            // NOTIFID is cast to Long, so the column must come back as a Long.
            profiles.add((Long) ((Row) rows.next()).get("NOTIFID"));
        }
        return profiles;
    }

    /**
     * The profiles as alertList and, those of correlation (TYPE -1001, -1002), as
     * correlationAlertList; only the enabled ones (STATUS 1) when asked.
     */
    public static JSONObject getAlertProfiles(long userId, boolean isAdmin, boolean onlyEnabled) throws DataAccessException, JSONException {
        JSONArray alerts = new JSONArray();
        JSONArray correlationAlerts = new JSONArray();
        Iterator<?> rows = getProfiles(userId, isAdmin, onlyEnabled);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object type = row.get("TYPE");
            // A missing TYPE counts as 0, which puts the profile in alertList.
            long typeValue = type == null ? 0L : ((Number) type).longValue();
            if (typeValue == -1001L || typeValue == -1002L) {
                correlationAlerts.put(row.get("NOTIFID"));
            } else {
                alerts.put(row.get("NOTIFID"));
            }
        }
        return new JSONObject().put("alertList", alerts).put("correlationAlertList", correlationAlerts);
    }

    private static Iterator<?> getProfiles(Long userId, boolean isAdmin, boolean onlyEnabled) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationType"));
        query.addSelectColumn(Column.getColumn("NotificationType", "*"));
        Criteria criteria = null;
        if (!isAdmin) {
            // The inner join keeps only profiles that have an assignment row, and the user
            // criteria then keep those assigned to this user.
            query.addJoin(new Join("NotificationType", "UserToNotificationType", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, Join.INNER_JOIN));
            criteria = new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, QueryConstants.EQUAL);
        }
        if (onlyEnabled) {
            Criteria enabled = new Criteria(Column.getColumn("NotificationType", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            // When both filters apply they are joined with AND. For an administrator without
            // onlyEnabled, criteria stays null and no filter is set.
            criteria = criteria == null ? enabled : criteria.and(enabled);
        }
        query.setCriteria(criteria);
        // Only the NotificationType rows of the result are returned, not the rows of the joined
        // table.
        return PersistenceDBUtil.getPersistence().get(query).getRows("NotificationType");
    }
}
