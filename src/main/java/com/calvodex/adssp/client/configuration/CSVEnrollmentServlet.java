/*
 * Serves the admin flow for enrolling users in bulk from an uploaded CSV file, through one shared
 * instance whose methods each read request parameters and write a JSON or plain-text reply. The
 * usual order is getCSVEnrollmentDetails to load policies and options, processCSV to parse the
 * upload, getSumaryView to page through the parsed users, initiateEnrollment to start the run,
 * then getStatus and getEnrollmentResult to follow it. State passes between steps in the HTTP
 * session: processCSV stores the parsed props under CSV_ENROLLMENT_PROPS, and getEnrollmentResult
 * caches failures under CSV_FAILURE_HASH. Most steps refuse to act while
 * CSVEnrollmentHandler.isRunning() reports a run in progress, and each failure becomes an eSTATUS
 * resource key instead of an exception.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.PaginatedList;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVEnrollmentServlet {

    private static final Logger LOGGER = Logger.getLogger(CSVEnrollmentServlet.class.getName());

    /**
     * Lazily created single instance; volatile makes the double-checked locking in getInstance
     * publish a fully built object to other threads.
     */
    private static volatile CSVEnrollmentServlet instance = null;

    /**
     * Returns the shared instance, locking only on the first calls while it is still null; the
     * second null check inside the lock stops two racing threads from each creating one.
     */
    public static CSVEnrollmentServlet getInstance() {
        if (instance == null) {
            synchronized (CSVEnrollmentServlet.class) {
                if (instance == null) {
                    instance = new CSVEnrollmentServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the data the enrollment page opens with: policies that allow enrollment, the chosen
     * policy and its security questions, import column options and charsets, plus the current run
     * status.
     */
    public void getCSVEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission(true);
            // optLong returns 0 when POLICY_ID is absent, so 0 means no policy was requested.
            Long policyId = requestObject.optLong("POLICY_ID");

            // Authorization is checked only for an explicit policy; a policy chosen automatically
            // below comes from the enrollment-enabled list.
            if( policyId != 0 && !PrivilegeAuthorizer.isAuthorizedForPolicy(policyId)) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }
            // No policy requested: prefer the default domain policy, else a policy of the default domain, else the first one
            if (policyId == 0 && enrollmentEnabledPolicies.length() > 0) {
                // Example: with policies A (other domain), B and C (both in the default domain),
                // and a default policy ID matching none, the result is C, because each
                // default-domain match overwrites the last. If B is the default policy ID, the
                // result is B and the loop stops there.
                policyId = enrollmentEnabledPolicies.getJSONObject(0).optLong("POLICY_ID");
                Long defaultPolicyId = PolicyHandler.getDefaultDomainPolicyID();
                String defaultDomain = DomainHandler.getDefaultDomain();
                for (int i = 0; i < enrollmentEnabledPolicies.length(); i++) {
                    if (enrollmentEnabledPolicies.optJSONObject(i).optString("DOMAIN_NAME").equalsIgnoreCase(defaultDomain)) {
                        policyId = enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID");
                    }
                    if (enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID") == defaultPolicyId) {
                        policyId = defaultPolicyId;
                        break;
                    }
                }
            }

            // Custom TOTP settings are sent only when the policy has a non-empty configuration, so
            // the client must treat the key as optional.
            JSONObject customTotpDetails=CSVEnrollmentSchedulerServlet.getCustomTotpConfigDetails(policyId);
            if(customTotpDetails !=null && !customTotpDetails.isEmpty()){
                responseObject.put("CUSTOM_TOTP_DETAILS",customTotpDetails);
            }

            responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
            responseObject.put("POLICY_ID", policyId);
            responseObject.put("OVERWRITE_ENROLLMENT_DATA", requestObject.optBoolean("OVERWRITE_ENROLLMENT_DATA"));
            List questions = SQAAuthenticator.getQuestionDetails(policyId);
            responseObject.put("QUESTIONS_LIST", questions);
            // A QUESTION_ID sent by the client is echoed back; otherwise the policy's default
            // question ID is used.
            responseObject.put("QUESTION_ID", requestObject.has("QUESTION_ID")? requestObject.optString("QUESTION_ID"):SQAAuthenticator.getDefaultQuestionId(policyId).toString());
            // Only the answer column is offered as the initial import column.
            responseObject.put("IMPORT_COLUMNS", new JSONArray().put("answer"));
            responseObject.put("SUPPORTED_CHARSETS", CommonUtil.SUPPORTED_CHARSETS);
            responseObject.put("FILE_ENCODING", StandardCharsets.UTF_8.toString());

            // Adds the state of any current or last run, so the page can show progress even when
            // opened mid-run.
            CSVEnrollmentHandler.getStatus(responseObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in getCSVEnrollmentDetails ::" + e.getMessage(), e);
            // The exception message itself is sent as the eSTATUS resource key, so thrown messages
            // such as the not-authorized key reach the client unchanged.
            responseObject.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Parses the uploaded CSV for the chosen policy and keeps the result in the session for the
     * summary and enrollment steps; it refuses while a run is in progress.
     */
    public void processCSV(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            if (!CSVEnrollmentHandler.isRunning()) {
                CommonUtil.parseRequest(request, requestObject);
                // Without a positive POLICY_ID nothing is parsed, but the stale failure cache
                // below is still cleared.
                if (requestObject.optLong("POLICY_ID") > 0) {
                    Long policyId = requestObject.optLong("POLICY_ID");
                    requestObject.put("IS_LOCAL_USER_ENROLLMENT", PolicyHandler.isLocalUserPolicyID(policyId));
                    if (!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId)) {
                        throw new Exception("adssp.common.error.not_authorized.title");
                    }
                    // IMPORT_COLUMNS arrives as a JSON array in string form, such as
                    // ["answer","mobile"], and is copied into a list that can be changed.
                    JSONArray importColumn = new JSONArray(requestObject.optString("IMPORT_COLUMNS"));
                    List<String> importColumnList = new ArrayList<>(CommonUtil.jsonArrayToArrayList(importColumn));

                    // The file must be posted in the multipart field named enrollmentFile.
                    UploadedFileItem uploadedFileItem = ClientUtil.getUploadedItemFromRequest(request, "enrollmentFile");
                    File csvFile = uploadedFileItem.getUploadedFile();
                    requestObject.put("CSV_FILE_NAME", uploadedFileItem.getFileName());
                    Hashtable<String, Object> enrollmentHash = CSVEnrollmentHandler.getCSVEnrollmentProps(policyId, csvFile, importColumnList,requestObject);
                    // Replaces any earlier parse in this session; getSumaryView and
                    // initiateEnrollment read this attribute.
                    request.getSession().setAttribute("CSV_ENROLLMENT_PROPS", enrollmentHash);
                    responseObject.put("SHOW_SUMMARY_VIEW", "true");
                }
                // Drops cached failure results so getEnrollmentResult rebuilds them after the next
                // run.
                request.getSession().removeAttribute("CSV_FAILURE_HASH");
            } else {
                responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in processCSV ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
        }
        // Unlike the other handlers, this one answers as plain text through the request-aware
        // helper.
        CommonUtil.setResponsePlainText(request, response, responseObject);
    }

    /**
     * Returns one page of the users parsed by processCSV, along with the policy name and uploaded
     * file name for the header.
     */
    public void getSumaryView(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // The handler receives the session through the request object.
            requestObject.put("SESSION", request.getSession());
            Hashtable<String, Object> enrollmentHash =(Hashtable<String, Object>) request.getSession().getAttribute("CSV_ENROLLMENT_PROPS");
            if (!CSVEnrollmentHandler.isRunning()) {
                if (enrollmentHash != null) {
                    PaginatedList<String> paginatedList = (PaginatedList<String>) enrollmentHash.get("CSV_PAGINATED_LIST");
                    Set<String> unSelectedUsers = (Set<String>) enrollmentHash.get("UN_SELECTED_USERS");
                    // The page is built only when both the paginated list and the set of
                    // unselected users are present; the header is still filled in either way.
                    if (paginatedList != null && unSelectedUsers != null) {
                        CSVEnrollmentHandler.getSummaryView(paginatedList, unSelectedUsers, requestObject, responseObject);
                    }
                    JSONObject policyProps=PolicyHandler.getPolicyConfigProps((Long)enrollmentHash.get("POLICY_ID"));
                    JSONObject headerDetails=new JSONObject();
                    headerDetails.put("POLICY_NAME", policyProps.optString("POLICY_NAME"));
                    headerDetails.put("CSV_FILE_NAME", enrollmentHash.get("CSV_FILE_NAME"));
                    responseObject.put("HEADER_DETAILS",headerDetails);
                }
            } else {
                responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in getSumaryView ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Applies the client's user selection to the parsed props and starts enrollment in the
     * background handler, then returns its status.
     */
    public void initiateEnrollment(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // This step reads the key policyId, not the POLICY_ID used by the other methods.
            if(!PrivilegeAuthorizer.isAuthorizedForPolicy(requestObject.optLong("policyId"))){
                throw new Exception("adssp.common.error.not_authorized.title");
            }
            Hashtable<String, Object> enrollmentHash =(Hashtable<String, Object>) request.getSession().getAttribute("CSV_ENROLLMENT_PROPS");
            Long id = AuthUtil.getUserCredential().getLoginId();
            // The initiating admin's locale is stored with the run as DEFAULT_LOCALE.
            Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(id);
            Locale locale = ResourceBundleMgr.getInstance().getLocale(new Long(localeId));
            if (enrollmentHash != null) {
                // Records who started the run, from which domain, through which module and with
                // which User-Agent, for use by the enrollment handler.
                enrollmentHash.put("DEFAULT_LOCALE", locale);
                enrollmentHash.put("INITIATED_BY", AuthUtil.getUserCredential().getLoginName());
                enrollmentHash.put("INITIATOR_DOMAIN_NAME", AuthUtil.getUserCredential().getDomainName());
                enrollmentHash.put("ENROLL_MODULE_NAME", "ADMIN_AUTO_ENROLLMENT_CSV");
                enrollmentHash.put("USER_AGENT", request.getHeader("User-Agent"));
                Set<String> unSelectedUsers  = (Set<String>)enrollmentHash.get("UN_SELECTED_USERS");
                Map<String,String> failureList = (Map<String,String>)enrollmentHash.get("FAILURE_LIST");
                if (unSelectedUsers  != null) {
                    if(!requestObject.optString("USERS").isEmpty()){
                        // USERS, when sent, is a JSON array that processUsersSelection applies to
                        // the unselected set before the check below.
                        CSVEnrollmentHandler.processUsersSelection(new JSONArray(requestObject.optString("USERS")),unSelectedUsers);
                    }
                    // Rejects the request when no user is left selected: the unselected set minus
                    // the failure entries covers every user to be enrolled. Example: 5 users to
                    // enroll, 2 failures and 7 unselected gives 7 - 2 = 5, so the
                    // select-at-least-one-user error is returned at once.
                    if(unSelectedUsers.size()-failureList.size()==((Hashtable) enrollmentHash.get("USERS_TO_BE_ENROLLED")).size()){
                        responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.select_atleast_oneuser");
                        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                        return;
                    }
                    // Removes the deselected users from the props before the run starts, so only
                    // selected users are enrolled.
                    CSVEnrollmentHandler.removeUnselectedUsers(enrollmentHash, unSelectedUsers);
                }
                if (!CSVEnrollmentHandler.isRunning()) {
                    Hashtable<String, Hashtable> usersToBeEnrolled = (Hashtable<String, Hashtable>)enrollmentHash.get("USERS_TO_BE_ENROLLED");
                    // A run still starts when no user remains but failures exist, so those
                    // failures appear in the result view.
                    if (usersToBeEnrolled == null || (usersToBeEnrolled.isEmpty() && failureList.isEmpty())) {
                        responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.select_atleast_oneuser");
                        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                        return;
                    }
                    CSVEnrollmentHandler.initiateEnrollment(enrollmentHash);
                    CSVEnrollmentHandler.getStatus(responseObject);
                    responseObject.put("sSTATUS", "ENROLLMENT_STARTED");
                    // Removing the props after starting means a repeated call finds no props and
                    // starts nothing.
                    request.getSession().removeAttribute("CSV_ENROLLMENT_PROPS");
                } else {
                    responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in initiateEnrollment ::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Reports only the handler's status of the current or last run; it reads no parameters.
     */
    public void getStatus(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject responseObject = new JSONObject();
        try {
            CSVEnrollmentHandler.getStatus(responseObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in getStatus ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Shows one page of users who failed in the last run with header details such as policy, file
     * name, start and end time, and import columns.
     */
    public void getEnrollmentResult(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            requestObject.put("SESSION", request.getSession());
            Hashtable<String, Object> csvFailureHash = (Hashtable<String, Object>) request.getSession().getAttribute("CSV_FAILURE_HASH");
            if (!CSVEnrollmentHandler.isRunning()) {
                // Failure data is computed once per run and cached in the session; later pages
                // reuse it until processCSV clears it.
                if (csvFailureHash == null) {
                    csvFailureHash = new Hashtable();
                    CSVEnrollmentHandler.getFailureProps(csvFailureHash, requestObject);
                    request.getSession().setAttribute("CSV_FAILURE_HASH", csvFailureHash);
                }
                PaginatedList<String> paginatedList = (PaginatedList<String>) csvFailureHash.get("FAILURE_PAGINATED_LIST");
                Map<String, String> failedUsers = (Map) csvFailureHash.get("FAILED_USERS");
                // The failure page is filled only when both the paginated list and the map of
                // failed users exist; the header is still returned.
                if (paginatedList != null && failedUsers != null) {
                    CSVEnrollmentHandler.getFailureView(failedUsers, paginatedList, requestObject, responseObject);
                }
                JSONObject headerDetails=new JSONObject();
                headerDetails.put("POLICY_NAME", csvFailureHash.get("POLICY_NAME"));
                headerDetails.put("CSV_FILE_NAME", csvFailureHash.get("CSV_FILE_NAME"));  
                headerDetails.put("START_TIME", csvFailureHash.get("START_TIME")); 
                headerDetails.put("END_TIME", csvFailureHash.get("END_TIME")); 
                headerDetails.put("IMPORT_COLUMNS", csvFailureHash.get("IMPORT_COLUMNS")); 
                responseObject.put("HEADER_DETAILS", headerDetails);
            } else {
                responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in getEnrollmentResult ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", !StringUtil.isEmpty(e.getMessage()) ? e.getMessage() : "adssp.common.text.unexpected_error");
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Writes a two-row sample CSV for the requested import columns into the web app's html folder
     * and returns its URL as CSV_PATH.
     */
    public void generateSampleCSV(HttpServletRequest request, HttpServletResponse response) {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        String productHomeDir = System.getProperty("server.home");
        // The file lives in a fixed place under the server.home property, so each call overwrites
        // the same sample.csv for every user.
        String filePath = productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "html" + File.separator + "sample.csv";
        // The file is opened, and so emptied, before the request is parsed; it is written in the
        // JVM's file.encoding charset, not UTF-8.
        try (FileOutputStream fos = new FileOutputStream(filePath); OutputStreamWriter osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
                BufferedWriter out = new BufferedWriter(osr);) {
            CommonUtil.parseRequest(request, requestObject);
            List<String> importColumns = CommonUtil.jsonArrayToArrayList(new JSONArray(requestObject.optString("IMPORT_COLUMNS")));
            Long policyId = requestObject.getLong("POLICY_ID");
            Boolean isHardwareToken=TOTPUtil.isHardwareToken(policyId);
            // Hardware-token policies also need a serial number, so that column is added when the
            // TOTP secret column was requested.
            if(isHardwareToken && importColumns.contains("customtotp secret key")){
                importColumns.add("customtotp hardware serial number");
            }
            ArrayList list = getSampleCSVText(importColumns);
            for (int i = 0; i < list.size(); i++) {
                LinkedHashMap csvArray = (LinkedHashMap) list.get(i);
                // The header row is written once, from the keys of the first row
                if (i == 0) {
                    // j counts down the commas still needed, so none follows the last field.
                    // Example: with 3 keys, j starts at 2, a comma follows the first and second
                    // keys, and none follows the third.
                    int j = csvArray.size() - 1;
                    for (Object key : csvArray.keySet()) {
                        out.write(key.toString());
                        if (j != 0) {
                            out.write(",");
                            j--;
                        }
                    }
                    out.newLine();
                }
                int j = csvArray.size() - 1;
                for (Object key : csvArray.keySet()) {
                    // Values are written with toString and no quoting or escaping, so each sample
                    // value must itself contain no comma.
                    out.write(csvArray.get(key).toString());
                    if (j != 0) {
                        out.write(",");
                        j--;
                    }
                }
                out.newLine();
            }
            out.flush();
            // The URL is relative to the context path and matches the file written above.
            responseObject.put("CSV_PATH", request.getContextPath() + "/html/sample.csv");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in generateSampleCSV ::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Builds two sample rows as ordered maps whose keys become the CSV header. Columns always come
     * in the fixed order below, starting with sAMAccountName, whatever order importColumns has;
     * unknown column names are ignored.
     */
    private ArrayList getSampleCSVText(List<String> importColumns) {
        ArrayList<Map> sampleData = new ArrayList<Map>();
        Map<String, String> sampleDataOne = new LinkedHashMap<String, String>();
        Map<String, String> sampleDataTwo = new LinkedHashMap<String, String>();
        // With no import columns the list stays empty, so the sample file has no header and no
        // rows.
        if (importColumns.size() > 0) {
            sampleDataOne.put("sAMAccountName", "John");
            sampleDataTwo.put("sAMAccountName", "Martin");
            if (importColumns.contains("question")) {
                sampleDataOne.put("question", "What is your favourite sport?");
                sampleDataTwo.put("question", "What is your favourite color?");
            }
            if (importColumns.contains("answer")) {
                sampleDataOne.put("answer", "Football");
                sampleDataTwo.put("answer", "Blue");
            }
            if (importColumns.contains("mobile")) {
                sampleDataOne.put("mobile", "9876543210");
                sampleDataTwo.put("mobile", "9812345607");
            }
            if (importColumns.contains("mail")) {
                sampleDataOne.put("mail", "john@test.com");
                sampleDataTwo.put("mail", "martin.alex@test.com");
            }
            if (importColumns.contains("customtotp secret key")) {
                sampleDataOne.put("customtotp secret key", "1MSIFMJP2N4QB414");
                sampleDataTwo.put("customtotp secret key", "NDQ8NCWXHNXYN4F7");
            }
            if (importColumns.contains("customtotp hardware serial number")) {
                sampleDataOne.put("customtotp hardware serial number", "GALT10949331");
                sampleDataTwo.put("customtotp hardware serial number", "GALT10949339");
            }if (importColumns.contains("googleauth secret key")) {
                sampleDataOne.put("googleauth secret key", "JBVGD3FQSBEY1QTX");
                sampleDataTwo.put("googleauth secret key", "GEZDGNBVGY3TQOJQ");
            } if (importColumns.contains("microsoftauth secret key")) {
                sampleDataOne.put("microsoftauth secret key", "NP18CCWPJKUW49SZ");
                sampleDataTwo.put("microsoftauth secret key", "K3G7OTGM4VW1QK93");
            } if (importColumns.contains("zohooneauth secret key")) {
                sampleDataOne.put("zohooneauth secret key", "VP90FSZTGL4ZPCAH");
                sampleDataTwo.put("zohooneauth secret key", "Z16F5JTB77FF7S8V");
            }
            sampleData.add(sampleDataOne);
            sampleData.add(sampleDataTwo);
        }
        return sampleData;
    }

}
