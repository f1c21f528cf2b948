/*
 * Adapts role-based delegation to the current installation by filtering actions on server type,
 * operating system and license edition. getInstallationCriteria builds that filter. A shared query
 * joins each user through delegated roles, roles and actions to the installation mapping tables,
 * so only actions enabled for this installation are returned. The tab and Ember path lookups add a
 * per-user criterion on top of this shared query. Built-in role ids are resolved by role name and
 * kept in CacheHandler. The class also translates role keys and works out a view id, which it
 * keeps in the HTTP session.
 */
package com.calvodex.ela.server.common.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.itsf.common.delegation.adapter.DelegationAdapter;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPDelegationImpl implements DelegationAdapter {

    private static final Logger LOGGER = Logger.getLogger(OPDelegationImpl.class.getName());

    @Override
    public Criteria getInstallationCriteria() {
        Criteria criteria;
        // The server type is chosen in precedence order: admin first, then distributed (managed),
        // otherwise standalone.
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            criteria = new Criteria(Column.getColumn("ELA_ServerTypes", "NAME"), ServerDetailsBean.ServerCategory.ADMIN.getServerType(), QueryConstants.EQUAL);
        } else {
            if (ServerDetailsBean.getInstance().isDistributedServer()) {
                criteria = new Criteria(Column.getColumn("ELA_ServerTypes", "NAME"), ServerDetailsBean.ServerCategory.MANAGED.getServerType(), QueryConstants.EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn("ELA_ServerTypes", "NAME"), ServerDetailsBean.ServerCategory.STANDALONE.getServerType(), QueryConstants.EQUAL);
            }
        }
        // Any OS that is not Windows is matched as Linux.
        if (ServerDetailsBean.getInstance().isWindows()) {
            criteria = criteria.and(new Criteria(Column.getColumn("ELA_OsTypes", "NAME"), ServerDetailsBean.OsCategory.WINDOWS.getOsType(), QueryConstants.EQUAL));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("ELA_OsTypes", "NAME"), ServerDetailsBean.OsCategory.LINUX.getOsType(), QueryConstants.EQUAL));
        }
        // The edition follows whether premium features are allowed, so exactly one license type is
        // matched. All three parts are ANDed on the NAME columns of the type tables joined at the
        // end of the technician query.
        if (LicenseHandler.getInstance().isPremiumFeaturesAllowed()) {
            criteria = criteria.and(new Criteria(Column.getColumn("ELA_LicenseTypes", "NAME"), LicenseComponents.LicenseCategory.PREMIUM.getCategoryName(), QueryConstants.EQUAL));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("ELA_LicenseTypes", "NAME"), LicenseComponents.LicenseCategory.FREEEDITION.getCategoryName(), QueryConstants.EQUAL));
        }
        return criteria;
    }

    /**
     * Every join here except ADSActionVsAPI is an inner join. A user therefore appears only
     * through a role with at least one action mapped to an OS, license and server type row. The
     * left join keeps actions that have no API entries.
     */
    private SelectQueryImpl getStaticResourceQueryForTechnician() {
        SelectQueryImpl squeryImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        squeryImpl.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN)); //Action 1 -n
        squeryImpl.addJoin(new Join("ADSActions", "ADSActionVsAPI", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
        squeryImpl.addJoin(new Join("ADSActions", "ELAActionInstallationMapping", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("ELAActionInstallationMapping", "SettingsOsTypesMapping", new String[]{"OS_MAP_ID"}, new String[]{"MAP_ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("ELAActionInstallationMapping", "SettingsLicenseTypesMapping", new String[]{"LICENSE_MAP_ID"}, new String[]{"MAP_ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("ELAActionInstallationMapping", "SettingsServerTypesMapping", new String[]{"SERVER_MAP_ID"}, new String[]{"MAP_ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("SettingsOsTypesMapping", "ELA_OsTypes", new String[]{"OS_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("SettingsLicenseTypesMapping", "ELA_LicenseTypes", new String[]{"LICENSE_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        squeryImpl.addJoin(new Join("SettingsServerTypesMapping", "ELA_ServerTypes", new String[]{"SERVER_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        // Selecting all columns of all joined tables lets callers read rows from ADSActions,
        // ADSEmberResource and the other tables out of one DataObject.
        squeryImpl.addSelectColumn(Column.getColumn(null, "*"));
        // The installation filter is set here so that every caller starts from it; callers AND
        // their own criteria onto it rather than replacing it.
        squeryImpl.setCriteria(DelegationUtil.getInstallationCriteria());
        return squeryImpl;
    }

    @Override
    public String getActionVsUITableName() {
        return "ADSActionVsEmberTable";
    }

    @Override
    public long getAdministratorRoleId() {
        // On a cache miss, all ADSRoles rows are loaded and the row named "administrator.ela.role"
        // is picked. Its id is cached so later calls skip the database. A DataAccessException is
        // logged and leaves the cache unfilled, so the next call retries.
        Long administratorRoleId = (Long) CacheHandler.get("ADMINISTRATOR_ROLE_ID");
        try {
            if (administratorRoleId == null) {
                DataObject dataObject = PersistenceHandler.getPersistence().get("ADSRoles", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    Row adminRow = dataObject.getRow("ADSRoles",
                            new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "administrator.ela.role", QueryConstants.EQUAL));
                    administratorRoleId = (Long) adminRow.get("ROLE_ID");
                    CacheHandler.put("ADMINISTRATOR_ROLE_ID", administratorRoleId);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception at getAdministratorRoleId(): ", e);
        }
        return administratorRoleId;
    }

    @Override
    public long getOperatorRoleId() {
        // Same cache-then-load pattern as the administrator lookup, keyed by OPERATOR_ROLE_ID and
        // the role name "operator.ela.role".
        Long operatorRoleId = (Long) CacheHandler.get("OPERATOR_ROLE_ID");
        try {
            if (operatorRoleId == null) {
                DataObject dataObject = PersistenceHandler.getPersistence().get("ADSRoles", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    Row operatorRow = dataObject.getRow("ADSRoles",
                            new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "operator.ela.role", QueryConstants.EQUAL));
                    operatorRoleId = (Long) operatorRow.get("ROLE_ID");
                    CacheHandler.put("OPERATOR_ROLE_ID", operatorRoleId);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception at getOperatorRoleId(): ", e);
        }
        return operatorRoleId;
    }

    @Override
    public long getGuestRoleId() {
        // Same cache-then-load pattern, keyed by GUEST_ROLE_ID and the role name "guest.ela.role".
        Long guestRoleId = (Long) CacheHandler.get("GUEST_ROLE_ID");
        try {
            if (guestRoleId == null) {
                DataObject dataObject = PersistenceHandler.getPersistence().get("ADSRoles", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    Row guestRow = dataObject.getRow("ADSRoles",
                            new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), "guest.ela.role", QueryConstants.EQUAL));
                    guestRoleId = (Long) guestRow.get("ROLE_ID");
                    CacheHandler.put("GUEST_ROLE_ID", guestRoleId);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception at getGuestRoleId(): ", e);
        }
        return guestRoleId;
    }

    @Override
    public boolean isNonDefaultRole(Long roleId) {
        // The Long argument is unboxed against the long ids, so the comparison is numeric rather
        // than by reference. A role is non-default only when it matches none of the three built-in
        // ids.
        return roleId != getAdministratorRoleId() && roleId != getOperatorRoleId() && roleId != getGuestRoleId();
    }

    @Override
    public String getTranslatedText(String key, Locale locale) {
        try {
            // Both suffixes are checked because a key such as "guest.ela.role.desc" does not end
            // with "ela.role". Any other key, or a lookup that throws, falls through and returns
            // the key unchanged.
            if (key.endsWith("ela.role") || key.endsWith("ela.role.desc")) {
                return I18N.getInstance().getBundle(locale).getString(key);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINER, "Unable to translate key {0}", key);
        }
        return key;

    }

    @Override
    public JSONArray getAllowedTabs(Long userId) throws DataAccessException, BaseStatusCode {
        JSONArray tabsList = new JSONArray();
        try {
            SelectQuery query = getStaticResourceQueryForTechnician();
            Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            // Narrows the rows to TAB-type actions and drops actions whose PRIORITY is -1.
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), RoleInfoUtil.getActionTypeID("TAB"), QueryConstants.EQUAL));
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADSActions", "PRIORITY"), -1, QueryConstants.NOT_EQUAL));
            Criteria criteria = query.getCriteria();
            // Combines the user filter with the installation criteria already on the shared query
            // instead of overwriting them.
            if (criteria == null) {
                query.setCriteria(userCriteria);
            } else {
                query.setCriteria(criteria.and(userCriteria));
            }
            // Ascending priority makes the returned tabs follow PRIORITY order.
            query.addSortColumn(new SortColumn("ADSActions", "PRIORITY", true));
            DataObject dataObject = PersistenceHandler.getPersistence().get(query);
            // This status code is thrown inside the try that catches Exception, so it is logged
            // and the method returns the empty array.
            if (!dataObject.containsTable("ADSActions")) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            Iterator<?> iterator = dataObject.getRows("ADSActions");
            iterator.forEachRemaining(itrObj -> {
                Row tabRow = (Row) itrObj;
                JSONObject object = new JSONObject();
                try {
                    // DISPLAY_NAME is used as a bundle key. A tab whose key cannot be resolved is
                    // logged at FINE and skipped, so the remaining tabs are still returned.
                    object.put("NAME", ProductBundle.getInstance().getBundle().getString((String) tabRow.get("DISPLAY_NAME")));
                    object.put("TAB_ID", tabRow.get("ACTION_NAME"));
                    object.put("URL", tabRow.get("ACTION_URL"));
                    tabsList.put(object);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Unabe to process tab named {0}", tabRow.get("DISPLAY_NAME"));
                }
            });
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred at getAllowedTabs: ", e);
        }
        return tabsList;
    }

    @Override
    public JSONArray getAllowedEmberPaths(Long userId) throws DataAccessException {
        JSONArray emberPathsList = new JSONArray();
        final SelectQuery query = getStaticResourceQueryForTechnician();
        // These inner joins keep only actions that have at least one Ember resource.
        query.addJoin(new Join("ADSActions", "ADSActionVsEmberResource", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSActionVsEmberResource", "ADSEmberResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        Criteria criteria = query.getCriteria();
        if (criteria != null) {
            query.setCriteria(criteria.and(userCriteria));
        } else {
            query.setCriteria(userCriteria);
        }
        final DataObject dataObject = PersistenceHandler.getPersistence().get(query);
        // A user with no matching resources adds nothing here but still receives the common paths
        // below.
        if (dataObject.containsTable("ADSEmberResource")) {
            Iterator<?> iterator = dataObject.getRows("ADSEmberResource");
            iterator.forEachRemaining(itrObj -> emberPathsList.put(((Row) itrObj).get("RESOURCE_NAME")));
        }
        // Resources of the common actions are appended whatever the user's roles are. Nothing
        // removes duplicates, so a path reached both ways appears twice.
        final DataObject commonActionsDo = RoleInfoUtil.getCommonActionsDo();
        Iterator<?> commonItr = commonActionsDo.getRows("ADSEmberResource");
        commonItr.forEachRemaining(itrObj -> emberPathsList.put(((Row) itrObj).get("RESOURCE_NAME")));
        return emberPathsList;
    }

    public Long getDefaultViewID(ClientRequestHandler requestHandler) {
        Long viewID = RoleInfoUtil.DEFAULT_VIEW_ID;
        try {
            HttpSession session = requestHandler.getRequest().getSession();
            // The resolved id is kept in the session under this attribute, so later calls in the
            // same session skip the lookup.
            Object newModelViewID = session.getAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
            if (newModelViewID == null) {
                String viewName = (String) session.getAttribute("lastSelectedViewName");
                if (viewName != null) {
                    // Resolves the id from the user and the last selected view name, then stores
                    // it for reuse.
                    viewID = ELARoleInfoUtil.getNewModelViewID(requestHandler.getUserID(), viewName);
                    session.setAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID", viewID);
                } else {
                    // With neither attribute set, the default comes from ELARoleInfoUtil rather
                    // than the RoleInfoUtil default the variable started with.
                    viewID = ELARoleInfoUtil.DEFAULT_VIEW_ID;
                }
            } else {
                viewID = (Long) newModelViewID;
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred at getDefaultViewID: ", e);
        }
        return viewID;
    }
}
