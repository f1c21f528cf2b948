/*
 * Checks that the correlation action list hides the actions of an app that is not enabled.
 * addActions inserts two categories with one action each: one tied to a log format whose identity
 * is the ME_APP_OPM constant, the other tied to no format. The test expects only the untied
 * category until the SystemConfigurations entry named ME_APP_OPM_SYSCONFIG is set to "true", and
 * then both. removeActions runs before and after each test, deleting these rows by display name
 * along with the configuration entry.
 */
package com.calvodex.ela.server.correlation.adapter;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The action list of the correlation screens, built by the framework's CorrelationUtil with the
 * log server's adapter found under its key, against the database of server.home.
 */
public class CorrelationAdapterImplTest {

    /**
     * Both names share the "Adapter test" prefix that testCategories filters on.
     */
    private static final String APP_CATEGORY = "Adapter test app actions";
    private static final String OTHER_CATEGORY = "Adapter test other actions";

    @Before
    public void addActions() throws Exception {
        // Falls back to the home directory relative to the working directory when server.home is
        // not set.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // Clears rows left by an aborted run, so duplicate categories cannot change the expected
        // list.
        removeActions();
        DataObject format = new WritableDataObject();
        Row formatRow = new Row("ELALogFormatDetails");
        formatRow.set("FORMAT_IDENTITY", com.calvodex.ela.server.correlation.util.CorrelationUtil.ME_APP_OPM);
        formatRow.set("FORMAT_DISPLAYNAME", APP_CATEGORY);
        format.addRow(formatRow);
        // The data object returned by DataAccess.add is the one read for the generated FORMAT_ID.
        format = DataAccess.add(format);
        addCategory(APP_CATEGORY, format.getFirstValue("ELALogFormatDetails", "FORMAT_ID"));
        // A null FORMAT_ID leaves this category tied to no app.
        addCategory(OTHER_CATEGORY, null);
    }

    private static void addCategory(String name, Object formatID) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row category = new Row("CorrActionCategory");
        category.set("DISPLAY_NAME", name);
        category.set("CATEGORY_ORDER", 1);
        category.set("IS_SYSTEMGENERATED", false);
        category.set("TYPE", 1);
        category.set("FORMAT_ID", formatID);
        dobj.addRow(category);
        Row action = new Row("CorrActionInfo");
        action.set("DISPLAY_NAME", name + " action");
        // The action takes CATEGORY_ID from the category row in the same data object, and both
        // rows are added in a single call.
        action.set("CATEGORY_ID", category.get("CATEGORY_ID"));
        action.set("IS_SYSTEMGENERATED", false);
        action.set("ACTION_ORDER", 1);
        action.set("TYPE", "1");
        dobj.addRow(action);
        DataAccess.add(dobj);
    }

    @After
    public void removeActions() throws Exception {
        String[] names = {APP_CATEGORY, OTHER_CATEGORY};
        // Actions go first because they reference the categories by CATEGORY_ID; then the format
        // row, then the enable flag.
        DataAccess.delete("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"), new String[]{APP_CATEGORY + " action", OTHER_CATEGORY + " action"}, QueryConstants.IN));
        DataAccess.delete("CorrActionCategory", new Criteria(Column.getColumn("CorrActionCategory", "DISPLAY_NAME"), names, QueryConstants.IN));
        DataAccess.delete("ELALogFormatDetails", new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_DISPLAYNAME"), APP_CATEGORY, QueryConstants.EQUAL));
        // Deleting the flag makes the next test start with the app disabled.
        DataAccess.delete("SystemConfigurations", new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), com.calvodex.ela.server.correlation.util.CorrelationUtil.ME_APP_OPM_SYSCONFIG, QueryConstants.EQUAL));
    }

    /**
     * Keeps only the NAME values with the test prefix, in list order, so other categories in the
     * database do not affect the assertions.
     */
    private static List<String> testCategories() throws Exception {
        JSONArray actionList = CorrelationUtil.getCorrelationActionList(Locale.ENGLISH);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < actionList.length(); i++) {
            String name = actionList.getJSONObject(i).getString("NAME");
            if (name.startsWith("Adapter test")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void actionsOfAnAppThatIsNotEnabledAreHidden() throws Exception {
        List<String> expected = new ArrayList<>();
        expected.add(OTHER_CATEGORY);
        // With the flag unset, only the category with no format may appear.
        assertEquals(expected, testCategories());

        ITSFCommonUtil.addorUpdateConfigurationForConfTable("SystemConfigurations", com.calvodex.ela.server.correlation.util.CorrelationUtil.ME_APP_OPM_SYSCONFIG, "true");
        // After the flag is set to "true", the app's category is listed as well, giving two.
        assertEquals(2, testCategories().size());
    }
}
