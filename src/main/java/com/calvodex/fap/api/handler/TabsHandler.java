/*
 * Serves the web client's tab bar, license screens, current-user details and a list of alert and
 * response profiles whose scripts sit outside the default alert script location. Each public
 * instance method takes the servlet request and response, reads tables through the shared
 * persistence layer or the license utilities, builds a map or JSON object and writes it as a JSON
 * response. The one exception is upgradeLicense, which answers with an HTML script block for the
 * parent window. getFileAuditNASLicenseInfo is shared by both license endpoints to add the NAS
 * server counts to the license details. upgradeLog360License is the fallback that upgradeLicense
 * tries when the uploaded file is not accepted directly.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.LicenseDetails;
import com.calvodex.dsp.framework.component.base.LicenseType;
import com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.utils.DspResponseSecurityUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.FAPConstants;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.service.DataEngineService;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;

public class TabsHandler {

    private static final Logger CLIENT_LOGGER = Logger.getLogger("ClientLogger");
    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to a partly built instance.
     */
    private static volatile TabsHandler Instance = null;

    /**
     * The first null check skips the lock once the instance exists, and the second one, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static TabsHandler getInstance() {
        if (Instance == null) {
            synchronized (TabsHandler.class) {
                if (Instance == null) {
                    Instance = new TabsHandler();
                }
            }
        }
        return Instance;
    }

    private TabsHandler() {

    }

    /**
     * Writes a JSON object with the user's tabs, the license edition and expiry banner, the event
     * collection status, the default tab id and whether the data engine is running. On any
     * exception it only logs, so the caller gets no body from this method.
     */
    public void listTabs(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        try{
			// Runs before anything else is read, so the license type checked further down reflects
			// any change that moveToFreeLicense makes.
			if(!Wield.getInstance().isBare()){
				 LicenseUtil.moveToFreeLicense();
			}
            LinkedList tabsList = new LinkedList();
            String loginName = request.getUserPrincipal().getName();
            Credential cred = AuthUtil.getUserCredential();
            Long userId = cred.getUserId();
            // The login row is matched on both the principal's name and the credential's user id,
            // and the role and tab tables listed below are fetched through that same criterion in
            // one DataObject.
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), (Object)loginName, 0);
            c = c.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), (Object)userId, 0));
            List<String> tableList = new ArrayList<String>();
            tableList.add("AaaLogin");
            tableList.add("AaaAccount");
            tableList.add("AaaAuthorizedRole");
            tableList.add("AaaRole");
            tableList.add("DspRoleTabMapping");
            tableList.add("DspTotalTabs");
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(tableList, c);
            // The tabs are ordered by PRIORITY_ID before iteration, so tabsList keeps that order
            // in the response because addLast appends each one in turn.
            dataObject.sortRows("DspTotalTabs", new SortColumn[] { new SortColumn(Column.getColumn("DspTotalTabs", "PRIORITY_ID"), (boolean)true) });
            Iterator<Row> it = dataObject.getRows("DspTotalTabs");
            while (it.hasNext()) {
                Row tabRow = it.next();
                Properties tabProps = new Properties();
                tabProps.put("TAB_NAME", (String)tabRow.get("TAB_NAME"));
                tabProps.put("TAB_DISPLAY_NAME", (String)tabRow.get("TAB_DISPLAY_NAME"));
                tabProps.put("TAB_URL", (String)tabRow.get("TAB_URL"));
                tabProps.put("TAB_ID", (Long)tabRow.get("TAB_ID"));
                tabsList.addLast(tabProps);
            }
            CLIENT_LOGGER.log(Level.INFO, " The Tabs List : " + tabsList);
            HashMap returnListMap = new HashMap();
            returnListMap.put("tabsList", tabsList);
            // The edition counts as free only when the license type is exactly "F".
            returnListMap.put("licenseFreeEdition", LicenseUtil.getLicenseType().equals("F"));
			returnListMap.put(FAPConstants.EVENT_COLLECTION_STATUS, EventCollectionStatus.getInstance().isEventCollectionStopped());
            
            // The type of licenseExpiryDays depends on the branch: Boolean true for the free
            // edition, otherwise the long day count, so the client must handle both.
            if ((Boolean)returnListMap.get("licenseFreeEdition")) {
                returnListMap.put("licenseExpiryMsg", RB.getString("fap.license.topband_free_edition"));
                returnListMap.put("licenseExpiryDays", true);
            }
            else {
                long expdays = LicenseUtil.getExpiryDays(true);
                // An expiry value of -1 selects the last-day message. Any other value is placed
                // into the expiry message template, for example 12 gives that template filled with
                // "12".
                if (expdays == -1L) {
                    returnListMap.put("licenseExpiryMsg", RB.getString("fap.license.topband_last_day"));
                }
                else {
                    // The message reads getExpiryDays again rather than reusing expdays, while
                    // licenseExpiryDays below stores the first reading.
                    returnListMap.put("licenseExpiryMsg", RB.handleGetObject("fap.license.topband_expiry_message", new String[] { String.valueOf(LicenseUtil.getExpiryDays(true)) }));
                }
                returnListMap.put("licenseExpiryDays", expdays);
            }
            
            // Default tab
            Long loginId = (Long) request.getSession().getAttribute("FAP_SESSION_LOGIN_ID");
            // Starts from the stored fallback tab id. A DspDefaultModuleDetails row for this
            // login, if present, replaces it, and only its first row is used.
            Long defaultTabId = (Long)DBObjectUtil.getUVHValues("DspTotalTabs", "DspTotalTabs:tab_id:2");
            Criteria defaultModCrit = new Criteria(Column.getColumn("DspDefaultModuleDetails", "LOGIN_ID"), loginId, 0);
            DataObject defaultModDO = CommonUtil.getPersistence(new boolean[0]).get("DspDefaultModuleDetails", defaultModCrit);
            if (!defaultModDO.isEmpty()) {
                Row defaultModRow = defaultModDO.getFirstRow("DspDefaultModuleDetails");
                defaultTabId = (Long)defaultModRow.get("TAB_ID");
            }
            returnListMap.put("defaultTabId", defaultTabId);
            // True only when the data engine service state string equals "GREEN".
            returnListMap.put("Is_DE_Running", DataEngineService.getServiceState().equals("GREEN"));
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

        }
        catch (Exception ex) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while getting Tab List", ex);
        }
    }

    /**
     * Takes the license files from the multipart upload, copies them into the license folder under
     * the working directory and tries to apply the last one copied. It then writes a script that
     * pushes the result, message and fresh license details into window.parent.FAPClient.License,
     * which suits a page posted from a hidden frame.
     */
    public void upgradeLicense(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        try {
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            // The status flags start false and the message starts as "ERROR". If no file is
            // uploaded, licensePath stays empty, no upgrade is tried, and these defaults are what
            // the script reports.
            Boolean upgradestatus = false;
            Boolean status = false;
            String upgradestatusmsg = "ERROR";
            String licensePath = "";
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Configure a repository
            factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
            String uploadPath = System.getProperty("user.dir") + File.separator + "license";
            File uploadDir = new File(uploadPath);
            // The canonical form of the folder is taken before the folder is created, and every
            // destination below is compared against this string.
            uploadPath = uploadDir.getCanonicalPath();
            if (!uploadDir.exists()) {
                uploadDir.mkdir();
            }
            try {
                // The uploaded items come from a request attribute filled by the multipart
                // handling. If it is null, the loop throws a NullPointerException, which the inner
                // catch turns into the error message and a failure audit entry.
                ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
                for (UploadedFileItem uploadedFileItem : filesList) {
                    String fileName = uploadedFileItem.getFileName();
                    File f = uploadedFileItem.getUploadedFile();
                    String filePath = uploadPath + File.separator + fileName;
                    // licensePath is overwritten on every pass, so after the loop it names only
                    // the last file copied, and that file alone is applied.
                    licensePath = new File(filePath).getCanonicalPath();
                    // The destination must stay inside the license directory
                    if (licensePath.startsWith(uploadPath + File.separator)) {
                        // REPLACE_EXISTING lets a re-upload under the same name overwrite the
                        // earlier copy instead of failing.
                        Files.copy(f.toPath(), new File(licensePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        continue;
                    }
                    // A file whose destination falls outside the folder aborts the whole loop.
                    // Files copied before it stay in place, and the inner catch reports the
                    // failure.
                    throw new Exception("Invalid license destination path -" + licensePath);
                }
                if (!licensePath.equals("")) {
                    upgradestatus = LicenseUtil.upgradeLicense(request, licensePath);
					// Because of the short-circuit, the Log360 bundle path runs only when the
					// direct upgrade fails, and the upload is reported as valid if either one
					// succeeds.
					if (!upgradestatus && !upgradeLog360License(request, licensePath)) {
                        upgradestatusmsg = RB.getString("fap.license.upgrade_action.enter_a_valid_license");
                        status = false;

                        // Every outcome writes an internal audit entry: critical with the
                        // invalid-license key here, attention on success, and critical with the
                        // failure key in the catch below.
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.update.enter_a_valid_license", null, null, null, null, "DATASECURITY PLUS", request);
                    } else {
                        upgradestatusmsg = RB.getString("fap.license.upgrade_action.license_upgraded_successfully");
                        status = true;

                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.update.licence", null, null, null, null, "DATASECURITY PLUS", request);
                    }

                }
            }
            catch (Exception ex) {
                status = false;
                upgradestatusmsg = "There was an error: " + ex.getMessage();

                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.update.licence_fail", null, null, null, null, "DATASECURITY PLUS", request);
            }
            // The license details are read again after the upgrade attempt, so the client sees the
            // state that results from it. The NAS entry is added to the module map in place and
            // put back under the same key.
            HashMap licenseDetails = LicenseUtil.getLicenseInfo();
            HashMap licenseModDetail = (HashMap)licenseDetails.get("LicenseModDetials");
            licenseModDetail.put("FileAuditNAS", getFileAuditNASLicenseInfo());
            licenseDetails.put("LicenseModDetials", licenseModDetail);
            // The message and the JSON are passed through encodeJavaScript because each is placed
            // inside a single-quoted JavaScript string. The JSON text is rebuilt into an object in
            // the browser by JSON.parse.
            String retScript = "<script> window.parent.FAPClient.License.set('updateSuccess'," + status + "); window.parent.FAPClient.License.set('licenceUpdateInfo'," + "'" + CommonUtil.encodeJavaScript(upgradestatusmsg) + "');   window.parent.FAPClient.License.set('Info',JSON.parse(" + "'" + CommonUtil.encodeJavaScript(APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(licenseDetails))) + "'));";
            retScript += " window.parent.FAPClient.License.set('reloadPage', true);";
            retScript += "</script>";
            out.println(retScript);
            CLIENT_LOGGER.log(Level.INFO, "License Info -> " + licenseDetails);
        }
        catch (Exception ex) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while Upgrading License...", ex);
        }
    }

    /**
     * Returns the same license details that upgradeLicense sends, including the NAS entry under
     * FileAuditNAS, but as a plain JSON response. On failure it only prints the stack trace.
     */
    public void licenseInfo(HttpServletRequest request, HttpServletResponse response) {
        try {
            CLIENT_LOGGER.log(Level.INFO, "In License Info... ");
            HashMap licenseDetails = LicenseUtil.getLicenseInfo();
            HashMap licenseModDetail = (HashMap)licenseDetails.get("LicenseModDetials");
            licenseModDetail.put("FileAuditNAS", getFileAuditNASLicenseInfo());
            licenseDetails.put("LicenseModDetials", licenseModDetail);
            CLIENT_LOGGER.log(Level.INFO, "License Info -> " + licenseDetails);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(licenseDetails)));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a count-type license entry from the number of NAS servers purchased and the number
     * currently licensed. The used count goes through intValue before it widens to long.
     */
    public static HashMap<Object, Object> getFileAuditNASLicenseInfo() {
        long nasLicenseCount = FileServerManager.getInstance().getNASLicenseCount();
        long nasUsedCount = FileServerManager.getInstance().noOfLicensedNASServers().intValue();
        LicenseDetails licenseDetails = new LicenseDetails(1L, LicenseType.COUNT);
        licenseDetails.setPurchasedValue(nasLicenseCount);
        licenseDetails.setInUseValue(nasUsedCount);
        return licenseDetails.getModLicenseDetails();
    }

    /**
     * Writes a JSON object describing the logged-in user. When TechnicianHandler finds no user
     * record for the credential's id, the id is looked up as a UNIQUE_ID in
     * DspTechnicianTopLevelConfig, and that branch returns only USER_ID and isAdminUser.
     */
    public void getLoggedinUserInfo(HttpServletRequest request, HttpServletResponse response) {
        try {
            HashMap dataMap = new HashMap();
            Credential cred = AuthUtil.getUserCredential();
            Long userId = cred.getUserId();
            Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object)userId, 0);
            DataObject dbObj = TechnicianHandler.getUsersDO(userCriteria);
            if (dbObj.isEmpty()) {
                userCriteria = new Criteria(Column.getColumn("DspTechnicianTopLevelConfig", "UNIQUE_ID"), (Object)userId, 0);
                dbObj = CommonUtil.getPersistence(new boolean[0]).get("DspTechnicianTopLevelConfig", userCriteria);
                Row row = dbObj.getFirstRow("DspTechnicianTopLevelConfig");
                dataMap.put("USER_ID", userId);
                String roleName = TechnicianHandler.getRoleName((Long)row.get("UNIQUE_ID"));
                // Admin status is a case-insensitive match of the role name against "admin" in
                // both branches.
                dataMap.put("isAdminUser", roleName.equalsIgnoreCase("admin"));

            }
            else {
                // For a regular user, the role is read from the first AaaRole row of the
                // DataObject returned by getUsersDO.
                Row row = dbObj.getFirstRow("AaaRole");
                dataMap.put("USER_ID", userId);
                String roleName = TechnicianHandler.getRoleName((Long)row.get("ROLE_ID"));
                dataMap.put("isAdminUser", roleName.equalsIgnoreCase("admin"));

                dataMap.put("loggedInUserName", request.getUserPrincipal().getName());
                dataMap.put("domainName", AuthUtil.getUserCredential().getDomainName());
                boolean isTwoFactorConfigured = false;
                // Enrollment is checked only while two-factor authentication is enabled globally.
                // optBoolean yields false when IS_ENROLLED is missing, so isTfaEnrollment stays
                // false in that case too.
                if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                    JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(request.getUserPrincipal().getName(), AuthUtil.getUserCredential().getDomainName());
                    if (enrollmentDetails.optBoolean("IS_ENROLLED")) {
                        isTwoFactorConfigured = true;
                    }
                }
                dataMap.put("isTfaEnrollment", isTwoFactorConfigured);
                dataMap.put("isDemo", CommonUtil.isDemo());
            }
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tells the client whether to prompt for HTTPS. When the SKIP_HTTPS_POPUP parameter is "true"
     * in any case, isHTTPS is left out and isPremium stays false. When the parameter is missing or
     * has any other value, isPremium is true only for license type "R" and isHTTPS comes from
     * checkSSL.
     */
    public void getLicenceAndSSLInfo(HttpServletRequest request, HttpServletResponse response) {
        try {
            HashMap<Object, Object> dataMap = new HashMap();
            String skipHTTPSMandate = FAPPersUtil.getSyMParameter("SKIP_HTTPS_POPUP");
            CLIENT_LOGGER.log(Level.INFO, "Get Licence And SSL Info - skipHTTPSMandate : " + skipHTTPSMandate);
            boolean isPremium = false;
            if (skipHTTPSMandate == null || !skipHTTPSMandate.equalsIgnoreCase("true")) {
                String licenseType = LicenseUtil.getLicenseType();
                isPremium = licenseType.equalsIgnoreCase("R");
				boolean isHTTPS = FAPPersUtil.checkSSL();
                dataMap.put("isHTTPS", isHTTPS); 
            }
            dataMap.put("isPremium", isPremium);
            // showRemindLater is sent as true on every path.
            dataMap.put("showRemindLater", true);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
        }
        catch (Exception ex) {
            CLIENT_LOGGER.log(Level.SEVERE, "Get Licence And SSL Info - Failed : ", ex);
        }
     }

    /**
     * Lists, as readable breadcrumb strings, the file audit alert profiles and the incident
     * response profiles whose script path does not start with the default alert script path, and
     * sends them with their count. On any exception it only logs at INFO and sends nothing.
     */
    public void getWrongScriptLocProfileList(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
            JSONObject returnJsonObject = new JSONObject();
            ArrayList<String> reportProfileNames = new ArrayList<String>() {};
            // Every later prefix test compares against this path, so the method stops with an
            // exception when it is absent.
            final String defaultAlertScriptPath = DspResponseSecurityUtil.getAlertScriptPath();
			if(defaultAlertScriptPath==null) {
				throw new Exception("Error : alert script path is NULL");
			}
            // Joins report profiles to alert config mappings by matching REPORTPROFILE_ID to
            // ALERTPROFILE_ID, filters on SCRIPT_PATH and sorts by SERVER_ID. Only the listed
            // columns are fetched.
            Join alertProfileJoin = new Join("DspReportProfileDetails", "DspAlertConfigMapping", new String[] { "REPORTPROFILE_ID" }, new String[] { "ALERTPROFILE_ID" }, 2);
            Criteria criteria1 = new Criteria(Column.getColumn("DspAlertConfigMapping", "SCRIPT_PATH"), (Object)null, 1);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspReportProfileDetails"));
            selectQuery.addSortColumn(new SortColumn("DspReportProfileDetails", "SERVER_ID", false));
            selectQuery.setCriteria(criteria1);
            selectQuery.addJoin(alertProfileJoin);
            selectQuery.addSelectColumns(new ArrayList<Column>(Arrays.asList(Column.getColumn("DspAlertConfigMapping", "ALERT_CONFIG_ID"), Column.getColumn("DspAlertConfigMapping", "ALERTPROFILE_ID"), Column.getColumn("DspAlertConfigMapping", "SCRIPT_PATH"), Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"), Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_NAME"), Column.getColumn("DspReportProfileDetails", "SERVER_ID"))));
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            if (!dObj.isEmpty()) {
                Iterator<Row> rows = dObj.getRows("DspReportProfileDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long reportProfileID = row.getLong("REPORTPROFILE_ID");
                    // The mapping row for each report profile is found inside the fetched
                    // DataObject rather than by a new query. A profile with no mapping row is
                    // skipped.
                    Row alertConfigRow = dObj.getRow("DspAlertConfigMapping", new Criteria(Column.getColumn("DspAlertConfigMapping", "ALERTPROFILE_ID"), (Object)reportProfileID, 0));
                    if (alertConfigRow != null) {
                        // The stored script path is lowercased before the prefix test against the
                        // default path.
                        String path = alertConfigRow.getString("SCRIPT_PATH").toLowerCase();
                        if (path.startsWith(defaultAlertScriptPath)) {
                            continue;
                        }
                        Long serverId = (Long)row.get("SERVER_ID");
                        // A profile with a server id is labelled with that audit server's name. A
                        // profile without one is labelled as a global profile.
                        if (serverId != null) {
                            AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverId);
                            reportProfileNames.add(RB.getString("fap.FAPTotalTabs.FileAudit") + " -> " + RB.getString("fap.common.server_alerts") + " -> " + cObj.getAuditServerName() + " -> " + RB.getString(row.get("REPORTPROFILE_NAME").toString()));
                        }
                        else {
                            reportProfileNames.add(RB.getString("fap.FAPTotalTabs.FileAudit") + " -> " + RB.getString("dsp.fileaudit.config.alert.global_profile") + " -> " + RB.getString(row.get("REPORTPROFILE_NAME").toString()));
                        }
                    }
                }
            }
            // The second pass reads every script response with a SCRIPT_DETAILS value and collects
            // the ids of those whose lowercased path is outside the default location.
            criteria1 = new Criteria(Column.getColumn("DspScriptResponse", "SCRIPT_DETAILS"), (Object)null, 1);
            selectQuery = new SelectQueryImpl(Table.getTable("DspScriptResponse"));
            selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            selectQuery.setCriteria(criteria1);
            dObj = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            if (!dObj.isEmpty()) {
                ArrayList<Long> responseIds = new ArrayList<Long>();
                Iterator<Row> rows1 = dObj.getRows("DspScriptResponse");
                while (rows1.hasNext()) {
                    Row row = rows1.next();
                    String path = row.getString("SCRIPT_DETAILS").toLowerCase();
                    if (path.startsWith(defaultAlertScriptPath)) {
                        continue;
                    }
                    responseIds.add((Long)row.get("RESPONSE_ID"));
                }
                // The collected response ids select the incident profiles mapped to them. Each
                // profile is joined to its profile type so that its MODULE_ID can be read, and
                // results are sorted by that module id.
                alertProfileJoin = new Join("DspIncidentProfiles", "DspIncidentResponseMapping", new String[] { "INCIDENT_ID" }, new String[] { "INCIDENT_ID" }, 1);
                final Join profileTypeJoin = new Join("DspIncidentProfiles", "DspProfileTypes", new String[] { "PROFILE_TYPE_ID" }, new String[] { "PROFILE_TYPE_ID" }, 2);
                criteria1 = new Criteria(Column.getColumn("DspIncidentResponseMapping", "RESPONSE_ID"), (Object)responseIds.toArray(), 8);
                selectQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
                selectQuery.addSortColumn(new SortColumn("DspProfileTypes", "MODULE_ID", true));
                selectQuery.addJoin(alertProfileJoin);
                selectQuery.addJoin(profileTypeJoin);
                selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
                selectQuery.setCriteria(criteria1);
                dObj = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
                if (!dObj.isEmpty()) {
                    Iterator<Row> incidentProfileRows = dObj.getRows("DspIncidentProfiles");
                    while (incidentProfileRows.hasNext()) {
                        Row incidentProfileRow = incidentProfileRows.next();
                        Long profileTypeID = (Long)incidentProfileRow.get("PROFILE_TYPE_ID");
                        Row moduleIdRow = dObj.getRow("DspProfileTypes", new Criteria(Column.getColumn("DspProfileTypes", "PROFILE_TYPE_ID"), (Object)profileTypeID, 0));
                        if (moduleIdRow != null) {
                            Long moduleId = moduleIdRow.getLong("MODULE_ID");
                            // Module id 2 is labelled as file analysis, 3 as risk analysis and 4
                            // as endpoint. Profiles with any other module id are skipped.
                            if (moduleId == 2) {
                                reportProfileNames.add(RB.getString("fap.FAPTotalTabs.FileAnalysis") + " -> " + RB.getString(incidentProfileRow.get("INCIDENT_NAME").toString()));
                            }
                            else if (moduleId == 3) {
                                reportProfileNames.add(RB.getString("fap.FAPTotalTabs.RiskAnalysis") + " -> " + RB.getString(incidentProfileRow.get("INCIDENT_NAME").toString()));
                            }
                            else {
                                if (moduleId != 4) {
                                    continue;
                                }
                                reportProfileNames.add(RB.getString("fap.FAPTotalTabs.Endpoint") + " -> " + RB.getString(incidentProfileRow.get("INCIDENT_NAME").toString()));
                            }
                        }
                    }
                }
            }
            // count is simply the size of the list, sent so the client can show it without
            // counting the entries itself.
            returnJsonObject.put("List", reportProfileNames);
            returnJsonObject.put("count", reportProfileNames.size());
            JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        }
        catch (Exception e) {
            CLIENT_LOGGER.log(Level.INFO, "Exception in getDefaultValue: {0} ", e);
        }
    }

	   
    /**
     * Reads the file at licensePath as a license bundle. If it holds a component named for
     * DataSecurity Plus, that component's license goes to a LicenseManager, and the file location
     * it reports is passed to the normal upgrade. Returns false when the component is absent or
     * anything throws, and the exception is logged without its stack trace.
     */
    public static boolean upgradeLog360License(HttpServletRequest request, String licensePath) {
		boolean upgradeStatus = false;
		try {
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			String dspCompName = "CalvoDex DataSecurity Plus";
			if (xmlParser.isComponentPresent(dspCompName)) {
				CLIENT_LOGGER.log(Level.INFO, "Log360 License : DSP License is available! Going to upgrade DSP");
				String dspLicense = xmlParser.getComponentLicense(dspCompName);
				LicenseManager licenseManager = new LicenseManager(dspCompName, dspLicense);
				upgradeStatus = LicenseUtil.upgradeLicense(request, licenseManager.getLicenseFileLocation());
			}
		} catch (Exception e) {
			CLIENT_LOGGER.log(Level.WARNING, "Exception while upgrading the Log360 license");
		}
		
		return upgradeStatus;
	}

    /**
     * Builds the module list for the personalise screen as OBJECT_NAME/OBJECT_ID maps in
     * PRIORITY_ID order, and marks as selectedModule the one matching the login's default tab. If
     * no tab matches, selectedModule is absent. If the query fails, the map is returned with
     * whatever was filled before the failure.
     */
    public static HashMap<Object, Object> getTabDetailsForPersonalise(Long loginId) {
        List<HashMap<String, Object>> modulesMapList = new ArrayList<HashMap<String, Object>>();
        HashMap<Object, Object> dataMap = new HashMap<Object, Object>();
        // The fallback default tab id is read outside the try block, so a failure here reaches the
        // caller instead of being caught below.
        Long defaultTabId = (Long)DBObjectUtil.getUVHValues("DspTotalTabs", "DspTotalTabs:tab_id:2");
        try {
            Criteria defaultModCrit = new Criteria(Column.getColumn("DspDefaultModuleDetails", "LOGIN_ID"), loginId, 0);
            DataObject defaultModDO = CommonUtil.getPersistence(new boolean[0]).get("DspDefaultModuleDetails", defaultModCrit);
            if (!defaultModDO.isEmpty()) {
                Row defaultModRow = defaultModDO.getFirstRow("DspDefaultModuleDetails");
                defaultTabId = (Long)defaultModRow.get("TAB_ID");
            }
            // Only the tabs matching this TAB_NAME criterion against "support" are fetched, and
            // they are sorted in memory afterwards.
            Criteria c = new Criteria(Column.getColumn("DspTotalTabs", "TAB_NAME"), (Object)"support", 13);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("DspTotalTabs", c);

            dataObject.sortRows("DspTotalTabs", new SortColumn[] { new SortColumn(Column.getColumn("DspTotalTabs", "PRIORITY_ID"), (boolean)true) });
            Iterator<Row> it = dataObject.getRows("DspTotalTabs");
            while (it.hasNext()) {
                Row tabRow = it.next();
                HashMap<String, Object> tabMap = new HashMap<String, Object>();
                tabMap.put("OBJECT_NAME", tabRow.get("TAB_DISPLAY_NAME").toString());
                tabMap.put("OBJECT_ID", (Long)tabRow.get("TAB_ID"));
                modulesMapList.add(tabMap);
                if (defaultTabId.equals((Long)tabRow.get("TAB_ID"))) {
                    dataMap.put("selectedModule", tabMap);
                }
            }
            dataMap.put("modulesMapList", modulesMapList);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataMap;
    }
}
