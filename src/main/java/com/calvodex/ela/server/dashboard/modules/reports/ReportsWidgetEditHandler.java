/*
 * Backs the edit dialog of dashboard report widgets and saves the user's changes.
 * getEditWidgetDetails gathers its fields from three sources into one JSON object for the client:
 * the container's type options, the container's name, and the pinned-report row whose UID is the
 * component id. updateComponent works the other way. It loads the container and its type row for a
 * layout, writes the chosen graph type and colour when the widget is a chart, and stores the
 * widget type on the pinned-report row. Both methods print and swallow any exception, so callers
 * get partial options or no saved change instead of an error.
 */
package com.calvodex.ela.server.dashboard.modules.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.ads.fw.common.layout.ContainerOptions;
import com.calvodex.ads.fw.common.layout.WidgetEditHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.dashboard.DashboardMapReportsCache;
import com.calvodex.ela.server.dashboard.constants.DashboardModules;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ReportsWidgetEditHandler extends WidgetEditHandler {
   public static ReportsWidgetEditHandler instance = null;
   /**
    * The instance is created lazily on the first call and reused afterwards. The field is public,
    * so other code can replace it.
    */
   public static ReportsWidgetEditHandler getInstance(){
       if(instance == null) {
           instance = new ReportsWidgetEditHandler();
       }
       return instance;
    }

   public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
       JSONObject widgetOptions = new JSONObject();
       widgetOptions.put("CLIENT_COMPONENT_NAME", "edit-report-summary-widget");
       Long componentId = containerComponent.getLong("COMPONENT_ID");
       JSONObject conOptions = new ContainerOptions().getDataModel(containerComponent.getLong("CONTAINER_ID"));
       // TYPE maps a priority key to a type object. Only the first key returned by the iterator is
       // used, and with an empty map GRAPH_TYPE and CHART_COLOR stay unset.
       if (conOptions.getJSONObject("TYPE").length() > 0) {
           Object priority = conOptions.getJSONObject("TYPE").keys().next();
           JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
           widgetOptions.put("GRAPH_TYPE", type.get("TYPE"));
           widgetOptions.put("CHART_COLOR", type.get("CHART_COLOR"));
       }
       JSONObject container = new Container().getDataModel(containerComponent.getLong("CONTAINER_ID"));
       // When the flag is missing, the container name is treated as a resource key and translated.
       boolean isTranslationNeeded = container.optBoolean("IS_TRANSLATION_NEEDED", true);

       widgetOptions.put("CONTAINER_NAME", isTranslationNeeded ? rb.getString((String)container.get("CONTAINER_NAME")): container.get("CONTAINER_NAME"));
       widgetOptions.put("COMPONENT_NAME", containerComponent.get("COMPONENT_NAME"));
       // This reads COMP_ID rather than the COMPONENT_ID used for the lookup above.
       widgetOptions.put("COMPONENT_ID", containerComponent.get("COMP_ID"));
       widgetOptions.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));
       widgetOptions.put("IS_GRAPH", containerComponent.getBoolean("IS_GRAPH"));
       widgetOptions.put("MODULE_NAME", DashboardModules.getModule(containerComponent.getLong("MODULE_ID")).getModuleName());

       try {
           Criteria criteria = new Criteria(Column.getColumn("DashboardPinnedFwReports", "UID"), componentId, 0);
           DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get("DashboardPinnedFwReports", criteria);
           if (dataObject.containsTable("DashboardPinnedFwReports")) {
               // GRAPH_TYPE_CHANGE_ALLOWED is only set when the pinned report still exists.
               Row dashboardPinnedReportsRow = dataObject.getRow("DashboardPinnedFwReports");
               /* If graph type is not allowed to be changed, it will show the default selected type of graph */
               Boolean graphChangeAllowed = !widgetOptions.optString("GRAPH_TYPE").equalsIgnoreCase("fixedGraph");
               widgetOptions.put("GRAPH_TYPE_CHANGE_ALLOWED", graphChangeAllowed);
               Long viewId = (Long) dashboardPinnedReportsRow.get("VIEW_ID");
               if (viewId != null) {
                   // A graph is offered only when the view has exactly one row field. For example,
                   // a view grouped by host and by user has two row fields and gets false.
                   widgetOptions.put("IS_GRAPH_ALLOWED", FieldsUtil.getRowFields(viewId).size() == 1);
                   widgetOptions.put("isMapSupported", DashboardMapReportsCache.isMapSupported(viewId));
               }else {
                   widgetOptions.put("isMapSupported",false);
               }
               DashboardModules module = DashboardModules.getModule(containerComponent.getLong("MODULE_ID"));
               // The order of these overrides matters. For REPORTS_TABLE, or when there is no
               // view, graphs are switched off. After that, MULTI_REPORT switches them back on,
               // even without a view.
               if (viewId == null || module == DashboardModules.REPORTS_TABLE) {
                   widgetOptions.put("IS_GRAPH_ALLOWED", false);
               }
               if (module == DashboardModules.MULTI_REPORT) {
                   widgetOptions.put("IS_GRAPH_ALLOWED", true);
               }
               // The stored TYPE is a single string, so at most one of the graph, map and tile
               // flags is true.
               widgetOptions.put("IS_GRAPH", dashboardPinnedReportsRow.get("TYPE").equals("chart"));
               widgetOptions.put("IS_MAP", dashboardPinnedReportsRow.get("TYPE").equals("map"));
               widgetOptions.put("IS_TILE", dashboardPinnedReportsRow.get("TYPE").equals("tile"));
           } else {
               // Without a pinned-report row the widget points at a report that no longer exists,
               // and the client is told so.
               widgetOptions.put("REPORT_DELETED", true);
           }

       } catch (Exception e) {
           // A failure here still returns the options gathered so far, such as the names and
           // module.
           e.printStackTrace();
       }
       return widgetOptions;
   }

    public void updateComponent(JSONObject updateWidgetParams, JSONObject durations) {
        try {
            // Table widgets keep no chart or type settings, so nothing is written for them.
            DashboardModules module = DashboardModules.getModule(updateWidgetParams.getLong("MODULE_ID"));
            if (module == DashboardModules.REPORTS_TABLE) {
                return;
            }

            Long conId = updateWidgetParams.getLong("CONTAINER_ID");
            ArrayList<String> tablesList = new ArrayList<String>();
            tablesList.add("ADSLayoutContainers");
            tablesList.add("ADSContainerVsType");
            // Left joins keep the container in the result even when it has no type row yet, which
            // the chart branch below relies on.
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            // If LAYOUT_ID is missing, parsing null throws, and the exception is printed with
            // nothing saved.
            Criteria criteria = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), Long.parseLong(updateWidgetParams.optString("LAYOUT_ID", null)), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, 0));

            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, criteria);
            DataObject dataobject = CommonUtil.getPersistence().get(query);

            // If WIDGET_TYPE is missing, this comparison throws, and no change is saved.
            if (updateWidgetParams.optString("WIDGET_TYPE", null).equals("chart")) {
                Row containerTypeRow = null;
                if (dataobject.containsTable("ADSContainerVsType")) {
                    containerTypeRow = dataobject.getRow("ADSContainerVsType");
                }
                // The type row is created when none exists, so the first switch to chart adds a
                // row and later switches update it.
                if (containerTypeRow == null) {
                    containerTypeRow = new Row("ADSContainerVsType");
                    containerTypeRow.set("CONTAINER_ID", conId);
                    dataobject.addRow(containerTypeRow);
                }
                containerTypeRow.set("TYPE", updateWidgetParams.get("GRAPH_TYPE"));
                containerTypeRow.set("CHART_COLOR", updateWidgetParams.get("COLOR"));
                dataobject.updateRow(containerTypeRow);
            }
            // The pinned report's UID is the component id held by this container.
            Long pinnedReportId = Long.valueOf(WidgetsHandler.getComponentId(conId));

            /* merge the view id & view type of report under con_id with the dataobject */
            dataobject.merge(PersistenceDBUtil.getPersistenceLite().get("DashboardPinnedFwReports", new Criteria(Column.getColumn("DashboardPinnedFwReports", "UID"), pinnedReportId, 0)));
            Row pinnedReportRow = dataobject.getFirstRow("DashboardPinnedFwReports");
            // The widget type string, such as chart, map or tile, is what getEditWidgetDetails
            // later reads back to set IS_GRAPH, IS_MAP and IS_TILE.
            pinnedReportRow.set("TYPE", updateWidgetParams.get("WIDGET_TYPE"));
            dataobject.updateRow(pinnedReportRow);
            // A single update writes both the container type change and the pinned-report change.
            CommonUtil.getPersistence().update(dataobject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
