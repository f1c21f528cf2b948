/*
 * Starts the self-service web application in-process from a temporary home and exercises its admin
 * console over HTTP as the signed-in default administrator. setUp copies the conf files, rewrites
 * server.xml to a free connector port, and reads the directory server's port from
 * directory.properties. It then links the webapp and resources from the source tree, starts the
 * services, signs in and adds one domain that points at that directory. Every test reuses that
 * session through the JVM-wide CookieManager and the post helper. The tests share the server and
 * its data, so the domain added once serves them all.
 */
package com.calvodex.adssp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.Starter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The self-service part's admin console: domain, technicians, personal settings, reports and the
 * error page, reached as the signed-in default administrator in a start of the part's home (its
 * settings, services and directory stand-in, a free web port).
 */
public class AdminConsoleTest {

    /**
     * A base-36 nanosecond stamp keeps names such as the technician's login and the reset password
     * distinct from one run to the next.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static int port;
    private static int directoryPort;
    private static Path home;

    @BeforeClass
    public static void setUp() throws Exception {
        // Picks a port by binding port 0 and releasing it; the connector in server.xml is then set
        // to that port.
        port = freePort();
        home = Files.createTempDirectory("selfservice");
        Path conf = Files.createDirectories(home.resolve("conf"));
        // Only regular files of home-ssp/conf are copied; subfolders are skipped.
        try (Stream<Path> files = Files.list(Paths.get("home-ssp", "conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.copy(file, conf.resolve(file.getFileName().toString()));
                }
            }
        }
        String serverXml = new String(Files.readAllBytes(conf.resolve("server.xml")), StandardCharsets.UTF_8);
        // In a Tomcat server.xml, a Server port of -1 turns off the shutdown listener; the first
        // Connector's port digits are then replaced by the free port, and $1 keeps the text before
        // them.
        serverXml = serverXml.replaceFirst("<Server port=\"\\d+\"", "<Server port=\"-1\"")
                .replaceFirst("(<Connector[^>]*port=\")\\d+", "$1" + port);
        Files.write(conf.resolve("server.xml"), serverXml.getBytes(StandardCharsets.UTF_8));
        // the directory stand-in keeps the home's port, which the domain's settings in the home's database name
        java.util.Properties directory = new java.util.Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("directory.properties"))) {
            directory.load(in);
        }
        // trim allows spaces around the value in the properties file.
        directoryPort = Integer.parseInt(directory.getProperty("port").trim());
        Files.createDirectories(home.resolve("webapps"));
        // Symbolic links let the server serve the webapp and resources straight from the source
        // tree; creating them throws where the file system or platform doesn't allow links.
        Files.createSymbolicLink(home.resolve("webapps").resolve("adssp"), Paths.get("src", "main", "webapp-ssp").toAbsolutePath());
        Files.createDirectories(home.resolve("resources"));
        Files.createSymbolicLink(home.resolve("resources").resolve("adssp"), Paths.get("src", "main", "resources", "adssp").toAbsolutePath());
        // Both properties point at the temporary home before the services start.
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        Starter.loadSystemProperties();
        // services.conf from the copied conf is handed to the starter as text.
        Starter.startServices(new StringReader(new String(Files.readAllBytes(conf.resolve("services.conf")), StandardCharsets.UTF_8)));
        // A process-wide cookie store that accepts all cookies lets every HttpURLConnection below
        // share the session cookie set at sign-in.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // A successful form sign-in answers 302; any other status stops the whole class here.
        assertEquals(302, signIn("admin", "admin", "ADSelfService Plus Authentication"));
        // Added once for all tests; the first test checks that adding it a second time is refused.
        addDomain();
    }

    @AfterClass
    public static void tearDown() {
        Starter.stopServices();
    }

    /**
     * Adds the test domain with a service account and the directory's port as its only controller,
     * and returns the response body.
     */
    private static String addDomain() throws Exception {
        String props = new JSONObject().put("DOMAIN_NAME", "corp.test").put("IS_AUTHENTICATION_REQUIRED", "true")
                .put("USER_DISTINGUISHED_NAME", "svc-ssp@corp.test").put("PASSWORD", "Svc#Pass1")
                .put("DOMAIN_CONTROLLERS_NAME", new org.json.JSONArray().put("127.0.0.1:" + directoryPort)).toString();
        return post("/ServletAPI/domain/DomainSettings/updateDomainDetails", "OPERATION", "add", "DOMAIN_PROPS", props)[1];
    }

