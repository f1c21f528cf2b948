package com.calvodex.adssp.client.selfservice;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The self-service part's end-user jobs and the policy settings they rest on: sign-in of domain users,
 * policies, security-question enrollment and directory search, in a start of the part's home (its
 * settings, services and directory stand-in, a free web port).
 */
public class SelfServiceTest {

    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static int port;
    private static int directoryPort;
    /** The mails that the test's SMTP receiver has taken, each as its text after DATA. */
    private static final java.util.List<String> MAILS = new java.util.concurrent.CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        port = freePort();
        Path home = Files.createTempDirectory("selfservice");
        Path conf = Files.createDirectories(home.resolve("conf"));
        try (Stream<Path> files = Files.list(Paths.get("home-ssp", "conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.copy(file, conf.resolve(file.getFileName().toString()));
                }
            }
        }
        String serverXml = new String(Files.readAllBytes(conf.resolve("server.xml")), StandardCharsets.UTF_8);
        serverXml = serverXml.replaceFirst("<Server port=\"\\d+\"", "<Server port=\"-1\"")
                .replaceFirst("(<Connector[^>]*port=\")\\d+", "$1" + port);
        Files.write(conf.resolve("server.xml"), serverXml.getBytes(StandardCharsets.UTF_8));
        // the directory stand-in keeps the home's port, which the domain's settings in the home's database name
        java.util.Properties directory = new java.util.Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("directory.properties"))) {
            directory.load(in);
        }
        directoryPort = Integer.parseInt(directory.getProperty("port").trim());
        Files.createDirectories(home.resolve("webapps"));
        Files.createSymbolicLink(home.resolve("webapps").resolve("adssp"), Paths.get("src", "main", "webapp-ssp").toAbsolutePath());
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        Starter.loadSystemProperties();
        Starter.startServices(new StringReader(new String(Files.readAllBytes(conf.resolve("services.conf")), StandardCharsets.UTF_8)));
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        assertEquals(302, signIn("admin", "admin", "ADSelfService Plus Authentication"));
        addDomain();
        enableDirectorySearch();
        setMailServer(receiveMail());
        CookieHandler.setDefault(admin);
    }

    @AfterClass
    public static void tearDown() {
        Starter.stopServices();
    }

    private static String addDomain() throws Exception {
        String props = new JSONObject().put("DOMAIN_NAME", "corp.test").put("IS_AUTHENTICATION_REQUIRED", "true")
                .put("USER_DISTINGUISHED_NAME", "svc-ssp@corp.test").put("PASSWORD", "Svc#Pass1")
                .put("DOMAIN_CONTROLLERS_NAME", new org.json.JSONArray().put("127.0.0.1:" + directoryPort)).toString();
        return post("/ServletAPI/domain/DomainSettings/updateDomainDetails", "OPERATION", "add", "DOMAIN_PROPS", props)[1];
    }

    /** Directory search for every policy of the domain, users only, over the whole domain. */
    private static void enableDirectorySearch() throws Exception {
        JSONObject profile = new JSONObject(post("/ServletAPI/configuration/DirectorySearchConfig/getDirectorySearchConfig")[1]).getJSONObject("SEARCH_PROFILE");
        JSONArray policies = new JSONArray();
        for (Object policy : new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]).getJSONArray("ALL_POLICY_DETAILS")) {
            policies.put(((JSONObject) policy).getLong("POLICY_ID"));
        }
        String[] saved = post("/ServletAPI/configuration/DirectorySearchConfig/updateDirectorySearchConfig",
                "DOMAIN_VS_OUS_DETAILS", "{\"corp.test\":{\"OU_DN_LIST\":[\"DC=corp,DC=test\"]}}", "selectedPolicy", policies.toString(),
                "IS_ENABLED", "true", "UNAUTH_ENABLED_DOMAINS", "[]", "SEARCH_PROFILE_ID", "1", "SHOW_JPEGPHOTO", "false", "ENABLE_OU_CHART", "false",
                "user", profile.getJSONObject("USER").toString(), "contact", profile.getJSONObject("CONTACT").toString(),
                "group", profile.getJSONObject("GROUP").toString());
        assertTrue(saved[1], saved[1].contains("saved_successfully"));
    }

    /** A small SMTP receiver on a free port of this machine; answers its port. */
    private static int receiveMail() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (java.net.Socket socket = server.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    java.io.PrintWriter out = new java.io.PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                    out.print("220 test\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null; ) {
                        String command = line.toUpperCase();
                        if (command.startsWith("DATA")) {
                            out.print("354 go\r\n");
                            out.flush();
                            StringBuilder mail = new StringBuilder();
                            for (String text; (text = in.readLine()) != null && !text.equals("."); ) {
                                mail.append(text).append('\n');
                            }
                            MAILS.add(mail.toString());
                        } else if (command.startsWith("QUIT")) {
                            out.print("221 bye\r\n");
                            out.flush();
                            break;
                        }
                        out.print("250 ok\r\n");
                        out.flush();
                    }
                } catch (Exception e) {
                    // the next connection is taken
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void setMailServer(int smtpPort) throws Exception {
        String settings = new JSONObject().put("CONFIGURATION_SETTINGS", new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", Integer.toString(smtpPort))
                .put("FROM_MAIL_ID", "ssp@corp.test").put("ADMIN_MAIL_ID", "admin@corp.test").put("CONNECTION_SECURITY_ID", 0))
                .put("AUTHENTICATION_SETTINGS", new JSONObject()).toString();
        String[] saved = post("/ServletAPI/admin/ServerSettings/setMailSettings", "SERVER_SETTINGS", settings);
        assertTrue(saved[1], saved[1].contains("sSTATUS"));
    }

    @Test
    public void mailVerificationCodeVerifiesAUserWhoResetsHisPassword() throws Exception {
        long policyId = new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]).getJSONArray("ALL_POLICY_DETAILS").getJSONObject(0).getLong("POLICY_ID");
        String[] mfa = post("/ServletAPI/configuration/MFAConfig/setMFASettings", "POLICY_ID", Long.toString(policyId), "AUTH_SETTINGS",
                "{\"RP_MFA_AUTH_DETAILS\":{\"2\":{\"IS_ENABLED\":true,\"IS_MANDATORY\":false,\"PRIORITY\":1}},\"RP_MFA_NO_OF_FACTORS\":1}");
        assertTrue(mfa[1], mfa[1].contains("sSTATUS"));
        post("/ServletAPI/configuration/MFAConfig/setAdvancedIdentityDetails", "policyId", Long.toString(policyId), "GENERAL_SETTINGS",
                "{\"HIDE_CAPTCHA_DETAILS\":[{\"KEY\":\"CHOOSE_VERIFICATION_PAGE\",\"HIDE_CAPTCHA_ENABLED\":true},{\"KEY\":\"VC_AUTHENTICATOR_PAGE\",\"HIDE_CAPTCHA_ENABLED\":true}]}");
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            String domain = new JSONObject(post("/ServletAPI/accounts/selfservice", "init", "true", "operation", "reset")[1]).getString("SELECTED_DOMAIN");
            JSONObject page = new JSONObject(post("/ServletAPI/accounts/selfservice", "operation", "reset", "DOMAIN_USER_NAME", "carol", "SELECTED_DOMAIN", domain)[1]);
            assertEquals(page.toString(), "authenticators/vcmailauthenticator", page.getString("LOAD"));
            int before = MAILS.size();
            String[] sent = post("/ServletAPI/accounts/mfa", "SELECTED_INDEX", "0");
            assertEquals(sent[1], "adssp.common.text.mail_sent_success", new JSONObject(sent[1]).getString("sSTATUS"));
            String mail = MAILS.get(before);
            assertTrue(mail, mail.contains("To: carol@corp.test"));
            java.util.regex.Matcher code = java.util.regex.Pattern.compile("password is (\\d+)").matcher(mail);
            assertTrue(mail, code.find());
            String[] wrong = post("/ServletAPI/accounts/mfa", "VALIDATE_OTP", "true", "ENTERED_OTP", "0");
            assertEquals(wrong[1], "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code", new JSONObject(wrong[1]).getString("eSTATUS"));
            String[] right = post("/ServletAPI/accounts/mfa", "VALIDATE_OTP", "true", "ENTERED_OTP", code.group(1));
            assertEquals(right[1], "selfservice-components/reset-password", new JSONObject(right[1]).getString("LOAD"));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void enrollmentNotificationMailsTheUsersOfThePolicyWhoHaveNotEnrolled() throws Exception {
        long policyId = new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]).getJSONArray("ALL_POLICY_DETAILS").getJSONObject(0).getLong("POLICY_ID");
        String subject = "Enroll now " + SUFFIX;
        String mail = null;
        // the domain's users are read into the product's tables in the background after the domain is added
        for (int i = 0; i < 50 && mail == null; i++) {
            String[] sent = post("/ServletAPI/configuration/EnrollmentNotification/sendEnrollmentNotification", "SELECTION_TYPE", "policy",
                    "SELECTED_VALUE", Long.toString(policyId), "MODE", "0", "SUBJECT", subject + " %userName%", "MESSAGE", "Dear %userName%, please enroll.");
            Thread.sleep(200);
            for (String received : MAILS) {
                if (received.contains("To: bob@corp.test") && received.contains("Subject: " + subject)) {
                    mail = received;
                    assertTrue(sent[1], sent[1].contains("sSTATUS"));
                }
            }
        }
        assertTrue(String.valueOf(MAILS), mail != null && mail.contains("Subject: " + subject + " Bob Baker") && mail.contains("Dear Bob Baker, please enroll."));
        String[] unknown = post("/ServletAPI/configuration/EnrollmentNotification/sendEnrollmentNotification", "SELECTION_TYPE", "domains",
                "SELECTED_VALUE", "unknown.test", "MODE", "0", "SUBJECT", subject, "MESSAGE", "text");
        assertEquals(unknown[1], "ads.restapi.error.user_not_authorized", new JSONObject(unknown[1]).getString("eSTATUS"));
    }

    @Test
    public void usersSubscribeToAndLeaveTheGroupsThatASubscriptionOffers() throws Exception {
        Object newsletter = null;
        for (int i = 0; i < 50 && newsletter == null; i++) {
            Thread.sleep(200);
            newsletter = com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("CORP_TEST_Groups", "OBJECT_GUID",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CORP_TEST_Groups", "NAME"), "Newsletter", com.adventnet.ds.query.QueryConstants.EQUAL));
        }
        String[] added = post("/ServletAPI/configuration/GroupSubscriptionConfig/addOrUpdateSubscription", "SUBSCRIPTION_NAME", "News" + SUFFIX,
                "DESCRIPTION", "", "DOMAIN_NAME", "corp.test", "SELECTED_GROUP_GUID_LIST", new JSONArray().put(newsletter).toString(),
                "SELECTED_USER_GUID_LIST", "[]", "SELECTED_OU_GUID_LIST", "[]", "VIEW_MEMBERS", "true");
        assertEquals(added[1], "adssp.config.mail_group_sub.added_sub", new JSONObject(added[1]).getString("sSTATUS"));
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("bob", "Bob#Pass1", "corp.test"));
            JSONObject group = offeredGroup("Newsletter");
            assertEquals(false, group.getBoolean("IS_SUBSCRIBED"));
            String[] joined = post("/ServletAPI/selfService/MyGroups/subscribe", "guid", group.getString("OBJECT_GUID"), "sid", group.getString("SID_STRING"),
                    "groupName", "Newsletter", "domainName", "corp.test", "operation", "subscribe");
            assertEquals(joined[1], "adssp.domain_user.groups_subscription.subscribed", new JSONObject(joined[1]).getJSONObject("STATUS").getString("sSTATUS"));
            assertEquals(true, offeredGroup("Newsletter").getBoolean("IS_SUBSCRIBED"));
            String[] left = post("/ServletAPI/selfService/MyGroups/subscribe", "guid", group.getString("OBJECT_GUID"), "sid", group.getString("SID_STRING"),
                    "groupName", "Newsletter", "domainName", "corp.test", "operation", "unsubscribe");
            assertEquals(left[1], "adssp.domain_user.groups_subscription.unsubscribed", new JSONObject(left[1]).getJSONObject("STATUS").getString("sSTATUS"));
            assertEquals(false, offeredGroup("Newsletter").getBoolean("IS_SUBSCRIBED"));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void usersUpdateTheirDirectoryEntryThroughTheLayoutOfTheirPolicy() throws Exception {
        String fields = "{\"1\":[{\"ATTRIB_ACTION_ID\":8002,\"ATTRIB_SEQ\":\"1\",\"FIELD_ID\":1,\"ISMANDATORY\":false,\"ATTRIB_DISPLAY_TEXT\":\"Title\","
                + "\"ATTRIB_TXT_KEY\":\"adssp.common.text.title\",\"POSITION\":\"1\"},{\"ATTRIB_ACTION_ID\":8004,\"ATTRIB_SEQ\":\"2\",\"FIELD_ID\":1,"
                + "\"ISMANDATORY\":true,\"ATTRIB_DISPLAY_TEXT\":\"Phone\",\"ATTRIB_TXT_KEY\":\"adssp.common.text.telephone_number\",\"POSITION\":\"2\"}]}";
        String[] saved = post("/ServletAPI/configuration/SelfUpdateConfig/setLayoutDetails", "LAYOUT_ID", "0", "LAYOUT_NAME", "Contact" + SUFFIX,
                "GROUPS", "{\"1\":\"Work\"}", "FIELDS", fields);
        assertEquals(saved[1], "adssp.common.text.success_added", new JSONObject(saved[1]).getString("sSTATUS"));
        long layoutId = 0;
        for (Object layout : new JSONObject(post("/ServletAPI/configuration/SelfUpdateConfig/getAllLayoutDetails")[1]).getJSONArray("ALL_LAYOUTS")) {
            if (("Contact" + SUFFIX).equals(((JSONObject) layout).getString("LAYOUT_NAME"))) {
                layoutId = ((JSONObject) layout).getLong("LAYOUT_ID");
            }
        }
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            CookieManager user = (CookieManager) CookieHandler.getDefault();
            CookieHandler.setDefault(admin);
            // the layout goes to every policy of the domain, so that it reaches bob whichever of them applies to him
            JSONObject all = new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]);
            for (Object policy : all.getJSONArray("ALL_POLICY_DETAILS")) {
                post("/ServletAPI/configuration/PolicyConfig/updatePolicy", "METHOD", "update", "DOMAIN_NAME", "corp.test", "LAYOUT_ID", Long.toString(layoutId),
                        "POLICY_PROPS", new JSONObject().put("POLICY_ID", ((JSONObject) policy).getLong("POLICY_ID")).put("POLICY_NAME", ((JSONObject) policy).getString("POLICY_NAME"))
                                .put("RESET_PASSWORD", true).put("UNLOCK_ACCOUNT", true).put("SELF_UPDATE", true).put("CHANGE_PASSWORD", true).toString(),
                        "SELECTED_OU_LIST", new JSONArray().put(all.getJSONArray("CONFIGURED_DOMAINS").getJSONObject(0).getString("OBJECT_GUID")).toString(), "SELECTED_GROUP_LIST", "[]");
            }
            CookieHandler.setDefault(user);
            assertEquals(302, signIn("bob", "Bob#Pass1", "corp.test"));
            JSONObject page = new JSONObject(post("/ServletAPI/selfservice/SelfUpdate/getLayoutDetails")[1]);
            assertEquals(page.toString(), "+1 555 0120", page.getJSONObject("layoutDetails").getJSONObject("layoutFields").getJSONObject("8004").getString("FIELD_VALUE"));
            String[] updated = post("/ServletAPI/selfservice/updateLayoutDetails", "IS_UPDATE", "true",
                    "FIELD_DETAILS", "{\"8002\":{\"FIELD_VALUE\":\"Lead " + SUFFIX + "\",\"ATTRIB_ACTION_NAME\":\"TITLE\"}}");
            assertEquals(updated[1], "adssp.domain_user.my_info.update_prop.success_update", new JSONObject(updated[1]).getString("sSTATUS"));
            page = new JSONObject(post("/ServletAPI/selfservice/SelfUpdate/getLayoutDetails")[1]);
            assertEquals("Lead " + SUFFIX, page.getJSONObject("layoutDetails").getJSONObject("layoutFields").getJSONObject("8002").getString("FIELD_VALUE"));
            String[] empty = post("/ServletAPI/selfservice/updateLayoutDetails", "IS_UPDATE", "true",
                    "FIELD_DETAILS", "{\"8004\":{\"FIELD_VALUE\":\"\",\"ATTRIB_ACTION_NAME\":\"TELEPHONE_NUMBER\"}}");
            assertEquals(empty[1], "adssp_domain_user_my_info_mandatory_alert", new JSONObject(empty[1]).getString("eSTATUS"));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void passwordExpiryNotificationMailsTheUsersWhosePasswordsExpireWithinItsDays() throws Exception {
        String subject = "Expiry " + SUFFIX;
        JSONObject step = new JSONObject().put("SCHEDULE_ID", "0").put("SCHEDULE_NAME", subject).put("DOMAINS", new JSONArray().put("corp.test"))
                .put("NOTIFY_ADMIN", false).put("NOTIFY_MANAGER", false).put("NOTIFY_PWD_EXPIRED_USERS", false).put("NOTIFY_ENROLLED", "false")
                .put("EXCLUDE_DISABLED_USERS", "true").put("EXCLUDE_SMARTCARD_USERS", "false").put("RETRY_NOTIFICATION", "false").put("NOTIFY_VIA", 1)
                .put("NOTIFY_TYPE_ID", 1).put("SCHEDULE_TYPE_ID", 1).put("LAST_RUN_TIME", 0).put("ADMIN_STATUS", 3).put("NO_OF_DAYS", new JSONArray().put("60"))
                .put("USER_MAIL_SUBJECT", new JSONArray().put(subject)).put("USER_MAIL_CONTENT", new JSONArray().put("Your password expires in %noOfDays% days."))
                .put("MAIL_PRIORITY", new JSONArray().put("3")).put("ATTACHED_FILES_ARRAY", new JSONArray().put(new JSONArray()))
                .put("MAIL_ATT_PATH", new JSONArray().put("-")).put("PREVIOUS_MAIL_ATT_PATH", new JSONArray().put("-")).put("EXPIRED_ATTACHED_FILES_ARRAY", new JSONArray())
                .put("EXPIRED_MAIL_ATT_PATH", "-").put("PREVIOUS_EXPIRED_MAIL_ATT_PATH", "-").put("SCHEDULE_TYPE", "daily").put("TIME_OF_DAY", 3).put("MINS_OF_HOUR", 30)
                .put("DESCRIPTION", "-").put("DAY_OF_WEEK", 1).put("DATE_OF_MONTH", 1);
        String[] created = post("/ServletAPI/configuration/SoonToExpireConfig/createOrUpdate", "IS_CREATE", "true", "STEP_PROPS", step.toString(),
                "DOMAIN_PROPS", "{\"corp.test\":{\"DOMAIN_SELECTED_OUS_GROUPS\":{\"ou\":{\"OU_DN_LIST\":[\"OU=Staff,DC=corp,DC=test\"]}}}}");
        assertEquals(created[1], "adssp.admin.policies.scheduler.soon_to_expire_success_created", new JSONObject(created[1]).getString("sSTATUS"));
        long scheduleId = 0;
        for (Object schedule : new JSONObject(post("/ServletAPI/configuration/SoonToExpireConfig/getAllScheduleDetails",
                "NAVIGATION_DETAILS", "{\"START_COUNT\":1,\"END_COUNT\":1000,\"RECORDS_PER_PAGE\":1000,\"PAGE_NAVIGATION\":1}")[1]).getJSONArray("SCHEDULE_DETAILS")) {
            if (subject.equals(((JSONObject) schedule).getString("SCHEDULE_NAME"))) {
                scheduleId = ((JSONObject) schedule).getLong("SCHEDULE_ID");
            }
        }
        post("/ServletAPI/configuration/SoonToExpireConfig/run", "SCHEDULE_ID", Long.toString(scheduleId));
        String mail = null;
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(200);
            for (String received : MAILS) {
                if (received.contains("To: carol@corp.test") && received.contains("Subject: " + subject)) {
                    mail = received;
                }
            }
        }
        // the domain's passwords are set when the directory starts and last 42 days
        assertTrue(String.valueOf(MAILS), mail != null && mail.contains("Your password expires in 42 days."));
        String[] unknown = post("/ServletAPI/configuration/SoonToExpireConfig/run", "SCHEDULE_ID", "-5");
        assertTrue(unknown[1], unknown[1].contains("adssp.login.permission_denied_contact_admin"));
    }

    @Test
    public void securityAnswersAreEnrolledFromACsvFileForTheUsersOfThePolicy() throws Exception {
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        assertEquals(302, signIn("carol", "Carol#Pass1", "corp.test"));
        String policyId = Long.toString(new JSONObject(mainPage()).getLong("POLICY_ID"));
        CookieHandler.setDefault(admin);
        String csv = "sAMAccountName,question,answer\ncarol,Favourite colour?,Deep blue\nnobody" + SUFFIX + ",Favourite colour?,Deep red\n";
        String boundary = "----" + SUFFIX;
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"POLICY_ID\"\r\n\r\n" + policyId + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"IMPORT_COLUMNS\"\r\n\r\n[\"question\",\"answer\"]\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"enrollmentFile\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n"
                + "--" + boundary + "--\r\n";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ServletAPI/configuration/CSVEnrollment/processCSV").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            assertEquals("true", new JSONObject(scanner.next()).getString("SHOW_SUMMARY_VIEW"));
        }
        String[] started = post("/ServletAPI/configuration/CSVEnrollment/initiateEnrollment", "policyId", policyId);
        assertEquals(started[1], "ENROLLMENT_STARTED", new JSONObject(started[1]).getString("sSTATUS"));
        JSONObject status = new JSONObject();
        for (int i = 0; i < 50 && status.optBoolean("IS_RUNNING", true); i++) {
            Thread.sleep(200);
            status = new JSONObject(post("/ServletAPI/configuration/CSVEnrollment/getStatus")[1]).getJSONObject("CSV_ENROLLMENT_STATUS");
        }
        assertEquals(status.toString(), 2, status.getInt("COMPLETED_USERS"));
        java.util.Map<String, String> failures = new java.util.TreeMap<String, String>();
        for (Object user : new JSONObject(post("/ServletAPI/configuration/CSVEnrollment/getEnrollmentResult")[1]).getJSONArray("USERS")) {
            failures.put(((JSONObject) user).getString("NAME"), ((JSONObject) user).getString("FAILURE_MESSAGE"));
        }
        assertEquals(failures.toString(), "adssp.admin.policies.import_ans.user_might_not_belong_policy", failures.get("nobody" + SUFFIX));
        // carol is enrolled by the first run on a database; later runs find her enrolled
        assertTrue(failures.toString(), !failures.containsKey("carol") || "adssp.admin.policies.import_ans.user_already_enrolled".equals(failures.get("carol")));
    }

    @Test
    public void scheduledCsvEnrollmentEnrollsTheUsersOfItsFileWhenItRuns() throws Exception {
        String policyId = Long.toString(policyOf("carol", "Carol#Pass1"));
        Path csv = Files.createTempFile("enrollment", ".csv");
        Files.write(csv, "sAMAccountName,question,answer\ncarol,Favourite river?,The long Danube\n".getBytes(StandardCharsets.UTF_8));
        String name = "CSV" + SUFFIX;
        String[] pairs = {"SCHEDULE_NAME", name, "POLICY_ID", policyId, "IMPORT_COLUMNS", "[\"question\",\"answer\"]", "FILE_PATH", csv.toString(),
                "IS_OVERWRITE", "true", "SCHEDULE_TYPE", "daily", "TIME_OF_DAY", "3", "MINS_OF_HOUR", "0"};
        String[] saved = post("/ServletAPI/configuration/CSVEnrollmentScheduler/saveScheduleDetails", pairs);
        assertEquals(saved[1], "adssp.admin.policies.scheduler.soon_to_expire_success_created", new JSONObject(saved[1]).getString("sSTATUS"));
        String[] again = post("/ServletAPI/configuration/CSVEnrollmentScheduler/saveScheduleDetails", pairs);
        assertEquals(again[1], "adssp_admin_policies_scheduler_soon_to_expire_scheduler_name_exist", new JSONObject(again[1]).getString("eSTATUS"));
        long scheduleId = 0;
        for (Object schedule : new JSONObject(post("/ServletAPI/configuration/CSVEnrollmentScheduler/getAllSchedulers")[1]).getJSONArray("SCHEDULERS_DETAILS")) {
            if (name.equals(((JSONObject) schedule).getString("SCHEDULE_NAME"))) {
                scheduleId = ((JSONObject) schedule).getLong("SCHEDULE_ID");
            }
        }
        com.calvodex.adssp.server.scheduler.SchedulerHandler.getInstance().run(scheduleId);
        assertEquals("1", enrollmentAuditStatus("carol", name));
    }

    @Test
    public void reportScheduleMailsItsUserReportsToTheAdministratorWhenItsTaskRuns() throws Exception {
        String name = "Reports" + SUFFIX;
        Path storage = Files.createTempDirectory("reports");
        String[] saved = post("/ServletAPI/reports/ReportScheduler/saveReportScheduler", "SCHEDULE_ID", "0", "SCHEDULE_NAME", name, "DOMAINS", "[\"corp.test\"]",
                "DOMAIN_PROPS", "{\"corp.test\":{}}", "corp.test", "DC=corp,DC=test", "REPORT_CATEGORY", "1", "SELECTED_REPORTS", "1,3", "SELECTED_REPORT_LIST", "[]",
                "SCHEDULE_TYPE", "daily", "TIME_OF_DAY", "3", "MINS_OF_HOUR", "0", "ADMIN_STATUS", "3", "NOTIFY_ADMIN", "true", "EMAIL_ID", "admin@corp.test",
                "STORAGE_PATH", storage.toString(), "FILE_FORMAT", "CSV", "ATTACHMENT_TYPE", "FILE", "ADMIN_MAIL_SUBJECT", name, "ADMIN_MAIL_CONTENT", "text");
        assertEquals(saved[1], "adssp.admin.policies.scheduler.soon_to_expire_success_created", new JSONObject(saved[1]).getString("sSTATUS"));
        Long scheduleId = com.calvodex.adssp.server.scheduler.SchedulerHandler.getSchedulerID(name);
        new com.adventnet.sym.adsm.common.server.taskengine.ScheduleUserReps().executeTask(new com.adventnet.taskengine.TaskContext(null, scheduleId, null, null, null, null, null, null));
        assertTrue(String.valueOf(MAILS), MAILS.stream().anyMatch(mail -> mail.contains("Subject: " + name)));
        try (Stream<Path> made = Files.list(storage.resolve("reports"))) {
            assertEquals(1, made.count());
        }
    }

    @Test
    public void enrollmentReminderPutsTheLogonScriptOfItsPolicyInPlaceWhenItRuns() throws Exception {
        String policyId = Long.toString(policyOf("alice", "Alice#Pass1"));
        String name = "Remind" + SUFFIX;
        String[] saved = post("/ServletAPI/configuration/LogonScriptEnrollment/saveScheduleDetails", "SCHEDULE_NAME", name, "POLICY_ID", policyId,
                "SCHEDULE_TYPE", "daily", "TIME_OF_DAY", "3", "MINS_OF_HOUR", "0");
        assertEquals(saved[1], "adssp.common.scheduler.config_success", new JSONObject(saved[1]).getString("sSTATUS"));
        String[] again = post("/ServletAPI/configuration/LogonScriptEnrollment/saveScheduleDetails", "SCHEDULE_NAME", name + "b", "POLICY_ID", policyId,
                "SCHEDULE_TYPE", "daily", "TIME_OF_DAY", "3", "MINS_OF_HOUR", "0");
        assertEquals(again[1], "adssp.common.selected_policy_configured", new JSONObject(again[1]).getString("eSTATUS"));
        Path script = Paths.get(System.getProperty("server.home"), "bin", "ADSSPEnrollment_" + policyId + ".vbs");
        Files.delete(script);
        Long scheduleId = com.calvodex.adssp.server.scheduler.SchedulerHandler.getSchedulerID(name);
        new com.adventnet.sym.adsm.common.server.taskengine.RemindToEnroll().executeTask(new com.adventnet.taskengine.TaskContext(null, scheduleId, null, null, null, null, null, null));
        assertTrue(new String(Files.readAllBytes(script), StandardCharsets.UTF_8).contains("showLogin.cc?enroll=true"));
    }

    @Test
    public void securityAnswersAreEnrolledFromAnExternalDatabaseWhenItsFetcherRuns() throws Exception {
        String policyId = Long.toString(policyOf("carol", "Carol#Pass1"));
        java.util.Properties database = new java.util.Properties();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf"))) {
            database.load(in);
        }
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("//([^:/]+):(\\d+)/([^?]+)").matcher(database.getProperty("url"));
        assertTrue(url.find());
        post("/ServletAPI/configuration/DataProviderEnrollment/setDataSource", "DSNAME", "HR" + SUFFIX, "DBSERVER", "postgres", "HOSTNAME", url.group(1),
                "PORT", url.group(2), "DBNAME", url.group(3), "AUTHEN_TYPE", "sql", "USERNAME", database.getProperty("username"),
                "PASSWORD", database.getProperty("password"), "SSL_CONNECTION", "false");
        String dsId = com.adventnet.sym.adsm.common.server.mysql.DBManager.getDSProp("HR" + SUFFIX, "DSNAME", "DSID");
        String[] writing = post("/ServletAPI/configuration/DataProviderEnrollment/setFetcherDetails", "VERIFICATION_NAME", "Bad" + SUFFIX, "DSID", dsId,
                "POLICY_ID", policyId, "QUERY", "DELETE FROM DataSource", "IMPORT_COLUMNS", "3");
        assertEquals(writing[1], "adssp.common.error.not_authorized.title", new JSONObject(writing[1]).getString("eSTATUS"));
        String[] added = post("/ServletAPI/configuration/DataProviderEnrollment/setFetcherDetails", "VERIFICATION_NAME", "HR" + SUFFIX, "DSID", dsId,
                "POLICY_ID", policyId, "QUERY", "SELECT 'carol', 'Favourite mountain?', 'Mont Blanc'", "IMPORT_COLUMNS", "3", "OVERWRITE", "true");
        assertEquals(added[1], "adssp.common.text.success_added", new JSONObject(added[1]).getString("sSTATUS"));
        Long verificationId = (Long) com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("SSPSQAVerification", "VERIFICATION_ID",
                new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPSQAVerification", "VERIFICATION_NAME"), "HR" + SUFFIX, com.adventnet.ds.query.QueryConstants.EQUAL));
        post("/ServletAPI/configuration/DataProviderEnrollment/setScheduleDetails", "VERIFICATION_ID", verificationId.toString(), "IS_ENABLED", "true",
                "SCHEDULE_TYPE", "daily", "TIME_OF_DAY", "3", "MINS_OF_HOUR", "0");
        com.calvodex.adssp.server.scheduler.SchedulerHandler.getInstance().run(
                com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentSchedulerHandler.getSchedulerId(verificationId));
        assertEquals("1", enrollmentAuditStatus("carol", "SQAFetcher_" + verificationId));
    }

    @Test
    public void backupCodeVerifiesAUserWhoResetsHisPassword() throws Exception {
        long policyId = policyOf("carol", "Carol#Pass1");
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("carol", "Carol#Pass1", "corp.test"));
            JSONArray questions = new JSONObject(post("/ServletAPI/accounts/enrollment")[1]).getJSONObject("QA_PROPS").getJSONArray("PREDEFINED_QUESTION_LIST");
            post("/ServletAPI/accounts/enrollment", "AUTH_ID", "1", "QA_REG_DATA", new JSONObject().put("preQuest", new JSONArray().put(questions.getJSONObject(0).getLong("QUESTION_ID"))
                    .put(questions.getJSONObject(1).getLong("QUESTION_ID"))).put("preAns", new JSONArray().put("Hill School").put("Rover the dog")).toString());
            CookieManager user = (CookieManager) CookieHandler.getDefault();
            CookieHandler.setDefault(admin);
            post("/ServletAPI/configuration/MFAConfig/setMFASettings", "POLICY_ID", Long.toString(policyId), "AUTH_SETTINGS",
                    "{\"RP_MFA_AUTH_DETAILS\":{\"2\":{\"IS_ENABLED\":true,\"IS_MANDATORY\":false,\"PRIORITY\":1}},\"RP_MFA_NO_OF_FACTORS\":1}");
            post("/ServletAPI/configuration/MFAConfig/setAdvancedIdentityDetails", "policyId", Long.toString(policyId), "GENERAL_SETTINGS",
                    "{\"BACKUP_VERIFICATION_CODE_ENABLED\":\"1\",\"HIDE_CAPTCHA_DETAILS\":[{\"KEY\":\"CHOOSE_VERIFICATION_PAGE\",\"HIDE_CAPTCHA_ENABLED\":true},"
                    + "{\"KEY\":\"VC_AUTHENTICATOR_PAGE\",\"HIDE_CAPTCHA_ENABLED\":true},{\"KEY\":\"BACKUP_CODE_VERIFICATION_AUTHENTICATOR\",\"HIDE_CAPTCHA_ENABLED\":true}]}");
            CookieHandler.setDefault(user);
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/json/mfa/backup-verification-code").openConnection();
            String codes;
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                codes = scanner.next();
            }
            String code = new JSONObject(codes).getJSONObject("data").getJSONObject("attributes").getJSONArray("VERIFICATION_CODE").getString(0);
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            String domain = new JSONObject(post("/ServletAPI/accounts/selfservice", "init", "true", "operation", "reset")[1]).getString("SELECTED_DOMAIN");
            JSONObject page = new JSONObject(post("/ServletAPI/accounts/selfservice", "operation", "reset", "DOMAIN_USER_NAME", "carol", "SELECTED_DOMAIN", domain)[1]);
            assertTrue(page.toString(), page.getBoolean("IS_BACKUP_VC_CONFIGURED"));
            String[] wrong = post("/ServletAPI/accounts/mfa", "BACKUP_VERIFICATION_CODE", "aaaa bbbb cccc");
            assertEquals(wrong[1], "idm.mfa.backup.invalid_backup_code", new JSONObject(wrong[1]).getString("eSTATUS"));
            String[] right = post("/ServletAPI/accounts/mfa", "BACKUP_VERIFICATION_CODE", code.trim());
            assertEquals(right[1], "selfservice-components/reset-password", new JSONObject(right[1]).getString("LOAD"));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void usersLinkTheirAccountOfAnotherDomainApplicationWithItsPassword() throws Exception {
        long configId = applicationOf(policyOf("bob", "Bob#Pass1"), "Branch " + SUFFIX);
        // a new configuration links its users' accounts automatically; this one lets each user link his own
        patchJson("/api/json/idmapp-account-linking/1", new JSONObject().put("data", new JSONObject().put("id", 1)
                .put("attributes", new JSONObject().put("CONFIG_ID", configId).put("SELECTED_APP_ATTRIBUTE", "sAMAccountName").put("IS_AUTO_LINK_ENABLED", false))));
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("bob", "Bob#Pass1", "corp.test"));
            String[] link = {"HOST_NAME", "corp.test", "APP_CONFIG_ID", Long.toString(configId), "APP_ID", "1", "USERNAME", "carol", "PASSWORD", "Wrong#Pass9"};
            String[] wrong = post("/ServletAPI/selfService/IAMApps/linkAccountUsingPass", link);
            assertEquals(wrong[1], "adssp.login.common.error.invalid_username", new JSONObject(wrong[1]).getString("eSTATUS"));
            link[9] = "Carol#Pass1";
            String[] linked = post("/ServletAPI/selfService/IAMApps/linkAccountUsingPass", link);
            assertEquals(linked[1], "adssp.nonad.pwdsync.link_account.account_linked", new JSONObject(linked[1]).getString("sSTATUS"));
            String mapped = null;
            for (Object each : new JSONObject(post("/ServletAPI/selfService/IAMApps/getIAMApps")[1]).getJSONArray("MAPPED_APP_LIST")) {
                if (((JSONObject) each).getLong("APP_CONFIG_ID") == configId && ((JSONObject) each).getBoolean("IS_ACCOUNT_LINKED")) {
                    mapped = ((JSONObject) each).getString("MAPPED_USER_NAME");
                }
            }
            assertEquals("carol", mapped);
            post("/ServletAPI/selfService/IAMApps/unlinkAccount", "HOST_NAME", "corp.test", "APP_CONFIG_ID", Long.toString(configId));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void passwordResetOfAUserIsPushedToHisAutomaticallyLinkedAccountOfADomainApplication() throws Exception {
        long policyId = policyOf("bob", "Bob#Pass1");
        long configId = applicationOf(policyId, "Push " + SUFFIX);
        Long loginId = com.calvodex.adssp.server.util.UserUtil.getLoginId("bob", "corp.test");
        try {
            // the reset's push to the user's applications (what the self-service reset calls once the directory took the password)
            JSONObject status = com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler.resetPassword("bob", policyId, "Push#Pass3", loginId, 1L);
            assertTrue(status.toString(), status.getJSONObject(configId + "_0").has("sSTATUS"));
            new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "bob@corp.test", "Push#Pass3").close();
        } finally {
            try (com.unboundid.ldap.sdk.LDAPConnection ldap = new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "svc-ssp@corp.test", "Svc#Pass1")) {
                ldap.modify("CN=Bob Baker,OU=Staff,DC=corp,DC=test", new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, "userPassword", "Bob#Pass1"));
            }
        }
    }

    /** An Active Directory application of the domain, made by the administrator and given to the policy; answers its configuration id. */
    private static long applicationOf(long policyId, String name) throws Exception {
        JSONObject app = new JSONObject(postJson("/api/json/idmapp-configuration", new JSONObject().put("data", new JSONObject()
                .put("attributes", new JSONObject().put("APPLICATION_NAME", name).put("DOMAIN_NAME", "corp.test").put("IS_CUSTOM_APP", false).put("MODULES", 2))
                .put("relationships", new JSONObject().put("app", new JSONObject().put("data", new JSONObject().put("id", 1)))))));
        long configId = app.getJSONObject("data").getJSONObject("attributes").getLong("APP_CONFIG_ID");
        postJson("/api/json/idmapp-policy-detail/" + configId, new JSONObject().put("SELECTED_ENTITY", "POLICY")
                .put("SELECTED_ENTITY_IDS", new JSONArray().put(policyId)).put("data", new JSONObject().put("id", configId)));
        return configId;
    }

    @Test
    public void passwordChangeThatTheDomainControllerAgentReportsIsTakenUpByTheProduct() throws Exception {
        policyOf("bob", "Bob#Pass1");
        String key = new JSONObject(post("/ServletAPI/admin/ServerSettings/getAccessKey")[1]).getString("ACCESS_KEY");
        String bob = "CN=Bob Baker,OU=Staff,DC=corp,DC=test";
        try (com.unboundid.ldap.sdk.LDAPConnection own = new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "bob@corp.test", "Bob#Pass1")) {
            // bob changes his password at the domain controller, whose agent reports the change
            own.modify(bob, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.DELETE, "unicodePwd", "\"Bob#Pass1\"".getBytes(StandardCharsets.UTF_16LE)),
                    new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.ADD, "unicodePwd", "\"New#Pass2\"".getBytes(StandardCharsets.UTF_16LE)));
            long time = System.currentTimeMillis() / 1000;
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "RAW"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(time).array());
            int offset = hash[hash.length - 1] & 0x0f;
            String otp = String.format("%016d", ((hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16 | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff)));
            String dc = "127.0.0.1:" + directoryPort;
            String[] change = {"domainName", "CORP", "machineName", dc, "machineFQDName", dc, "otp", otp, "version", "2.2", "userName", "bob", "password", "1,2,3"};
            String[] wrongOtp = agentPost(Long.toString(time), change[0], change[1], change[2], change[3], change[4], change[5], change[6], "0000000000000000", change[8], change[9]);
            assertEquals(wrongOtp[1], "403", wrongOtp[0]);
            // the agent is verified and the user's change taken up; the password comes encrypted with the native cipher,
            // whose library is absent here
            String[] reported = agentPost(Long.toString(time), change);
            assertEquals(reported[1], "DECRYPTION_FAILED", new JSONObject(reported[1]).getString("STATUS_MSG"));
            // past the decryption: the product's password manager as the agent's API calls it
            com.calvodex.adssp.server.selfservice.passwordsync.SSPPasswordSyncManager manager = new com.calvodex.adssp.server.selfservice.passwordsync.SSPPasswordSyncManager();
            JSONObject remoteAddr = new JSONObject().put("HOST_NAME", dc).put("HOST_IP", "127.0.0.1").put("RESET_TIME", System.currentTimeMillis());
            assertTrue(manager.isValidUser("bob", "CORP", remoteAddr));
            manager.passwordReset("bob", "New#Pass2", "CORP", remoteAddr);
            assertTrue(com.calvodex.adssp.server.selfservice.passwordsync.PasswordSyncUtil.getPasswordSyncDetails("bob", "corp.test").optLong("PASSWORD_LAST_SET") > 0);
        } finally {
            try (com.unboundid.ldap.sdk.LDAPConnection ldap = new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "svc-ssp@corp.test", "Svc#Pass1")) {
                ldap.modify(bob, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, "userPassword", "Bob#Pass1"));
            }
        }
    }

    @Test
    public void vpnSignInIsVerifiedByAMailedCodeBehindTheEndpointLicenceCheck() throws Exception {
        long policyId = policyOf("alice", "Alice#Pass1");
        // behind the licence checks of the VPN settings and of the RADIUS extension's calls (RadiusMFAAPIAuthorizer)
        com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler.setIdentityDetails(policyId,
                new JSONObject("{\"2\":{\"IS_ENABLED\":true,\"IS_MANDATORY\":false,\"PRIORITY\":1}}"), "LOGIN", "VPN");
        // the RADIUS servlet's session and request, as the extension's call gives them
        java.util.Map<String, Object> attributes = new java.util.HashMap<String, Object>();
        Object[] session = new Object[1];
        java.lang.reflect.InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                case "removeAttribute": return attributes.remove(args[0]);
                case "getSession": return session[0];
                case "getRemoteAddr": return "127.0.0.1";
                default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            }
        };
        session[0] = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {javax.servlet.http.HttpSession.class}, handler);
        com.calvodex.idmf.fw.util.IDMThreadLocal.initialize((javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, handler));
        // each call of the extension is a request of its own
        java.util.function.Supplier<JSONObject> request = () -> new JSONObject().put("user_name", "alice").put("domain_name", "corp.test").put("MFA_MODULE", "RADIUS")
                .put("MFA_MODULE_APP", "VPN").put("OPERATION", "TWOFACTOR").put("IP_ADDRESS", "127.0.0.1").put("USER_AGENT", "adsspnpsextension").put("SESSION", session[0]);
        JSONObject preAuth = com.calvodex.adssp.server.mfa.api.MFAAPIController.doPreAuth(request.get());
        assertEquals(preAuth.toString(), "allow", preAuth.getString("result"));
        String id = preAuth.getString("mfa_transaction_id");
        int before = MAILS.size();
        JSONObject sent = new JSONObject();
        com.calvodex.adssp.server.mfa.api.MFAAPIController.authenticate(id, request.get(), sent, false);
        assertTrue(sent.toString(), MAILS.size() > before);
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("code is (\\d+)").matcher(MAILS.get(before));
        assertTrue(MAILS.get(before), code.find());
        JSONObject wrong = new JSONObject();
        com.calvodex.adssp.server.mfa.api.MFAAPIController.authenticate(id, request.get().put("VALIDATE_OTP", true).put("ENTERED_OTP", "0"), wrong, false);
        assertEquals(wrong.toString(), "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code", wrong.optString("eSTATUS"));
        JSONObject right = new JSONObject();
        com.calvodex.adssp.server.mfa.api.MFAAPIController.authenticate(id, request.get().put("VALIDATE_OTP", true).put("ENTERED_OTP", code.group(1)), right, false);
        com.calvodex.idmf.fw.util.IDMThreadLocal.clean();
        assertEquals(right.toString(), "success", right.optString("result"));
    }

    @Test
    public void webMailModuleAsksForMultiFactorSignInOfTheUsersOfItsPolicyBehindTheLicenceCheck() throws Exception {
        long policyId = policyOf("alice", "Alice#Pass1");
        // behind the licence check of the web-mail settings (MFAConfigurationHandler.setMFASettings)
        com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler.setIdentityDetails(policyId,
                new JSONObject("{\"2\":{\"IS_ENABLED\":true,\"IS_MANDATORY\":false,\"PRIORITY\":1}}"), "LOGIN", "OWA");
        java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        // the web-server module's check of a user signing in to web mail (its version before signed calls)
        String[] alice = post("/ServletAPI/mfa/checkForOWAMFA", "version", "1.4.0.0", "loginName", base64.encodeToString("alice".getBytes(StandardCharsets.UTF_8)),
                "domain", base64.encodeToString("corp.test".getBytes(StandardCharsets.UTF_8)));
        assertEquals(alice[1], "TRUE", new JSONObject(alice[1]).getString("status"));
        String[] unknown = post("/ServletAPI/mfa/checkForOWAMFA", "version", "1.4.0.0", "loginName", base64.encodeToString("nobody".getBytes(StandardCharsets.UTF_8)),
                "domain", base64.encodeToString("corp.test".getBytes(StandardCharsets.UTF_8)));
        assertEquals(unknown[1], "FALSE", new JSONObject(unknown[1]).getString("status"));
    }

    @Test
    public void vpnProviderSettingsAreSavedBehindTheLicenceCheckAndShownToTheAdministrator() throws Exception {
        String[] refused = post("/ServletAPI/configuration/VPNSettings/setVPNSettings", "IS_CCU_ENABLED", "true", "IS_VPN_ENABLED", "true", "VPN_PROVIDER_ID", "2");
        assertTrue(refused[1], new JSONObject(refused[1]).has("eSTATUS"));
        // behind the licence check of setVPNSettings: a Windows VPN connection with its pre-shared key
        JSONObject settings = new JSONObject().put("IS_CCU_ENABLED", true).put("IS_VPN_ENABLED", true).put("VPN_PROVIDER_ID", 2)
                .put("VPN_SERVER_NAME", "vpn.corp.test").put("PRE_SHARED_KEY", "Shared#Key1");
        assertTrue(!com.calvodex.adssp.server.admin.VPNSettingsHandler.preValidate(new JSONObject(settings.toString()).put("VPN_PROVIDER_ID", 99)));
        assertTrue(com.calvodex.adssp.server.admin.VPNSettingsHandler.preValidate(settings));
        assertTrue(com.calvodex.adssp.server.admin.VPNSettingsHandler.setCCUConfiguration(settings, new JSONObject()));
        JSONObject shown = new JSONObject(post("/ServletAPI/configuration/VPNSettings/getVPNSettings")[1]);
        assertEquals(shown.toString(), "vpn.corp.test", shown.getJSONObject("VPN_PROVIDER_SETTINGS").getString("VPN_SERVER_NAME"));
        assertTrue(shown.toString(), shown.getBoolean("IS_CCU_ENABLED"));
    }

    @Test
    public void lockedOutUsersReportIsListedAndFindsAUserLockedOutInTheDirectory() throws Exception {
        String user = "lk" + SUFFIX.substring(SUFFIX.length() - 6);
        try (com.unboundid.ldap.sdk.LDAPConnection ldap = new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "svc-ssp@corp.test", "Svc#Pass1")) {
            ldap.add("CN=" + user + ",OU=Staff,DC=corp,DC=test", new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
                    new com.unboundid.ldap.sdk.Attribute("sAMAccountName", user), new com.unboundid.ldap.sdk.Attribute("userPrincipalName", user + "@corp.test"),
                    new com.unboundid.ldap.sdk.Attribute("userAccountControl", "512"), new com.unboundid.ldap.sdk.Attribute("userPassword", "Lock#Pass1"));
        }
        for (int i = 0; i < 5; i++) {
            try {
                new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, user + "@corp.test", "Wrong#Pass" + i).close();
            } catch (com.unboundid.ldap.sdk.LDAPException refused) {
                // the domain counts the wrong password
            }
        }
        JSONArray categories = new JSONObject(post("/ServletAPI/reports/ReportScheduler/getReportSchedulerDetails")[1]).getJSONArray("REPORT_LIST");
        assertTrue(categories.toString(), categories.toString().contains("adssp.reports.locked_out_users"));
        String[] report = {"REPORT_ID", "1", "DOMAIN_NAME", "corp.test", "ACTION", "GENERATE", "GENERATION_ID", "", "DOMAINS", "DC=corp,DC=test"};
        JSONObject generated = new JSONObject(post("/ServletAPI/reportsData/getReportDets", report)[1]);
        report[7] = Long.toString(generated.getLong("GENERATION_ID"));
        for (int i = 0; i < 50 && generated.optBoolean("IS_GENERATING", true); i++) {
            Thread.sleep(200);
            generated = new JSONObject(post("/ServletAPI/reportsData/getReportDets", report)[1]);
        }
        assertTrue(generated.toString(), generated.getJSONArray("RESULTLIST").toString().contains("\"SAM_ACCOUNT_NAME\":\"" + user + "\""));
        assertTrue(generated.toString(), !generated.getJSONArray("RESULTLIST").toString().contains("\"SAM_ACCOUNT_NAME\":\"alice\""));
    }

    @Test
    public void dashboardSchedulesCountTheUsersWhosePasswordsExpiredOrSoonExpireOnTheAdministratorsDashboard() throws Exception {
        try (com.unboundid.ldap.sdk.LDAPConnection ldap = new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "svc-ssp@corp.test", "Svc#Pass1")) {
            for (String[] user : new String[][] {{"ex", "50"}, {"se", "38"}}) {
                String name = user[0] + SUFFIX.substring(SUFFIX.length() - 6);
                long pwdLastSet = (System.currentTimeMillis() - Long.parseLong(user[1]) * 86400000L + 11644473600000L) * 10000L;
                ldap.add("CN=" + name + ",OU=Staff,DC=corp,DC=test", new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
                        new com.unboundid.ldap.sdk.Attribute("sAMAccountName", name), new com.unboundid.ldap.sdk.Attribute("userAccountControl", "512"),
                        new com.unboundid.ldap.sdk.Attribute("pwdLastSet", Long.toString(pwdLastSet)));
            }
        }
        // the domain's passwords last 42 days: one expired 8 days ago, one expires within the report's week
        new com.calvodex.adssp.server.taskengine.PwdExpiredTask().executeTask(new com.adventnet.taskengine.TaskContext(null,
                com.calvodex.adssp.server.scheduler.SchedulerHandler.getSchedulerID("adssp.xml.schedule.name.dashboard_pwdexpireduser"), null, null, null, null, null, null));
        new com.calvodex.adssp.server.taskengine.SoonToExpTask().executeTask(new com.adventnet.taskengine.TaskContext(null,
                com.calvodex.adssp.server.scheduler.SchedulerHandler.getSchedulerID("adssp.xml.schedule.name.dashboard_soontoexpireuser"), null, null, null, null, null, null));
        JSONObject tiles = new JSONObject(post("/ServletAPI/dashboard/Dashboard/initDashboard", "SELECTED_DOMAIN", "corp.test")[1]).getJSONObject("DASHBOARD_WIDGET_DATA");
        assertEquals(tiles.toString(), "1 / 1", tiles.getJSONObject("USER_ACCOUNT_WIDGET_DATA").getString("WIDGET_CONTENT"));
    }

    @Test
    public void dashboardTabSharedByItsLinkIsAnsweredWithoutSignInAndAnUnknownLinkRefused() throws Exception {
        Object tabId = com.adventnet.persistence.DataAccess.get("ADSLayoutTabs", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
                "ADSLayoutTabs", "TAB_NAME"), "Dashboard", com.adventnet.ds.query.QueryConstants.EQUAL)).getFirstValue("ADSLayoutTabs", "TAB_ID");
        JSONObject link = new JSONObject(post("/ServletAPI/dashboard/Dashboard/updateEmbedDashboardDetails", "params",
                new JSONObject().put("TAB_ID", tabId).put("domainName", "corp.test").put("DURATION", 0).toString())[1]);
        java.net.http.HttpClient unsigned = java.net.http.HttpClient.newHttpClient();
        java.net.http.HttpResponse<String> tab = unsigned.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port
                + "/RestAPI/EmbedDashboard?mTCall=loadContainers&accessToken=" + link.getString("ACCESS_TOKEN"))).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        assertTrue(tab.body(), tab.body().contains("\"CONTAINER_NAME\":\"Locked Out Users\""));
        java.net.http.HttpResponse<String> unknown = unsigned.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port
                + "/RestAPI/EmbedDashboard?mTCall=loadContainers&accessToken=" + SUFFIX)).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(unknown.body(), 403, unknown.statusCode());
    }

    /** The password sync agent's request: its Time header and user agent, the form's name/value pairs. */
    private static String[] agentPost(String time, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/RestAPI/PasswordSelfServiceAPI").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Time", time);
        connection.setRequestProperty("User-Agent", "PwdSyncAgent");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (Scanner scanner = new Scanner(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new String[] {Integer.toString(status), scanner.hasNext() ? scanner.next() : ""};
        }
    }

    /** The policy that applies to the domain user, from his session after sign-in. */
    private static long policyOf(String user, String password) throws Exception {
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn(user, password, "corp.test"));
            return new JSONObject(mainPage()).getLong("POLICY_ID");
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    /** The status of the user's enrollment audited for the schedule, once the schedule's run has written it. */
    private static String enrollmentAuditStatus(String user, String scheduleName) throws Exception {
        Object status = null;
        for (int i = 0; i < 100 && status == null; i++) {
            Thread.sleep(200);
            status = com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("SSPMFAEnrollmentAudit", "STATUS_TYPE",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPMFAEnrollmentAudit", "NAME"), user, com.adventnet.ds.query.QueryConstants.EQUAL)
                            .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPMFAEnrollmentAudit", "SCHEDULE_NAME"), scheduleName, com.adventnet.ds.query.QueryConstants.EQUAL)));
        }
        return String.valueOf(status);
    }

    /** The group of the name among the groups that the signed-in user is offered. */
    private static JSONObject offeredGroup(String name) throws Exception {
        String[] groups = post("/ServletAPI/selfService/MyGroups/getGroups");
        for (Object group : new JSONObject(groups[1]).getJSONObject("RESULT").getJSONArray("GROUPS")) {
            if (name.equals(((JSONObject) group).getString("NAME"))) {
                return (JSONObject) group;
            }
        }
        throw new AssertionError(groups[1]);
    }

    @Test
    public void domainUsersSignInWithTheirDirectoryPasswordOnly() throws Exception {
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("bob", "Bob#Pass1", "corp.test"));
            JSONObject session = new JSONObject(mainPage());
            assertEquals("bob", session.getString("LOGIN_NAME"));
            assertEquals("SelfService Portal", session.getJSONArray("ROLES").getString(0));
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(401, signIn("bob", "Alice#Pass1", "corp.test"));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void policyIsAddedOverTheDomainAndTheReservedNameRefused() throws Exception {
        String root = new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]).getJSONArray("CONFIGURED_DOMAINS")
                .getJSONObject(0).getString("OBJECT_GUID");
        String[] reserved = addPolicy("SystemPolicy", root);
        assertEquals("adssp.configuration.policy_configuration.reserved_policy_name", new JSONObject(reserved[1]).getString("eSTATUS"));
        String[] added = addPolicy("Sales" + SUFFIX, root);
        assertTrue(added[1], new JSONObject(added[1]).getString("sSTATUS").startsWith("adssp.admin.policies.policy_config.policy_success_added"));
        assertTrue(added[1], post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1].contains("\"Sales" + SUFFIX + "\""));
    }

    /**
     * A conditional-access rule that associates requests from the office network with another policy over
     * alice's domain: she gets that policy from there and her usual one from elsewhere. The free edition's licence check
     * in the analyzer stays; the association begins behind it, at the rule lookup that it guards.
     */
    @Test
    public void conditionalAccessGivesAUserThePolicyAssociatedWithHerAddress() throws Exception {
        JSONObject all = new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]);
        addPolicy("Office" + SUFFIX, all.getJSONArray("CONFIGURED_DOMAINS").getJSONObject(0).getString("OBJECT_GUID"));
        long added = 0;
        long domainPolicy = 0;
        for (Object policy : new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]).getJSONArray("ALL_POLICY_DETAILS")) {
            added = ("Office" + SUFFIX).equals(((JSONObject) policy).getString("POLICY_NAME")) ? ((JSONObject) policy).getLong("POLICY_ID") : added;
            domainPolicy = "corp.test".equals(((JSONObject) policy).getString("POLICY_NAME")) ? ((JSONObject) policy).getLong("POLICY_ID") : domainPolicy;
        }
        long usual = policyFrom("203.0.113.9");
        long office = usual == added ? domainPolicy : added;
        JSONObject rule = new JSONObject().put("POLICY_NAME", "Office network" + SUFFIX).put("INFIX_NOTATION", "1")
                .put("FACTORS", new JSONObject().put("2", new JSONObject().put("IS_ENABLED", false).put("TAGS", new JSONArray()))
                        .put("1", new JSONObject().put("IS_ENABLED", true).put("TAGS", new JSONArray().put(new JSONObject().put("IS_STATIC_IP_ENABLED", true)
                                .put("STATIC_IP_DETAILS", new JSONObject().put("IS_TRUSTED", true).put("IP_PATTERNS", "198.51.100.0/24"))))))
                .put("FEATURES", new JSONObject().put("2", new JSONObject().put("IS_ENABLED", true)
                        .put("FEATURE_BEHAVIOUR", new JSONObject().put("ASSOCIATED_POLICIES", new JSONArray().put(office)))));
        String ruleId = new JSONObject(postJson("/api/json/conditional-access/access-policy", new JSONObject().put("data", new JSONObject().put("attributes", rule))))
                .getJSONObject("data").get("id").toString();
        try {
            assertEquals(office, policyFrom("198.51.100.7").longValue());
            assertEquals(usual, policyFrom("203.0.113.9").longValue());
        } finally {
            HttpURLConnection delete = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/json/conditional-access/access-policy/" + ruleId).openConnection();
            delete.setRequestMethod("DELETE");
            delete.getResponseCode();
            post("/ServletAPI/configuration/PolicyConfig/deletePolicy", "POLICY_ID", Long.toString(added), "POLICY_NAME", "Office" + SUFFIX, "DOMAIN_NAME", "corp.test");
        }
    }

    /** alice's policy for a sign-in request from the address, as the sign-in finds it. */
    private static Long policyFrom(String address) throws Exception {
        java.util.Map<String, Object> attributes = new java.util.HashMap<String, Object>();
        javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(SelfServiceTest.class.getClassLoader(),
                new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]) == null ? null : null;
                        case "getRemoteAddr":
                            return address;
                        case "getRequestURI":
                            return "/j_security_check";
                        default:
                            return null;
                    }
                });
        com.calvodex.idmf.fw.util.IDMThreadLocal.initialize(request);
        try {
            // the sign-in's lookup puts alice's OU and groups on the request; its analyzer stops at the licence check
            com.calvodex.adssp.server.util.CommonUtil.getPolicyId("corp.test", "alice");
            com.calvodex.idmf.fw.conditionalaccess.policies.CAPAnalyzer analyzer = new com.calvodex.idmf.fw.conditionalaccess.policies.CAPAnalyzer("POLICY_ASSOCIATION");
            java.lang.reflect.Method guarded = analyzer.getClass().getDeclaredMethod("constructMappedPolicies");
            guarded.setAccessible(true);
            guarded.invoke(analyzer);
            request.setAttribute("CAP_POLICY_ASSOCIATION_TOKEN", analyzer.getAccessToken());
            return com.calvodex.adssp.server.util.CommonUtil.getPolicyId("corp.test", "alice");
        } finally {
            com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil.clearThreadLocal();
            com.calvodex.idmf.fw.util.IDMThreadLocal.clean();
        }
    }

    @Test
    public void consoleTechnicianIsAddedOnceAndItsClientComponentsListed() throws Exception {
        String params = new JSONObject().put("userDetails", new JSONArray().put(new JSONObject().put("userList", new JSONArray().put("tech" + SUFFIX))
                .put("domainName", "ADSelfService Plus Authentication"))).put("PASSWORD", "Tech#Pass1").put("productDelegations", new JSONArray()).toString();
        JSONObject added = new JSONObject(post("/ServletAPI/mssp/technician/addTechnician", "mTCall", "addTechnician", "params", params)[1]);
        assertEquals(added.toString(), 0, added.getInt("STATUS_CODE"));
        assertEquals(2000, new JSONObject(post("/ServletAPI/mssp/technician/addTechnician", "mTCall", "addTechnician", "params", params)[1]).getInt("STATUS_CODE"));
        Long technician = com.adventnet.authentication.util.AuthUtil.getUserId("tech" + SUFFIX, "ADSelfService Plus Authentication");
        JSONObject details = new JSONObject(post("/ServletAPI/mssp/technician/getTechnicianSyncDetails", "mTCall", "getTechnicianSyncDetails",
                "params", new JSONObject().put("TECHNICIAN_ID", technician).toString())[1]);
        assertEquals(technician.longValue(), details.getJSONObject("response").getLong("TECHNICIAN_ID"));
    }

    /**
     * The console's client sub-licences, the upload of its own licence and its licence expiry alarm. The
     * licence server (which registers a licence and makes a sub-licence) and the free edition's licence stay refusing; the rows are written as the console
     * writes them after the licence server's answer, and the alarm begins behind its licence check.
     */
    @Test
    public void consoleListsAClientSubLicenceRefusesAnUnregisteredLicenceAndItsExpiryAlarmMails() throws Exception {
        int client = 9000 + (int) (System.nanoTime() % 1000);
        com.calvodex.ads.fw.db.util.DBUtil.addRow("FwMSSPLicenseComponents", new JSONObject().put("COMPONENT_NAME", "SelfService")
                .put("PROPERTY_NAME", "Users" + SUFFIX).put("PROPERTY_ID", client).put("SHOW_IN_UI", true).put("DISPLAY_NAME", "Users").put("INPUT_TYPE", "NUMBER"));
        com.calvodex.ads.fw.onpremise.mssp.license.MSSPLicenseUtil.updateClientLicenseSummary(client, new JSONObject().put(Integer.toString(client), "25"));
        JSONObject details = new JSONObject(post("/ServletAPI/mssp/clientLicense/getClientLicenseDetails", "request", "{\"clientID\":" + client + "}")[1]).getJSONObject("response");
        assertEquals(25, details.getInt(Integer.toString(client)));
        assertTrue(details.getBoolean("IS_ALLOCATED"));
        assertEquals(false, details.getJSONObject("AVAILABLE_COUNT").getBoolean("isAvailable"));
        assertEquals(false, new JSONObject(post("/ServletAPI/mssp/clientLicense/getClientLicenseDetails", "request", "{\"clientID\":" + (client + 1) + "}")[1])
                .getJSONObject("response").getBoolean("IS_ALLOCATED"));

        // an uploaded console licence is checked, then registered with the licence server (this start's own web server refuses it)
        com.calvodex.ads.fw.common.db.DBUtil.deleteRow("FwMSSPLicenseParams", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("FwMSSPLicenseParams", "PARAM_NAME"), "LICENSE_SERVER_URL", 0));
        com.calvodex.ads.fw.db.util.DBUtil.addRow("FwMSSPLicenseParams", new JSONObject().put("PARAM_NAME", "LICENSE_SERVER_URL").put("PARAM_VALUE", "http://127.0.0.1:" + port));
        String license = "<License><Component Name=\"SelfService\" ProductType=\"%s\" LicenseType=\"R\"><LicenseDetails LicenseID=\"7\" CustomerID=\"9\"/></Component></License>";
        assertEquals(70001, new JSONObject(upload("/ServletAPI/mssp/license/registerAndApplyLicense", "LICENSE_FILE", "License.xml", String.format(license, "Standard"))).getInt("STATUS_CODE"));
        assertEquals(70014, new JSONObject(upload("/ServletAPI/mssp/license/registerAndApplyLicense", "LICENSE_FILE", "License.xml", String.format(license, "MSSP"))).getInt("STATUS_CODE"));

        com.calvodex.ads.fw.license.LicenseManager.setLicenseExpiryDays(new JSONArray().put(30).put(7));
        int before = MAILS.size();
        new com.calvodex.ads.fw.onpremise.mssp.license.MSSPLicenseAlarmTask().executeTask(null);
        java.lang.reflect.Method reminderDay = com.calvodex.ads.fw.license.alarm.LicenseAlarm.class.getDeclaredMethod("isReminderDay", long.class);
        java.lang.reflect.Method notify = com.calvodex.ads.fw.license.alarm.LicenseAlarm.class.getDeclaredMethod("notifyAdmin", JSONObject.class, long.class);
        reminderDay.setAccessible(true);
        notify.setAccessible(true);
        assertTrue((Boolean) reminderDay.invoke(null, 30L));
        assertEquals(false, reminderDay.invoke(null, 29L));
        notify.invoke(null, new JSONObject().put("LICENSE_TYPE", "Registered").put("LICENSE_TO", "Acme").put("EXPIRY_DATE", "2027-01-18"), 30L);
        long alarms = 0;
        for (long end = System.currentTimeMillis() + 10000; alarms == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            alarms = MAILS.subList(before, MAILS.size()).stream().filter(mail -> mail.contains("expires in 30 day(s)") && mail.contains("admin@corp.test")).count();
        }
        assertEquals("the task itself mails nothing on the free licence", 1, alarms);
    }

    @Test
    public void reverseProxyOfTheConsoleIsTurnedOffThroughItself() throws Exception {
        int own = port;
        int proxy = freePort();
        assertTrue(post("/ServletAPI/mssp/reverseProxy/saveMSSPReverseProxyConfig", "IS_ENABLED", "true", "PORT", Integer.toString(proxy))[1].contains("server_start_success"));
        java.util.concurrent.ExecutorService caller = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            port = proxy;
            String[] stopped = caller.submit(() -> post("/ServletAPI/mssp/reverseProxy/saveMSSPReverseProxyConfig", "IS_ENABLED", "false")).get(30, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("ads.mssp.admin.reverseproxy.server_stop_success", new JSONObject(stopped[1]).getString("sSTATUS"));
        } finally {
            port = own;
            caller.shutdownNow();
        }
        assertEquals(false, new JSONObject(post("/ServletAPI/mssp/reverseProxy/getMSSPReverseProxyConfig")[1]).getBoolean("IS_ENABLED"));
    }

    private static String[] addPolicy(String name, String ouGuid) throws Exception {
        return post("/ServletAPI/configuration/PolicyConfig/updatePolicy", "METHOD", "add", "DOMAIN_NAME", "corp.test",
                "POLICY_PROPS", new JSONObject().put("POLICY_NAME", name).put("RESET_PASSWORD", true).put("UNLOCK_ACCOUNT", true)
                        .put("SELF_UPDATE", false).put("CHANGE_PASSWORD", true).toString(),
                "SELECTED_OU_LIST", new JSONArray().put(ouGuid).toString(), "SELECTED_GROUP_LIST", "[]");
    }

    @Test
    public void securityAnswersShorterThanThePolicyAllowsAreRefused() throws Exception {
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("alice", "Alice#Pass1", "corp.test"));
            JSONObject page = new JSONObject(post("/ServletAPI/accounts/enrollment")[1]);
            JSONArray questions = page.getJSONObject("QA_PROPS").getJSONArray("PREDEFINED_QUESTION_LIST");
            String data = new JSONObject().put("preQuest", new JSONArray().put(questions.getJSONObject(0).getLong("QUESTION_ID"))
                    .put(questions.getJSONObject(1).getLong("QUESTION_ID"))).put("preAns", new JSONArray().put("ab").put("Rover the dog")).toString();
            String[] refused = post("/ServletAPI/accounts/enrollment", "AUTH_ID", "1", "QA_REG_DATA", data);
            assertEquals(refused[1], "adssp.enrollment.sec_qa.alert_the_ans_should_between_to_chars_long", new JSONObject(refused[1]).getString("eSTATUS"));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void passwordPolicyEnforcerRefusesAPasswordThatMissesTheForcedRules() throws Exception {
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("alice", "Alice#Pass1", "corp.test"));
            long policyId = new JSONObject(mainPage()).getLong("POLICY_ID");
            CookieManager user = (CookieManager) CookieHandler.getDefault();
            CookieHandler.setDefault(admin);
            String ppe = new JSONObject().put("PLEVEL", "Custom").put("MIN", 8).put("MAX", -1).put("SPL_CHAR", 1).put("ALPHA", 0)
                    .put("UPP_CASE", 1).put("LOW_CASE", 1).put("NUMERAL", 1).put("PAL", 0).put("REP_CHARS", 0).put("CHARS_FRM_NAME", 0)
                    .put("EXCLUDED", "qwerty").put("REGEX", "").put("SHOW_POLICY", 1).put("MIN_COND", -1).put("PASS_PH_MIN", 0)
                    .put("UNICODE_CHARS", 0).put("INC_PWD", 0).put("DIC_VALUE", "").put("DICT_WORDS_CONTAINS", "").put("PWD_HIS", 0)
                    .put("DIGIT_AS_LAST", 0).put("WEB_ENFORCE", "1").put("GINA_ENFORCE", "0").put("MOB_ENFORCE", "0").toString();
            String[] saved = post("/ServletAPI/configuration/PPE/saveCustomPPESettings", "POLICY_ID", Long.toString(policyId), "PPE_PARAMS", ppe);
            assertTrue(saved[1], saved[1].contains("PASSWORD_POLICY_DETAILS"));
            CookieHandler.setDefault(user);
            String[] weak = post("/servlet/validatePPE", "POLICY_ID", Long.toString(policyId), "LOGIN_NAME", "alice", "NEW_PASSWORD", "abcdefgh1", "OLD_PASSWORD", "");
            assertEquals(weak[1], 1, new JSONObject(weak[1]).getInt("isFailed"));
            String[] strong = post("/servlet/validatePPE", "POLICY_ID", Long.toString(policyId), "LOGIN_NAME", "alice", "NEW_PASSWORD", "Str0ng#Passw0rd", "OLD_PASSWORD", "");
            assertEquals(strong[1], 0, new JSONObject(strong[1]).getInt("isFailed"));
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void directorySearchFindsTheMatchingUsersOfTheDomain() throws Exception {
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("carol", "Carol#Pass1", "corp.test"));
            assertEquals("[bob]", search("bob").toString());
            assertEquals("[]", search("nobody" + SUFFIX).toString());
        } finally {
            CookieHandler.setDefault(admin);
        }
    }

    @Test
    public void selfUpdateOfAPolicyWithWorkflowBecomesARequestOfTheHelpDeskProductListedInTheUsersRequests() throws Exception {
        final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<String>();
        com.sun.net.httpserver.HttpServer helpDesk = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        helpDesk.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = path.endsWith("/ProductConfig") ? "Successfully Configured." : path.endsWith("/GetProductVersion") ? "{\"PRODUCT_NAME\":\"CalvoDex ADManager Plus\"}"
                    : path.endsWith("/UpdateProductDetails") ? "Success" : path.endsWith("/CREATE_WF_REQUEST") ? "{\"REQUEST_ID\":7001}"
                    : path.endsWith("/GET_WF_CONFIGURED_DOMAINS") ? "[\"corp.test\"]" : "{}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        helpDesk.start();
        long policyId = policyOf("bob", "Bob#Pass1");
        CookieManager admin = (CookieManager) CookieHandler.getDefault();
        try {
            String[] integrated = post("/ServletAPI/admin/Integration/updateProductSettings", "PRODUCT_NAME", "admp", "HOST", "127.0.0.1",
                    "PORT", Integer.toString(helpDesk.getAddress().getPort()), "PROTOCOL", "http");
            assertEquals(integrated[1], "adssp.admin.general.server_settgs.success_con_updated", new JSONObject(integrated[1]).getString("sSTATUS"));
            JSONObject provider = new JSONObject(post("/ServletAPI/configuration/WorkFlowConfig/getWorkFlowConfig")[1]).getJSONObject("workflowProviders").getJSONObject("1");
            long selfUpdate = provider.getJSONObject("actions").getJSONObject("adssp.config.admin_tools.helpdesk.action_self_update").getLong("providerActionId");
            String[] saved = post("/ServletAPI/configuration/WorkFlowConfig/updateWorkFlowConfig", "IS_WORKFLOW_ENABLED", "true", "ALL_ACTION_SATISFIED", "true",
                    "PROVIDER_OBJECT", new JSONObject().put("1", new JSONObject().put("policies", new JSONArray().put(new JSONObject().put("policyId", policyId)
                            .put("configurations", new JSONArray().put(new JSONObject().put("providerActionId", selfUpdate)))))).toString());
            assertEquals(saved[1], "adssp.config.admin_tools.helpdesk.successfully_updated", new JSONObject(saved[1]).getString("sSTATUS"));
            String fields = "{\"1\":[{\"ATTRIB_ACTION_ID\":8002,\"ATTRIB_SEQ\":\"1\",\"FIELD_ID\":1,\"ISMANDATORY\":false,\"ATTRIB_DISPLAY_TEXT\":\"Title\",\"ATTRIB_TXT_KEY\":\"adssp.common.text.title\",\"POSITION\":\"1\"}]}";
            post("/ServletAPI/configuration/SelfUpdateConfig/setLayoutDetails", "LAYOUT_ID", "0", "LAYOUT_NAME", "Workflow" + SUFFIX, "GROUPS", "{\"1\":\"Work\"}", "FIELDS", fields);
            long layoutId = 0;
            for (Object layout : new JSONObject(post("/ServletAPI/configuration/SelfUpdateConfig/getAllLayoutDetails")[1]).getJSONArray("ALL_LAYOUTS")) {
                layoutId = ("Workflow" + SUFFIX).equals(((JSONObject) layout).getString("LAYOUT_NAME")) ? ((JSONObject) layout).getLong("LAYOUT_ID") : layoutId;
            }
            JSONObject all = new JSONObject(post("/ServletAPI/configuration/PolicyConfig/getAllPolicyDetails")[1]);
            post("/ServletAPI/configuration/PolicyConfig/updatePolicy", "METHOD", "update", "DOMAIN_NAME", "corp.test", "LAYOUT_ID", Long.toString(layoutId),
                    "POLICY_PROPS", new JSONObject().put("POLICY_ID", policyId).put("POLICY_NAME", "corp.test").put("RESET_PASSWORD", true).put("UNLOCK_ACCOUNT", true)
                            .put("SELF_UPDATE", true).put("CHANGE_PASSWORD", true).toString(),
                    "SELECTED_OU_LIST", new JSONArray().put(all.getJSONArray("CONFIGURED_DOMAINS").getJSONObject(0).getString("OBJECT_GUID")).toString(), "SELECTED_GROUP_LIST", "[]");
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            assertEquals(302, signIn("bob", "Bob#Pass1", "corp.test"));
            post("/ServletAPI/selfservice/SelfUpdate/getLayoutDetails");
            String[] updated = post("/ServletAPI/selfservice/updateLayoutDetails", "IS_UPDATE", "true",
                    "FIELD_DETAILS", "{\"8002\":{\"FIELD_VALUE\":\"Approved " + SUFFIX + "\",\"ATTRIB_ACTION_NAME\":\"TITLE\"}}");
            assertEquals(updated[1], "adssp.domain_user.my_info.update_prop.workflow_request_creation_success_details", new JSONObject(updated[1]).getString("sSTATUS"));
            String created = calls.stream().filter(call -> call.startsWith("/RestAPI/CREATE_WF_REQUEST")).findFirst().orElse("");
            assertTrue(created, java.net.URLDecoder.decode(java.net.URLDecoder.decode(created, "UTF-8"), "UTF-8").contains("\"title\":\"Approved " + SUFFIX + "\""));
            assertEquals(302, signIn("bob", "Bob#Pass1", "corp.test"));
            JSONArray mine = new JSONObject(post("/ServletAPI/selfservice/WorkFlowRequest/getRequestList")[1]).getJSONArray("reportData");
            assertTrue(mine.toString(), mine.toString().contains("\"CL_REQ_ID\":7001"));
        } finally {
            CookieHandler.setDefault(admin);
            com.calvodex.adssp.server.workflow.WorkflowConfigHandler.removeWorkflowConfigurations();
            helpDesk.stop(0);
        }
    }

    @Test
    public void logonAgentInstallationKeysAreMadeBeforeTheirNativeEncryption() throws Exception {
        String[] keys = post("/ServletAPI/agent/LogonAgentConfiguration/getEncryptedInstallationKeys");
        assertEquals("500", keys[0]);
        for (String os : new String[] {"WINDOWS", "MAC", "LINUX"}) {
            Object key = com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("SSPProtectedAppAPIs", "SECRET_KEY",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPProtectedAppAPIs", "APP_NAME"), os + "_INSTALLATION_KEY", 0));
            assertEquals(os, 40, String.valueOf(key).length());
        }
    }

    @Test
    public void logonAgentSignedWithItsInstallationKeyGetsAnAccessKeyWithWhichItReportsItsUninstall() throws Exception {
        String computer = "WS" + SUFFIX.toUpperCase();
        try (com.unboundid.ldap.sdk.LDAPConnection directory = new com.unboundid.ldap.sdk.LDAPConnection("127.0.0.1", directoryPort, "svc-ssp@corp.test", "Svc#Pass1")) {
            directory.add("CN=" + computer + ",OU=Staff,DC=corp,DC=test", new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "computer"),
                    new com.unboundid.ldap.sdk.Attribute("sAMAccountName", computer + "$"), new com.unboundid.ldap.sdk.Attribute("dNSHostName", computer.toLowerCase() + ".corp.test"),
                    new com.unboundid.ldap.sdk.Attribute("operatingSystem", "Windows 10 Pro"));
        }
        post("/ServletAPI/agent/LogonAgentConfiguration/getEncryptedInstallationKeys");
        com.adventnet.ds.query.Criteria name = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AgentComputerDetails", "COMPUTER_NAME"), computer, 0);
        String installationKey = com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils.getInstallationKey("WINDOWS", false);
        // the answer carries the access key through the native encryption, which this host lacks; the key is stored first
        logonAgentPost("WINDOWS", installationKey, "/RestAPI/logonagent/getAccessKey", "machineName=" + computer + "&domainName=corp.test&version=6.5&osType=Windows");
        String agentId = (String) com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("AgentComputerDetails", "AGENT_ID", name);
        String accessKey = com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils.getAccessKey(agentId);
        String uninstalled = logonAgentPost(agentId, accessKey, "/RestAPI/logonagent/updateStatus", "status=uninstall&machineName=" + computer + "&domainName=corp.test");
        assertEquals(uninstalled, "success", new JSONObject(uninstalled).getString("result"));
        assertEquals(null, com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("AgentComputerDetails", "AGENT_ID", name));
    }

    @Test
    public void logonAgentPasswordCheckRefusesAPasswordThatMissesThePolicyBehindTheAgentLicenceCheck() throws Exception {
        long policyId = policyOf("bob", "Bob#Pass1");
        JSONObject ppe = new JSONObject().put("PLEVEL", "Custom").put("MIN", 8).put("MAX", -1).put("SPL_CHAR", 1).put("ALPHA", 0)
                .put("UPP_CASE", 1).put("LOW_CASE", 1).put("NUMERAL", 1).put("PAL", 0).put("REP_CHARS", 0).put("CHARS_FRM_NAME", 0)
                .put("EXCLUDED", "qwerty").put("REGEX", "").put("SHOW_POLICY", 1).put("MIN_COND", -1).put("PASS_PH_MIN", 0)
                .put("UNICODE_CHARS", 0).put("INC_PWD", 0).put("DIC_VALUE", "").put("DICT_WORDS_CONTAINS", "").put("PWD_HIS", 0)
                .put("DIGIT_AS_LAST", 0).put("WEB_ENFORCE", "1").put("GINA_ENFORCE", "1").put("MOB_ENFORCE", "0");
        String[] refused = post("/ServletAPI/configuration/PPE/saveCustomPPESettings", "POLICY_ID", Long.toString(policyId), "PPE_PARAMS", ppe.toString());
        assertEquals(refused[1], "adssp.config.pwd_policy_enforcer.gina_enforce_and_enforce_login_ppe_eval_profess", new JSONObject(refused[1]).getString("eSTATUS"));
        String[] saved = post("/ServletAPI/configuration/PPE/saveCustomPPESettings", "POLICY_ID", Long.toString(policyId), "PPE_PARAMS", ppe.put("GINA_ENFORCE", "0").toString());
        assertTrue(saved[1], saved[1].contains("PASSWORD_POLICY_DETAILS"));
        // behind the edition check of the save: the rules also enforced at the logon agents (web 1 + agent 2)
        com.adventnet.persistence.DataObject rules = com.calvodex.adssp.server.db.util.DBUtil.getDataObject("SSPPasswordPolicy",
                new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, 0));
        com.adventnet.persistence.Row level = rules.getFirstRow("SSPPasswordPolicy");
        level.set("FORCE_LEVEL", 3);
        rules.updateRow(level);
        com.calvodex.adssp.server.db.util.DBUtil.getPersistence().update(rules);
        // behind the agent licence check (LogonAgentAPIAuthorizer): the servlet's call with the agent's request
        String[] answers = new String[2];
        for (int i = 0; i < 2; i++) {
            java.util.Map<String, String> parameters = new java.util.HashMap<String, String>();
            parameters.put("loginName", "bob");
            parameters.put("domainName", "corp.test");
            parameters.put("isSSLEnabled", "true");
            parameters.put("Version", "6.5.0");
            parameters.put("password", i == 0 ? "abcdefgh1" : "Str0ng#Passw0rd");
            java.io.StringWriter body = new java.io.StringWriter();
            java.io.PrintWriter writer = new java.io.PrintWriter(body);
            java.lang.reflect.InvocationHandler handler = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameter": return parameters.get(args[0]);
                    case "getHeader": return "Authorization".equals(args[0]) ? "Basic agent:hash" : "User-Agent".equals(args[0]) ? "ADSSPClientSoftware" : null;
                    case "getWriter": return writer;
                    default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                }
            };
            ClassLoader loader = getClass().getClassLoader();
            com.calvodex.adssp.client.api.LogonAgentAPIServlet.getInstance().validatePPE(
                    (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, handler),
                    (javax.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[] {javax.servlet.http.HttpServletResponse.class}, handler));
            writer.flush();
            answers[i] = body.toString();
        }
        assertEquals(answers[0], "false", new JSONObject(answers[0]).getJSONObject("ppe_props").getString("PWDCheckResult"));
        assertEquals(answers[1], "true", new JSONObject(answers[1]).getJSONObject("ppe_props").getString("PWDCheckResult"));
    }

    /** POSTs the form as a logon agent signs it (HMAC of date, method and path with its key); answers the body, empty when it breaks off. */
    private static String logonAgentPost(String agentId, String key, String path, String form) throws Exception {
        String date = java.time.format.DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH).format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((date + "POST" + path).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("idm-date", date);
        connection.setRequestProperty("Authorization", "Basic " + agentId + ":" + java.util.Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void licenceComponentUpdateTaskGivesUnlicensedLoginsTheirRowsBehindTheLicenceCheck() throws Exception {
        String refused = upload("/ServletAPI/license/License/upgradeLicense", "UPLOADED_FILE", "License.xml", "<License><Product Name=\"SelfService\"/></License>");
        assertEquals(refused, "adssp.tabcomponents.license.enter_valid_license", new JSONObject(refused).getString("eSTATUS"));
        policyOf("carol", "Carol#Pass1");
        Long carol = (Long) com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("AaaLogin", "LOGIN_ID",
                new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "NAME"), "carol", 0));
        com.adventnet.ds.query.Criteria rows = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SSPLicenseComponentVsUserEntity", "USER_ID"), carol, 0);
        com.calvodex.adssp.server.db.util.DBUtil.delete(rows);
        // the follow-up task that the licence upgrade schedules once its check passes
        com.calvodex.adssp.server.license.LicenseUtil.scheduleLicenseComponentUpdateTask("DATA_IMPORT_TASK");
        Object status = null;
        for (int i = 0; i < 60 && status == null; i++) {
            Thread.sleep(1000);
            status = com.calvodex.adssp.server.db.util.DBUtil.getColumnValue("SSPLicenseComponentVsUserEntity", "STATUS", rows);
        }
        assertEquals(Boolean.FALSE, status);
    }

    /** The account names that a search of the text finds, once the search has ended. */
    private static java.util.Set<String> search(String text) throws Exception {
        post("/ServletAPI/DirSearch/execute", "REQUEST_PARAMS", new JSONObject().put("SEARCH_STRING", text)
                .put("DOMAIN_LIST", new JSONArray().put("corp.test")).put("FILTER_PARAMS", new JSONObject().put("action", "search")).toString());
        String show = new JSONObject().put("FILTER_PARAMS", new JSONObject().put("action", "showResult")).put("START_INDEX", 0).put("RANGE", 25).toString();
        JSONObject result = new JSONObject();
        for (int i = 0; i < 50 && !result.optBoolean("IS_COMPLETELY_FETCHED"); i++) {
            Thread.sleep(200);
            result = new JSONObject(post("/ServletAPI/DirSearch/execute", "REQUEST_PARAMS", show)[1]);
        }
        java.util.Set<String> names = new java.util.TreeSet<String>();
        for (Object row : result.getJSONArray("REPORT_ROWS")) {
            names.add(((JSONObject) row).getString("SAM_ACCOUNT_NAME"));
        }
        return names;
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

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
        mainPage();
    }

    /** The main page's answer: the signed-in user's session details. */
    private static String mainPage() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** POSTs a file as a multipart form field; answers the body. */
    private static String upload(String path, String field, String fileName, String content) throws Exception {
        String boundary = "----" + SUFFIX;
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\nContent-Type: text/xml\r\n\r\n"
                    + content + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** POSTs the JSON body to the identity framework's JSON resource; answers the body. */
    private static String postJson(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** PATCHes the identity framework's JSON resource with the JSON body; answers the body. */
    private static String patchJson(String path, JSONObject body) throws Exception {
        java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder().cookieHandler(CookieHandler.getDefault()).build();
        return client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port + path)).header("Content-Type", "application/json")
                .method("PATCH", java.net.http.HttpRequest.BodyPublishers.ofString(body.toString())).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    /** POSTs the name/value pairs as a form; answers the status and the body. */
    private static String[] post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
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
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (in != null) {
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                body = scanner.hasNext() ? scanner.next() : "";
            }
        }
        return new String[] {Integer.toString(status), body};
    }
}
