/*
 * Answers the notification framework from the role tables. getAllRoles lists the role names,
 * getAllUsers runs one joined query for the asked roles and groups each delegated technician under
 * its role name, and getContactSuggestion filters that grouping by the searched text.
 * getScheduleParam builds a single mail retry. The remaining hooks log, allow every notification
 * or do nothing. getUsersQuery builds the query, and getUser reads one user's rows back from the
 * DataObject it returns.
 */
package com.calvodex.ela.server.common.notification.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.notification.Notification;
import com.calvodex.itsf.common.notification.NotificationAdapter;
import com.calvodex.itsf.onpremise.mail.EmailJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log part's notification settings: its roles are the ADSRoles rows, a role's users are the
 * technicians delegated to it, each with its login name as title and its contact mail address.
 */
public class ELANotificationSettingsImpl implements NotificationAdapter {

    private static final Logger LOGGER = Logger.getLogger(ELANotificationSettingsImpl.class.getName());

    @Override
    public List<String> getAllRoles() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
        query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
        // Sorting on ROLE_ID keeps the role order the same from call to call.
        query.addSortColumn(new SortColumn(Column.getColumn("ADSRoles", "ROLE_ID"), true));
        List<String> roles = new ArrayList<>();
        // An empty ADSRoles table gives an empty list.
        Iterator<?> rows = DBHandler.getPersistenceObject().get(query).getRows("ADSRoles");
        while (rows.hasNext()) {
            roles.add((String) ((Row) rows.next()).get("ROLE_NAME"));
        }
        return roles;
    }

    /**
     * Keys are the role names; each holds its users as {id, title, email}, the mail address ""
     * when the user has none.
     */
    @Override
    public JSONObject getAllUsers(List<String> roles) throws Exception {
        JSONObject roleVsUsers = new JSONObject();
        // Null or empty input returns an empty object without querying, so no IN criterion is ever
        // built with no values.
        if (roles == null || roles.isEmpty()) {
            return roleVsUsers;
        }
        // The criteria keep only the asked roles. Because of the inner joins, a role with no
        // delegated technician gets no key in the result.
        DataObject usersDO = DBHandler.getPersistenceObject().get(getUsersQuery(
                new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roles.toArray(new String[0]), QueryConstants.IN)));
        Iterator<?> delegations = usersDO.getRows("ADSTechnicianDelegatedRoles");
        while (delegations.hasNext()) {
            Row delegation = (Row) delegations.next();
            // The role row is found again in the same DataObject through the ROLE_ID of the
            // delegation row.
            Row role = usersDO.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"),
                    delegation.get("ROLE_ID"), QueryConstants.EQUAL));
            JSONObject user = getUser(usersDO, (Long) delegation.get("USER_ID"));
            if (role != null && user != null) {
                // append makes a JSONArray on a key's first user and adds to it afterwards, so
                // each value is an array even with one user. A user delegated to two asked roles
                // appears under both.
                roleVsUsers.append((String) role.get("ROLE_NAME"), user);
            }
        }
        return roleVsUsers;
    }

    /**
     * Users whose login name or mail address holds the searched text, ignoring case.
     */
    @Override
    public JSONArray getContactSuggestion(String searchValue) throws Exception {
        JSONArray suggestions = new JSONArray();
        // The search text and, below, each title and mail address are lower-cased with
        // Locale.ROOT, so matching does not depend on the default locale. An empty search text
        // matches every user.
        String search = searchValue.toLowerCase(Locale.ROOT);
        // Each call queries all roles and all their users afresh.
        JSONObject roleVsUsers = getAllUsers(getAllRoles());
        List<Long> listed = new ArrayList<>();
        // getNames gives null for an object with no keys, hence the empty array.
        for (String role : JSONObject.getNames(roleVsUsers) == null ? new String[0] : JSONObject.getNames(roleVsUsers)) {
            JSONArray users = roleVsUsers.getJSONArray(role);
            for (int index = 0; index < users.length(); index++) {
                JSONObject user = users.getJSONObject(index);
                boolean matches = user.getString("title").toLowerCase(Locale.ROOT).contains(search)
                        || user.getString("email").toLowerCase(Locale.ROOT).contains(search);
                if (matches && !listed.contains(user.getLong("id"))) {
                    listed.add(user.getLong("id"));
                    suggestions.put(new JSONObject().put("type", "user")
                            .put("title", user.getString("title") + " (" + user.getString("email") + ")")
                            .put("id", user.getLong("id")).put("email", user.getString("email")));
                }
            }
        }
        return suggestions;
    }

    /**
     * The one-time retry, five minutes on, of a notification whose mail was not sent; the files
     * hold a retry task for mail (EmailJob) only.
     */
    @Override
    public JSONObject getScheduleParam(String notificationName, String type) throws Exception {
        // The type is compared case-sensitively; any value other than MAIL throws.
        if (!"MAIL".equals(type)) {
            throw new Exception("No retry task for " + type + " notifications");
        }
        // The current milliseconds in the name give each retry of the same notification a distinct
        // schedule name. SCHEDULE_AT is now plus 300000 ms.
        return new JSONObject().put("SCHEDULE_NAME", notificationName + "_MAIL_RETRY_" + System.currentTimeMillis())
                .put("SCHEDULE_CLASS", EmailJob.class.getName()).put("MODULE", "NOTIFICATION")
                .put("TIME", new JSONObject().put("SCHEDULE_AT", System.currentTimeMillis() + 5 * 60 * 1000L));
    }

    @Override
    public void processFailedNotificationAlert(String type, Notification notification, Exception ex) throws Exception {
        // Only the exception's message is logged, not its stack trace.
        LOGGER.log(Level.WARNING, "Notification {0} could not be sent by {1}: {2}", new Object[] {
                notification.getName(), type, ex.getMessage()
        });
    }

    /**
     * The framework's query is left unchanged.
     */
    @Override
    public void addCustomCriteria(SelectQuery selectQuery) {
    }

    @Override
    public Boolean isAllowedToSendNotification(JSONObject notificationParams) throws Exception {
        // Every notification is allowed.
        return Boolean.TRUE;
    }

    @Override
    public void handleSavePostProcess() {
    }

    @Override
    public void handleUpdatePostProcess() {
    }

    /**
     * Roles, delegations and logins are inner-joined, so only technicians with a login row are
     * found. Contact info is left-joined, so users without it are kept. All columns of all five
     * tables are selected so that getUser can read every table from the one DataObject.
     */
    private static SelectQuery getUsersQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
        query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[] {"ROLE_ID"},
                new String[] {"ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AaaLogin", new String[] {"USER_ID"},
                new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaUserContactInfo", new String[] {"USER_ID"},
                new String[] {"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"},
                new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        for (String table : new String[] {"ADSRoles", "ADSTechnicianDelegatedRoles", "AaaLogin", "AaaUserContactInfo",
                "AaaContactInfo"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Gives null when the DataObject has no login row for the user. The mail address stays "" when
     * the contact link, the contact row or its EMAILID is missing. The title is the login NAME.
     */
    private static JSONObject getUser(DataObject usersDO, Long userId) throws Exception {
        Row login = usersDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId,
                QueryConstants.EQUAL));
        if (login == null) {
            return null;
        }
        String email = "";
        Row userContact = usersDO.getRow("AaaUserContactInfo", new Criteria(
                Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
        if (userContact != null) {
            Row contact = usersDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo",
                    "CONTACTINFO_ID"), userContact.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
            if (contact != null && contact.get("EMAILID") != null) {
                email = (String) contact.get("EMAILID");
            }
        }
        return new JSONObject().put("id", userId).put("title", login.get("NAME")).put("email", email);
    }
}
