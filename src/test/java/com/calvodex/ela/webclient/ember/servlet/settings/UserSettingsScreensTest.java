/*
 * Drives the settings screens of a running web client over HTTP through the shared
 * WebClientSession helper, and checks each answer against files, the database and later reads. One
 * session is started before the first test and stopped after the last, and every request goes
 * through it. Tests read index 0 of the returned pair as the HTTP status and index 1 as the body.
 * Names of created technicians carry a per-run suffix so that repeated runs against the same store
 * do not collide. The retention test restores the value it changed, while records such as the
 * notification technician and its rows stay in the store.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.webclient.ember.servlet.common.WebClientSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The support file, developer settings, the web client's global data and the calls of
 * an integrating suite, in the signed-in admin's session.
 */
public class UserSettingsScreensTest {

    /**
     * Base-36 text of System.nanoTime(), appended to technician names so that each run uses names
     * the store has not seen. For example, a nanoTime of 1295 gives "zz".
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    /**
     * Directory returned by start(); the support-file test writes a log under it and looks for the
     * built zip beneath it.
     */
    private static Path home;

    @BeforeClass
    public static void setUp() throws Exception {
        // Started once for the whole class; the returned directory is kept for the support-file
        // test.
        home = WebClientSession.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Runs once after the last test and ends the session that all the tests shared.
        WebClientSession.stop();
    }

    @Test
    public void supportFileZipsTheServerLogs() throws Exception {
        // The logs folder may not exist in a fresh home, so it is created before a known file is
        // written into it for the zip to pick up.
        Files.createDirectories(home.resolve("logs"));
        Files.write(home.resolve("logs").resolve("server0.txt"), "a log line".getBytes(StandardCharsets.UTF_8));

        // Posts the support request as plain form fields; a body starting with "Success" means the
        // zip was built.
        String[] built = WebClientSession.post("/RestAPI/WC/ELASupportServlet", "action", "file", "userType", "Customer", "userName", "Ann",
                "companyName", "Example");
        assertTrue(built[1], built[1].startsWith("Success"));
        // The count of one assumes the support folder held no zip before this test ran.
        File[] zips = home.resolve("server").resolve("support").toFile().listFiles();
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        // The zip nests the logs folder under a "logs" entry, which is why the file written above
        // appears at a doubled path.
        assertTrue(entries.toString(), entries.contains("logs/logs/server0.txt"));
    }

    @Test
    public void archiveRetentionIsStoredAndAnEmptyOneRefused() throws Exception {
        // Keeps the current retention value so the finally block can put it back whatever the
        // assertions do.
        String kept = new JSONObject(WebClientSession.post("/emberAPI/DevToolsServlet", "request", "{\"OPERATION\":\"GET_ES_RETENTION\"}")[1])
                .getString("response");
        try {
            WebClientSession.post("/emberAPI/DevToolsServlet", "request", "{\"OPERATION\":\"UPDATE_ES_RETENTION\",\"archiveTime\":\"45\"}");
            assertEquals("45", new JSONObject(WebClientSession.post("/emberAPI/DevToolsServlet", "request",
                    "{\"OPERATION\":\"GET_ES_RETENTION\"}")[1]).getString("response"));
            // An update that carries no archiveTime must be refused with STATUS_CODE 7427.
            String[] empty = WebClientSession.post("/emberAPI/DevToolsServlet", "request", "{\"OPERATION\":\"UPDATE_ES_RETENTION\"}");
            assertEquals(7427, new JSONObject(empty[1]).getInt("STATUS_CODE"));
        } finally {
            // Restores the saved value even when an assertion fails. The request is built with
            // JSONObject so the kept value is quoted properly whatever text it holds.
            WebClientSession.post("/emberAPI/DevToolsServlet", "request",
                    new JSONObject().put("OPERATION", "UPDATE_ES_RETENTION").put("archiveTime", kept).toString());
        }
    }

