/*
 * Stores and reads server settings through CommonUtil against a real database. The class creates
 * the SystemConfigurations table only when the metadata does not know it, and drops only a table
 * it created. The settings under test are cleared before and after the class, so each test starts
 * from the defaults. The tests then check the date format chosen through DateFormatUtil and the
 * working hours set through DepartmentUtil, including the non-working hours derived from them.
 */
package com.adventnet.la.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.ela.server.log.converters.TimeConverter;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings of the log server (SystemConfigurations), read and written through
 * PersistenceDBUtil, against the PostgreSQL database of ${server.home}/conf/database_params.conf.
 */
public class SettingsTest {

    private static final String[] NAMES = {"DISPLAY_DATE_FORMAT", "CALENDAR_DISPLAY_DATE_FORMAT", "workingHours"};
    private static boolean created;

    @BeforeClass
    public static void createTable() throws Exception {
        // A default of "home", relative to the working directory, is used when the property is not
        // given.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        if (MetaDataUtil.getTableDefinitionByName("SystemConfigurations") == null) {
            RelationalAPI.getInstance().execute("CREATE TABLE SystemConfigurations (CONF_ID BIGSERIAL PRIMARY KEY, CONF_NAME VARCHAR(250) NOT NULL UNIQUE, CONF_VALUE VARCHAR(4000))");
            // Recorded so that dropTable removes only a table this class created.
            created = true;
        }
        removeSettings();
    }

    @AfterClass
    public static void dropTable() throws Exception {
        removeSettings();
        if (created) {
            RelationalAPI.getInstance().execute("DROP TABLE SystemConfigurations");
        }
    }

    private static void removeSettings() {
        for (String name : NAMES) {
            // Passing a null value removes the setting, as the later assertNull on workingHours
            // shows.
            CommonUtil.updateSysConfiguration(name, null, false);
        }
    }

    @Test
    public void chosenDateFormatIsKeptAndShownByTheConverter() {
        DateFormatUtil.selectDateFormats("dd/MM/yyyy HH:mm", "yyyy-MM-dd HH:mm:ss");
        // The second selection replaces the first.
        DateFormatUtil.selectDateFormats("dd.MM.yyyy HH:mm", "yyyy-MM-dd HH:mm:ss");

        assertEquals("dd.MM.yyyy HH:mm", CommonUtil.getSysConfiguration("DISPLAY_DATE_FORMAT"));
        // Two of the three names have values, the two date formats; workingHours is unset at this
        // point.
        assertEquals(2, CommonUtil.getSysConfigurations(NAMES).size());
        // Epoch 0 in UTC, formatted with the display format chosen above.
        assertEquals("01.01.1970 00:00", TimeConverter.convert(0L, TimeZone.getTimeZone("UTC")));
        // Text that is not a time is returned unchanged.
        assertEquals("not a time", TimeConverter.convert("not a time", TimeZone.getTimeZone("UTC")));
    }

    @Test
    public void workingHoursDecideTheNonWorkingHours() {
        assertEquals(DepartmentUtil.DEFAULT_WORKING_HOURS, DepartmentUtil.getWorkingHours());
        assertTrue(DepartmentUtil.setWorkingHourDetails("8-12, 14-17"));
        // A range whose start is after its end is refused, and the stored value stays as it was.
        assertFalse("an inverted range is refused", DepartmentUtil.setWorkingHourDetails("18-9"));

        assertEquals("8-12, 14-17", CommonUtil.getSysConfiguration("workingHours"));
        // Hours 8 to 12 and 14 to 17 count as working hours, both ends included. The remaining
        // hours 0-7, 13 and 18-23 are the non-working ones.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 13, 18, 19, 20, 21, 22, 23), DepartmentUtil.getNonWorkHourList());

        assertTrue(CommonUtil.updateSysConfiguration("workingHours", null, false));
        assertNull(CommonUtil.getSysConfiguration("workingHours"));
        // With the setting removed, optSysConfiguration returns the given default.
        assertEquals("9-18", CommonUtil.optSysConfiguration("workingHours", "9-18"));
    }
}
