/*
 * Runs against the live database through RelationalAPI. It builds a template dashboard for one
 * user id in raw SQL, copies it to a second user, and reads it back through LayoutBean the way the
 * dashboard pages do. createTemplate wipes and rebuilds every test row before each test, so the
 * tests do not depend on each other; cleanUp also runs once after the class and drops the helper
 * table. insert and count both read the first column of the first result row, which for a
 * RETURNING statement is the new key.
 */
package com.calvodex.ads.fw.common.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user's dashboard as the dashboard pages load it, after the user got a copy of the default
 * layouts: tabs in their order, a tab's containers in grid rows, a container's component.
 */
public class LayoutBeanTest {

    private static final long TEMPLATE_USER = 990101L;
    private static final long USER = 990102L;
    private static final String USERS = TEMPLATE_USER + ", " + USER;
    /**
     * The subqueries nest: LAYOUTS finds both users' layouts, and TABS and CONTAINERS hang off
     * those, so deleteLayouts reaches every row tied to either user.
     */
    private static final String LAYOUTS = "SELECT LAYOUT_ID FROM ADSLayout WHERE USER_ID IN (" + USERS + ")";
    private static final String TABS = "SELECT TAB_ID FROM ADSLayoutTabs WHERE LAYOUT_ID IN (" + LAYOUTS + ")";
    private static final String CONTAINERS = "SELECT CONTAINER_ID FROM ADSLayoutContainers WHERE LAYOUT_ID IN (" + LAYOUTS + ")";