    @Test
    public void globalDataKeepsSessionValuesAndTheCalendarRange() throws Exception {
        // SET stores a value under KEY in the session, and the GET after it must return that value
        // in VALUE, so the value lasts between requests.
        WebClientSession.post("/emberAPI/GetGlobalData", "request", "{\"OPERATION\":\"DYNAMICVALUES\",\"ACTION\":\"SET\",\"KEY\":\"PANE\",\"VALUE\":\"alerts\"}");
        assertEquals("alerts", new JSONObject(WebClientSession.post("/emberAPI/GetGlobalData", "request",
                "{\"OPERATION\":\"DYNAMICVALUES\",\"ACTION\":\"GET\",\"KEY\":\"PANE\"}")[1]).getString("VALUE"));

        // The CALENDAR_LABEL query parameter on a GetGlobalData request is kept in the session.
        // The body here only carries the request, and the next call reads the label back as an
        // ordinary key.
        WebClientSession.post("/emberAPI/GetGlobalData?CALENDAR_LABEL=YESTERDAY", "request", "{\"OPERATION\":\"DYNAMICVALUES\",\"ACTION\":\"GET\",\"KEY\":\"PANE\"}");
        assertEquals("YESTERDAY", new JSONObject(WebClientSession.post("/emberAPI/GetGlobalData", "request",
                "{\"OPERATION\":\"DYNAMICVALUES\",\"ACTION\":\"GET\",\"KEY\":\"CALENDAR_LABEL\"}")[1]).getString("VALUE"));

        // Build details come from another servlet that takes a plain form field, not a JSON
        // request. Only the presence of BUILD_NUMBER is checked, because the number itself varies.
        String[] build = WebClientSession.post("/servlet/GetVersionNumber", "operation", "getBuildDetails");
        assertTrue(build[1], new JSONObject(build[1]).has("BUILD_NUMBER"));
    }

    @Test
    public void globalDetailsAnswerTheSignedInUserWithTheHealthBanners() throws Exception {
        // The details describe the signed-in admin. Only the presence of the NOTIFICATIONS array
        // is asserted, since it may be empty.
        String[] details = WebClientSession.get("/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails");
        JSONObject global = new JSONObject(details[1]);
        assertEquals(details[1], "admin", global.getJSONObject("userDetails").getString("NAME"));
        assertTrue(details[1], global.getJSONObject("userDetails").getBoolean("IS_ADMIN"));
        assertNotNull(details[1], global.getJSONArray("NOTIFICATIONS"));
    }

    @Test
    public void integratingSuiteReadsInheritedHostsAndGetsUnknownActionsRefused() throws Exception {
        // The integrating suite passes its user as the userName and isProductUser parameters. Only
        // the presence of SYNCED_HOST_COUNT is checked.
        String[] hosts = WebClientSession.get("/RestAPI/GetInheritedHosts", "userName", "admin", "isProductUser", "true");
        assertTrue(hosts[1], new JSONObject(hosts[1]).has("SYNCED_HOST_COUNT"));

        // For this request this endpoint answers with an ERROR of "Unknown Action" instead of
        // converting the host.
        String[] unknown = WebClientSession.get("/RestAPI/ConvertExistingHost", "userName", "admin", "isProductUser", "true", "HOST_NAME", "web01");
        assertEquals("Unknown Action", new JSONObject(unknown[1]).getString("ERROR"));

        // No user can already have a name carrying this run's suffix, so the call must be refused
        // with HTTP 403.
        String[] stranger = WebClientSession.get("/RestAPI/log360DeviceManagement", "userName", "nobody" + SUFFIX, "isProductUser", "true",
                "operation", "getDomainData");
        assertEquals("403", stranger[0]);
    }

    @Test
    public void technicianIsAddedSignsInIsEditedAndDeletedAndADuplicateIsRefused() throws Exception {
        // The suffix lets the first add succeed on every run, so only the immediate repeat meets
        // the duplicate check.
        String name = "tech" + SUFFIX;
        // Built once and posted twice: the first post must return 0 and the identical second post
        // 7938.
        String add = new JSONObject().put("OPERATION", "ADDUSER").put("SUB_TYPE", "LOCAL_DOMAIN").put("TECHNICIAN_NAME", name)
                .put("PASSWORD", "Tech#Pass1").put("TECHNICIAN_EMAILID", name + "@example.test").put("SELECTED_ROLES", new JSONArray().put(2))
                .put("SELECTED_GROUPS", new JSONArray()).toString();
        assertEquals(0, new JSONObject(WebClientSession.post("/emberAPI/TechnicianOperationServlet", "request", add)[1]).getInt("STATUS_CODE"));
        assertEquals(7938, new JSONObject(WebClientSession.post("/emberAPI/TechnicianOperationServlet", "request", add)[1]).getInt("STATUS_CODE"));
        // Signing in with the new credentials must give a non-null result; after the delete below,
        // the same sign-in must give null.
        assertNotNull(WebClientSession.signIn(name, "Tech#Pass1"));

        // Looks up the numeric id that the update, the details read and the delete all take.
        Long id = CommonUtil.getUserId(name, "EventLog Authentication");
        // The update passes the id as the text of a one-element JSON array, for example "[42]" for
        // id 42, together with a new email and role 3. The details must then show the new email
        // and guest.ela.role.
        WebClientSession.post("/emberAPI/TechnicianOperationServlet", "request", new JSONObject().put("OPERATION", "UPDATEUSER")
                .put("TECHNICIAN_ID", "[" + id + "]").put("TECHNICIAN_EMAILID", "new-" + name + "@example.test")
                .put("SELECTED_ROLES", new JSONArray().put(3)).put("SELECTED_GROUPS", new JSONArray()).toString());
        JSONObject details = new JSONObject(WebClientSession.post("/emberAPI/TechnicianDetailsServlet", "request",
                new JSONObject().put("REQUESTED_INFO", "TECHNICIAN_INFO").put("TECHNICIAN_ID", id).toString())[1]).getJSONObject("response");
        assertEquals("new-" + name + "@example.test", details.getString("TECHNICIAN_EMAIL"));
        assertEquals("guest.ela.role", details.getString("TECHNICIAN_ROLE"));

        // Delete takes a list of ids; here it holds the single new technician.
        String delete = new JSONObject().put("OPERATION", "DELETE").put("USER_LIST", new JSONArray().put(id)).toString();
        assertEquals(0, new JSONObject(WebClientSession.post("/emberAPI/TechnicianOperationServlet", "request", delete)[1]).getInt("STATUS_CODE"));
        assertNull(WebClientSession.signIn(name, "Tech#Pass1"));
    }

