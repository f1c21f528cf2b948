package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The layouts of the users: which layout a user or tab has, and copies of a user's layouts.
 * A user's own dashboard layout is the ADSLayout row of the user with no LAYOUT_GROUP_ID.
 */
public class CustomizationHandler {

    private static final Logger LOGGER = Logger.getLogger(CustomizationHandler.class.getName());

    /** The tables that hang off a container, copied with it. */
    private static final String[] CONTAINER_TABLES = {"ADSContainerVsComponent", "ADSContainerVsMenu", "ADSContainerVsType"};

    /** The tables that place containers in a tab. */
    private static final String[] TAB_CONTAINER_TABLES = {"ADSTabVsContainer", "ADSTabVsHeaderContainer"};

    /**
     * Gives the user (toUserId) a copy of each layout of the other user (fromUserId, -1 for the
     * default layouts) that the user has not yet got by name: the layout, its containers with
     * their components, menus and chart types, and its tabs with their containers.
     */
    public static void copyLayout(Long fromUserId, long toUserId) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        DataObject layouts = persistence.get("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "USER_ID"), fromUserId, 0));
        Iterator<?> layoutRows = layouts.getRows("ADSLayout");
        DataObject copy = persistence.constructDataObject();
        while (layoutRows.hasNext()) {
            Row layoutRow = (Row) layoutRows.next();
            if (LayoutUtil.isLayoutNameMatches(toUserId, (String) layoutRow.get("LAYOUT_NAME"))) {
                continue;
            }
            Row newLayout = copyRow(layoutRow, "USER_ID", toUserId);
            copy.addRow(newLayout);
            Object oldLayoutId = layoutRow.get("LAYOUT_ID");

            Map<Object, Object> containerIds = new HashMap<Object, Object>();
            for (Row containerRow : getRows("ADSLayoutContainers", "LAYOUT_ID", oldLayoutId)) {
                Row newContainer = copyRow(containerRow, "LAYOUT_ID", newLayout.get("LAYOUT_ID"));
                copy.addRow(newContainer);
                containerIds.put(containerRow.get("CONTAINER_ID"), newContainer.get("CONTAINER_ID"));
            }
            for (String table : CONTAINER_TABLES) {
                for (Object oldContainerId : containerIds.keySet()) {
                    for (Row row : getRows(table, "CONTAINER_ID", oldContainerId)) {
                        copy.addRow(copyRow(row, "CONTAINER_ID", containerIds.get(oldContainerId)));
                    }
                }
            }
            for (Row tabRow : getRows("ADSLayoutTabs", "LAYOUT_ID", oldLayoutId)) {
                Row newTab = copyRow(tabRow, "LAYOUT_ID", newLayout.get("LAYOUT_ID"));
                copy.addRow(newTab);
                Object oldTabId = tabRow.get("TAB_ID");
                for (Row lhsRow : getRows("ADSLayoutLHS", "TAB_ID", oldTabId)) {
                    copy.addRow(copyRow(lhsRow, "TAB_ID", newTab.get("TAB_ID")));
                }
                for (String table : TAB_CONTAINER_TABLES) {
                    for (Row row : getRows(table, "TAB_ID", oldTabId)) {
                        Object newContainerId = containerIds.get(row.get("CONTAINER_ID"));
                        if (newContainerId != null) {
                            Row newRow = copyRow(row, "TAB_ID", newTab.get("TAB_ID"));
                            newRow.set("CONTAINER_ID", newContainerId);
                            copy.addRow(newRow);
                        }
                    }
                }
            }
        }
        if (!copy.isEmpty()) {
            persistence.add(copy);
        }
    }

    /**
     * The user's own dashboard layout; null when the user has none.
     */
    public static Long getLayoutId(Long userId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLayout"));
            query.addSelectColumn(Column.getColumn("ADSLayout", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0)
                    .and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, 0)));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSLayout", "LAYOUT_ID"), true));
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("ADSLayout").get("LAYOUT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Layout of user " + userId + " could not be read", e);
            return null;
        }
    }

    /**
     * The layout the tab belongs to; null for an unknown tab.
     */
    public static Long getLayoutIdFromTabId(long tabId) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSLayoutTabs",
                    new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0));
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("ADSLayoutTabs").get("LAYOUT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Tab " + tabId + " could not be read", e);
            return null;
        }
    }

    /**
     * The dashboard layout of the logged-in user; -1 when the user has none.
     */
    public static long getLoginUserLayoutId() {
        Long layoutId = getLayoutId(UserHandler.getUserId());
        return layoutId == null ? -1 : layoutId;
    }

    /**
     * The requested layout when it is one of the logged-in user's layouts; -1 otherwise.
     */
    public static long getLoginUserLayoutId(Long requestLayoutId) {
        if (requestLayoutId == null) {
            return -1;
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestLayoutId, 0)
                .and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), UserHandler.getUserId(), 0));
        return LayoutUtil.exists("ADSLayout", criteria) ? requestLayoutId : -1;
    }

    /**
     * The highest PRIORITY_ID of the table's rows whose column has the value; 0 when none.
     */
    public static long getMaxPriorityId(String tableName, String columnName, String value) {
        long max = 0;
        try {
            Object criteriaValue = value != null && value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value;
            for (Row row : getRows(tableName, columnName, criteriaValue)) {
                Object priority = row.get("PRIORITY_ID");
                if (priority instanceof Number) {
                    max = Math.max(max, ((Number) priority).longValue());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Priorities of " + tableName + " could not be read", e);
        }
        return max;
    }

    static List<Row> getRows(String tableName, String columnName, Object value) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, 0));
        List<Row> rows = new ArrayList<Row>();
        Iterator<?> iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    /**
     * A new row of the same table with the values of the row, but new generated keys and the
     * given column set to the value.
     */
    static Row copyRow(Row source, String columnName, Object value) {
        Row row = new Row(source.getTableName());
        for (Object column : source.getColumns()) {
            if (!(row.get((String) column) instanceof UniqueValueHolder)) {
                row.set((String) column, source.get((String) column));
            }
        }
        row.set(columnName, value);
        return row;
    }
}
