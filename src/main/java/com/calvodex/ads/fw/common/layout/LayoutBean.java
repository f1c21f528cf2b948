/*
 * Reads a stored layout and shapes it into JSON for display: the chosen layout row, its tabs
 * numbered in order, a tab's containers packed into grid rows, and the component behind a
 * container. getTabContainerDetails runs one joined query over the placement, container, component
 * and module tables, then fetches the menus of every container found in a second query (getMenus)
 * and filters them per container through the layout adapter. getContainerComponent hands the
 * container's component id to getComponentDetails, which asks getModuleComponentKey for the key of
 * the component's row in its module table. The only state is the request, which
 * getHeaderContainerDetails passes on.
 */
package com.calvodex.ads.fw.common.layout;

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
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a layout for display: the layout, its tabs, the containers of a tab and the component of
 * a container.
 * <p>
 * A tab's containers (ADSTabVsContainer, or ADSTabVsHeaderContainer for its header) are laid out
 * in PRIORITY_ID order in rows of a 12 column grid, each container taking its WIDTH.
 */
public class LayoutBean {

    /**
     * Used only by getModuleComponentKey to log a failed module table lookup.
     */
    private static final Logger LOGGER = Logger.getLogger(LayoutBean.class.getName());

    /**
     * Capacity of one grid row; also the width taken by a container whose WIDTH is not a number,
     * so such a container fills a row alone.
     */
    static final int GRID_WIDTH = 12;

    /**
     * Set only by the request constructor and null after the no-argument one;
     * getHeaderContainerDetails passes it on, while getTabContainerDetails takes its own request
     * argument.
     */
    protected HttpServletRequest request;

    public LayoutBean() {
    }

