/*
 * Builds the option lists and query criteria for the device table filters. The fixed lists (device
 * category, agent status, decommissioned) take their labels from the resource bundle, while the
 * workgroup, domain, device group, application type and device type lists are read from database
 * tables; every item is built by TableFilterUtil.getFilterItem. addSubTypeFilterCriteria turns the
 * selected SUBTYPE keys back into a Criteria and joins it to the caller's. Except for
 * getApplicationTypeFilterCriteria and the two type-list methods, each method catches any
 * exception, logs it, and returns null, the unchanged criteria, or whatever items it had built
 * before the failure.
 */
package com.calvodex.itsf.common.table.util;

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
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProviderOptions;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTableFilterUtil extends ADSUITableFilterDataProviderOptions {

    private static final Logger LOGGER = Logger.getLogger(DeviceTableFilterUtil.class.getName());

    /**
     * Returns a single filter group whose GROUPID is SUBTYPE and whose three item keys, SERVERS,
     * WORKSTATIONS and OTHERS, are the exact strings that addSubTypeFilterCriteria switches on, so
     * both must change together; returns null if building fails.
     */
    public static JSONObject getSubTypeFilter() {
        JSONObject statusFilter = new JSONObject();
        try {
            JSONArray filters = new JSONArray();
            ADSResourceBundle bundle = I18N.getInstance().getBundle();
            filters.put(TableFilterUtil.getFilterItem("SERVERS", bundle.getString("itsf.logme.windows.servers")));
            filters.put(TableFilterUtil.getFilterItem("WORKSTATIONS", bundle.getString("itsf.table.filter.workstations")));
            filters.put(TableFilterUtil.getFilterItem("OTHERS", bundle.getString("itsf.logme.others.header")));
            statusFilter.put("GROUPNAME", bundle.getString("itsf.table.filter.devicecategory"));
            statusFilter.put("GROUPID", "SUBTYPE");
            statusFilter.put("FILTERS", filters);
            return statusFilter;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
        }
        return null;
    }

    /**
     * Reads the array of selected keys stored under SUBTYPE, turns each key into a condition,
     * joins those conditions with OR, and then joins the result to the incoming criteria with AND.
     * For example, WORKSTATIONS plus OTHERS gives (Windows category AND SUBTYPE like *WKS*) OR
     * TYPE not Windows. A missing SUBTYPE entry returns the criteria unchanged.
     */
    public static Criteria addSubTypeFilterCriteria(JSONObject filters, Criteria criteria) {
        if (filters.has("SUBTYPE")) {
            try {
                JSONArray subTypeFilter = filters.getJSONArray("SUBTYPE");
                Criteria winCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), QueryConstants.EQUAL);
                Criteria finalCriteria = null;
                // Windows hosts that have a SYSLOG_PORT set; under SERVERS they count as servers
                // whatever their SUBTYPE holds.
                Criteria snareCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, QueryConstants.NOT_EQUAL));
                for (int i = 0; i < subTypeFilter.length(); i++) {
                    Criteria criteria1 = null;
                    // An unknown key leaves criteria1 null and is skipped; a null entry makes the
                    // switch throw, the exception is caught, and the original criteria is
                    // returned.
                    switch (subTypeFilter.optString(i, null)) {
                        case "SERVERS":
                            criteria1 = winCriteria.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*Server*", QueryConstants.LIKE).or(snareCriteria));
                            break;
                        case "WORKSTATIONS":
                            criteria1 = winCriteria.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", QueryConstants.LIKE));
                            break;
                        case "OTHERS":
                            criteria1 = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", QueryConstants.NOT_EQUAL);
                            break;
                    }
                    if (finalCriteria == null) {
                        finalCriteria = criteria1;
                    } else if (criteria1 != null) {
                        finalCriteria = finalCriteria.or(criteria1);
                    }
                }
                // No recognised key was selected, so nothing is added.
                if (finalCriteria == null) {
                    return criteria;
                }
                if (criteria == null) {
                    return finalCriteria;
                }
                return criteria.and(finalCriteria);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
            }
        }
        return criteria;
    }

    /**
     * Lists every workgroup sorted by name in ascending order, with WORKGROUP_ID as the item key
     * and WORKGROUP_NAME as its label.
     */
    public static JSONArray getWorkgroupFilter(JSONObject requestObject) {
        JSONArray filters = new JSONArray();
        try {
            Table table = Table.getTable("ELAWorkgroupConfiguration");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table.getTableName()));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "WORKGROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "WORKGROUP_NAME"));
            selectQuery.addSortColumn(new SortColumn("ELAWorkgroupConfiguration", "WORKGROUP_NAME", true));
            DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
            Iterator<?> rowIterator = dataObject.getRows(table.getTableName());
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                filters.put(TableFilterUtil.getFilterItem((Long) row.get("WORKGROUP_ID"), (String) row.get("WORKGROUP_NAME")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
        }
        return filters;
    }

    /**
     * Same pattern as the workgroup list, over the domain table: DOMAIN_ID is the key and
     * DOMAIN_FLAT_NAME is the label, sorted by that name.
     */
    public static JSONArray getDomainFilter(JSONObject requestObject) {
        JSONArray filters = new JSONArray();
        try {
            Table table = Table.getTable("ADSDomainConfiguration");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table.getTableName()));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "DOMAIN_FLAT_NAME"));
            selectQuery.addSortColumn(new SortColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME", true));
            DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
            Iterator<?> rowIterator = dataObject.getRows(table.getTableName());
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                filters.put(TableFilterUtil.getFilterItem((Long) row.get("DOMAIN_ID"), (String) row.get("DOMAIN_FLAT_NAME")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
        }
        return filters;
    }

    /**
     * Lists device groups sorted by name, each keyed by its ID.
     */
    public static JSONArray getDeviceGroupFilter(JSONObject requestObject) {
        JSONArray groupFilters = new JSONArray();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
            // The inner join on ID equal to GROUPID keeps only groups that have at least one row
            // in HostGroupMapping.
            Join join = new Join(Table.getTable("HostGroup"), Table.getTable("HostGroupMapping"), new String[]{"ID"}, new String[]{"GROUPID"}, Join.INNER_JOIN);
            query.addSelectColumn(Column.getColumn("HostGroup", "*"));
            query.addJoin(join);
            query.addSortColumn(new SortColumn("HostGroup", "NAME", true));
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(UserHandler.getUserId(), UserHandler.getLoginId());
            // A user without full data access sees only the group IDs that delegation allows for
            // them; users with full access get no restriction.
            if (!DelegationUtil.checkItHasFullDataAccess(userAccessResource)) {
                Set<Long> allowedDevices = DelegationUtil.getAllAllowedGroups(userAccessResource);
                query.setCriteria(new Criteria(Column.getColumn("HostGroup", "ID"), allowedDevices.toArray(new Long[allowedDevices.size()]), QueryConstants.IN));
            }
            DataObject dataObject = PersistenceHandler.getPersistence().get(query);
            if (dataObject != null && dataObject.containsTable("HostGroup")) {
                Iterator it = dataObject.getRows("HostGroup");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    groupFilters.put(TableFilterUtil.getFilterItem(row.get("ID"), (String) row.get("NAME")));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
        }
        return groupFilters;
    }

    /**
     * Lists the log formats that match getApplicationTypeFilterCriteria, keyed by FORMAT_ID and
     * labelled with FORMAT_DISPLAYNAME.
     */
    public static JSONArray getApplicationTypeFilter(JSONObject requestObject) {
        JSONArray applicationTypes = new JSONArray();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
            query.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
            query.setCriteria(getApplicationTypeFilterCriteria(requestObject));
            // The first join keeps only formats that appear in ELAConfiguredLogFormats. The second
            // join brings in ELALogFormatCategory, which the criteria needs because it filters on
            // CATEGORY_NAME.
            query.addJoin(new Join(Table.getTable("ELALogFormatDetails"), Table.getTable("ELAConfiguredLogFormats"), new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            DataObject dataObject = PersistenceHandler.getPersistence().get(query);
            if (dataObject != null && dataObject.containsTable("ELALogFormatDetails")) {
                Iterator it = dataObject.getRows("ELALogFormatDetails");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    applicationTypes.put(TableFilterUtil.getFilterItem(row.get("FORMAT_ID"), (String) row.get("FORMAT_DISPLAYNAME")));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
        }
        return applicationTypes;
    }

    /**
     * When APP_TYPE is ORACLE, only the Oracle format is matched. Any other value, including a
     * missing one, which defaults to APPLICATION, matches the categories named in the
     * comma-separated CATEGORY_TYPE and excludes four archive and generic formats.
     */
    public static Criteria getApplicationTypeFilterCriteria(JSONObject jsonObject) throws JSONException {
        Criteria criteria = null;
        if (jsonObject.optString("APP_TYPE", "APPLICATION").equals("ORACLE")) {
            criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), new String[]{"Oracle"}, QueryConstants.IN);
        } else {
            criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), jsonObject.optString("CATEGORY_TYPE").split(","), QueryConstants.IN);
            criteria = criteria.and(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), new String[]{"sys_archive", "win_archive", "ibm_as400", "syslog"}, QueryConstants.NOT_IN);
            // Five more formats are excluded only when CATEGORY_TYPE is exactly APPLICATION and
            // FULL_LIST is false or absent. For example, APPLICATION,DATABASE splits into two
            // category names but skips this extra exclusion, because the whole string is not
            // APPLICATION.
            if (jsonObject.optString("CATEGORY_TYPE").equals("APPLICATION") && !jsonObject.optBoolean("FULL_LIST", false)) {
                criteria = criteria.and(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), new String[]{"MSSQL", "Oracle", "mysql_logs", "iis_w3cweb", "iis_w3cftp"}, QueryConstants.NOT_IN);
            }
        }
        return criteria;
    }

    /**
     * Lists the distinct TYPE values of HostDetails with no condition applied.
     */
    public static JSONArray getDevicesTypesList(JSONObject reqJSONObject) {
        return TableFilterUtil.getStringFilter("TYPE", "TYPE", "HostDetails", "TYPE", null);
    }

    /**
     * An OS_TYPE of SYSLOG or OTHERS, in any letter case, narrows the types using the matching
     * DeviceUtil criteria; any other or missing value lists every type, just as
     * getDevicesTypesList does.
     */
    public static JSONArray getOtherDevicesTypesList(JSONObject reqJSONObject) {
        Criteria criteria = null;
        if ("SYSLOG".equalsIgnoreCase(reqJSONObject.optString("OS_TYPE"))) {
            criteria = DeviceUtil.getSyslogCriteria();
        } else if ("OTHERS".equalsIgnoreCase(reqJSONObject.optString("OS_TYPE"))) {
            criteria = DeviceUtil.getOtherDevicesCriteria();
        }
        return TableFilterUtil.getStringFilter("TYPE", "TYPE", "HostDetails", "TYPE", criteria);
    }

    /**
     * The keys are the LCStatus codes turned into Long values, followed by one fixed key for the
     * failure label, in this display order.
     */
    public static JSONArray getAgentStatusFilter(JSONObject reqJSONObject) {
        JSONArray filters = new JSONArray();
        try {
            ADSResourceBundle bundle = I18N.getInstance().getBundle();
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.RUNNING.getStatus()), bundle.getString("itsf.table.filter.running")));
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.STOPPED.getStatus()), bundle.getString("itsf.table.filter.stopped")));
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.NEEDSYNC.getStatus()), bundle.getString("itsf.table.filter.needs_sync")));
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.INSTALLFAILED.getStatus()), bundle.getString("itsf.table.filter.installation_failed")));
            filters.put(TableFilterUtil.getFilterItem(5L, bundle.getString("itsf.table.filter.other_failure")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
        }
        return filters;
    }

    /**
     * Returns at most one item, and only when the domain utility reports that decommission status
     * is needed; otherwise the array is empty.
     */
    public static JSONArray getDeviceDecommissionedFilter(JSONObject reqJSONObject) {
        JSONArray filters = new JSONArray();
        try {
            ADSResourceBundle bundle = I18N.getInstance().getBundle();
            if (ImplProvider.getDomainUtilImpl().isDecommissionStatusNeeded()) {
                filters.put(TableFilterUtil.getFilterItem(1017970L, bundle.getString("itsf.table.filter.decommissioneddevice")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
        }
        return filters;
    }

}
