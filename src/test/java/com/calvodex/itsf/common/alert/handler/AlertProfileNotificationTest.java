/*
 * Creates an alert profile with a mail notification through AlertProfileDBHandler, reads it back
 * as edit data, and updates it with a new address. The check is that the notification mapping is
 * replaced rather than added to. The create and update calls only return DataObjects, so the test
 * writes them itself with add and update on the persistence object before reading. setUp makes
 * sure the MAIL notification type exists. removeProfile deletes the profile and its mappings by
 * profile name after each test.
 */
package com.calvodex.itsf.common.alert.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;
import com.calvodex.itsf.common.alert.util.AlertUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A shared alert profile saved and edited through AlertProfileDBHandler keeps its notification
 * details through the log part's alert adapter (ALERT_ADAPTER_IMPL_CLASS).
 */
public class AlertProfileNotificationTest {

    private static final String NAME = "adapter-test-profile";

    @BeforeClass
    public static void setUp() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        DBHandler.getPersistenceObject().get("ITSAvailableNotificationTypes", (com.adventnet.ds.query.Criteria) null);
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // The NOT EXISTS guard inserts MAIL only when no row holds it, so repeated runs add no
            // duplicates.
            st.executeUpdate("INSERT INTO ITSAvailableNotificationTypes (NOTIFICATION_TYPE) SELECT 'MAIL' WHERE NOT EXISTS "
                    + "(SELECT 1 FROM ITSAvailableNotificationTypes WHERE NOTIFICATION_TYPE = 'MAIL')");
        }
    }

    @After
    public void removeProfile() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // Mappings are found through the profile's ID by name, so they must be deleted before
            // the profile row; otherwise the subquery would find nothing and leave them behind.
            st.executeUpdate("DELETE FROM ITSAlertToAvailableNotificationMapping WHERE ALERT_PROFILE_ID IN "
                    + "(SELECT ALERT_PROFILE_ID FROM ITSAlertProfileConfigurations WHERE ALERT_PROFILE_NAME = '" + NAME + "')");
            st.executeUpdate("DELETE FROM ITSAlertProfileConfigurations WHERE ALERT_PROFILE_NAME = '" + NAME + "'");
        }
    }

    /**
     * NOTIFICATION_DETAILS travels as the string form of a JSON array with one mail entry, and
     * ADDITIONAL_CONFIGURATIONS as the string "{}".
     */
    private static JSONObject details(String mailAddress) {
        JSONObject mail = new JSONObject().put("NOTIFICATION_TYPE", "MAIL").put("TO_MAIL_ADDRESS", mailAddress).put("MAIL_SUBJECT", "Alert");
        return new JSONObject().put("ALERT_PROFILE_NAME", NAME).put("ALERT_SEVERITY", "Critical").put("ALERT_TYPE", "CUSTOM")
                .put("ADDITIONAL_CONFIGURATIONS", "{}").put("IS_ENABLED", true)
                .put("NOTIFICATION_DETAILS", new JSONArray().put(mail).toString());
    }

    private static JSONObject edit(Long profileId) throws Exception {
        // The edit data groups notifications under NOTIFICATION_DATA by notification type.
        return AlertProfileDBHandler.getInstance().editAlertProfile(profileId, 1L, Boolean.TRUE, I18N.getInstance().getBundle(Locale.ENGLISH));
    }

    @Test
    public void notificationDetailsAreSavedWithTheProfileAndReplacedOnUpdate() throws Exception {
        // The returned DataObject reaches the database only when it is added on the next line, and
        // the profile ID is looked up by name only after that.
        DataObject created = AlertProfileDBHandler.getInstance().createNewAlertProfile(new AlertProfile(details("soc@example.com"), 1L), null);
        DBHandler.getPersistenceObject().add(created);
        Long profileId = AlertUtil.getAlertProfileId(NAME);

        JSONObject mail = edit(profileId).getJSONObject("NOTIFICATION_DATA").getJSONObject("MAIL");
        assertEquals("soc@example.com", mail.getString("TO_MAIL_ADDRESS"));

        // The update names the existing profile by its ID, passed as a string.
        JSONObject update = details("noc@example.com").put("ALERT_PROFILE_ID", String.valueOf(profileId));
        JSONObject updated = AlertProfileDBHandler.getInstance().updateAlertProfile(new AlertProfile(update, 1L), Boolean.TRUE);
        // As with creation, the update takes effect only once its DataObject is written.
        DBHandler.getPersistenceObject().update((DataObject) updated.get("updateDataObject"));

        assertEquals("noc@example.com", edit(profileId).getJSONObject("NOTIFICATION_DATA").getJSONObject("MAIL").getString("TO_MAIL_ADDRESS"));
        // Counts the mapping rows left for the profile after the update.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ITSAlertToAvailableNotificationMapping WHERE ALERT_PROFILE_ID = " + profileId)) {
            rs.next();
            assertEquals("the mail type is mapped once", 1, rs.getInt(1));
        }
    }

    @Test
    public void profileWithoutNotificationsHasNoNotificationData() throws Exception {
        JSONObject request = details("x@example.com");
        // Removing the key entirely, rather than setting it empty, makes a profile with no
        // notifications.
        request.remove("NOTIFICATION_DETAILS");
        DBHandler.getPersistenceObject().add(AlertProfileDBHandler.getInstance().createNewAlertProfile(new AlertProfile(request, 1L), null));

        JSONObject editData = edit(AlertUtil.getAlertProfileId(NAME));
        // Such a profile's edit data leaves out NOTIFICATION_DATA instead of holding an empty
        // object, while the profile ID is still present.
        assertFalse(editData.has("NOTIFICATION_DATA"));
        assertTrue(editData.has("ALERT_PROFILE_ID"));
    }
}
