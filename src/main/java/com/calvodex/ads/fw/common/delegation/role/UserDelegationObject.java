/*
 * Resolves a technician's delegated permissions through a chain of lookups: user to roles, roles
 * to actions, and actions to APIs and UI tables. The result is kept in a static map keyed by user
 * id. Each lookup is one IN query over the keys found by the step before, so an empty set ends the
 * chain with no more queries. The cached object is reused until removeDelegationObject drops it,
 * and the next get then loads it again from the database.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a technician may do through the roles delegated to them (ADSTechnicianDelegatedRoles):
 * the actions of those roles (ADSRoleVsActions) and the APIs (ADSActionVsAPI) and UI tables
 * (ADSActionVsEmberTable) those actions open. Kept per user until removed.
 */
public class UserDelegationObject {

    private static final Map<Long, UserDelegationObject> CACHE = new ConcurrentHashMap<Long, UserDelegationObject>();

    private final Set<Long> roles;
    private final Set<Long> actions;
    private final Set<Long> apis;
    private final Set<Long> uiTables;

    private UserDelegationObject(Set<Long> roles, Set<Long> actions, Set<Long> apis, Set<Long> uiTables) {
        this.roles = roles;
        this.actions = actions;
        this.apis = apis;
        this.uiTables = uiTables;
    }

    public static UserDelegationObject getUserDelegationObject(Long userId) {
        try {
            // A null id makes the map throw NullPointerException, which is rethrown unchanged.
            // Checked exceptions from loading are wrapped, and nothing is cached when loading
            // fails.
            UserDelegationObject delegation = CACHE.get(userId);
            if (delegation == null) {
                delegation = load(userId);
                CACHE.put(userId, delegation);
            }
            return delegation;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getUserDelegationObject failed", e);
        }
    }

    public static void removeDelegationObject(Long userId) {
        CACHE.remove(userId);
    }

    private static UserDelegationObject load(Long userId) throws Exception {
        Set<Long> roles = getValues("ADSTechnicianDelegatedRoles", "USER_ID", Collections.singleton(userId), "ROLE_ID");
        Set<Long> actions = getValues("ADSRoleVsActions", "ROLE_ID", roles, "ACTION_ID");
        // APIs and UI tables both depend only on the action set, so once actions are known these
        // two reads are independent.
        Set<Long> apis = getValues("ADSActionVsAPI", "ACTION_ID", actions, "API_ID");
        Set<Long> tables = getValues("ADSActionVsEmberTable", "ACTION_ID", actions, "TABLE_ID");
        return new UserDelegationObject(roles, actions, apis, tables);
    }

    private static Set<Long> getValues(String table, String keyColumn, Set<Long> keys, String valueColumn) throws Exception {
        Set<Long> values = new HashSet<Long>();
        // No keys means no query: a user with no delegated roles gets four empty sets after a
        // single lookup.
        if (keys.isEmpty()) {
            return values;
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, keyColumn), keys.toArray(), QueryConstants.IN));
        for (Iterator<?> rows = dataObject.getRows(table); rows.hasNext();) {
            Object value = ((Row) rows.next()).get(valueColumn);
            if (value != null) {
                // Ids may come back as any Number type and are stored as long; null values are
                // skipped and repeats collapse in the set.
                values.add(((Number) value).longValue());
            }
        }
        return values;
    }

    public boolean isUserInRole(Long roleId) {
        return roles.contains(roleId);
    }

    public boolean isActionAllowed(Long actionId) {
        return actions.contains(actionId);
    }

    public Set<Long> getAllowedActions() {
        // A read-only view, so callers cannot change the cached permissions.
        return Collections.unmodifiableSet(actions);
    }

    public boolean isAPIAccessible(Long apiId) {
        return apis.contains(apiId);
    }

    public boolean isUITableAccessible(Long tableId) {
        return uiTables.contains(tableId);
    }
}
