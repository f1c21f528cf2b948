/*
 * Collects, for one user id, the names of the roles granted to that user's accounts and the tabs
 * those roles may open. A first query joins AaaLogin, AaaAccount, AaaAuthorizedRole and AaaRole
 * for the role names and ids. A second query, run only when there is a role, joins ADSTabs to
 * ADSRoleVsTabs for those ids, ordered by TAB_ORDER. Tab display names are translated through the
 * given resource bundle when one is passed.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What a user's roles give access to: the tabs (ADSTabs) granted to those roles (ADSRoleVsTabs,
 * by AaaRole ROLE_ID).
 */
public class ADSRoleHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSRoleHandler.class.getName());

    public static final String ADMIN_ROLE = "Administrator";
    public static final String OPERATOR_ROLE = "Operator";

    private ADSRoleHandler() {
    }

    /**
     * ROLES (the user's role names) and AVAILABLE_TABS (one map a tab: TAB_ID, TAB_NAME,
     * DISPLAY_NAME in the bundle's language, URL), in tab order.
     */
    public static HashMap getAAADetails(Long userId, ADSResourceBundle rb) throws Exception {
        // Both keys, ROLES (a list of role names) and AVAILABLE_TABS (a list of tab maps), are
        // always put, possibly as empty lists.
        HashMap<String, Object> details = new HashMap<String, Object>();
        SelectQuery roleQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        // Inner joins leave out logins without an account and accounts without a role, so such a
        // user gets no roles.
        roleQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        roleQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        roleQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        roleQuery.addSelectColumn(Column.getColumn("AaaRole", "*"));
        roleQuery.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
        roleQuery.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        roleQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        // The user id is matched against AaaLogin's USER_ID; every login of the user and every
        // account under it can contribute roles.
        roleQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        DataObject roleDO = DBHandler.getPersistenceObject().get(roleQuery);
        List<String> roles = new ArrayList<String>();
        List<Object> roleIds = new ArrayList<Object>();
        for (Iterator<?> rows = roleDO.getRows("AaaRole"); rows.hasNext();) {
            Row row = (Row) rows.next();
            roles.add((String) row.get("NAME"));
            roleIds.add(row.get("ROLE_ID"));
        }
        details.put("ROLES", roles);
        ArrayList<HashMap<String, Object>> tabs = new ArrayList<HashMap<String, Object>>();
        // A user with no roles skips the tab query and gets an empty tab list.
        if (!roleIds.isEmpty()) {
            SelectQuery tabQuery = new SelectQueryImpl(Table.getTable("ADSTabs"));
            tabQuery.addJoin(new Join("ADSTabs", "ADSRoleVsTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            tabQuery.addSelectColumn(Column.getColumn("ADSTabs", "*"));
            tabQuery.addSelectColumn(Column.getColumn("ADSRoleVsTabs", "*"));
            tabQuery.setCriteria(new Criteria(Column.getColumn("ADSRoleVsTabs", "ROLE_ID"), roleIds.toArray(), 8));
            // Ascending TAB_ORDER gives the order of AVAILABLE_TABS.
            tabQuery.addSortColumn(new SortColumn(Column.getColumn("ADSTabs", "TAB_ORDER"), true));
            DataObject tabDO = DBHandler.getPersistenceObject().get(tabQuery);
            // A tab granted to several of the user's roles is listed once, at its first position;
            // the set holds the TAB_IDs seen so far.
            Set<Object> seen = new LinkedHashSet<Object>();
            for (Iterator<?> rows = tabDO.getRows("ADSTabs"); rows.hasNext();) {
                Row row = (Row) rows.next();
                if (!seen.add(row.get("TAB_ID"))) {
                    continue;
                }
                HashMap<String, Object> tab = new HashMap<String, Object>();
                tab.put("TAB_ID", row.get("TAB_ID"));
                tab.put("TAB_NAME", row.get("TAB_NAME"));
                String displayName = (String) row.get("DISPLAY_NAME");
                try {
                    // DISPLAY_NAME is used as a bundle key; with no bundle or no stored value, the
                    // stored value is kept as is.
                    tab.put("DISPLAY_NAME", rb == null || displayName == null ? displayName : rb.getString(displayName));
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "No text for " + displayName, e);
                    tab.put("DISPLAY_NAME", displayName);
                }
                tab.put("URL", row.get("URL"));
                tabs.add(tab);
            }
        }
        details.put("AVAILABLE_TABS", tabs);
        return details;
    }
}
