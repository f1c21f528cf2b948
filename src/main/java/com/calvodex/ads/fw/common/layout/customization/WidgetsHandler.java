package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.BaseWidgetEditHandler;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.layout.WidgetEditHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adds and edits the widgets (containers showing a component) of a layout's tabs.
 */
public class WidgetsHandler {

    private static final Logger LOGGER = Logger.getLogger(WidgetsHandler.class.getName());

    /**
     * Adds a container to the tab TAB_ID, after its other containers, showing the component
     * COMPONENT_ID of the module MODULE_ID. The container takes the ADSLayoutContainers columns
     * given (CONTAINER_NAME, WIDTH, HEIGHT, IS_CUSTOMIZABLE...; LAYOUT_ID defaults to the tab's
     * layout); GRAPH_TYPE and COLOR, when given, become its chart type. Returns the new
     * container's id.
     */
    public static Long addContainer(JSONObject addWidgetParams) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        DataObject dataObject = persistence.constructDataObject();
        Long tabId = addWidgetParams.getLong("TAB_ID");

        Row containerRow = new Row("ADSLayoutContainers");
        for (Object column : containerRow.getColumns()) {
            String name = (String) column;
            if (!"CONTAINER_ID".equals(name) && addWidgetParams.has(name) && !addWidgetParams.isNull(name)) {
                containerRow.set(name, addWidgetParams.get(name));
            }
        }
        if (containerRow.get("LAYOUT_ID") == null) {
            containerRow.set("LAYOUT_ID", CustomizationHandler.getLayoutIdFromTabId(tabId));
        }
        dataObject.addRow(containerRow);

        Row containerVsComponentRow = new Row("ADSContainerVsComponent");
        containerVsComponentRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
        containerVsComponentRow.set("MODULE_ID", addWidgetParams.getLong("MODULE_ID"));
        containerVsComponentRow.set("COMPONENT_ID", addWidgetParams.getLong("COMPONENT_ID"));
        dataObject.addRow(containerVsComponentRow);

        if (addWidgetParams.has("GRAPH_TYPE")) {
            Row typeRow = new Row("ADSContainerVsType");
            typeRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
            typeRow.set("TYPE", addWidgetParams.get("GRAPH_TYPE"));
            typeRow.set("CHART_COLOR", addWidgetParams.opt("COLOR"));
            dataObject.addRow(typeRow);
        }

