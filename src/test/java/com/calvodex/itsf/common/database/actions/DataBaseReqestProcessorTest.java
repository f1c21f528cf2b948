/*
 * Tests DataBaseReqestProcessor against the database in two ways: loading the attributes of a
 * Windows discovery category into DiscoveryParameters, and running update queries limited by a
 * Criteria. createTables makes whichever of the four tables do not exist yet, remembers which ones
 * it made, and fills them with rows under fixed IDs. dropTables deletes those category rows and
 * drops only the tables it created. The attribute test runs each loaded attribute through
 * WindowsDiscoveryUtil.checkForConversion to see the value each column gets from a sample
 * computer.
 */
package com.calvodex.itsf.common.database.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.windows.WindowsAttributes;
import com.calvodex.itsf.common.discovery.windows.WindowsDiscoveryUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class DataBaseReqestProcessorTest {

    /**
     * Tables created by this class, newest first, so dropTables can drop them in reverse order of
     * creation.
     */
    private static final List<String> CREATED = new ArrayList<String>();

    @BeforeClass
    public static void createTables() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // The creation order follows the references: categories and attribute details must exist
        // before the mapping table that points to both.
        create("ELAWindowsDiscoveryCategories", "CATEGORY_ID BIGSERIAL PRIMARY KEY, CATEGORY_NAME VARCHAR(100) NOT NULL UNIQUE");
        create("ELAWindowsAttributeDetails", "ATTRIBUTE_ID BIGSERIAL PRIMARY KEY, ATTRIBUTE_NAME VARCHAR(100), COLUMN_NAME VARCHAR(100) NOT NULL, TRANSFORM_CLASS VARCHAR(250), TRANSFORM_METHOD VARCHAR(100)");
        create("ELAWindowsAttributeMapping", "CATEGORY_ID BIGINT NOT NULL REFERENCES ELAWindowsDiscoveryCategories(CATEGORY_ID) ON DELETE CASCADE, ATTRIBUTE_ID BIGINT NOT NULL REFERENCES ELAWindowsAttributeDetails(ATTRIBUTE_ID) ON DELETE CASCADE, ATTRIBUTE_ORDER INTEGER, PRIMARY KEY (CATEGORY_ID, ATTRIBUTE_ID)");
        create("ItsfTestDevices", "DEVICE_ID BIGINT PRIMARY KEY, NAME VARCHAR(50), STATUS INTEGER, OS VARCHAR(50)");
        execute("INSERT INTO ELAWindowsDiscoveryCategories (CATEGORY_ID, CATEGORY_NAME) VALUES (9301, 'ITSF_TEST_COMPUTERS')");
        // Attribute 9402 has no attribute name, so nothing is read for it from the object; its
        // value comes from the named transform method. 9403 is both read and converted.
        execute("INSERT INTO ELAWindowsAttributeDetails (ATTRIBUTE_ID, ATTRIBUTE_NAME, COLUMN_NAME, TRANSFORM_CLASS, TRANSFORM_METHOD) VALUES "
                + "(9401, 'name', 'NAME', NULL, NULL), "
                + "(9402, NULL, 'DOMAIN_ID', 'com.calvodex.itsf.common.settings.domainconfig.domains.util.WindowsDomainDefaultValuesImpl', 'getDomainID'), "
                + "(9403, 'operatingSystem', 'OS_TYPE', 'com.calvodex.itsf.common.discovery.windows.WindowsFieldConverter', 'getOperatingSystemType')");
        // Inserted out of order to show that ATTRIBUTE_ORDER, not insertion order, decides the
        // column order.
        execute("INSERT INTO ELAWindowsAttributeMapping (CATEGORY_ID, ATTRIBUTE_ID, ATTRIBUTE_ORDER) VALUES (9301, 9403, 3), (9301, 9401, 1), (9301, 9402, 2)");
        execute("INSERT INTO ItsfTestDevices (DEVICE_ID, NAME, STATUS, OS) VALUES (1, 'a', 0, 'x'), (2, 'b', 0, 'x'), (3, 'c', 0, 'x')");
    }

    private static void create(String table, String columns) throws Exception {
        // A table the metadata already knows is left as it is: it is neither recreated here nor
        // dropped later.
        if (MetaDataUtil.getTableDefinitionByName(table) == null) {
            execute("CREATE TABLE " + table + " (" + columns + ")");
            // Adding at the front keeps the list newest first: devices, mapping, details,
            // categories.
            CREATED.add(0, table);
        }
    }

    @AfterClass
    public static void dropTables() throws Exception {
        // Mapping rows go first because they reference the category and attribute rows.
        execute("DELETE FROM ELAWindowsAttributeMapping WHERE CATEGORY_ID = 9301");
        execute("DELETE FROM ELAWindowsAttributeDetails WHERE ATTRIBUTE_ID IN (9401, 9402, 9403)");
        execute("DELETE FROM ELAWindowsDiscoveryCategories WHERE CATEGORY_ID = 9301");
        for (String table : CREATED) {
            // Dropping the mapping table before details and categories keeps its foreign keys from
            // blocking the other drops.
            execute("DROP TABLE " + table);
        }
    }

    private static void execute(String sql) throws SQLException {
        RelationalAPI.getInstance().execute(sql);
    }

    @Test
    public void categoryAttributesComeInTheirOrderAndTurnObjectPropertiesIntoColumnValues() throws Exception {
        DiscoveryParameters parameters = new DiscoveryParameters();
        // The JSON holds values the transform methods can use, here the domain ID.
        DataBaseReqestProcessor.initializeWindowsAttributes("ITSF_TEST_COMPUTERS", new JSONObject().put("DOMAIN_ID", 77L), parameters);

        assertEquals("NAME,DOMAIN_ID,OS_TYPE", parameters.getColumnOrder());
        // Only attributes with a name are read from the directory object, so DOMAIN_ID's attribute
        // is absent from this list.
        assertEquals(Arrays.asList("name", "operatingSystem"), parameters.getAttriubuteList());

        Properties computer = new Properties();
        computer.put("name", "PC-12");
        computer.put("operatingSystem", "Windows Server 2019");
        List<String> values = new ArrayList<String>();
        for (WindowsAttributes attribute : parameters.getAttriubuteDetails()) {
            values.add(WindowsDiscoveryUtil.checkForConversion(attribute, computer));
        }
        // name is copied as read, DOMAIN_ID comes from the 77 in the JSON given above, and
        // getOperatingSystemType turns the OS string into 2561.
        assertEquals(Arrays.asList("PC-12", "77", "2561"), values);
    }

    @Test
    public void unknownCategoryGivesNoAttributes() throws Exception {
        DiscoveryParameters parameters = new DiscoveryParameters();
        DataBaseReqestProcessor.initializeWindowsAttributes("ITSF_NO_SUCH_CATEGORY", new JSONObject(), parameters);

        // A category with no mapping rows gives an empty column order instead of an error.
        assertEquals("", parameters.getColumnOrder());
    }

    @Test
    public void updatesOnlyTheRowsOfTheCriteria() throws Exception {
        Criteria firstTwo = new Criteria(Column.getColumn("ItsfTestDevices", "DEVICE_ID"), new Long[]{1L, 2L}, QueryConstants.IN);
        // This overload sets one column to one value on every row the criteria selects, here rows
        // 1 and 2.
        DataBaseReqestProcessor.executeUpdateQuery("ItsfTestDevices", "STATUS", 5, firstTwo);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("NAME", "renamed");
        // A null value in the map sets the column to SQL null.
        values.put("OS", null);
        DataBaseReqestProcessor.executeUpdateQuery("ItsfTestDevices", values, new Criteria(Column.getColumn("ItsfTestDevices", "DEVICE_ID"), 2L, QueryConstants.EQUAL));

        // A null Criteria reads every row of the table.
        DataObject devices = DataAccess.get("ItsfTestDevices", (Criteria) null);
        assertEquals(5, devices.getRow("ItsfTestDevices", new Criteria(Column.getColumn("ItsfTestDevices", "DEVICE_ID"), 1L, 0)).get("STATUS"));
        assertEquals("renamed", devices.getRow("ItsfTestDevices", new Criteria(Column.getColumn("ItsfTestDevices", "DEVICE_ID"), 2L, 0)).get("NAME"));
        assertNull(devices.getRow("ItsfTestDevices", new Criteria(Column.getColumn("ItsfTestDevices", "DEVICE_ID"), 2L, 0)).get("OS"));
        // Row 3 falls outside both criteria and keeps its STATUS of 0.
        assertEquals(0, devices.getRow("ItsfTestDevices", new Criteria(Column.getColumn("ItsfTestDevices", "DEVICE_ID"), 3L, 0)).get("STATUS"));
    }
}
