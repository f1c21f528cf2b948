/*
 * Handles the administrator screens that list a domain's computers, import computers from a CSV
 * file, and start, watch or stop remote agent install and uninstall jobs. Each public request
 * method parses the request into a JSONObject, checks licensing, HTTPS and domain or report
 * privileges, and writes a JSON or plain-text reply. Per-user state is shared through HttpSession
 * attributes. GINA_SELECTED_COMPUTERS holds the chosen GUIDs, GINA_LISTENER holds the running job,
 * GINA_IMPORTED_COMPUTERS and GINA_INVALID_COMPUTERS hold CSV results, and
 * AGENT_INSTALLATION_DOMAIN_VS_OUS holds the OU filter. The intended order is getComputerDetails
 * to list and select computers, then installAgent to start a job, then getInstallationStatus or
 * stopInstallation, which read the listener stored by installAgent.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentConstants;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentListener;
import com.calvodex.adssp.server.configuration.logonagent.installer.LogonAgentInstallationListener;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance has no fields of its own, so every per-user value lives in the HttpSession
 * passed with each request, and the shared instance carries nothing from one user to the next.
 */
public class LogonAgentInstallationServlet
{
    private static Logger logger = Logger.getLogger(LogonAgentInstallationServlet.class.getName());
    /**
     * volatile is required by the double-checked locking in getInstance, so that no thread can see
     * a reference to an object that is only partly built.
     */
    private static volatile LogonAgentInstallationServlet instance = null;

    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both passed the first check from each creating an instance.
     */
    public static LogonAgentInstallationServlet getInstance()
    {
        if (instance == null) {
            synchronized (LogonAgentInstallationServlet.class) {
                if (instance == null) {
                    instance = new LogonAgentInstallationServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Looks up the given computer names in the domain's computer table and returns their rows as
     * JSON. validGUIDList and validNameList are output parameters, and the caller must pass
     * mutable lists. Both lists are appended in the same order as the returned array, so index i
     * refers to the same computer in all three. If the query fails, the exception is logged and
     * the rows read so far are returned, so the lists may be partly filled.
     */
    public static JSONArray processComputersList(final String domainName, final String installWith, final List<String> allComputers, final List<String> validNameList, final List<String> validGUIDList, final JSONObject requestObject)
    {
        LogonAgentInstallationServlet.logger.log(Level.INFO, "Domain Name is : " + domainName);
        final String tablename = DomainUtil.getDomainComputerTableName(domainName);
        // The CSV header picks the column to match, case-insensitively. A header of "dnshostname"
        // matches DNS_NAME, and "name" or any other value matches NAME.
        final String column = installWith.equalsIgnoreCase("dNSHostName") ? "DNS_NAME" : "NAME";
        final JSONArray validComputerDetails = new JSONArray();
        try {
            final SelectQuery selectQuery = LogonAgentInstallationHandler.getComputersSelectQuery(tablename, "CSV_IMPORTED", requestObject);
            // One criterion matches the chosen column against the whole computer list, so the
            // lookup takes a single query however many names the CSV holds.
            final Criteria criteria = new Criteria(Column.getColumn(tablename, column), allComputers.toArray(new String[allComputers.size()]), 8, false);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumns(LogonAgentInstallationHandler.getSortColumns(tablename, requestObject));
            final DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            // Rows come back in the order set by the handler's sort columns, and each one is
            // copied into all three outputs in that order.
            for (Iterator<Row> iterator = (Iterator<Row>)dataObject.getRows(tablename); iterator.hasNext();) {
                final Row row = iterator.next();
                final JSONObject computerDetail = DBUtil.getAsJSON(row);
                // The OS version is added to each row before it is stored, so later listings
                // receive the enriched detail.
                LogonAgentInstallationHandler.setOSVersion(computerDetail);
                validComputerDetails.put((Object)computerDetail);
                validGUIDList.add(computerDetail.optString("OBJECT_GUID"));
                // Names are stored in lower case so the caller can compare its upper-cased CSV
                // entries by lower-casing them, which makes the match case-insensitive.
                validNameList.add(computerDetail.optString("NAME").toLowerCase());
            }
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        return validComputerDetails;
    }

    /**
     * Starts an install or uninstall job for the computers selected in this session and answers
     * with JSON. Two checks come first. HTTPS is required unless the action is Uninstall, and the
     * domain must be authorized. The job starts only when the license allows the action and no
     * other job is running. Otherwise eSTATUS explains why.
     */
    public static void installAgent(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            CommonUtil.parseRequest(request, requestObject);
            // The selection changes carried in this same request are merged into the session list
            // before it is read below. Without this step, the last clicks made before submitting
            // would be lost.
            processComputerSelection(request.getSession(), requestObject, null);
            final String action = requestObject.optString("ACTION", null);
            final String domainName = requestObject.optString("DOMAIN_NAME", "");
            // Only uninstall may run over plain HTTP. SHOW_ENABLE_HTTPS_MESSAGE lets the client
            // show the enable-HTTPS prompt as well as the error key.
            if (!"Uninstall".equalsIgnoreCase(action) && !AccessURLHandler.isHttpsEnabled()) {
                responseObject.put("SHOW_ENABLE_HTTPS_MESSAGE", true);
                throw new ADSSPException("adssp.configuration.gina.gina_install.enable_https");
            }
            // An empty domain name skips the domain authorization check.
            if (!StringUtil.isEmpty(domainName) && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            final List<String> selectedComputers = (List<String>)request.getSession().getAttribute("GINA_SELECTED_COMPUTERS");
            if (!action.equalsIgnoreCase("Uninstall") && !LogonAgentInstallationHandler.isRemoteActionLicensed()) {
                throw new ADSSPException("adssp.common.error.access_denied");
            }
            if (selectedComputers != null && !selectedComputers.isEmpty()) {
                // The selected GUIDs are placed in the same request object that the handler query
                // receives, together with the flag true.
                requestObject.put("SELECTED_GUIDS", selectedComputers);
                final String computersType = requestObject.optString("COMPUTERS_TYPE", null);
                final ArrayList computerDetails = LogonAgentInstallationHandler.getComputers(domainName, computersType, requestObject, true);
                final ArrayList computers = new ArrayList();
                for (int i = 0; i < computerDetails.size(); ++i) {
                    final JSONObject computerDetail = (JSONObject)computerDetails.get(i);
                    final Properties proSelComp = new Properties();
                    // Each computer becomes a Properties bag with fixed key names for the
                    // listener. Optional values such as the IP and the DNS host name are set only
                    // when present.
                    proSelComp.setProperty("sAMAccountName", computerDetail.optString("NAME", null));
                    proSelComp.setProperty("distinguishedName", computerDetail.optString("DN_STRING"));
                    proSelComp.setProperty("objectGUID", computerDetail.optString("OBJECT_GUID"));
                    // The IP comes from a cache keyed by the computer name. When that name has no
                    // cached entry, computerIP is simply left out.
                    final String ipAddr = DNSIPCache.getInstance().getIPFromCache(computerDetail.optString("NAME", null));
                    if (ipAddr != null) {
                        proSelComp.setProperty("computerIP", ipAddr);
                    }
                    if (!computerDetail.optString("DNS_NAME").isEmpty()) {
                        proSelComp.setProperty("dNSHostName", computerDetail.optString("DNS_NAME", null));
                    }
                    proSelComp.setProperty("domainName", domainName);
                    proSelComp.setProperty("installAction", action);
                    // MFA enforcement is evaluated once per computer when the job is submitted,
                    // and stored as the string "true" or "false".
                    proSelComp.setProperty("isMachineMFAEnforced", Boolean.toString(MachineMFAHandler.isEnforced(proSelComp.getProperty("sAMAccountName"), domainName)));
                    if (computerDetail.has("OS")) {
                        proSelComp.setProperty("os", computerDetail.optString("OS", null));
                    }
                    if (computerDetail.has("OS_VERSION")) {
                        proSelComp.setProperty("osVersion", computerDetail.optString("OS_VERSION", null));
                    }
                    computers.add(proSelComp);
                }
                // If none of the selected GUIDs resolve to computers, no job starts and the reply
                // has no status field.
                if (!computers.isEmpty()) {
                    final Long loginId = AuthUtil.getUserCredential().getLoginId();
                    final ServerThreadPool threadPool = ServerThreadPool.getInstance();
                    // There are three cases. If no job is running anywhere, a new job starts. If
                    // the running job belongs to this session, the user is told to retry after it.
                    // If it belongs to another session or the scheduler,
                    // IS_ANOTHER_SESSION_AVAILABLE is also set.
                    if (threadPool.hasSessions()) {
                        if (threadPool.isRunning(request.getSession().getId())) {
                            final LogonAgentListener listener = (LogonAgentListener)request.getSession().getAttribute("GINA_LISTENER");
                            LogonAgentInstallationServlet.logger.log(Level.INFO, "ServerThreadPool is running in this session");
                            // The message names the action of the job already running, taken from
                            // the stored listener, rather than the action just requested.
                            responseObject.put("eSTATUS", (Object)MessageFormat.format(rb.getString("adssp.admin.policies.gina_install.text_tryagain"), new Object[] { rb.getString(LogonAgentInstallationHandler.getAction(listener.getInstallAction())) }));
                        }
                        else {
                            LogonAgentInstallationServlet.logger.log(Level.INFO, "ServerThreadPool is running in another session or in scheduler");
                            // Here the requested action is named, because this session holds no
                            // listener for the job that is running.
                            responseObject.put("eSTATUS", (Object)MessageFormat.format(rb.getString("adssp.admin.policies.gina_install_uninstall.text_tryagain"), new Object[] { rb.getString(LogonAgentInstallationHandler.getAction(action)) }));
                            responseObject.put("IS_ANOTHER_SESSION_AVAILABLE", true);
                        }
                    }
                    else {
                        final LogonAgentInstallationListener listener = new LogonAgentInstallationListener();
                        // An audit entry for the lower-cased action is recorded first. Its
                        // generation id is attached to the listener before start, so the job's
                        // results can be linked to that entry.
                        listener.setGenerationId(GinaUtil.addToAgentAuditActions(loginId, action.toLowerCase()));
                        // The install-with attribute comes from the scheduler's custom properties
                        // and may be null when it was never configured.
                        listener.start(request.getSession().getId(), computers, domainName, AgentSchedulerHandler.getCustomProps().optString("INSTALL_WITH", null), action);
                        request.getSession().setAttribute("GINA_LISTENER", (Object)listener);
                        // After a successful start, the selection is replaced with a new empty
                        // list, so a repeated submit cannot resend the same computers.
                        request.getSession().setAttribute("GINA_SELECTED_COMPUTERS", (Object)new ArrayList());
                    }
                }
            }
        }
        catch (ADSSPException ex) {
            // An ADSSPException carries a resource key, which is sent as-is. Any other exception
            // gets the localized generic error text at 185.
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + ex.getMessage(), (Throwable)ex);
            responseObject.put("eSTATUS", (Object)ex.getMessage());
        }
        catch (Exception e) {
            responseObject.put("eSTATUS", (Object)rb.getString("ads.common.text.unexpected_error"));
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "LogonAgentInstallationServlet :: installAgent :: Exception - ", e);
        }
        finally {
            // Runs on every path, including the early throws, so the client always receives a JSON
            // body.
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
        }
    }

    /**
     * Updates the session's list of selected GUIDs from the request and marks each row in
     * computerDetails with IS_SELECTED. It returns the new selection size. Example: persisted
     * [A,B], UNSELECTED_COMPUTERS ["B"] and SELECTED_COMPUTERS ["C","A"] give [A,C], and 2 is
     * returned. On any exception it logs and returns 0, and the list may be partly updated.
     */
    public static int processComputerSelection(final HttpSession session, final JSONObject requestObject, final JSONArray computerDetails) {
        try {
            List<String> persistedList = (List<String>)session.getAttribute("GINA_SELECTED_COMPUTERS");
            // A missing list or an init request starts a new empty list. Because it is stored in
            // the session at once, the later add and remove steps change the stored list directly.
            if (persistedList == null || requestObject.optBoolean("init")) {
                persistedList = new ArrayList<String>();
                session.setAttribute("GINA_SELECTED_COMPUTERS", (Object)persistedList);
            }
            if (requestObject.has("UNSELECTED_COMPUTERS")) {
                // Removals are applied before additions, so a GUID sent in both fields stays
                // selected. UNSELECTED_COMPUTERS arrives as JSON array text, and removeAll drops
                // every copy of each GUID.
                persistedList.removeAll(CommonUtil.jsonArrayToArrayList(new JSONArray(requestObject.optString("UNSELECTED_COMPUTERS", null))));
            }
            if (requestObject.has("SELECTED_COMPUTERS")) {
                final JSONArray selectedComputersFromRequest = new JSONArray(requestObject.optString("SELECTED_COMPUTERS"));
                for (int i = 0; i < selectedComputersFromRequest.length(); ++i) {
                    final String selectedComputer = selectedComputersFromRequest.optString(i);
                    // The contains check keeps the list free of duplicates, so its size equals the
                    // number of distinct selected computers.
                    if (!persistedList.contains(selectedComputer)) {
                        persistedList.add(selectedComputer);
                    }
                }
            }
            if (computerDetails != null) {
                for (int i = 0; i < computerDetails.length(); ++i) {
                    final JSONObject computerDetail = computerDetails.getJSONObject(i);
                    // The row is marked true only when its OBJECT_GUID is in the updated list.
                    // Rows without a GUID are compared as the empty string.
                    computerDetail.put("IS_SELECTED", (boolean)persistedList.contains(computerDetail.optString("OBJECT_GUID")));
                }
            }
            return persistedList.size();
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Builds the DOMAINS array for the response, attaching each domain's OU filter, and stores the
     * OU map in the session. It also puts SELECTED_OUS into requestObject, so later queries on the
     * same request object in the caller can use the chosen OUs. Errors are only logged, and
     * DOMAINS is then missing from the response.
     */
    public void setDomainsAndOUs(final HttpServletRequest request, final String domainName, final JSONObject requestObject, final JSONObject responseObject) {
        try {
            JSONObject domainVsOUs = new JSONObject();
            final HttpSession session = request.getSession();
            // An OU map sent in the request overrides the one saved in the session.
            if (requestObject.has("DOMAIN_VS_OUS")) {
                domainVsOUs = new JSONObject(requestObject.optString("DOMAIN_VS_OUS"));
            }
            else if (session.getAttribute("AGENT_INSTALLATION_DOMAIN_VS_OUS") != null) {
                domainVsOUs = (JSONObject)session.getAttribute("AGENT_INSTALLATION_DOMAIN_VS_OUS");
                // A map taken from the session is also copied into the request object, together
                // with the domain, so the later computer queries see the same filter as the
                // client.
                requestObject.put("DOMAIN_VS_OUS", (Object)domainVsOUs);
                requestObject.put("DOMAIN_NAME", (Object)domainName);
            }
            // The local-user domain never gets SELECTED_OUS. Neither does a domain whose map entry
            // has no OUS_ARRAY or an empty one.
            if (!domainVsOUs.isEmpty() && domainVsOUs.has(domainName) && !CommonUtil.isLocalUserDomain(domainName)) {
                final JSONArray ousArray = domainVsOUs.getJSONObject(domainName).optJSONArray("OUS_ARRAY");
                if (ousArray != null && !ousArray.isEmpty()) {
                    final List<String> ousDN = new ArrayList<String>();
                    for (int j = 0; j < ousArray.length(); ++j) {
                        // Only each OU's distinguished name is kept. An entry without
                        // DISTINGUISHED_NAME adds null to the list.
                        ousDN.add(ousArray.getJSONObject(j).optString("DISTINGUISHED_NAME", null));
                    }
                    requestObject.put("SELECTED_OUS", ousDN);
                }
            }
            final JSONArray domains = DomainHandler.getDomainListObject();
            for (int i = 0; i < domains.length(); ++i) {
                final JSONObject domain = domains.getJSONObject(i);
                JSONObject ouDetails;
                JSONArray ousArray;
                // ouDetails is the very object held inside domainVsOUs, so the changes made below
                // also reach the map saved to the session at 267.
                if (domainVsOUs.has(domain.optString("DOMAIN_NAME", null))) {
                    ouDetails = domainVsOUs.getJSONObject(domain.optString("DOMAIN_NAME", null));
                    ousArray = ouDetails.getJSONArray("OUS_ARRAY");
                    // An absent INHERIT_CHILD_OUS is written back as an explicit false.
                    ouDetails.put("INHERIT_CHILD_OUS", ouDetails.optBoolean("INHERIT_CHILD_OUS"));
                }
                else {
                    ouDetails = new JSONObject();
                    ousArray = new JSONArray();
                    // A domain with no saved filter defaults to all OUs with child OUs included.
                    ouDetails.put("IS_ALL_OU_SELECTED", true);
                    ouDetails.put("INHERIT_CHILD_OUS", true);
                }
                ouDetails.put("OUS_ARRAY", (Object)ousArray);
                domain.put("OU_DETAILS", (Object)ouDetails);
            }
            // The map is saved before the local-user entry is added, so that pseudo-domain appears
            // only in DOMAINS and never in the session map.
            session.setAttribute("AGENT_INSTALLATION_DOMAIN_VS_OUS", (Object)domainVsOUs);
            final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The local-user pseudo-domain is offered only when the session's roles allow
            // local-user permission.
            if (ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList)session.getAttribute("ROLES"))) {
                final JSONObject workgroupDomain = new JSONObject();
                workgroupDomain.put("CLIENT_VALUE", (Object)rb.getString("adssp.common.text.adssp.local_user_authentication"));
                workgroupDomain.put("DOMAIN_DISPLAY_NAME", (Object)rb.getString("adssp.common.text.adssp.local_user_authentication"));
                workgroupDomain.put("SERVER_VALUE", (Object)"localusers.domain");
                workgroupDomain.put("DOMAIN_NAME", (Object)"localusers.domain");
                workgroupDomain.put("IS_DEFAULT_DOMAIN", (Object)"false");
                workgroupDomain.put("DEFAULT_NAMING_CONTEXT", (Object)"localusers.domain");
                domains.put((Object)workgroupDomain);
            }
            responseObject.put("DOMAINS", (Object)domains);
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
    }

    /**
     * Returns one page of computers of the requested type, together with licensing, domain,
     * selection, export and agent settings, as JSON. When a job is already running in this
     * session, the page is taken from the running job instead, through isProcessRunningInSession.
     * The finally block strips sensitive properties from any rows before the reply is written.
     */
    public void getComputerDetails(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            final LicenseManager licenseManager = LicenseManager.getInstance();
            // All three must hold for IS_MODULE_LICENSED: the module is licensed, the endpoint MFA
            // feature is licensed, and the license is not a trial. Otherwise the handler adds its
            // license alert to the response.
            if (licenseManager.isModuleLicensed("WinLogonExtension") && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_WINDOWS_SERVER_MFA) && !licenseManager.isTrial()) {
                responseObject.put("IS_MODULE_LICENSED", true);
            }
            else {
                LogonAgentInstallationHandler.processLicenseAlert(responseObject, ResourceBundleMgr.getInstance().getBundle(requestObject));
            }
            // When the request has no DOMAIN_NAME, the default domain of the logged-in user is
            // used.
            final String domainName = requestObject.optString("DOMAIN_NAME", DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId()));
            if (!StringUtil.isEmpty(domainName) && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            final Boolean isWorkgroupDomain = CommonUtil.isLocalUserDomain(domainName);
            this.setDomainsAndOUs(request, domainName, requestObject, responseObject);
            // The local-user domain always lists INSTALLED computers. Other domains use
            // COMPUTERS_TYPE in upper case, defaulting to NEW, so "new" becomes "NEW".
            final String computersType = isWorkgroupDomain ? "INSTALLED" : requestObject.optString("COMPUTERS_TYPE", "NEW").toUpperCase();
            if (!LogonAgentConstants.COMPUTERS_TYPE.contains(computersType)) {
                // An unknown type returns early, but the finally block still sends what has been
                // built so far, including DOMAINS.
                return;
            }
            if (computersType.equals("CSV_IMPORTED")) {
                responseObject.put("importFromCSV", true);
            }
            else {
                responseObject.put("importFromCSV", false);
                // Leaving the CSV view drops the imported and invalid lists left by the last CSV
                // import.
                request.getSession().removeAttribute("GINA_IMPORTED_COMPUTERS");
                request.getSession().removeAttribute("GINA_INVALID_COMPUTERS");
            }
            int totalCount = 0;
            // While a job runs in this session, the listing is skipped and REPORT_DETAILS holds
            // the job's computers instead. The local-user domain is listed in every case.
            if (!isProcessRunningInSession(request.getSession(), responseObject) || isWorkgroupDomain) {
                totalCount = LogonAgentInstallationHandler.getComputersCount(domainName, computersType, requestObject, isWorkgroupDomain);
                final JSONObject reportDetails = new JSONObject();
                // Default paging when the client sends none: start 1, end 10, 25 per page, page 1.
                JSONObject navigationParams = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":25,\"PAGE_NAVIGATION\":1}");
                if (requestObject.has("NAVIGATION_PARAMS")) {
                    navigationParams = new JSONObject(requestObject.optString("NAVIGATION_PARAMS"));
                }
                // Paging is adjusted to the total before START_COUNT and RECORDS_PER_PAGE are
                // read. The end count is then set from the number of rows actually returned at
                // 330.
                CommonUtil.getRangeforNavData(navigationParams, totalCount);
                if (totalCount > 0) {
                    requestObject.put("START_COUNT", navigationParams.optInt("START_COUNT"));
                    requestObject.put("RECORDS_PER_PAGE", navigationParams.optInt("RECORDS_PER_PAGE"));
                    final ArrayList computerDetails = LogonAgentInstallationHandler.getComputers(domainName, computersType, requestObject, false, isWorkgroupDomain);
                    reportDetails.put("COMPUTER_DETAILS", computerDetails);
                    CommonUtil.setEndCntForNavData(navigationParams, computerDetails.size());
                }
                // True when this view has rows or, failing that, when any computer has the agent
                // installed.
                responseObject.put("INSTALLED_COMPUTERS_STATUS", totalCount > 0 || LogonAgentInstallationHandler.getComputersCount("INSTALLED") > 0);
                responseObject.put("IS_WIN_TFA_CONFIGURED", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("LOGON", "MACHINE", null));
                reportDetails.put("NAVIGATION_PARAMS", (Object)navigationParams);
                reportDetails.put("SORT_COLUMN", (Object)requestObject.optString("SORT_COLUMN"));
                reportDetails.put("ASCENDING", requestObject.optBoolean("ASCENDING"));
                reportDetails.put("SEARCH_STRING", (Object)requestObject.optString("SEARCH_STRING"));
                // Without an OS filter, the literal text "[]" is sent. MFA_ENFORCE_STATUS falls
                // back to the string "ALL" in the same way.
                reportDetails.put("OS_FILTER", requestObject.has("OS") ? requestObject.optString("OS", null) : "[]");
                reportDetails.put("MFA_ENFORCE_STATUS", requestObject.has("MFA_ENFORCE_STATUS") ? ((Object)requestObject.optBoolean("MFA_ENFORCE_STATUS")) : "ALL");
                // When totalCount is 0, there is no COMPUTER_DETAILS, so the null array skips the
                // marking and only the selection count is computed.
                reportDetails.put("SELECTED_COMPUTERS_COUNT", processComputerSelection(request.getSession(), requestObject, reportDetails.optJSONArray("COMPUTER_DETAILS")));
                responseObject.put("REPORT_DETAILS", (Object)reportDetails);
            }
            responseObject.put("DOMAIN_NAME", (Object)domainName);
            responseObject.put("COMPUTERS_TYPE", (Object)computersType);
            responseObject.put("AGENT_VERSION_DETAILS", (Object)new JSONObject(CommonUtil.getAgentVersionDetails()));
            responseObject.put("OS_TYPES", (Object)LogonAgentInstallationHandler.getOSTypes(true, isWorkgroupDomain.booleanValue()));
            responseObject.put("EXPORT_SETTINGS", (Object)ReportExportUtil.getExportSettings("", 401));
            final JSONObject mailSettings = MailHandler.getMailSettings();
            String adminMail = "";
            if (mailSettings.has("ADMIN_MAIL_ID")) {
                adminMail = mailSettings.optString("ADMIN_MAIL_ID", null);
            }
            responseObject.put("ADMIN_MAIL_ID", (Object)adminMail);
            responseObject.put("STORAGE_PATH", (Object)FileUtil.maskInstallationDirectory(FileUtil.getFolderPath("audit-data")));
            responseObject.put("SHOW_EXPORT_FIELD", ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.REPORTS_MAIL_EXPORT));
            // The agent display, reboot, install-permission and CSV-encoding settings are sent
            // only for real domains, not for the local-user domain.
            if (!isWorkgroupDomain) {
                final JSONObject agentCustomProps = AgentSchedulerHandler.getCustomProps();
                // Both agent flags default to true when the custom property is absent. When
                // present, they are true only for "true" in any case.
                responseObject.put("AGENT_SELF_SERVICE_ENABLED", agentCustomProps.has("SHOW_ADSSP_LINK") ? "true".equalsIgnoreCase(agentCustomProps.optString("SHOW_ADSSP_LINK", null)) : true);
                responseObject.put("AGENT_FORCE_REBOOT", agentCustomProps.has("FORCE_REBOOT") ? "true".equalsIgnoreCase(agentCustomProps.optString("FORCE_REBOOT", null)) : true);
                responseObject.put("ERROR_OCCURED_MACHINES_EXPORT_SETTINGS", (Object)ReportExportUtil.getExportSettings("", 402));
                responseObject.put("IS_INSTALL_ACTION_PERMITTED", LogonAgentInstallationHandler.isRemoteActionLicensed());
                responseObject.put("SUPPORTED_CHARSETS", (Object)CommonUtil.SUPPORTED_CHARSETS);
                responseObject.put("FILE_ENCODING", (Object)StandardCharsets.UTF_8.toString());
            }
            if (computersType.equalsIgnoreCase("NEW")) {
                // For the NEW view, the number of computers in error within the selected OUs is
                // added, counted with the same request filters.
                responseObject.put("ERROR_COMPUTERS_COUNT_IN_SELECTED_OUS", LogonAgentInstallationHandler.getComputersCount(domainName, "ERROR", requestObject));
            }
        }
        catch (ADSSPException e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), (Throwable)e);
            responseObject.put("eSTATUS", (Object)e.getMessage());
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
            responseObject.put("eSTATUS", (Object)e.getMessage());
        }
        finally {
            // Sensitive properties are removed from the rows of either source, the page query or
            // the running job, just before the reply is serialized.
            final JSONObject reportDetails = responseObject.optJSONObject("REPORT_DETAILS");
            if (reportDetails != null && !reportDetails.isEmpty() && reportDetails.has("COMPUTER_DETAILS")) {
                LogonAgentInstallationHandler.removeSensitiveProps(reportDetails.getJSONArray("COMPUTER_DETAILS"));
            }
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
        }
    }

    /**
     * Reads an uploaded CSV with a single column of computer names or DNS host names, and matches
     * each entry against the domain's computer table. The GUIDs of the matches are saved in the
     * session, and unmatched entries are saved for getInvalidComputerList. The reply is plain text
     * holding sSTATUS, or eSTATUS, with optional counts and a partial-import warning.
     */
    public void importComputersFromCSV(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            // HTTPS is checked before the upload is parsed, so nothing is read over plain HTTP.
            if (!AccessURLHandler.isHttpsEnabled()) {
                responseObject.put("SHOW_ENABLE_HTTPS_MESSAGE", true);
                throw new ADSSPException("adssp.configuration.gina.gina_install.enable_https");
            }
            CommonUtil.parseRequest(request, requestObject);
            final File csvFile = ClientUtil.getFileFromRequest(request, "CSV_FILE");
            if (csvFile == null) {
                // The exception's message becomes the eSTATUS value, so the client receives the
                // code "INVALID_FILE" directly.
                throw new Exception("INVALID_FILE");
            }
            final String domainName = requestObject.optString("DOMAIN_NAME", DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId()));
            final String csvFileName = csvFile.getName();
            LogonAgentInstallationServlet.logger.log(Level.INFO, "CSV File Name : " + csvFileName);
            final String encodingFormat = requestObject.optString("FILE_ENCODING", null);
            final Hashtable csvHash = ReportUtil.getListFromCSV(csvFile, encodingFormat);
            final Vector headerVector = (Vector)csvHash.get("HeaderVector");
            LogonAgentInstallationServlet.logger.log(Level.INFO, "Header Vector : " + (Object)headerVector);
            final String headerString = (headerVector.size() > 0) ? headerVector.get(0).toString() : "";
            // The header must be exactly one column named name or dNSHostName, ignoring case. For
            // example, a file with the columns name and ip is rejected with the mismatch key.
            if (headerVector.size() != 1 || (!headerString.equalsIgnoreCase("name") && !headerString.equalsIgnoreCase("dNSHostName"))) {
                LogonAgentInstallationServlet.logger.log(Level.INFO, "CSV File header is not match to Import Computers");
                throw new Exception("adssp.admin.policies.import_computer.mismatch_option");
            }
            final ArrayList csvList = (ArrayList)csvHash.get("CsvList");
            final List<String> allCSVComputers = new ArrayList<String>();
            for (final Object csvRow : csvList) {
                // Only the first value of each row is used, upper-cased before the lookup.
                allCSVComputers.add(((Vector) csvRow).get(0).toString().toUpperCase());
            }
            final List<String> validComputerNames = new ArrayList<String>();
            final List<String> validComputerGUIDs = new ArrayList<String>();
            final List<String> invalidComputerNames = new ArrayList<String>();
            // The returned array is not needed here. The name and GUID lists are filled in place.
            processComputersList(domainName, headerString, allCSVComputers, validComputerNames, validComputerGUIDs, requestObject);
            for (final String allComputer : allCSVComputers) {
                // For example, CSV entries pc1 and pc2 become PC1 and PC2. If only a row named PC1
                // is found, validComputerNames holds pc1, so PC2 is reported as invalid.
                if (!validComputerNames.contains(allComputer.toLowerCase())) {
                    invalidComputerNames.add(allComputer);
                }
            }
            // If even one computer matches, the import counts as a success. The GUID list replaces
            // any earlier import in the session.
            if (validComputerNames.size() > 0) {
                request.getSession().setAttribute("GINA_IMPORTED_COMPUTERS", (Object)validComputerGUIDs);
                responseObject.put("sSTATUS", (Object)"SUCCESS");
            }
            else {
                responseObject.put("eSTATUS", (Object)"adssp.configuration.gina.csvimport.text_cannot_import_computers");
            }
            if (invalidComputerNames.size() > 0) {
                request.getSession().setAttribute("GINA_INVALID_COMPUTERS", (Object)invalidComputerNames);
                responseObject.put("INVALID_COMPUTER_COUNT", invalidComputerNames.size());
                if (validComputerNames.size() > 0) {
                    final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    // The warning is filled with the invalid count and the total CSV count, for
                    // example 1 of 2.
                    final String alert = MessageFormat.format(rb.getString("adssp.configuration.gina.csvimport.few_computer_not_import"), new Object[] { invalidComputerNames.size(), allCSVComputers.size() });
                    responseObject.put("wSTATUS", (Object)alert);
                }
            }
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
            responseObject.put("eSTATUS", (Object)e.getMessage());
        }
        // The reply is written outside a finally block, so an exception thrown while building it
        // would escape without a response.
        CommonUtil.setResponsePlainText(request, response, responseObject);
    }

    /**
     * Returns the unmatched names saved by the last CSV import, or an empty array when there are
     * none.
     */
    public void getInvalidComputerList(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject responseObject = new JSONObject();
        try {
            ArrayList invalidComputer = new ArrayList();
            if (request.getSession().getAttribute("GINA_INVALID_COMPUTERS") != null) {
                invalidComputer = (ArrayList)request.getSession().getAttribute("GINA_INVALID_COMPUTERS");
            }
            responseObject.put("GINA_INVALID_COMPUTERS", (Object)invalidComputer);
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
            responseObject.put("eSTATUS", (Object)e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Asks the running job of this session to stop. The listener is stored by installAgent.
     */
    public void stopInstallation(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            final ServerThreadPool threadPool = ServerThreadPool.getInstance();
            final LogonAgentListener listener = (LogonAgentListener)request.getSession().getAttribute("GINA_LISTENER");
            // A stop is sent only when a job is running for this session id and a listener is
            // stored. Otherwise the reply carries no status.
            if (threadPool.isRunning(request.getSession().getId()) && listener != null) {
                LogonAgentInstallationServlet.logger.log(Level.INFO, "Stopping the " + requestObject.optString("INSTALL_ACTION") + " process");
                listener.stop();
                responseObject.put("sSTATUS", (Object)"adssp.common.text.success");
            }
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
            responseObject.put("eSTATUS", (Object)e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Polling endpoint that reports this session's job progress through isProcessRunningInSession,
     * with sensitive computer properties removed.
     */
    public void getInstallationStatus(final HttpServletRequest request, final HttpServletResponse response) throws JSONException {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        try {
            isProcessRunningInSession(request.getSession(), responseObject);
            final JSONObject computerDetails = responseObject.optJSONObject("REPORT_DETAILS");
            if (computerDetails != null && !computerDetails.isEmpty()) {
                // REPORT_DETAILS is only ever set together with COMPUTER_DETAILS in
                // isProcessRunningInSession, so getJSONArray finds the array.
                LogonAgentInstallationHandler.removeSensitiveProps(computerDetails.getJSONArray("COMPUTER_DETAILS"));
            }
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
            responseObject.put("eSTATUS", (Object)e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Writes PROCESS_DETAILS into responseObject and returns whether the thread pool is running a
     * job for this session id. An exception is logged and the method returns false, leaving
     * whatever details were already written.
     */
    public static boolean isProcessRunningInSession(final HttpSession session, final JSONObject responseObject) {
        final ServerThreadPool threadPool = ServerThreadPool.getInstance();
        Boolean isProcessRunning = false;
        try {
            final LogonAgentListener listener = (LogonAgentListener)session.getAttribute("GINA_LISTENER");
            final JSONObject processDetails = new JSONObject();
            // PROCESS_DETAILS is attached before anything is checked, so the caller always finds
            // it, even if it is empty.
            responseObject.put("PROCESS_DETAILS", (Object)processDetails);
            if (threadPool.isRunning(session.getId())) {
                processDetails.put("IS_PROCESS_RUNNING", true);
                isProcessRunning = true;
            }
            // The listener stays in the session after its job ends, so the counts and stopped
            // state of the last run are still reported while IS_PROCESS_RUNNING is absent.
            if (listener != null) {
                responseObject.put("REPORT_DETAILS", (Object)new JSONObject().put("COMPUTER_DETAILS", listener.getComputersList()));
                processDetails.put("TOTAL_COUNT", listener.getComputersList().size());
                processDetails.put("INSTALLED_COUNT", listener.getInstalledCount());
                processDetails.put("INSTALL_ACTION", (Object)LogonAgentInstallationHandler.getAction(listener.getInstallAction()));
                processDetails.put("IS_STOPPED", listener.isStopped());
            }
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        return isProcessRunning;
    }

    /**
     * Exports the report named by REPORT_ID after checking the report and the domain privileges.
     * The export itself writes to the response. A bad REPORT_ID or a denied check is only logged,
     * and nothing is written here.
     */
    public void exportReport(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            final Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            final String domainName = request.getParameter("DOMAIN_NAME");
            // mailReport and saveExportSettings check against the same report list.
            final List reportList = ReportUtil.getReportList(new Long[] { 4L });
            if (!PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList) || !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            ReportHandler.exportReport(request, response);
        }
        catch (Exception e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
    }

    public void mailReport(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject statusObj = new JSONObject();
        try {
            final Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            final String domainName = request.getParameter("DOMAIN_NAME");
            final List reportList = ReportUtil.getReportList(new Long[] { 4L });
            // Both the report operation and the DOMAIN_NAME parameter must be authorized before
            // the mail is sent.
            if (!PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList) || !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            // Only administrators may give a UNC network path as STORAGE_PATH. Others get the
            // UNC-path error key.
            if (!ADSSPRoleHandler.isAdminUser(AuthUtil.getUserCredential().getLoginId()) && FileUtil.isUNCFilePath(request.getParameter("STORAGE_PATH"))) {
                throw new ADSSPException("adssp.reports.schedule_reports.storage_path.unc_storage_path");
            }
            // sSTATUS holds whatever status the report handler returns for the sent mail.
            statusObj.put("sSTATUS", (Object)ReportHandler.sendReportMail(request, response));
        }
        catch (ADSSPException e) {
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message in mailReport::" + e.getMessage(), (Throwable)e);
            statusObj.put("eSTATUS", (Object)e.getMessage());
        }
        catch (Exception e) {
            statusObj.put("eSTATUS", (Object)"adssp.common.text.unexpected_error");
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message in mailReport::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusObj.toString());
    }
    
    /**
     * Saves export settings for the report in REPORT_ID after the report privilege check. The
     * reply is plain text, and any failure, including a denied check, is reported with the generic
     * error key.
     */
    public void saveExportSettings(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject statusObj = new JSONObject();
        final JSONObject exportSettings = new JSONObject();
        try {
            final Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            final List reportList = ReportUtil.getReportList(new Long[] { 4L });
            if (!PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList)) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            // The settings are parsed from the request into exportSettings and then stored. A
            // parse failure stops the save, so nothing is stored.
            ReportUtil.parseExportSettings(request, reportId, exportSettings);
            ReportExportUtil.setExportSettings(exportSettings);
            statusObj.put("sSTATUS", (Object)"adssp.reports.export_save_success");
        }
        catch (Exception e) {
            statusObj.put("eSTATUS", (Object)"adssp.common.text.unexpected_error");
            LogonAgentInstallationServlet.logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        CommonUtil.setResponsePlainText(request, response, statusObj);
    }
    
}