    @Test
    public void domainOfTheDirectoryIsListedOnceWithItsNamingContext() throws Exception {
        // Reads the first listed domain; its naming context and flat name are expected to be
        // derived from corp.test.
        JSONObject domain = new JSONObject(post("/ServletAPI/domain/DomainSettings/getDomainSettings")[1]).getJSONArray("DOMAIN_DETAILS").getJSONObject(0);
        assertEquals("DC=corp,DC=test", domain.getString("DEFAULT_NAMING_CONTEXT"));
        assertEquals("CORP", domain.getString("DOMAIN_FLAT_NAME"));
        // A second add returns an error key in eSTATUS instead of creating a duplicate.
        assertEquals("adssp.domain.common.error.exception_domain_exist", new JSONObject(addDomain()).getString("eSTATUS"));
    }

    @Test
    public void localTechnicianIsCreatedAndTheSignedInAdminIsNotDeleted() throws Exception {
        String name = "helpdesk" + SUFFIX;
        // The suffix makes the login name new on each run, so creation succeeds instead of meeting
        // an existing user.
        String[] added = post("/ServletAPI/helpdesk/TechnicianConfig/addTechnician", "DOMAIN_NAME", "ADSelfService Plus Authentication",
                "ROLE_ID", "2", "LOGIN_NAME", name, "PASSWORD", "Help#Desk123");
        assertEquals(added[1], "adssp.configuration.tech_success_user_created", new JSONObject(added[1]).getString("sSTATUS"));
        String[] self = post("/ServletAPI/helpdesk/TechnicianConfig/deleteTechnician", "TECHNICIAN_TYPE", "TECHNICIAN_USER",
                "DOMAIN_NAME", "ADSelfService Plus Authentication", "LOGIN_ID", "1");
        // The refusal key shows that the id sent above belongs to the signed-in user's own login.
        assertEquals("adssp.config.tech.error_cannot_delete_logon_user", new JSONObject(self[1]).getString("eSTATUS"));
    }

    @Test
    public void displaySettingsTakeOfferedFormatsOnly() throws Exception {
        // This date format is expected to be offered and saved, and it is read back below.
        String[] saved = post("/ServletAPI/admin/Personalize/setDisplaySettings", "PERSONALIZE_SETTINGS",
                "{\"LOCALE_ID\":1,\"DATE_FORMAT\":\"yyyy-MM-dd\",\"TIME_ZONE\":\"Europe/Berlin\",\"TIME_FORMAT\":\"HH:mm\"}");
        assertTrue(saved[1], saved[1].contains("update_success"));
        JSONObject settings = new JSONObject(post("/ServletAPI/admin/Personalize/getDisplaySettings")[1]);
        assertEquals("yyyy-MM-dd", settings.getString("DATE_FORMAT"));
        assertEquals("Europe/Berlin", settings.getString("TIME_ZONE"));
        // dd.MM.yy is expected to be outside the offered formats, so the save reports failure.
        String[] refused = post("/ServletAPI/admin/Personalize/setDisplaySettings", "PERSONALIZE_SETTINGS",
                "{\"LOCALE_ID\":1,\"DATE_FORMAT\":\"dd.MM.yy\",\"TIME_ZONE\":\"Europe/Berlin\",\"TIME_FORMAT\":\"HH:mm\"}");
        assertTrue(refused[1], refused[1].contains("update_failed"));
    }