    @Test
    public void technicianAuditFieldsAndNotificationActionsAreSavedAndReadBack() throws Exception {
        // Saves three fields, one of them unknown. The read-back must hold two with ACTION second,
        // so the unknown field is dropped and the order of the others kept.
        WebClientSession.post("/RestAPI/WC/ELATechnicianAuditAPI?mTCall=saveFields", "request",
                "{\"FIELDS\":[{\"field\":\"USERNAME\"},{\"field\":\"BOGUS\"},{\"field\":\"ACTION\"}]}");
        JSONArray selected = new JSONObject(WebClientSession.post("/RestAPI/WC/ELATechnicianAuditAPI?mTCall=getFields", "request", "{}")[1])
                .getJSONObject("response").getJSONArray("SELECTED_FIELDS");
        assertEquals(2, selected.length());
        assertEquals("ACTION", selected.getJSONObject(1).getString("field"));

        // Reads the initial notification configuration and takes the first action of the first
        // module. Its ACTION_NAME is numeric and is read with getLong.
        JSONObject config = new JSONObject(WebClientSession.post("/RestAPI/WC/ELATechnicianAuditNotificationAPI?mTCall=getConfigurations", "request",
                "{\"IS_INIT\":true,\"TECHNICIAN_ROLE\":[]}")[1]).getJSONObject("response");
        JSONObject added = config.getJSONArray("AUDIT_MODULES").getJSONObject(0).getJSONArray("AUDIT_ACTIONS").getJSONObject(0);
        // Saves that one action under a TECHNICIAN module with a role, an address and a subject.
        // Reading again must show the address and mark the first action selected.
        JSONObject save = new JSONObject().put("TECHNICIAN_ROLE", new JSONArray().put("administrator.ela.role")).put("EMAIL_ID", "audit@example.test")
                .put("SUBJECT", "Technician audit").put("AUDIT_MODULES", new JSONArray().put(new JSONObject().put("MODULE_NAME", "TECHNICIAN")
                        .put("AUDIT_ACTIONS", new JSONArray().put(new JSONObject().put("ACTION_NAME", added.getLong("ACTION_NAME"))))));
        WebClientSession.post("/RestAPI/WC/ELATechnicianAuditNotificationAPI?mTCall=saveConfigurations", "request", save.toString());
        config = new JSONObject(WebClientSession.post("/RestAPI/WC/ELATechnicianAuditNotificationAPI?mTCall=getConfigurations", "request",
                "{\"IS_INIT\":true,\"TECHNICIAN_ROLE\":[]}")[1]).getJSONObject("response");
        assertEquals("audit@example.test", config.getString("EMAIL_ID"));
        assertTrue(config.getJSONArray("AUDIT_MODULES").getJSONObject(0).getJSONArray("AUDIT_ACTIONS").getJSONObject(0).getBoolean("IS_SELECTED"));
    }

