/*
 * Works out which properties of a dashboard widget an edit request changes, for the technician
 * audit log. loadInstanceData reads the requested values from the request JSON, queries the stored
 * container, component, module and chart type, and caches both sets in fields. getOldValues marks
 * the request and delegates to getNewValues, which loads the data once per instance and emits one
 * change-log entry, old or new side, for each property that differs. getEditWidgetResourceName
 * reuses the same cached fields, and the static methods resolve names for deleted widgets and tabs
 * straight from IDs.
 */
package com.calvodex.ela.server.technician.audit.handler.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.dashboard.constants.DashboardModules;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardWidgetAuditParamValueHandler implements InstanceAuditParamValueHandlerInterface {
    /**
     * Old fields hold the stored widget state and new fields the values from the request;
     * loadInstanceData fills them and getNewValues compares them pairwise.
     */
    private String oldComponentName, newComponentName;
    private String oldContainerName, newContainerName;
    private String oldModuleName, newModuleName;
    private String oldWidgetType, newWidgetType;
    private String oldGraphType, newGraphType;
    private String oldColorCode, newColorCode;
    private Long oldComponentId, newComponentId;

    /**
     * Guards the one-time load, so old-value and new-value calls on one instance share a single
     * query result; it is set even when the query finds no rows.
     */
    private Boolean isDataLoaded = Boolean.FALSE;

    public void loadInstanceData(JSONObject requestJson) throws DataAccessException {
        Long containerId = requestJson.optLong("CONTAINER_ID");
        //Properties missing from the request json fall back to the opt defaults (0 or "")
        newComponentId = requestJson.optLong("COMPONENT_ID");
        newGraphType = requestJson.optString("GRAPH_TYPE");
        Long moduleId = requestJson.optLong("MODULE_ID");
        newModuleName = requestJson.optString("MODULE_NAME");
        // Only the dashboard graph module name, compared case-insensitively, gives widget_graph on
        // the new side; any other name, including the empty default, gives widget_table.
        newWidgetType=(newModuleName.equalsIgnoreCase(DashboardModules.DASHBOARD_GRAPH.getModuleName())?"widget_graph":"widget_table");
        newColorCode = requestJson.optString("COLOR");
        newContainerName = requestJson.optString("CONTAINER_NAME");
        // Joins the module-component mappings through the container-component links to layout
        // modules, layout containers and container types, so one fetch covers every table read
        // below.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSModuleVsComponent"));
        selectQuery.addJoin(new Join("ADSModuleVsComponent", "ADSContainerVsComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
        selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSLayoutModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSLayoutContainers", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 1));
        selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsType", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 1));
        // Matching either the edited container or the requested component puts both the current
        // state and the new component's display name in the same result.
        Criteria criteria = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, 0);
        criteria = criteria.or(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), newComponentId, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            // Rows are picked back out of the combined result: the container's component link, the
            // module by the requested MODULE_ID, and the container's type row.
            Row containerVsComponentRow = dataObject.getRow("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, 0));
            Row layoutModulesRow = dataObject.getRow("ADSLayoutModules", new Criteria(Column.getColumn("ADSLayoutModules", "MODULE_ID"), moduleId, 0));
            Row containerVsTypeRow = dataObject.getRow("ADSContainerVsType", new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), containerId, 0));
            // The current component's row is looked up from the container-component row, giving
            // the component now placed in the container.
            Row oldComponentIdRow = dataObject.getRow("ADSModuleVsComponent", containerVsComponentRow);
            Row newComponentIdRow = dataObject.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), newComponentId, 0));
            Row oldContainerRow = dataObject.getRow("ADSLayoutContainers", new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, 0));

            oldComponentId = (Long) containerVsComponentRow.get("COMPONENT_ID");
            oldModuleName = (String) layoutModulesRow.get("NAME");
            // Four graph module names map the stored module to widget_graph; every other name
            // gives widget_table.
            oldWidgetType = (oldModuleName.equals(DashboardModules.DASHBOARD_GRAPH.getModuleName())||oldModuleName.equals(DashboardModules.DASHBOARD_MATRIX_GRAPH.getModuleName())||oldModuleName.equals(DashboardModules.DASHBOARD_MULTI_REPORT_GRAPH.getModuleName())||oldModuleName.equals(DashboardModules.DASHBOARD_DB_BASED_GRAPH.getModuleName()))?"widget_graph":"widget_table";
            // Graph type and colour stay null when the container has no type row, and null here
            // makes getNewValues skip those entries.
            oldGraphType = containerVsTypeRow != null ? (String) containerVsTypeRow.get("TYPE") : null;
            oldColorCode = containerVsTypeRow != null ? (String) containerVsTypeRow.get("CHART_COLOR") : null;
            oldComponentName = (String) oldComponentIdRow.get("COMPONENT_DISPLAY_NAME");
            // Stays null when the requested component is not in the result.
            newComponentName = newComponentIdRow != null ? (String) newComponentIdRow.get("COMPONENT_DISPLAY_NAME") : null;
            oldContainerName = (String) oldContainerRow.get("CONTAINER_NAME");
        }
        isDataLoaded = Boolean.TRUE;
    }

    public Object getOldValues(Object requestObj) throws Exception {
        JSONObject requestJson = (JSONObject) requestObj;
        // The flag is written into the caller's own JSON object; getNewValues reads it to pick the
        // old side of each entry.
        requestJson.put("GET_OLD_VALUE", Boolean.TRUE);
        return getNewValues(requestJson);
    }

    public Object getNewValues(Object requestObj) throws Exception {
        JSONArray resultJson = new JSONArray();
        JSONObject requestJson = (JSONObject) requestObj;
        // optBoolean gives false when the flag is absent, so direct callers get the new side.
        boolean oldValue = requestJson.optBoolean("GET_OLD_VALUE");
        if (!isDataLoaded) {
            loadInstanceData(requestJson);
        }
        // Each block below adds an entry only when the stored and requested values differ,
        // choosing the side by the flag; for example, stored graph type pie against requested bar
        // yields pie for old values and bar for new.
        if (oldGraphType != null && !oldGraphType.equals(newGraphType)) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("GRAPH_TYPE", oldGraphType, true));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("GRAPH_TYPE", newGraphType, true));
            }
        }
        if (oldColorCode != null && !oldColorCode.equals(newColorCode)) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CHART_COLOR", oldColorCode));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CHART_COLOR", newColorCode));
            }
        }
       if (!oldWidgetType.equals(newWidgetType)) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("widget_type", oldWidgetType, true));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("widget_type", newWidgetType, true));
            }
        }

        // A requested component ID of 0, which optLong returns when COMPONENT_ID is absent, counts
        // as no component change.
        if (!oldComponentId.equals(newComponentId) && newComponentId != 0) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("COMPONENT_NAME", oldComponentName, true));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("COMPONENT_NAME", newComponentName, true));
            }
        }
        // The stored container name is an I18N key, so it is translated before being compared with
        // the plain requested name; the old entry keeps the key and is flagged for translation,
        // while the new entry carries the literal name.
        if (!I18N.getInstance().getBundle().getString(oldContainerName).equals(newContainerName)) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("WIDGET_NAME", oldContainerName, true));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("WIDGET_NAME", newContainerName));
            }
        }
        // Returns the array serialised as a string, or null when nothing differs.
        return resultJson.isEmpty() ? null : resultJson.toString();
    }

    public Object getEditWidgetResourceName(Object requestObj) throws Exception {
        JSONObject requestJson = (JSONObject) requestObj;
        if (!isDataLoaded) {
            loadInstanceData(requestJson);
        }
        // An unchanged name returns the stored key behind the <i18N> prefix; a renamed widget
        // returns the new literal name.
        return I18N.getInstance().getBundle().getString(oldContainerName).equals(newContainerName) ? "<i18N>" + oldContainerName : newContainerName;
    }

    public static Object getDeletedWidgetForResourceName(Object containerId) {
        // Needs a String ID; the container name comes back with the same <i18N> prefix used for an
        // unchanged name.
        Long containerID = Long.parseLong((String) containerId);
        String deleteContainerName = WidgetsHandler.getContainerName(containerID);
        return "<i18N>" + deleteContainerName;
    }

    public static Object getTabName(Object tabId) throws Exception {
        // Uses toString before parsing, so both a Long and a String tab ID are accepted.
        Long tabID = Long.parseLong(tabId.toString());
        return TabsHandler.getTabName(tabID, I18N.getInstance().getBundle());
    }
}