    private final ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.ENGLISH);
    private long moduleId;
    private long componentId;

    @BeforeClass
    public static void addColumns() throws Exception {
        // Defaults server.home to "home" before any framework call that reads it.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // IF NOT EXISTS lets this run again on every setup; DATA_PROVIDER_CLASS is read back by
        // getContainerComponent in the first test.
        execute("ALTER TABLE ADSLayoutModules ADD COLUMN IF NOT EXISTS DATA_PROVIDER_CLASS TEXT");
        execute("ALTER TABLE ADSLayoutModules ADD COLUMN IF NOT EXISTS GENERATOR_CLASS TEXT");
        // The module table the component points at: NAME is its criteria column and WIDGET_ID its
        // required column.
        execute("CREATE TABLE IF NOT EXISTS FwTestWidgets (NAME VARCHAR(50), WIDGET_ID BIGINT)");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        // Layout rows go before the module, component and menu rows they refer to.
        deleteLayouts();
        execute("DELETE FROM ADSModuleVsComponent WHERE MODULE_ID IN (SELECT MODULE_ID FROM ADSLayoutModules WHERE NAME = 'fwTestModule')");
        execute("DELETE FROM ADSLayoutModules WHERE NAME = 'fwTestModule'");
        execute("DELETE FROM ADSMenu WHERE NAME = 'fwTestMenu'");
        // There is no IF EXISTS here, so the table must exist; createTemplate recreates it right
        // after calling cleanUp.
        execute("DROP TABLE FwTestWidgets");
    }

    private static void deleteLayouts() throws Exception {
        // The container link tables go first, because the CONTAINERS subquery needs
        // ADSLayoutContainers rows that are deleted further down.
        for (String table : new String[] {"ADSContainerVsComponent", "ADSContainerVsMenu", "ADSContainerVsType", "ADSTabVsContainer"}) {
            execute("DELETE FROM " + table + " WHERE CONTAINER_ID IN (" + CONTAINERS + ")");
        }
        // Must run while ADSLayoutTabs still has the rows that the TABS subquery reads.
        execute("DELETE FROM ADSLayoutLHS WHERE TAB_ID IN (" + TABS + ")");
        execute("DELETE FROM ADSLayoutContainers WHERE LAYOUT_ID IN (" + LAYOUTS + ")");
        execute("DELETE FROM ADSLayoutTabs WHERE LAYOUT_ID IN (" + LAYOUTS + ")");
        execute("DELETE FROM ADSLayout WHERE USER_ID IN (" + USERS + ")");
    }

    /**
     * The template layout: tab "First" (place 1) holds containers of widths 6, 6 and 12, the first
     * showing the module's component with a menu; tab "Second" comes after it.
     */
    @Before
    public void createTemplate() throws Exception {
        // cleanUp drops FwTestWidgets, and addColumns recreates it empty, so widget 77 is inserted
        // fresh for each test.
        cleanUp();
        addColumns();
        execute("DELETE FROM ADSMenu WHERE NAME = 'fwTestMenu'");
        execute("INSERT INTO FwTestWidgets VALUES ('eventsTrend', 77)");
        // RETURNING makes the statement yield the new key, which insert reads as the first column.
        moduleId = insert("INSERT INTO ADSLayoutModules (NAME, DATA_PROVIDER_CLASS) VALUES ('fwTestModule', 'x.Provider') RETURNING MODULE_ID");
        componentId = insert("INSERT INTO ADSModuleVsComponent (MODULE_ID, MODULE_TABLE_NAME, CRITERIA_COLUMN, REQUIRED_COLUMN, COMPONENT_NAME) VALUES ("
                + moduleId + ", 'FwTestWidgets', 'NAME', 'WIDGET_ID', 'eventsTrend') RETURNING COMPONENT_ID");
        long menuId = insert("INSERT INTO ADSMenu (NAME) VALUES ('fwTestMenu') RETURNING MENU_ID");
        long layoutId = insert("INSERT INTO ADSLayout (LAYOUT_NAME, USER_ID) VALUES ('fwTestDashboard', " + TEMPLATE_USER + ") RETURNING LAYOUT_ID");
        // "Second" is inserted before "First", so order by insertion would put it first; the test
        // passes only if the PRIORITY_ID values in ADSLayoutLHS decide the order.
        long second = insert("INSERT INTO ADSLayoutTabs (TAB_NAME, LAYOUT_ID, IS_TRANSLATION_NEEDED) VALUES ('Second', " + layoutId + ", FALSE) RETURNING TAB_ID");
        long first = insert("INSERT INTO ADSLayoutTabs (TAB_NAME, LAYOUT_ID, IS_TRANSLATION_NEEDED) VALUES ('First', " + layoutId + ", FALSE) RETURNING TAB_ID");
        execute("INSERT INTO ADSLayoutLHS (TAB_ID, PRIORITY_ID) VALUES (" + second + ", 2), (" + first + ", 1)");
        String[] names = {"c1", "c2", "c3"};
        int[] widths = {6, 6, 12};
        // Containers get priorities 1, 2 and 3. Widths 6 and 6 add up to 12, the width of c3
        // alone, and the test expects c1 and c2 in one grid row and c3 in the next.
        for (int i = 0; i < names.length; i++) {
            long containerId = insert("INSERT INTO ADSLayoutContainers (LAYOUT_ID, CONTAINER_NAME, IS_TRANSLATION_NEEDED, WIDTH) VALUES ("
                    + layoutId + ", '" + names[i] + "', FALSE, " + widths[i] + ") RETURNING CONTAINER_ID");
            execute("INSERT INTO ADSTabVsContainer (TAB_ID, CONTAINER_ID, PRIORITY_ID) VALUES (" + first + ", " + containerId + ", " + (i + 1) + ")");
            // Only c1 gets a component and a menu.
            if (i == 0) {
                execute("INSERT INTO ADSContainerVsComponent (CONTAINER_ID, MODULE_ID, COMPONENT_ID) VALUES (" + containerId + ", " + moduleId + ", " + componentId + ")");
                execute("INSERT INTO ADSContainerVsMenu (CONTAINER_ID, MENU_ID, PRIORITY_ID) VALUES (" + containerId + ", " + menuId + ", 1)");
            }
        }
    }

    @Test
    public void copiedLayoutShowsTabsInOrderAndContainersInGridRows() throws Exception {
        CustomizationHandler.copyLayout(TEMPLATE_USER, USER);
        // Copying a second time must not add a layout: the count below stays 1.
        CustomizationHandler.copyLayout(TEMPLATE_USER, USER);
        LayoutBean layoutBean = new LayoutBean();
        JSONObject layout = layoutBean.getLayout(USER, null);
        assertEquals(1, count("SELECT COUNT(*) FROM ADSLayout WHERE USER_ID = " + USER));
        // The copy gets its own LAYOUT_ID instead of sharing the template's.
        assertNotEquals(layoutBean.getLayout(TEMPLATE_USER, null).getLong("LAYOUT_ID"), layout.getLong("LAYOUT_ID"));

        // The tabs come back in the ordered array with First (priority 1) ahead of Second
        // (priority 2).
        JSONArray tabs = layoutBean.getOrderedJSONArray(layoutBean.getTabs(layout.getLong("LAYOUT_ID"), rb));
        assertEquals("First", tabs.getJSONObject(0).getString("TAB_NAME"));
        assertEquals("Second", tabs.getJSONObject(1).getString("TAB_NAME"));

        // "DATA" is an array of grid rows, and each row is an array of container objects in
        // priority order.
        JSONArray rows = layoutBean.getTabContainerDetails(tabs.getJSONObject(0).getLong("TAB_ID"), rb, false, null).getJSONArray("DATA");
        assertEquals(2, rows.length());
        assertEquals("c1", rows.getJSONArray(0).getJSONObject(0).getString("CONTAINER_NAME"));
        assertEquals("c2", rows.getJSONArray(0).getJSONObject(1).getString("CONTAINER_NAME"));
        assertEquals("c3", rows.getJSONArray(1).getJSONObject(0).getString("CONTAINER_NAME"));
        JSONObject first = rows.getJSONArray(0).getJSONObject(0);
        assertEquals("fwTestMenu", first.getJSONArray("MENUS").getString(0));
        assertEquals("fwTestModule", first.getString("MODULE_NAME"));

        JSONObject component = layoutBean.getContainerComponent(first.getLong("CONTAINER_ID"));
        // COMPONENT_ID is the widget id 77, looked up in FwTestWidgets by the name 'eventsTrend';
        // COMP_ID below is the key of the ADSModuleVsComponent row.
        assertEquals(77L, component.getLong("COMPONENT_ID"));
        assertEquals(componentId, component.getLong("COMP_ID"));
        assertEquals("x.Provider", component.getString("DATA_PROVIDER_CLASS"));
    }

    @Test
    public void addedWidgetGoesAfterTheTabsContainersWithItsChartType() throws Exception {
        LayoutBean layoutBean = new LayoutBean();
        // Works on the template user's layout directly, without copying it.
        long layoutId = layoutBean.getLayout(TEMPLATE_USER, null).getLong("LAYOUT_ID");
        long tabId = layoutBean.getOrderedJSONArray(layoutBean.getTabs(layoutId, rb)).getJSONObject(0).getLong("TAB_ID");
        // The container goes on the first tab, with a module, a component, a chart type and a
        // color; its new id is returned.
        Long containerId = WidgetsHandler.addContainer(new JSONObject().put("TAB_ID", tabId).put("CONTAINER_NAME", "added").put("WIDTH", 12)
                .put("IS_TRANSLATION_NEEDED", false).put("MODULE_ID", moduleId).put("COMPONENT_ID", componentId).put("GRAPH_TYPE", "pie").put("COLOR", "blue"));

        JSONArray rows = layoutBean.getTabContainerDetails(tabId, rb, false, null).getJSONArray("DATA");
        JSONObject last = rows.getJSONArray(rows.length() - 1).getJSONObject(0);
        assertEquals(containerId.longValue(), last.getLong("CONTAINER_ID"));
        // The tab already holds containers with priorities 1 to 3, so the added one gets 4, and at
        // width 12 it fills the last grid row alone.
        assertEquals(4L, last.getLong("PRIORITY_ID"));
        assertEquals(layoutId, last.getLong("LAYOUT_ID"));
        // The container's chart settings sit under TYPE, keyed "1".
        JSONObject type = new ContainerOptions().getDataModel(containerId).getJSONObject("TYPE").getJSONObject("1");
        assertEquals("pie", type.getString("TYPE"));
        assertEquals("blue", type.getString("CHART_COLOR"));
        assertEquals(77L, WidgetsHandler.getComponentId(containerId).longValue());
    }

    private static void execute(String sql) throws Exception {
        RelationalAPI.getInstance().execute(sql);
    }

    /**
     * Statements with RETURNING run as queries, so the new key comes back the same way a COUNT
     * result does.
     */
    private static long insert(String sql) throws Exception {
        return count(sql);
    }

    private static long count(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            // Expects the statement to return at least one row.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
