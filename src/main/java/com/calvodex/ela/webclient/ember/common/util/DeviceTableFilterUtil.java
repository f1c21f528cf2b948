/*
 * Builds the filter groups offered on the device table and turns selected sub-type filters into
 * query criteria. Each getter returns a JSON object with a localized GROUPNAME, a GROUPID and a
 * FILTERS array of items made by TableFilterUtil.getFilterItem, or null when building fails. The
 * workgroup and domain getters also return null when the database holds no rows. The sub-type
 * group lists the fixed keys SERVERS, WORKSTATIONS and OTHERS, and addSubTypeFilterCriteria maps
 * those keys, read from the client's SUBTYPE selection, onto conditions over the HostDetails
 * table.
 */
package com.calvodex.ela.webclient.ember.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceTableFilterUtil {
    /**
     * Items use fixed keys rather than database IDs, so their values must stay in step with the
     * cases in addSubTypeFilterCriteria. A missing bundle key throws and yields null.
     */
    public static JSONObject getSubTypeFilter() {
        JSONObject statusFilter = new JSONObject();
        try{
            JSONArray filters = new JSONArray();
            ResourceBundle rb = ProductBundle.getInstance().getBundle();
            filters.put(TableFilterUtil.getFilterItem("SERVERS", rb.getString("ela.logme.windows.servers")));
            filters.put(TableFilterUtil.getFilterItem("WORKSTATIONS", rb.getString("ela.table.filter.workstations")));
            filters.put(TableFilterUtil.getFilterItem("OTHERS", rb.getString("ela.logme.others.header")));

            statusFilter.put("GROUPNAME", rb.getString("ela.table.filter.devicecategory"));
            statusFilter.put("GROUPID", "SUBTYPE");
            statusFilter.put("FILTERS", filters);
            return statusFilter;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Selected sub-types are ORed together and the result is ANDed onto the incoming criteria. For
     * example, SUBTYPE [SERVERS, OTHERS] gives (TYPE equal to the Windows category AND (SUBTYPE
     * like *Server* OR snareCriteria)) OR TYPE not equal to Windows, ANDed with criteria when that
     * is non-null. Without a SUBTYPE key, or if anything throws, the incoming criteria is returned
     * unchanged, possibly null.
     */
    public static Criteria addSubTypeFilterCriteria(JSONObject filters, Criteria criteria) {
        if(filters.has("SUBTYPE")) {
            try {
                JSONArray subTypeFilter = filters.getJSONArray("SUBTYPE");

                // comparators: 0 equal, 1 not equal, 2 like
                Criteria winCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
                Criteria finalCriteria = null;

                // Matches rows whose TYPE is the literal Windows and whose SYSLOG_PORT is compared
                // not equal to null. It is used only as an alternative inside the SERVERS
                // condition.
                Criteria snareCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", 0).and(new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, 1));

                for (int i = 0; i < subTypeFilter.length(); i++) {
                    Criteria criteria1 = null;
                    String status = subTypeFilter.optString(i, null);
                    // An unrecognised value leaves criteria1 null and is skipped. A null value
                    // makes the string switch throw, which abandons the whole sub-type filter.
                    switch (status) {
                        case "SERVERS":
                            criteria1 = winCriteria.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*Server*", 2).or(snareCriteria));
                            break;

                        case "WORKSTATIONS":
                            criteria1 = winCriteria.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", 2));
                            break;

                        case "OTHERS":
                            criteria1 = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", 1);
                            break;
                    }
                    // The first non-null condition seeds the result and later ones are ORed on, so
                    // the order of selection does not change which rows match.
                    if (finalCriteria == null) {
                        finalCriteria = criteria1;
                    } else if (criteria1 != null) {
                        finalCriteria = finalCriteria.or(criteria1);
                    }
                }
                // If no selected value was recognised, nothing is added.
                if (finalCriteria == null)
                    return criteria;
                else if (criteria == null) {
                    return finalCriteria;
                } else{
                    return criteria.and(finalCriteria);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return criteria;
    }


    /**
     * Lists every configured workgroup, sorted by name ascending, with its WORKGROUP_ID as the
     * item value. Returns null when there are none.
     */
    public static JSONObject getWorkgroupFilter() {
        JSONObject domainFilter = new JSONObject();
        try{
            Table table = Table.getTable("ELAWorkgroupConfiguration");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table.getTableName()));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "WORKGROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "WORKGROUP_NAME"));
            selectQuery.addSortColumn(new SortColumn("ELAWorkgroupConfiguration", "WORKGROUP_NAME", true));

            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows(table.getTableName());
            Row row;

            JSONArray filters = new JSONArray();
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                // The cast requires WORKGROUP_ID to hold a Long. Any other type throws, and the
                // method returns null.
                filters.put(TableFilterUtil.getFilterItem((Long) row.get("WORKGROUP_ID"), (String) row.get("WORKGROUP_NAME")));
            }
           if(filters.length()>0) {
               domainFilter.put("GROUPNAME", ProductBundle.getInstance().getBundle().getString("ela.table.filter.workgroups"));
               domainFilter.put("GROUPID", "WORKGROUPS");
               domainFilter.put("FILTERS", filters);
               return domainFilter;
           }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same shape as getWorkgroupFilter, drawn from the domain table named by
     * ADSDomainHandler.tableName and labelled by DOMAIN_FLAT_NAME.
     */
    public static JSONObject getDomainFilter() {
        JSONObject domainFilter = new JSONObject();
        try{
                Table table = Table.getTable(ADSDomainHandler.tableName);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table.getTableName()));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "DOMAIN_FLAT_NAME"));
            selectQuery.addSortColumn(new SortColumn(ADSDomainHandler.tableName, "DOMAIN_FLAT_NAME", true));

            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows(table.getTableName());
            Row row;

            JSONArray filters = new JSONArray();
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                filters.put(TableFilterUtil.getFilterItem((Long) row.get("DOMAIN_ID"), (String) row.get("DOMAIN_FLAT_NAME")));
            }
            if(filters.length()>0) {
                domainFilter.put("GROUPNAME", ProductBundle.getInstance().getBundle().getString("settings.admin.product.domains"));
                domainFilter.put("GROUPID", "DOMAINS");
                domainFilter.put("FILTERS", filters);
                return domainFilter;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the host groups visible to the user in tui, sorted by NAME. A user without full data
     * access sees only groups whose ID is in the allowed set from DelegationUtil. Rows come from
     * HostGroup joined to HostGroupMapping on ID equal to GROUPID, and only HostGroup columns are
     * selected.
     */
    public static JSONObject getDeviceGroupFilter(TableUniqueIdentifier tui) {
           JSONObject deviceGroupFilters=new JSONObject();
        try{

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroup"));
            Join join = new Join(Table.getTable("HostGroup"),Table.getTable("HostGroupMapping"),new String[]{"ID"},new String[]{"GROUPID"},2);
            query.addSelectColumn(Column.getColumn("HostGroup","*"));
            query.addJoin(join);
            query.addSortColumn(new SortColumn("HostGroup","NAME",true));

            // A null tui throws here, and the method returns null.
            boolean fullDataAccess = DelegationUtil.checkItHasFullDataAccess(tui.getUserAccessResource());

            if (!fullDataAccess) {
                Set<Long> allGroups = DelegationUtil.getAllAllowedGroups(tui.getUserAccessResource());
                // 8: IN comparator
                query.setCriteria(new Criteria(Column.getColumn("HostGroup", "ID"), allGroups.toArray(new Long[allGroups.size()]), 8));

            }
            DataObject groupsDO = PersistenceDBUtil.getPersistence().get(query);
           // Unlike the workgroup and domain getters, this one does not check for an empty group
           // list. The object is built whenever the HostGroup table is present in the result.
           if(groupsDO!=null && groupsDO.containsTable("HostGroup")) {
               JSONArray groups = new JSONArray();
               Iterator groupRows = groupsDO.getRows("HostGroup");
               Row row;
               while (groupRows.hasNext()) {
                   row = (Row) groupRows.next();
                   // ID must hold a Long and NAME a String for these casts. Any other type throws,
                   // and the method returns null.
                   groups.put(TableFilterUtil.getFilterItem((Long) row.get("ID"), (String) row.get("NAME")));
               }
               deviceGroupFilters.put("GROUPNAME", ProductBundle.getInstance().getBundle().getString("GROUP_NAME"));
               deviceGroupFilters.put("GROUPID", "DEVICE_GROUPS");
               deviceGroupFilters.put("FILTERS", groups);
               return deviceGroupFilters;
           }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