        Row tabVsContainerRow = new Row("ADSTabVsContainer");
        tabVsContainerRow.set("TAB_ID", tabId);
        tabVsContainerRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
        tabVsContainerRow.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1);
        dataObject.addRow(tabVsContainerRow);

        persistence.add(dataObject);
        return (Long) containerRow.get("CONTAINER_ID");
    }

    /**
     * Saves an edited widget: the container CONTAINER_ID then shows the component COMPONENT_ID
     * (of MODULE_ID) when given, takes GRAPH_TYPE and COLOR as its chart type when given, and the
     * edit handler of its module saves the rest. Failures are logged.
     */
    public static void updateComponent(JSONObject updateWidgetParams, JSONObject durations) {
        try {
            Long containerId = updateWidgetParams.getLong("CONTAINER_ID");
            Persistence persistence = DBHandler.getPersistenceObject();
            if (updateWidgetParams.has("COMPONENT_ID")) {
                DataObject dataObject = persistence.get("ADSContainerVsComponent", containerCriteria("ADSContainerVsComponent", containerId));
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ADSContainerVsComponent");
                    row.set("COMPONENT_ID", updateWidgetParams.getLong("COMPONENT_ID"));
                    if (updateWidgetParams.has("MODULE_ID")) {
                        row.set("MODULE_ID", updateWidgetParams.getLong("MODULE_ID"));
                    }
                    dataObject.updateRow(row);
                    persistence.update(dataObject);
                }
            }
            if (updateWidgetParams.has("GRAPH_TYPE") && !updateWidgetParams.optString("GRAPH_TYPE").isEmpty()) {
                DataObject dataObject = persistence.get("ADSContainerVsType", containerCriteria("ADSContainerVsType", containerId));
                Row typeRow;
                if (dataObject.isEmpty()) {
                    typeRow = new Row("ADSContainerVsType");
                    typeRow.set("CONTAINER_ID", containerId);
                    dataObject.addRow(typeRow);
                } else {
                    typeRow = dataObject.getFirstRow("ADSContainerVsType");
                }
                typeRow.set("TYPE", updateWidgetParams.get("GRAPH_TYPE"));
                typeRow.set("CHART_COLOR", updateWidgetParams.opt("COLOR"));
                dataObject.updateRow(typeRow);
                persistence.update(dataObject);
            }
            JSONObject containerComponent = new LayoutBean().getContainerComponent(containerId);
            getEditHandler(containerComponent).updateComponent(updateWidgetParams, durations);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Widget could not be updated", e);
        }
    }

    /**
     * Renames the container of the layout; the name is then shown as it is, untranslated. A null
     * or empty name changes nothing.
     */
    public static void editContainerName(Long layoutId, Long containerId, String containerName) {
        if (containerName == null || containerName.isEmpty()) {
            return;
        }
        try {
            Criteria criteria = containerCriteria("ADSLayoutContainers", containerId)
                    .and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, 0));
            Persistence persistence = DBHandler.getPersistenceObject();
            DataObject dataObject = persistence.get("ADSLayoutContainers", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSLayoutContainers");
                row.set("CONTAINER_NAME", containerName);
                row.set("IS_TRANSLATION_NEEDED", false);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Container " + containerId + " could not be renamed", e);
        }
    }

    /**
     * The key of the container's component in its module table (see
     * {@link LayoutBean#getComponentDetails(Long)}); null when the container shows none.
     */
    public static Long getComponentId(Long containerId) {
        try {
            Object componentId = new LayoutBean().getContainerComponent(containerId).opt("COMPONENT_ID");
            return componentId == null ? null : Long.valueOf(String.valueOf(componentId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Component of container " + containerId + " could not be read", e);
            return null;
        }
    }

    /**
     * The container's name, translated in the default language when it is a resource key; null
     * for an unknown container.
     */
    public static String getContainerName(Long containerId) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSLayoutContainers", containerCriteria("ADSLayoutContainers", containerId));
            return dataObject.isEmpty() ? null
                    : LayoutUtil.getDisplayName(dataObject.getFirstRow("ADSLayoutContainers"), "CONTAINER_NAME", I18N.getInstance().getBundle());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Container " + containerId + " could not be read", e);
            return null;
        }
    }

    /**
     * The options of the edit dialog of the container's widget, from the edit handler of its
     * module.
     */
    public static JSONObject getEditWidgetDetails(Long containerId, ADSResourceBundle rb) throws Exception {
        JSONObject containerComponent = new LayoutBean().getContainerComponent(containerId);
        containerComponent.put("CONTAINER_ID", containerId);
        return getEditHandler(containerComponent).getEditWidgetDetails(containerComponent, rb);
    }

    private static WidgetEditHandler getEditHandler(JSONObject containerComponent) throws Exception {
        Object moduleId = containerComponent.opt("MODULE_ID");
        if (moduleId != null) {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSLayoutModules",
                    new Criteria(Column.getColumn("ADSLayoutModules", "MODULE_ID"), moduleId, 0));
            Object handlerClass = dataObject.isEmpty() ? null : dataObject.getFirstRow("ADSLayoutModules").get("EDIT_HANDLER_CLASS");
            if (handlerClass != null) {
                return (WidgetEditHandler) Class.forName((String) handlerClass).newInstance();
            }
        }
        return new BaseWidgetEditHandler();
    }

    private static Criteria containerCriteria(String tableName, Long containerId) {
        return new Criteria(Column.getColumn(tableName, "CONTAINER_ID"), containerId, 0);
    }
}