    @Test
    public void lockedOutReportListsTheLockedUserAndExportsIt() throws Exception {
        // The admin's cookie store is set aside and a fresh one is used, so the failed sign-ins
        // don't replace the admin session.
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // Repeated wrong passwords against the domain are meant to lock the user out, so the
        // locked-out report lists that user.
        for (int i = 0; i < 6; i++) {
            signIn("carol", "wrong", "corp.test");
        }
        // Restoring the admin store brings back the admin session for the report calls.
        CookieHandler.setDefault(admin);
        // An empty GENERATION_ID with ACTION GENERATE starts a new generation, whose id is then
        // used for polling and export.
        String[] generate = new String[] {"REPORT_ID", "1", "DOMAIN_NAME", "corp.test", "DOMAINS", "DC=corp,DC=test", "ACTION", "GENERATE",
            "GENERATION_ID", "", "IS_ASCENDING", "true"};
        long generation = new JSONObject(post("/ServletAPI/reportsData/getReportDets", generate)[1]).getLong("GENERATION_ID");
        String rows = "";
        // Polls every 200 ms for at most 50 tries, about 10 seconds, until the user appears in the
        // rows.
        for (int i = 0; i < 50 && !rows.contains("carol"); i++) {
            Thread.sleep(200);
            rows = post("/ServletAPI/reportsData/getReportDets", "REPORT_ID", "1", "DOMAIN_NAME", "corp.test",
                    "GENERATION_ID", Long.toString(generation), "IS_ASCENDING", "true")[1];
        }
        assertTrue(rows, new JSONObject(rows).getJSONArray("RESULTLIST").toString().contains("\"carol\""));
        String csv = post("/ServletAPI/Reports/exportReport", "REPORT_ID", "1", "DOMAIN_NAME", "corp.test", "REPORT_TYPE", "csv",
                "GENERATION_ID", Long.toString(generation))[1];
        // The CSV is expected to hold the user's display name followed by the login name.
        assertTrue(csv, csv.contains("Carol Clark,carol"));
        // A GET with the same parameters returns the xls file, which Apache POI reads as an HSSF
        // workbook; cells are joined with |, so one whole cell must equal the login name.
        HttpURLConnection xls = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ServletAPI/Reports/exportReport?REPORT_ID=1&DOMAIN_NAME=corp.test&REPORT_TYPE=xls&GENERATION_ID=" + generation).openConnection();
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook workbook = new org.apache.poi.hssf.usermodel.HSSFWorkbook(xls.getInputStream())) {
            StringBuilder cells = new StringBuilder();
            for (org.apache.poi.ss.usermodel.Row row : workbook.getSheetAt(0)) {
                row.forEach(cell -> cells.append(cell).append('|'));
            }
            assertTrue(cells.toString(), cells.toString().contains("|carol|"));
        }
    }

    @Test
    public void expiredPasswordIsResetByThePolicysScheduleAtItsTime() throws Exception {
        String bob = "CN=Bob Baker,OU=Staff,DC=corp,DC=test";
        // Binds directly to the directory with the domain's service account to change the user's
        // password age.
        com.unboundid.ldap.sdk.LDAPConnection directory = new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "svc-ssp@corp.test", "Svc#Pass1");
        // pwdLastSet counts 100-ns ticks since 1601; 11644473600000 ms is the span from 1601 to
        // 1970, and multiplying by 10000 turns milliseconds into ticks, giving a value 50 days
        // back.
        long fiftyDaysAgo = (System.currentTimeMillis() + 11644473600000L - 50L * 86400000L) * 10000L;
        directory.modify(bob, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, "pwdLastSet", Long.toString(fiftyDaysAgo)));
        // every policy of the domain resets on a one-minute schedule, so bob's policy does too
        for (Object policy : new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]).getJSONArray("ALL_POLICY_DETAILS")) {
            JSONObject settings = new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAPCDetails", "POLICY_ID", ((JSONObject) policy).get("POLICY_ID").toString())[1]);
            // Each policy is switched to automatic reset to a fixed value built from SUFFIX, on
            // the hourly schedule given in SCHEDULE_PROPS_RESET.
            settings.put("ENABLE_CHNE_PWD_ARP", "0").put("SET_DESELECT_PWD_SYNC", "0").put("AUTOMATIC_RESET", "1").put("PWD_TYPE", "pwdValue").put("PWD_VALUE", "Auto#Reset" + SUFFIX)
                    .put("SCHEDULE_PROPS_RESET", new JSONObject().put("SCHEDULE_TYPE", "hourly").put("TIME_OF_DAY", 0).put("MINS_OF_HOUR", 1));
            String[] saved = post("/ServletAPI/configuration/PolicyConfig/setAPCDetails", "APC_SETTINGS_DETAILS", settings.toString(), "POLICY_NAME", ((JSONObject) policy).getString("POLICY_NAME"));
            assertTrue(saved[1], saved[1].contains("sSTATUS"));
        }
        // the reset sets pwdLastSet anew; binds are not tried before, as wrong ones would lock bob out
        for (int i = 0; i < 90 && directory.getEntry(bob, "pwdLastSet").getAttributeValueAsLong("pwdLastSet") == fiftyDaysAgo; i++) {
            Thread.sleep(2000);
        }
        directory.close();
        boolean reset = true;
        try {
            // A bind with the policy's value succeeds only if the reset took place; any
            // LDAPException counts as not reset.
            new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "bob@corp.test", "Auto#Reset" + SUFFIX).close();
        } catch (com.unboundid.ldap.sdk.LDAPException refused) {
            reset = false;
        }
        assertTrue("bob's expired password is reset to the policy's value", reset);
    }

    @Test
    public void dashboardShowsTheAdministratorsLayoutAndTheDomainsCounts() throws Exception {
        JSONObject dashboard = new JSONObject(post("/ServletAPI/dashboard/Dashboard/initDashboard")[1]);
        // The domain added in setUp is the only one, so it is expected to be the selected domain.
        assertEquals("corp.test", dashboard.getJSONObject("CONTAINERS_DATA").getString("SELECTED_DOMAIN"));
        assertTrue(dashboard.toString(), dashboard.getJSONObject("CONTAINERS_DATA").getJSONArray("DATA").length() > 0);
        // The enrolled-users widget is expected to show two whole numbers separated by " / ".
        assertTrue(dashboard.toString(), dashboard.getJSONObject("DASHBOARD_WIDGET_DATA").getJSONObject("ENROLL_USER_WIDGET_DATA").getString("WIDGET_CONTENT").matches("\\d+ / \\d+"));
    }

    @Test
    public void productTextIsCustomizedAndReset() throws Exception {
        // LOCALE_ID, KEY and PATH name one resource text; the same pairs both modify it and reset
        // it.
        String[] text = {"LOCALE_ID", "1", "KEY", "adssp.admin.policies.policy_config.aidv_enr_sub", "PATH", "adssp/ApplicationResources"};
        String[] modified = post("/ServletAPI/admin/LangCustomization/modify", text[0], text[1], text[2], text[3], text[4], text[5], "VALUE", "Enrollment done");
        assertTrue(modified[1], modified[1].contains("sSTATUS"));
        JSONObject found = new org.json.JSONArray(post("/ServletAPI/admin/LangCustomization/getResources", "LOCALE_ID", "1", "SEARCH_QUERY", "aidv_enr_sub")[1]).getJSONObject(0);
        assertEquals("Enrollment done", found.getString("MODIFIED_VALUE"));
        assertTrue(found.getBoolean("IS_MODIFIED"));
        post("/ServletAPI/admin/LangCustomization/reset", text);
        // After the reset no modified text remains for the locale, so the list is empty.
        assertEquals("[]", post("/ServletAPI/admin/LangCustomization/getModifiedText", "LOCALE_ID", "1")[1].trim());
    }

    @Test
    public void applicationLogsAreCompressedForSupportAndTheUploadIsReported() throws Exception {
        Files.createDirectories(home.resolve("logs"));
        Files.write(home.resolve("logs").resolve("serverOut.txt"), "server started\n".getBytes(StandardCharsets.UTF_8));
        // START_TIME 0 and END_TIME now cover every log entry up to this moment.
        String[] started = post("/ServletAPI/support/SupportAPIs/compressLogs", "USER_CONSENT", "true", "SELECTED_LOGGERS", "[1]",
                "FROM_ADDRESS", "admin@corp.test", "END_TIME", Long.toString(System.currentTimeMillis()), "START_TIME", "0");
        assertTrue(started[1], started[1].contains("LOGS_UPLOAD_STATUS"));
        String status = "";
        // Stops after 50 tries of 200 ms each, or once the status holds an error key or a success
        // key.
        for (int i = 0; i < 50 && !status.contains("STATUS\":{\"eSTATUS") && !status.contains("sSTATUS"); i++) {
            Thread.sleep(200);
            status = post("/ServletAPI/support/SupportAPIs/getLastUploadStatus")[1];
        }
        // the archive is made; its upload goes to the maker's support server, which is not here
        assertTrue(status, status.contains("adssp.support.could_not_upload"));
        // The zip is expected under logs/archive of the temporary home.
        try (Stream<Path> archives = Files.list(home.resolve("logs").resolve("archive"))) {
            assertTrue(archives.anyMatch(archive -> archive.getFileName().toString().endsWith(".zip")));
        }
    }

    @Test
    public void failingRequestEndsOnTheErrorPage() throws Exception {
        // Called with no parameters, this request is expected to fail with status 500 and show the
        // generic error page.
        String[] failed = post("/ServletAPI/admin/LangCustomization/getInitValues");
        assertEquals("500", failed[0]);
        assertTrue(failed[1], failed[1].contains("The request could not be completed."));
    }

    /**
     * Binding port 0 makes the system choose a free port, which is read back and released when the
     * socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * Loads the main page to get a session, posts the form login, and on a 302 loads the main page
     * again so the signed-in session is set up; returns the login's status.
     */
    private static int signIn(String user, String password, String domain) throws Exception {
        get();
        int status = Integer.parseInt(post("/j_security_check", "j_username", user, "j_password", password, "domainName", domain,
                "AUTHRULE_NAME", "ADAuthenticator")[0]);
        if (status == 302) {
            get();
        }
        return status;
    }

    /** The main page, which sets up the session before and after sign-in. */
    private static void get() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        // Redirects are not followed, so a 302 stays a plain answer and is not chased.
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        connection.disconnect();
    }

    /** POSTs the name/value pairs as a form; answers the status and the body. */
    private static String[] post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time; an odd name at the end is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // For error statuses HttpURLConnection throws from getInputStream, so the error stream is
        // read instead; it can be null when there is no body.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (in != null) {
            // The \A delimiter makes next() return the whole stream at once; an empty body leaves
            // hasNext false.
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                body = scanner.hasNext() ? scanner.next() : "";
            }
        }
        return new String[] {Integer.toString(status), body};
    }
}