    @Test
    public void notificationRecipientsArePickedFromTheTechniciansSavedAndReadBack() throws Exception {
        // The suffixed name makes the suggestion search below match only this technician.
        String name = "notif" + SUFFIX;
        WebClientSession.post("/emberAPI/TechnicianOperationServlet", "request", new JSONObject().put("OPERATION", "ADDUSER")
                .put("SUB_TYPE", "LOCAL_DOMAIN").put("TECHNICIAN_NAME", name).put("PASSWORD", "Tech#Pass1")
                .put("TECHNICIAN_EMAILID", name + "@example.test").put("SELECTED_ROLES", new JSONArray().put(2))
                .put("SELECTED_GROUPS", new JSONArray()).toString());
        // The name is sent in upper case, so the suggestion lookup must match regardless of case.
        // The first hit carries the email and the id that is later used as a recipient.
        JSONObject user = new JSONObject(WebClientSession.post("/RestAPI/WC/NotificationSettingsAPI?mTCall=getSuggestion", "request",
                new JSONObject().put("SEARCH_VALUE", name.toUpperCase()).toString())[1]).getJSONArray("response").getJSONObject(0);
        assertEquals(name + "@example.test", user.getString("email"));

        // The notification to configure is built directly in the database: two types, a template,
        // a notification row and one mode per type.
        DataObject notification = new WritableDataObject();
        for (String type : new String[] {"MAIL", "SMS"}) {
            Row typeRow = new Row("ITSAvailableNotificationTypes");
            typeRow.set("NOTIFICATION_TYPE", type);
            notification.addRow(typeRow);
        }
        Row template = new Row("ADSNotificationTemplates");
        template.set("MAIL_SUBJECT", "Disk low");
        template.set("MAIL_CONTENT", "The disk is low");
        notification.addRow(template);
        // DataAccess.add returns the stored object with the generated ids filled in, which is why
        // the template id is read from its result.
        notification = DataAccess.add(notification);
        Row row = new Row("ITSFProductUserNotifications");
        row.set("NAME", name);
        row.set("TEMPLATE_ID", notification.getFirstValue("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
        row.set("ENABLED", true);
        DataObject modes = new WritableDataObject();
        modes.addRow(row);
        // Stores the notification linked to the template and keeps its generated NOTIFICATION_ID,
        // which becomes the KEY of the save and read requests.
        Long id = (Long) DataAccess.add(modes).getFirstValue("ITSFProductUserNotifications", "NOTIFICATION_ID");
        modes = new WritableDataObject();
        // Creates one disabled mode per notification type, each tying a type id generated above to
        // this notification.
        for (Iterator<?> types = notification.getRows("ITSAvailableNotificationTypes"); types.hasNext();) {
            Row mode = new Row("ITSFProductUserNotificationModes");
            mode.set("NOTIFICATION_TYPE_ID", ((Row) types.next()).get("NOTIFICATION_TYPE_ID"));
            mode.set("ENABLED", false);
            mode.set("NOTIFICATION_ID", id);
            modes.addRow(mode);
        }
        DataAccess.add(modes);

        // Empty recipient lists: used as the email CC and, as a copy, for SMS.
        JSONObject none = new JSONObject().put("USERS", new JSONArray()).put("ROLES", new JSONArray()).put("CONTACTS", new JSONArray());
        JSONObject to = new JSONObject().put("USERS", new JSONArray().put(user.getLong("id"))).put("ROLES", new JSONArray())
                .put("CONTACTS", new JSONArray().put("oncall@example.test"));
        // SMS gets a copy made from the text of none, so setting ENABLED on it does not add that
        // key to none, which is the email CC object itself.
        JSONObject config = new JSONObject().put("EMAIL", new JSONObject().put("ENABLED", true).put("TO", to).put("CC", none))
                .put("SMS", new JSONObject(none.toString()).put("ENABLED", false)).put("CUSTOM_PARAMETER", new JSONObject());
        assertEquals(0, new JSONObject(WebClientSession.post("/RestAPI/WC/NotificationSettingsAPI?mTCall=saveConfiguration", "request",
                new JSONObject().put("KEY", id.toString()).put("CONFIGURATION", config).toString())[1]).getInt("STATUS_CODE"));
        // The configuration is read back through another servlet whose keys are lower case: email,
        // enabled, to, users and contacts.
        JSONObject email = new JSONObject(WebClientSession.post("/servlet/NotificationDataRetrieverServlet", "request",
                new JSONObject().put("OPERATION", "GET_CONFIGURATION").put("KEY", id.toString()).toString())[1])
                .getJSONObject("CONFIGURATION").getJSONObject("email");
        assertTrue(email.getBoolean("enabled"));
        assertEquals(user.getLong("id"), email.getJSONObject("to").getJSONArray("users").getLong(0));
        assertEquals("oncall@example.test", email.getJSONObject("to").getJSONArray("contacts").getString(0));

        // config holds this same to object, so adding a role here changes the next save. With a
        // role among the recipients, that save must return 7432.
        to.put("ROLES", new JSONArray().put("operator.ela.role"));
        assertEquals(7432, new JSONObject(WebClientSession.post("/RestAPI/WC/NotificationSettingsAPI?mTCall=saveConfiguration", "request",
                new JSONObject().put("KEY", id.toString()).put("CONFIGURATION", config).toString())[1]).getInt("STATUS_CODE"));
    }
}
