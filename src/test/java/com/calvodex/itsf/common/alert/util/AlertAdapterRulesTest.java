/*
 * Checks two rules of the alert adapter used by the shared alert code. An AlertProfile whose
 * threshold occurrence exceeds the limit is not treated as a threshold profile.
 * updateReportCriteria adds the application's log type to a report's criteria. The adapter comes
 * from AlertProfileDataRetriever.getAlertAdapter. The criteria test adds a FormatDetails row for
 * the application and deletes it again in a finally block.
 */
package com.calvodex.itsf.common.alert.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.alert.adapter.AlertAdapter;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log part's alert adapter as the shared alert code reaches it through ObjectFactory: the
 * threshold limit and the report criteria of application reports.
 */
public class AlertAdapterRulesTest {

    @BeforeClass
    public static void setUp() {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
    }

    /**
     * Every profile here has a threshold interval of 10; only the occurrence varies.
     */
    private static AlertProfile thresholdProfile(int occurrence) throws Exception {
        JSONObject details = new JSONObject().put("ALERT_PROFILE_NAME", "threshold-test-profile").put("ALERT_SEVERITY", "Critical")
                .put("ALERT_TYPE", "CUSTOM").put("ADDITIONAL_CONFIGURATIONS", "{}").put("IS_THRESHOLD_CONFIGURED", true)
                .put("THRESHOLD_INTERVAL", 10).put("THRESHOLD_OCCURRENCE", occurrence);
        return new AlertProfile(details, 1L);
    }

    @Test
    public void thresholdAboveTheSystemLimitIsDropped() throws Exception {
        AlertProfile withinLimit = thresholdProfile(5);
        assertTrue(withinLimit.isThresholdProfile());
        // A profile within the limit also passes profile validation with a fresh response builder.
        assertTrue(AlertUtil.isValidProfile(withinLimit, new ResponseBuilder(), true));

        assertFalse("99 is the default THRESHOLD_LIMIT", thresholdProfile(150).isThresholdProfile());
    }

    @Test
    public void applicationReportCriteriaGetTheLogTypeOfTheApplication() throws Exception {
        AlertAdapter adapter = AlertProfileDataRetriever.getAlertAdapter();
        // Single-quoted JSON, which org.json reads leniently, holding one criterion on EVENTID.
        String criteria = "{'isArr':true,'logic':111,'crit':[{'key':'EVENTID','value':'4625','condi':1}]}";
        assertEquals("a report that is not an application's is kept", criteria, adapter.updateReportCriteria(null, criteria));
        assertEquals("an unknown log type has no format", criteria, adapter.updateReportCriteria("adapter-test-unknown", criteria));

        long formatId;
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             java.sql.ResultSet rs = st.executeQuery("INSERT INTO FormatDetails (FORMATNAME) VALUES ('adapter-test-app') RETURNING FORMATID")) {
            rs.next();
            formatId = rs.getLong(1);
        }
        try {
            JSONObject updated = new JSONObject(adapter.updateReportCriteria("adapter-test-app", criteria));
            // The original criterion stays first, and a second, nested group is appended.
            assertEquals(2, updated.getJSONArray("crit").length());
            // The nested group's first criterion is the log type, with the format ID as a string
            // value.
            JSONObject logType = updated.getJSONArray("crit").getJSONObject(1).getJSONArray("crit").getJSONObject(0);
            assertEquals("LOGTYPE", logType.getString("key"));
            assertEquals(String.valueOf(formatId), logType.getString("value"));
        } finally {
            // Runs even when an assertion fails, so a leftover format row cannot affect a later
            // run.
            try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
                st.executeUpdate("DELETE FROM FormatDetails WHERE FORMATNAME = 'adapter-test-app'");
            }
        }
    }
}