    public LayoutBean(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * The layout row (LAYOUT_ID, LAYOUT_NAME, USER_ID...): the user's layout of the name; without
     * a name the user's own dashboard layout; without a user the first layout of the name. A
     * layout of the name in a layout group (shared) is taken when the user has none. Empty when
     * nothing matches.
     */
    public JSONObject getLayout(Long userId, String layoutName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLayout"));
        query.addSelectColumn(Column.getColumn("ADSLayout", "*"));
        Criteria criteria = null;
        // The name narrows the match only when given; with neither name nor user the query has no
        // criteria.
        if (layoutName != null) {
            criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
        }
        if (userId != null) {
            Criteria userCriteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
            // With no name, only the user's rows that have no layout group can match, giving the
            // user's own dashboard layout.
            if (layoutName == null) {
                userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, 0));
            } else {
                // With a name, the user's rows and the rows that have a layout group are both
                // kept, so a shared layout of the name can stand in when the user has none.
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, 1));
            }
            criteria = criteria == null ? userCriteria : criteria.and(userCriteria);
        }
        query.setCriteria(criteria);
        // Ascending LAYOUT_ID makes the first row the lowest id among several matches.
        query.addSortColumn(new SortColumn(Column.getColumn("ADSLayout", "LAYOUT_ID"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        if (dataObject.isEmpty()) {
            return new JSONObject();
        }
        Row layoutRow = null;
        // The result can mix the user's row with shared rows, so the user's own row is picked
        // first: user 5 asking for "Home" with shared row 3 (USER_ID 9) and row 7 (USER_ID 5) gets
        // row 7; with no row of user 5, row 3.
        if (userId != null) {
            layoutRow = dataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0));
        }
        return DBUtil.getRowAsJSON(layoutRow != null ? layoutRow : dataObject.getFirstRow("ADSLayout"));
    }

    /**
     * The tabs of the layout keyed by their place (1 first): {"1": {TAB_ID, TAB_NAME (translated),
     * LAYOUT_ID, TEMPLATE_ID...}, ...}.
     */
    public JSONObject getTabs(Long layoutId, ADSResourceBundle rb) throws Exception {
        JSONObject tabs = new JSONObject();
        DataObject dataObject = TabsHandler.getTabs(layoutId);
        Iterator<?> rows = dataObject.getRows("ADSLayoutTabs");
        // Pre-incremented, so keys start at "1" and follow the tab order TabsHandler sorts by;
        // three tabs give "1", "2", "3".
        int priority = 0;
        while (rows.hasNext()) {
            Row tabRow = (Row) rows.next();
            JSONObject tab = DBUtil.getRowAsJSON(tabRow);
            // Replaces the raw column value copied from the row with its display name.
            tab.put("TAB_NAME", LayoutUtil.getDisplayName(tabRow, "TAB_NAME", rb));
            tabs.put(String.valueOf(++priority), tab);
        }
        return tabs;
    }

    /**
     * The values of the object in the order of their numeric keys.
     */
    public JSONArray getOrderedJSONArray(JSONObject json) {
        return JSONUtil.getOrderedJSONArray(json);
    }

    /**
     * The containers of the tab (of its header when isHeader): {"TAB_ID", "DATA": [[container,
     * ...], ...]} with one array per grid row. Each container carries its ADSLayoutContainers
     * columns (CONTAINER_NAME translated), PRIORITY_ID, MODULE_ID, MODULE_NAME and the names of
     * its offered menus (MENUS).
     */
    public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb, boolean isHeader, HttpServletRequest request) throws Exception {
        String placeTable = isHeader ? "ADSTabVsHeaderContainer" : "ADSTabVsContainer";
        SelectQuery query = new SelectQueryImpl(Table.getTable(placeTable));
        // The inner join drops placements without a container row; the left joins keep containers
        // that have no component or whose component has no module.
        query.addJoin(new Join(placeTable, "ADSLayoutContainers", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsComponent", new String[] {"CONTAINER_ID"}, new String[] {"CONTAINER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSContainerVsComponent", "ADSLayoutModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(placeTable, "*"));
        query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "*"));
        query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "*"));
        query.addSelectColumn(Column.getColumn("ADSLayoutModules", "*"));
        query.setCriteria(new Criteria(Column.getColumn(placeTable, "TAB_ID"), tabId, 0));
        // Placement order fixes both the order inside a grid row and where rows break.
        query.addSortColumn(new SortColumn(Column.getColumn(placeTable, "PRIORITY_ID"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        // Menus for all containers come from one query instead of one per container.
        DataObject menus = getMenus(dataObject);
        DefaultLayoutAdapterImpl adapter = LayoutUtil.getLayoutAdapter();

        JSONArray data = new JSONArray();
        JSONArray gridRow = new JSONArray();
        int usedWidth = 0;
        Iterator<?> rows = dataObject.getRows(placeTable);
        while (rows.hasNext()) {
            Row placeRow = (Row) rows.next();
            // Placements without a matching container row are skipped and take no width.
            Row containerRow = dataObject.getRow("ADSLayoutContainers", placeRow);
            if (containerRow == null) {
                continue;
            }
            JSONObject container = DBUtil.getRowAsJSON(containerRow);
            container.put("CONTAINER_NAME", LayoutUtil.getDisplayName(containerRow, "CONTAINER_NAME", rb));
            // PRIORITY_ID comes from the placement row, not the container.
            container.put("PRIORITY_ID", placeRow.get("PRIORITY_ID"));
            Row componentRow = dataObject.getRow("ADSContainerVsComponent", containerRow);
            if (componentRow != null) {
                container.put("MODULE_ID", componentRow.get("MODULE_ID"));
                Row moduleRow = dataObject.getRow("ADSLayoutModules", componentRow);
                if (moduleRow != null) {
                    container.put("MODULE_NAME", moduleRow.get("NAME"));
                }
            }
            // The names are kept in the menus' PRIORITY_ID order and pass through the adapter,
            // which can leave a container with an empty MENUS array.
            container.put("MENUS", getMenuNames(menus, containerRow.get("CONTAINER_ID"), adapter));

            int width = containerRow.get("WIDTH") instanceof Number ? ((Number) containerRow.get("WIDTH")).intValue() : GRID_WIDTH;
            // A row closes when the next container would overflow it. Widths 6, 4, 4, 12 give [6,
            // 4] (10), then [4] since 14 > 12, then [12] since 16 > 12. The usedWidth > 0 guard
            // puts a container wider than 12 into a fresh row instead of emitting an empty one.
            if (usedWidth > 0 && usedWidth + width > GRID_WIDTH) {
                data.put(gridRow);
                gridRow = new JSONArray();
                usedWidth = 0;
            }
            gridRow.put(container);
            usedWidth += width;
        }
        // Flushes the last open row; a tab with no containers yields an empty DATA array.
        if (gridRow.length() > 0) {
            data.put(gridRow);
        }
        return new JSONObject().put("TAB_ID", tabId).put("DATA", data);
    }

    /**
     * The containers of the tab's header, laid out as {@link #getTabContainerDetails}.
     */
    public JSONObject getHeaderContainerDetails(long tabId, ADSResourceBundle rb) throws Exception {
        // The long id is boxed for the Long parameter.
        return getTabContainerDetails(tabId, rb, true, this.request);
    }

    /**
     * The component shown in the container with CONTAINER_ID; empty when it has none. See
     * {@link #getComponentDetails(Long)}.
     */
    public JSONObject getContainerComponent(Long containerId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSContainerVsComponent",
                new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, 0));
        if (dataObject.isEmpty()) {
            return new JSONObject();
        }
        // Only the first row is used when the container has several components.
        JSONObject component = getComponentDetails((Long) dataObject.getFirstRow("ADSContainerVsComponent").get("COMPONENT_ID"));
        // CONTAINER_ID is added only when the component was found, so an unknown component still
        // gives an empty object.
        if (component.length() > 0) {
            component.put("CONTAINER_ID", containerId);
        }
        return component;
    }

    /**
     * The component of the id (ADSModuleVsComponent) with its module (ADSLayoutModules): COMP_ID
     * (the component's id), COMPONENT_ID (the key of the component's row in its module table:
     * REQUIRED_COLUMN of the MODULE_TABLE_NAME row whose CRITERIA_COLUMN is the COMPONENT_NAME;
     * the COMP_ID when the module has no table), COMPONENT_NAME (also NAME),
     * COMPONENT_DISPLAY_NAME, MODULE_ID, MODULE_NAME, MODULE_TABLE_NAME, CRITERIA_COLUMN,
     * REQUIRED_COLUMN, DATA_PROVIDER_CLASS, GENERATOR_CLASS, IS_GRAPH. Empty for an unknown id.
     */
    public JSONObject getComponentDetails(Long componentId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSModuleVsComponent"));
        // The left join keeps a component whose module row is missing.
        query.addJoin(new Join("ADSModuleVsComponent", "ADSLayoutModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "*"));
        query.addSelectColumn(Column.getColumn("ADSLayoutModules", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        JSONObject component = new JSONObject();
        if (dataObject.isEmpty()) {
            return component;
        }
        Row componentRow = dataObject.getFirstRow("ADSModuleVsComponent");
        // All component columns land in the object, including the raw COMPONENT_ID that the last
        // step overwrites.
        DBUtil.getRowAsJSON(componentRow, component);
        // Keeps the component's own id, since COMPONENT_ID is replaced by the module table key
        // below.
        component.put("COMP_ID", componentRow.get("COMPONENT_ID"));
        component.put("NAME", componentRow.get("COMPONENT_NAME"));
        Row moduleRow = dataObject.getRow("ADSLayoutModules", componentRow);
        if (moduleRow != null) {
            component.put("MODULE_NAME", moduleRow.get("NAME"));
            // Only non-null module values are copied, so absent values are missing keys rather
            // than nulls.
            for (String column : new String[] {"DATA_PROVIDER_CLASS", "GENERATOR_CLASS", "IS_GRAPH"}) {
                if (moduleRow.get(column) != null) {
                    component.put(column, moduleRow.get(column));
                }
            }
        }
        // Must come after the row copy, which wrote the raw COMPONENT_ID.
        component.put("COMPONENT_ID", getModuleComponentKey(componentRow));
        return component;
    }

    /**
     * Looks up the MODULE_TABLE_NAME row whose CRITERIA_COLUMN equals the component name and
     * returns its REQUIRED_COLUMN value; in every other case the component's own COMPONENT_ID.
     */
    private Object getModuleComponentKey(Row componentRow) {
        String tableName = (String) componentRow.get("MODULE_TABLE_NAME");
        String criteriaColumn = (String) componentRow.get("CRITERIA_COLUMN");
        String requiredColumn = (String) componentRow.get("REQUIRED_COLUMN");
        Object componentName = componentRow.get("COMPONENT_NAME");
        // All four values are needed to build the lookup; any null falls back at once.
        if (tableName != null && criteriaColumn != null && requiredColumn != null && componentName != null) {
            try {
                String name = String.valueOf(componentName);
                // A name of only digits (with an optional minus) is matched as a number: "42"
                // becomes 42, "007" becomes 7, "cpu" stays text. Digits beyond the long range
                // throw NumberFormatException, which the catch below turns into the fallback.
                Object value = name.matches("-?\\d+") ? (Object) Long.valueOf(name) : name;
                DataObject moduleData = DBHandler.getPersistenceObject().get(tableName, new Criteria(Column.getColumn(tableName, criteriaColumn), value, 0));
                // No matching row, or a null value in the required column, also falls back.
                if (!moduleData.isEmpty() && moduleData.getFirstRow(tableName).get(requiredColumn) != null) {
                    return moduleData.getFirstRow(tableName).get(requiredColumn);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Component " + componentName + " not found in " + tableName, e);
            }
        }
        return componentRow.get("COMPONENT_ID");
    }

    /**
     * Collects the CONTAINER_ID values of the joined result; with none, an empty DataObject is
     * returned without querying, which getMenuNames treats as no menus.
     */
    private DataObject getMenus(DataObject containers) throws Exception {
        Object[] containerIds = DBUtil.getValuesFromDO(containers, "ADSLayoutContainers", "CONTAINER_ID");
        if (containerIds == null || containerIds.length == 0) {
            return DBHandler.getPersistenceObject().constructDataObject();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSContainerVsMenu"));
        query.addJoin(new Join("ADSContainerVsMenu", "ADSMenu", new String[] {"MENU_ID"}, new String[] {"MENU_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSContainerVsMenu", "*"));
        query.addSelectColumn(Column.getColumn("ADSMenu", "*"));
        // Selects the menu links of all the collected containers in one criterion.
        query.setCriteria(new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"), containerIds, 8));
        // Sorting here fixes the order of each container's MENUS names.
        query.addSortColumn(new SortColumn(Column.getColumn("ADSContainerVsMenu", "PRIORITY_ID"), true));
        return DBHandler.getPersistenceObject().get(query);
    }

    private JSONArray getMenuNames(DataObject menus, Object containerId, DefaultLayoutAdapterImpl adapter) throws Exception {
        JSONArray names = new JSONArray();
        // The empty DataObject from getMenus holds no such table, so the row lookup below is not
        // attempted on it.
        if (!menus.containsTable("ADSContainerVsMenu")) {
            return names;
        }
        Iterator<?> rows = menus.getRows("ADSContainerVsMenu", new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"), containerId, 0));
        while (rows.hasNext()) {
            // A link whose menu row is missing, or whose NAME the adapter reports unavailable,
            // adds no name.
            Row menuRow = menus.getRow("ADSMenu", (Row) rows.next());
            if (menuRow != null && adapter.isMenuAvailable((String) menuRow.get("NAME"))) {
                names.put(menuRow.get("NAME"));
            }
        }
        return names;
    }
}
