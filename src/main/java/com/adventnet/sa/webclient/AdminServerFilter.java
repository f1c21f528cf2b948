/*
 * Relays web requests from an admin server to the managed server (a row of the Collectors table)
 * that holds the data, and sends that server's answer back as its own. Every HTTP request first
 * gets its locale set and its access validated. Then one of three things happens: report-list and
 * compliance operations fan out to many collectors and merge their replies; requests from
 * isLog360Request or isUEBARequest go to one selected component; and when applyFilter is true, the
 * URI picks a branch. In that branch myForwardRequest builds the target URL and query string,
 * requestDataFromNewURL sends it through HTTPUtil, and login runs when the reply is a login page.
 * Static maps keyed by export id hold compliance export progress between separate polling
 * requests.
 */
package com.adventnet.sa.webclient;

import HTTPClient.Codecs;
import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.AccessValidator;
import com.adventnet.la.LaUtil;
import com.adventnet.la.i18n.LocaleThreadLocal;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.webclient.ViewUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.webclient.api.Log360ComplianceDataHandler;
import com.adventnet.sa.webclient.util.ReportUtils;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.util.UITableUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.license.ProductsAndComponents;
import com.calvodex.ela.server.compliance.ELAComplianceDataHandler;
import com.calvodex.ela.server.compliance.util.ComplianceDataUtil;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemParameters;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.ManagedServerProperties;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.HTTPUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminServerFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(AdminServerFilter.class.getName());
    private FilterConfig config = null;
    private ServletContext moServletContext = null;
    /**
     * Set once in init from isAdminServer. When false, doFilter runs the date-format handling and
     * passes the request down the chain. It also decides the "ISADminServer" session value written
     * by updateManagedServerDetails.
     */
    private boolean applyFilter = true;
    /**
     * Local folder for chart images copied from managed servers, so pages relayed from a managed
     * server can load their charts from this server. The path is built once per filter instance;
     * if the server.home property is unset, it starts with the text "null".
     */
    private final String locToStore = (System.getProperty("server.home") + File.separator + "webapps" + File.separator + "event" + File.separator + "cewolf_charts");
    /**
     * Maps an EXPORT_ID to the collector ids taking part in that compliance export. It is static
     * so that a later GET_STATUS poll, which is a new request and may run on another thread, finds
     * the list the first request stored. This class only puts entries into it.
     */
    private static ConcurrentHashMap<Long, List<Long>> exportMSMap = new ConcurrentHashMap<Long, List<Long>>();
    /**
     * Maps an EXPORT_ID to the collectors whose part of the export has finished, or that answered
     * with no EXPORT_STATUS header. When its list size equals the exportMSMap list size, a
     * scheduled export counts as complete.
     */
    private static ConcurrentHashMap<Long, List<Long>> exportCompletedMSMap = new ConcurrentHashMap<Long, List<Long>>();

    /**
     * URI suffixes that checkIsValidEmberRequest accepts before it looks at emberUrls. A URI that
     * ends with any of them is forwarded to the selected collector.
     */
    private static final String[] REPORT_URLS = new String[]{"/RestAPI/WC/ReportsAPI","/ADSScheduledReportsAPI","/FavDefReportsAPI","/ReportDeviceData"};
    /**
     * Search endpoints matched by suffix in the same way as REPORT_URLS.
     */
    private static final String[] SEARCH_URLS = new String[]{"/emberAPI/searchAPI", "/emberAPI/elaSearchAPI"};
    /**
     * Suffixes tested against the "url" parameter in isLog360Request and forwardLog360RequestToMS.
     * A match sends the request to the managed server's /distributed endpoint rather than to a
     * plain URL.
     */
    private static final String[] LOG360_REPORT_URLS = new String[]{"/RestAPI/WC/ReportsAPI", "/ReportDeviceData", "/adsExport", "/servlet/GetTableData"};


    /**
     * Full request URIs, including the /event context, whose target tables are access-checked
     * before forwarding. doFilter matches them exactly with contains(), so a different context
     * path or a trailing slash skips the table check.
     */
    private static final List<String> GET_TABLE_DATA_URLS = Arrays.asList(
            "/event/servlet/GetTableData",
            "/event/emberAPI/getTableData",
            "/event/servlet/GetTableFilterData",
            "/event/servlet/GetTableViewData",
            "/event/servletAPI/GetTableViewCriteriaData",
            "/event/RestAPI/WC/GetTableData",
            "/event/servlet/getTableStructure",
            "/event/emberAPI/getTableStructure"
    );

    /**
     * Keeps the config and servlet context and works out applyFilter a single time. A later change
     * to enterprise.txt or the enterprise properties takes effect only after the filter is
     * initialised again.
     */
    @Override
    public void init(final FilterConfig config) throws ServletException {
        this.config = config;
        moServletContext = config.getServletContext();
        applyFilter = isAdminServer();
    }

    @Override
    public void destroy() {
        config = null;
    }

    /**
     * Returns true only when enterprise.txt exists in the server.home folder and the enterprise
     * properties have server.type equal to "AS". Any exception is printed and the method returns
     * false.
     */
    private boolean isAdminServer() {
        boolean toReturn = false;
        try {
            // If server.home is unset, File(null, child) resolves the name against the working
            // directory.
            final File f = new File(System.getProperty("server.home"), "enterprise.txt");
            if (!f.exists()) {
                return false;
            }
            final Properties installProps = DistributedSystemProperties.getInstance().getEnterpriseProperties();
            toReturn = installProps != null && "AS".equals(installProps.get("server.type"));
        } catch (final Exception exp) {
            exp.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Suffixes compared with endsWith in checkIsValidEmberRequest. An entry without a leading
     * slash, such as "emberAPI/getTableData", matches "/event/emberAPI/getTableData". An entry
     * with a slash needs that slash in the URI, and "/event/emberAPI/GetAlertGraph" also fixes the
     * context path. The static block fills the list once; no code here changes it afterwards.
     */
    private static ArrayList<String> emberUrls = new ArrayList<>();

    static {
        emberUrls.add("emberAPI/getOUFilterTree");
        emberUrls.add("emberAPI/getLogIndexCount");
        emberUrls.add("emberAPI/getAllDomains");
        emberUrls.add("emberAPI/getTableData");
        emberUrls.add("emberAPI/getDomainWorkgroupInfo");
        emberUrls.add("emberAPI/getTableStructure");
        emberUrls.add("emberAPI/CollectServerSpecificData");
        emberUrls.add("emberAPI/importLog");
        emberUrls.add("emberAPI/GetApplicationInfo");
        emberUrls.add("/emberAPI/getTableExportStatus");
        emberUrls.add("/emberAPI/GetCorrelationInfo");
        emberUrls.add("/emberAPI/exportAction");
        emberUrls.add("/emberAPI/ManageAlert");
        emberUrls.add("emberAPI/AlertCountDetails");
        emberUrls.add("/event/emberAPI/GetAlertGraph");
        emberUrls.add("/emberAPI/alertExportAction");
        emberUrls.add("emberAPI/getEditColumnFromMS");
        emberUrls.add("emberAPI/SQLServerAuditing");
        emberUrls.add("emberAPI/OtherApplicationHandler");
        emberUrls.add("emberAPI/getActivityInfo");
        emberUrls.add("emberAPI/activityTableConfigServlet");
        emberUrls.add("emberAPI/activityAction");
        emberUrls.add("emberAPI/ThreatManagementConfigAPI");
        emberUrls.add("emberAPI/ThreatManagementDataAPI");
        emberUrls.add("/emberAPI/logCollectorAction");
        emberUrls.add("emberAPI/WhiteListDataAPI");
        emberUrls.add("/emberAPI/getManagedServerdetails");
        emberUrls.add("/emberAPI/manageArchive");
        emberUrls.add("/emberAPI/FIMEventsOverview");
        emberUrls.add("RestAPI/WC/Incident/IMWorkflow");
        emberUrls.add("/servlet/GetAlertHomePageData");
        emberUrls.add("/servlet/GetAlertWidgetData");
        emberUrls.add("/servlet/GetTableViewData");
        emberUrls.add("/servlet/GetTableData");
        emberUrls.add("/servlet/GetTableStructure");
        emberUrls.add("/servletAPI/GetTableViewCriteriaData");
        emberUrls.add("/servlet/GetTableFilterData");
        emberUrls.add("/servletAPI/incident/EditIncident");
        emberUrls.add("/servletAPI/incident/GetIncidentTabUIDetails");
        emberUrls.add("/servletAPI/incident/EditIncidentTabData");
        emberUrls.add("/servletAPI/incident/EditIncidentRuleDetails");
        emberUrls.add("/servletAPI/incident/GetIncidentToolDetails");
        emberUrls.add("/servletAPI/incident/GetIncidentRuleCreationDetails");
        emberUrls.add("emberAPI/GetImportDetails");
        emberUrls.add("emberAPI/commonAPI");
        emberUrls.add("/RestAPI/WC/ComplianceAPI");
        emberUrls.add("/RestAPI/WC/ComplianceAnalyzerAPI");
        emberUrls.add("/RestAPI/WC/ComplianceAnalyzerScheduleAPI");
        emberUrls.add("/RestAPI/WC/ExportAPI");
        emberUrls.add("/RestAPI/WC/GetTableData");
        emberUrls.add("/emberAPI/LogFilterDetails");
        emberUrls.add("/servlet/getTableStructure");
        emberUrls.add("/emberAPI/AppEventsOverview");
        emberUrls.add("/emberAPI/correlationTableAction");
        emberUrls.add("/adsExport");
        emberUrls.add("/adsExport/download");
        emberUrls.add("/servletAPI/CheckForUnarchive");
        emberUrls.add("/servletAPI/CheckUnarchiveCompletion");
        emberUrls.add("/servletAPI/InitiateUnarchive");
        emberUrls.add("/servletAPI/GetSystemDiagnostics");
        emberUrls.add("/emberAPI/GetServerInfo");
        emberUrls.add("RestAPI/WC/Incident");
        emberUrls.add("emberAPI/Dashboard");
        emberUrls.add("/servletAPI/deviceSummary");
        emberUrls.add("/RestAPI/WC/ThreatAnalyticsAPI");
        emberUrls.add("/RestAPI/WC/AnalysisDetailsAPI");
        emberUrls.add("/emberAPI/GenerateLogZip");
        emberUrls.add("/servletAPI/GetSystemRecommendation");
        emberUrls.add("/RestAPI/WC/LSEventsOverviewAPI");
    }

    /**
     * Main dispatcher. Each forwarding branch writes the whole response and returns without
     * calling chain.doFilter; only local branches pass the request on. The checked exceptions of a
     * forward are turned into JSON status replies or rethrown as ServletException in the catch
     * blocks at the end.
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests go straight down the chain, with no locale setup or validation.
        if (!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        // The locale goes first so that validation, error replies and pages served locally all see
        // the thread-local locale and the JSTL localization context.
        setLocaleSettings(request);
        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse res = (HttpServletResponse) response;
        // Runs for every HTTP request, including ones forwarded below. AccessValidator may throw,
        // which stops the request before any forwarding.
        validate(req, res);

        /*
         * Reload the session view details once when a session update has been flagged.
         */
        if (DistributedSystemParameters.isUpdateSession() && req.getSession().getAttribute("USER_ID") != null) {
            // The update flag is process-wide and is cleared right here. So only the first
            // logged-in session to arrive after the flag is set gets its view ids reloaded.
            ViewUtil.setViewID(req);
            AdminServerFilter.LOGGER.log(Level.INFO, "AdminServerFilter.doFilter :: Session variables updated");
            DistributedSystemParameters.setUpdateSession(false);
        }
        // These three checks come before the applyFilter test and use ServerDetailsBean rather
        // than the applyFilter field. Their order matters: operation=getReportsList is caught here
        // even though isLog360Request would also see it.
        if (isReportRequest(req) && ServerDetailsBean.getInstance().isAdminServer()) {
            forwardLog360ReportRequest(req, res);
            return;
        }
        // The compliance operations exportComplianceData and getComplianceData go to the
        // multi-collector compliance handler.
        if (isComplianceRequest(req) && ServerDetailsBean.getInstance().isAdminServer()) {
            forwardLog360ComplianceRequest(req, res);
            return;
        }
        // Requests that need one chosen component are sent through forwardLog360RequestToMS, which
        // writes a JSON or file reply itself.
        if ((isLog360Request(req) || isUEBARequest(req)) && ServerDetailsBean.getInstance().isAdminServer()) {
            forwardLog360RequestToMS(req, res);
            return;
        }
        // The time zone comes from the request parameter, then the session, then the JVM default.
        // The result is stored in the session, where myForwardRequest and forwardLog360RequestToMS
        // read it back.
        String clientTimeZoneID = req.getParameter("clientTimeZoneID");
        if (clientTimeZoneID == null && req.getSession() != null) {
            clientTimeZoneID = (String) req.getSession().getAttribute("clientTimeZoneID");
        }
        LOGGER.log(Level.FINE, "clientTimeZoneID:" + clientTimeZoneID);
        if (clientTimeZoneID == null) {
            clientTimeZoneID = TimeZone.getDefault().getID();
            LOGGER.log(Level.FINE, "Timezone is null, so setting system default");
            LOGGER.log(Level.FINE, "clientTimeZoneID:" + clientTimeZoneID);
        }
        if (clientTimeZoneID != null) {
            req.getSession().setAttribute("clientTimeZoneID", clientTimeZoneID);
        }

        // The raw string is stored in the session before any parsing, so a malformed value is
        // still stored. The JSONObject is built only for the log line, and a parse error there is
        // just printed. getNVPairArrOfForm later reads this attribute.
        String jobj = req.getParameter("adminServerAccessMap");
        if (jobj != null) {
            try {
                req.getSession().setAttribute("adminServerAccessMap", jobj);
                LOGGER.log(Level.INFO,"###Find the value of the adminserverfilterID sesssion ----> " + new  JSONObject(jobj));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        // Non-admin server. A valid dateFormat parameter becomes the thread's admin date while the
        // chain runs. It is removed afterwards whenever the parameter was present, even if it was
        // not valid.
        if (!applyFilter) {

            String adminDate = req.getParameter("dateFormat");

            if(DateFormatUtil.isValidDateFormat(adminDate)){
                DateFormatUtil.setAdminDate(adminDate);
            }

            chain.doFilter(request, response);
            if (adminDate != null){
                DateFormatUtil.removeAdminDate();
            }
            return;
        }

        // The javax.servlet.include.* attributes are set by the container when this filter runs
        // for a RequestDispatcher include. They give the included JSP's path and query, which the
        // JSP branches below match on.
        final String uri = req.getRequestURI();
        String queryString = req.getQueryString();
        String includedRequestUri = (String) req.getAttribute("javax.servlet.include.request_uri");
        String includedRequestUriQueryStr = (String) req.getAttribute("javax.servlet.include.query_string");

        printDetails("Request URI ==>> " + uri);
        printDetails("QueryString is  ==>> " + queryString);
        printDetails("Included JSP is  ==>> " + includedRequestUri);
        printDetails("Included JSP query String is   ==>> " + includedRequestUriQueryStr);
        // Turned into empty strings so that the endsWith tests below need no null checks.
        includedRequestUri = (includedRequestUri == null) ? "" : includedRequestUri;
        includedRequestUriQueryStr = (includedRequestUriQueryStr == null) ? "" : includedRequestUriQueryStr;
        Row collectorRow = null;

        try {
            // A user who chose the admin server itself is served locally, with no collector
            // lookup.
            boolean val = (req.getSession().getAttribute("IS_ADMINSERVER_SELECTED") != null) ? (Boolean) req.getSession().getAttribute("IS_ADMINSERVER_SELECTED") : false;
            if (val) {
                chain.doFilter(req, res);
                return;
            }
            final String reqURI = req.getRequestURI();
            queryString = (queryString == null) ? "" : queryString;
            // May return null when no CID can be resolved. Each forwarding branch then returns
            // without writing a body.
            collectorRow = getCollectorName(req);
            // Added before any branch is chosen, so every forwarded query string carries the admin
            // server's display date format. For example, "a=1" becomes "a=1&dateFormat=<format>".
            queryString = queryString + "&dateFormat=" + DateFormatUtil.getDisplayDateformat();

            // With centralized archiving, manageArchive calls and getTableData calls whose JSON
            // "request" parameter has TABLE_ID "800" are served locally. For getTableData a
            // missing "request" parameter makes the JSONObject constructor throw, and the generic
            // catch turns that into a ServletException.
            if (Container.getCentralizedConfig().isCentralizedArchivingEnabled() && (uri.endsWith("emberAPI/manageArchive") ||  (uri.endsWith("emberAPI/getTableData")  && "800".equals(new JSONObject(req.getParameter("request")).optString("TABLE_ID", null)) ))){

                if (collectorRow != null) {
                    updateManagedServerDetails(req, collectorRow);
                    // The collector id and its START_ID are handed to the local handler as request
                    // attributes.
                    req.setAttribute("COLLECTOR_ID", collectorRow.get("CID"));
                    req.setAttribute("COLLECTOR_START_ID", collectorRow.get("START_ID"));
                }
                AdminServerFilter.LOGGER.log(Level.FINER, "Callback for the included jsp ::::::::: " + includedRequestUri);
                chain.doFilter(req, res);
                return;

            } else if ((checkIsValidEmberRequest(uri) && !queryString.contains("mTCall=downLoadFile")) || uri.endsWith("queryDBUtil.do")|| uri.endsWith("dashGraphs.do")|| uri.endsWith("halarm.do")|| uri.endsWith("appHalarm.do")|| uri.endsWith("showLastEvents.do")|| uri.endsWith("cd.do")|| uri.endsWith("lastEvents.do")|| uri.endsWith("serverDetails.do")|| uri.endsWith("syslogViewer.do")|| uri.endsWith("loadArchive.do")|| uri.endsWith("mismatch.do")|| uri.endsWith("mcd.do")|| uri.endsWith("rptList.do") || uri.endsWith("orclCompleteData.do") || uri.endsWith("cdThrowAway.do")|| uri.endsWith("sys_report.do") || uri.endsWith("Compliance")|| uri.contains("applicationDetails.do") || uri.contains("dash_") || uri.endsWith("/event/preDefinedHome.do") || uri.endsWith("/event/preDefinedHome.do") || uri.endsWith("/event/newReportGen.do")|| uri.endsWith("/event/predefGraph.do") || uri.endsWith("/event/GeneratePreReportTable.do")|| uri.endsWith("/event/GeneratePreReportGraph.do")|| uri.endsWith("/event/GeneratePreDefinedReport.do") || uri.endsWith("/event/ADSLayout.do")|| uri.endsWith("/event/searchHosts") || uri.endsWith("/event/securityData.do") || uri.endsWith("/event/syslogAddonAdd.do")|| queryString.contains("redirectToManagedServer=true") || uri.endsWith("/event/RestAPI/WC/GetCloudAccountDetails")|| uri.endsWith("/event/emberAPI/ComponentData")) {
                // This branch covers ember/REST suffixes (except file downloads marked
                // mTCall=downLoadFile), a fixed set of .do actions, and any request with
                // redirectToManagedServer=true. With no collector, the method returns and writes
                // nothing.
                if (collectorRow == null) {
                    return;
                }

                // A build mismatch stops forwarding here. The BuildMismatchException is caught
                // below and becomes status 56583 in a JSON reply.
                final long collectorID = (long) collectorRow.get("CID");
                final int collectionStatus = DistributedSystemUtil.AdminServerUtil.getDataCollectionStatus(collectorID);
                if (collectionStatus == DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH) {
                    throw new DistributedSystemException.BuildMismatchException("Build mismatch for collector with CID : " + collectorID);
                }

                if (GET_TABLE_DATA_URLS.contains(reqURI)) {

                    // Table requests carry their JSON in "request", or in "params" when "request"
                    // is missing.
                    JSONObject reqJson = new JSONObject(req.getParameter("request") != null ? req.getParameter("request") : req.getParameter("params"));
                    ArrayList<Long> tableIDList = new ArrayList<>();
                    // getTableStructure sends a TABLES array, and every entry is checked. The
                    // other URIs name a single table.
                    if(reqURI.contains("getTableStructure")) {
                       JSONArray tableArray = reqJson.getJSONArray("TABLES");
                       for(int index = 0; index < tableArray.length(); index++) {
                           tableIDList.add(getTableId(tableArray.getJSONObject(index)));
                       }
                    } else {
                        tableIDList.add(getTableId(reqJson));
                    }

                    ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, res);

                    // Two access models are used. The ember table URIs check against the user's
                    // UserAccessResource, and Math.toIntExact throws ArithmeticException if an id
                    // does not fit in an int. The servlet and REST URIs check the user's
                    // delegation object; when it is null, no table is checked.
                    if (reqURI.equalsIgnoreCase("/event/emberAPI/getTableData") || reqURI.equalsIgnoreCase("/event/emberAPI/getTableStructure") )
                    {
                        UserAccessResource userAccessResource = elaRequestHandler.getUserAccessResource();

                        for(long tableID : tableIDList) {
                            if(!RoleInfoUtil.isTableAccessible(userAccessResource,Math.toIntExact(tableID))){
                                // The BaseStatusCode is caught below, and its display text becomes
                                // the response body.
                                throw BaseStatusCode.getBaseStatusCode(7426);
                            }
                        }
                    }
                    else
                    {
                        UserDelegationObject delegationObject = UserDelegationObject.getUserDelegationObject(elaRequestHandler.getUserID());
                        for(long tableID : tableIDList) {
                            if(delegationObject != null) {
                                if(!delegationObject.isUITableAccessible(tableID)) {
                                    throw BaseStatusCode.getBaseStatusCode(7426);
                                }
                            }
                        }
                    }
                }
                // Non-admin users asking for the compliance left pane get
                // excludeSecurityPosture=true added, so the managed server can leave that section
                // out.
                if(uri.endsWith("/RestAPI/WC/ComplianceAPI") &&  queryString.contains("mTCall=getLeftPaneDetails") && !UserHandler.isAdmin(new ClientRequestHandler(req, res).getUserID()))
                {
                    queryString = queryString + "&excludeSecurityPosture=true";
                }

                myForwardRequest(reqURI, queryString, req, res, collectorRow);
            } else if (uri.endsWith("/event/recentData.do") || uri.endsWith("/event/userListData.do")) {
                // Every request parameter is rebuilt into query text. Only searchCtrFim and
                // searchCrt are URL-encoded; other values are added as they are. For example, a=1
                // and searchCrt="x y" add "&a=1&searchCrt=x+y", in the map's iteration order.
                String postString = "";
                final Map m = req.getParameterMap();
                final Set s = m.entrySet();
                final Iterator it = s.iterator();

                while (it.hasNext()) {
                    final Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) it.next();
                    final String key = entry.getKey();
                    final String[] value = entry.getValue();
                    for (int i = 0; i < value.length; i++) {
                        String postval = value[i].toString();
                        if ("searchCtrFim".equals(key)) {
                            postval = URLEncoder.encode(postval, "UTF-8");
                        }
                        if ("searchCrt".equals(key)) {
                            postval = URLEncoder.encode(postval, "UTF-8");
                        }
                        postString = postString + "&" + key + "=" + postval;
                    }
                }
                queryString = queryString + postString;
                // The parameters are built before the collector check. With no collector, nothing
                // is forwarded or written.
                if (collectorRow == null) {
                    return;
                }
                myForwardRequest(reqURI, queryString, req, res, collectorRow);
            } else if (includedRequestUri.endsWith("overview.jsp") || includedRequestUri.endsWith("appReport.jsp") || includedRequestUri.endsWith("rView.jsp") || includedRequestUri.endsWith("advSrch.jsp") || includedRequestUri.endsWith("rpt_summary_throwaway.jsp") || includedRequestUri.endsWith("appcd.jsp") || includedRequestUri.endsWith("cherryAnswer.jsp") || includedRequestUri.endsWith("sys_report.jsp") || includedRequestUri.endsWith("advSearchPage.jsp") || includedRequestUri.endsWith("searchReport.jsp") || includedRequestUri.endsWith("search.jsp") || includedRequestUri.endsWith("ApplicationDetails.jsp") || uri.endsWith("fmList.jsp") || uri.endsWith("templateList.jsp") || uri.endsWith("getFIMvalues.jsp") || uri.endsWith("getChild.jsp") || uri.endsWith("getFileDacl.jsp") || includedRequestUri.endsWith("fmList.jsp") || includedRequestUri.endsWith("fmReport.jsp") || includedRequestUri.endsWith("sessionReport.jsp") || includedRequestUri.endsWith("predefinedReports.jsp") || includedRequestUri.endsWith("importedLogFiles.jsp") || includedRequestUri.endsWith("templateList.jsp") || includedRequestUri.endsWith("comp_main.jsp")) {
                // JSP branch: requested or included JSP names are mapped to the matching .do
                // action on the managed server.
                if (collectorRow == null) {
                    AdminServerFilter.LOGGER.log(Level.FINER, "ERROR: COLLECTOR ROW IS NULL !! ");
                    return;
                }
                // Worked example: an included "/event/jsp/overview.jsp" gives "/overview" (from
                // the last "/" up to ".jsp"), so the action is "/event/overview.do". comp_main.jsp
                // and sys_report.jsp both map to "/event/sys_report". The request URI is used only
                // when there is no include, which is the case for direct JSP requests such as
                // fmList.jsp.
                String actionName = "/event";
                if (!includedRequestUri.endsWith("comp_main.jsp") && !includedRequestUri.endsWith("sys_report.jsp")) {
                    if (!"".equals(includedRequestUri)) {
                        actionName = actionName + includedRequestUri.substring(includedRequestUri.lastIndexOf("/"), includedRequestUri.lastIndexOf(".jsp")) + ".do";
                    } else {
                        actionName = actionName + uri.substring(uri.lastIndexOf("/"), uri.lastIndexOf(".jsp")) + ".do";
                    }
                } else {
                    actionName += "/sys_report";
                }
                // With no included query string, the outer query string is used with a leading
                // url=... pair removed. "url=x&a=1&dateFormat=f" becomes "a=1&dateFormat=f". When
                // there is no "&", indexOf gives -1 and substring(0) keeps the whole string.
                if ("".equals(includedRequestUriQueryStr)) {
                    includedRequestUriQueryStr = queryString.startsWith("url=") ? queryString.substring(queryString.indexOf("&") + 1) : queryString;
                }
                myForwardRequest(actionName, includedRequestUriQueryStr, req, res, collectorRow);
            } else if (uri.endsWith("exportReport.do") || uri.endsWith("exportCDReport.do") || uri.endsWith("exportAppReport.do") || uri.endsWith("DisplayPDF")) {
                if (collectorRow == null) {
                    return;
                }

                // Exports go through handleExportReport, which always POSTs and writes the file
                // bytes itself.
                handleExportReport(reqURI, queryString, req, res, collectorRow);
            } else if (includedRequestUri.endsWith("Dashboard.jsp") || uri.endsWith("Dashboard.jsp") || uri.endsWith("elamain1.do")) {
                if (collectorRow == null) {
                    return;
                }
                final Map paramMap = request.getParameterMap();
                // The dashboard always goes to /event/elamain1.do. ACTION=HOME_PAGE is added
                // unless the request already has an ACTION parameter.
                queryString = paramMap.containsKey("ACTION") ? queryString : (queryString + "&ACTION=HOME_PAGE");
                myForwardRequest("/event/elamain1.do", queryString, req, res, collectorRow);
            } else if (includedRequestUri.endsWith("newSearch.jsp")) {
                // With no collector, neither the forward nor the chain runs, so the response stays
                // empty.
                if (collectorRow != null) {
                    myForwardRequest("/event/allNewSearch", queryString, req, res, collectorRow);
                }
            } else {
                // Any other request is served locally. The managed server URL is still stored in
                // the session when a collector is known.
                if (collectorRow != null) updateManagedServerDetails(req, collectorRow);
                AdminServerFilter.LOGGER.log(Level.FINER, "Callback for the included jsp ::::::::: " + includedRequestUri);
                chain.doFilter(request, response);
            }
        }
        catch (final BaseStatusCode bsc)
        {
           // Table access refusals (7426) and missing table identifiers (7427) end here as plain
           // response text.
           LOGGER.log(Level.INFO,"Exception in Filter ::::::::: " + bsc.getMessage());
           CommonUtil.setResponseText(res,bsc.getDisplayText());
        }
        catch (final DistributedSystemException.InvalidCredentialException ice) {
            // Credential, unknown-server and unreachable-server failures each become a JSON reply
            // with their own status code and the collector's display name.
            errorResponseBuilder(ice,req,res,56579,collectorRow);
        } catch (final DistributedSystemException.UnknownManagedServerException umse) {
            errorResponseBuilder(umse,req,res,56578,collectorRow);
        } catch (final DistributedSystemException.ManagedServerNotReachableException msnre) {
            errorResponseBuilder(msnre,req,res,56577,collectorRow);
            // An unreachable collector is also marked down, and its data collection status is set
            // to MS_CONNECTION_FAILURE.
            final long collectorID = (long) collectorRow.get("CID");
            DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
            DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_CONNECTION_FAILURE, "Collector.Setting.Unable.Connect");
        } catch (final ParseException | JSONException | ModuleException | EnterpriseException | IOException exp) {
            // Other checked failures from the forwarding chain are logged and rethrown as
            // ServletException, so the container's error handling takes over.
            LOGGER.log(Level.INFO, "Exception in Filter ::::::::: " + exp.getMessage());
            throw new ServletException(exp);
        } catch(DistributedSystemException.BuildMismatchException buildMismatchException) {
            errorResponseBuilder(buildMismatchException,req,res,56583, collectorRow);
        }
        catch(Exception e){
            LOGGER.log(Level.INFO,"Exception in Filter ::::::::: "+e.getMessage());
            throw new ServletException(e);
        }
    }

    /**
     * Prefers the numeric TABLE_ID. optLong returns -1 when the key is absent, and an explicit -1
     * is treated the same way, in which case TABLE_NAME is resolved through UITableUtil. With
     * neither key, status 7427 is thrown.
     */
    private Long getTableId(JSONObject jsonObject) throws BaseStatusCode {
        Long tableID = jsonObject.optLong("TABLE_ID", -1);
        if(tableID == -1) {
            String tableName = jsonObject.optString("TABLE_NAME", null);
            if(tableName == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            tableID = UITableUtil.getUITableID(tableName);
        }
        return tableID;
    }

    /**
     * Writes an application/json status reply in the request locale, with the collector's display
     * name HTML-encoded. It expects a non-null collectorRow; the only exception handled locally is
     * a JSONException from addKeyPair.
     */
    private void errorResponseBuilder(final Exception ex, final HttpServletRequest request, final HttpServletResponse response,int statusCode, Row collectorRow) throws ServletException, IOException {
        LOGGER.log(Level.INFO, "Exception in Filter ::::::::: " + ex.getMessage());
        ClientRequestHandler elarequestHandler = new ClientRequestHandler (request,response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder =  new ResponseBuilder();
        try {
            responseBuilder.addKeyPair("COLLECTOR_DISPLAY_NAME",IAMEncoder.encodeHTML((String) collectorRow.get("DISPLAYNAME")));
        } catch (final JSONException e) {
            LOGGER.log(Level.INFO,"Exception in Filter ::::::::: "+e.getMessage());
        }
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(statusCode));
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }


    /**
     * True when uri ends with any entry of list. A null uri or null list gives false.
     */
    private boolean isEndsWith(final String uri, final String list[]) {
        if (uri == null || list == null) {
            return false;
        } else {
            for (int i = 0; i < list.length; i++) {
                if (uri.endsWith(list[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks REPORT_URLS and SEARCH_URLS first, then the emberUrls suffixes. A null uri gives
     * false.
     */
    private boolean checkIsValidEmberRequest(final String uri) {

        if (uri == null) {
            return false;
        } else if(isEndsWith(uri, REPORT_URLS) || isEndsWith(uri, SEARCH_URLS))  {
            return true;
        } else {
            return emberUrls.stream().anyMatch(uri::endsWith);
        }
    }

    /**
     * Unlike myForwardRequest, this path adds no device or user criteria and no time zone. It
     * always POSTs, whatever the original method was. The query string still carries the
     * dateFormat added in doFilter, plus the fixed parameters added by formatQueryString.
     */
    private void handleExportReport(String uri, String queryString, final HttpServletRequest request, final HttpServletResponse response, final Row cRow) {
        queryString = formatQueryString(queryString);
        final String modifiedUrl = getConstructedURL(uri, cRow);
        // Without an Accept-Language header, the managed server is asked for "en-us".
        String localeSetInHeader = request.getHeader("Accept-Language");
        if (localeSetInHeader == null) {
            localeSetInHeader = "en-us";
        }
        updateManagedServerDetails(request, cRow);
        HTTPResponse rsp;
        AdminServerFilter.LOGGER.log(Level.FINER, "Final URL constructed is ----> " + modifiedUrl + "?" + queryString);

        // reqFrm=fwaas lets validate on a receiving server that is not an admin server skip its
        // access check. Referer is set to the target URL itself.
        final NVPair header1 = new NVPair("reqFrm", "fwaas");
        final NVPair header2 = new NVPair("Referer", modifiedUrl);
        final NVPair header3 = new NVPair("Accept-Language", localeSetInHeader);
        final NVPair headers[] = {header1, header2, header3};
        rsp = null;
        try {
            final NVPair formArr[] = getNVPairArrOfForm(queryString, request, (String)cRow.get("HOSTNAME"));
            rsp = HTTPUtil.getInstance().Post(null, modifiedUrl, formArr, headers);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (rsp == null) {
            return;
        }

        try {
            final int responseCode = rsp.getStatusCode();
            if (responseCode == 200) {
                final String isLoginPage = rsp.getHeader("isLoginPage");
                // When the managed server answers with its login page, login signs in and writes
                // that reply, with chart capture turned off.
                if ("true".equals(isLoginPage)) {
                    login(modifiedUrl, request, response, cRow, true);
                } else {
                    // The file name comes from reportName, then reportId, then "test". The format
                    // defaults to pdf. For example, FORMAT=csv and reportName=Logons give
                    // Content-Type application/vnd.ms-excel and filename "Logons-report.csv".
                    String exportFile = request.getParameter("reportName") != null ? request.getParameter("reportName") : request.getParameter("reportId");
                    if (exportFile == null) {
                        exportFile = "test";
                    }
                    String format = "pdf";
                    String contentType = "pdf";
                    if (request.getParameter("FORMAT") != null) {
                        format = request.getParameter("FORMAT");
                        contentType = format;
                        if ("csv".equals(format)) {
                            contentType = "vnd.ms-excel";
                        }
                    }
                    response.setHeader("Content-Type", "application/" + contentType);
                    response.setHeader("Content-Disposition", "inline; filename=\"" + exportFile + "-report." + format + "\";");
                    response.setHeader("Cache-Control", "max-age=0");
                    response.setHeader("Pragma", "max-age=0");
                    // The whole body is buffered by getData before it is written out.
                    response.getOutputStream().write(rsp.getData());
                }
            } else {
                // A non-200 status is only logged, and the client gets an empty response.
                AdminServerFilter.LOGGER.log(Level.FINER, "AdminServerFilter.handleExportReport() ERROR ");
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void printDetails(final String msg) {
        AdminServerFilter.LOGGER.log(Level.FINER, "Message is  " + msg);
    }

    /**
     * Resolves the CID in this order: the collectorSelected parameter; then
     * getlog360SelectedProdComp, where -1 or any exception means none; then the session CID. As a
     * last step, ViewUtil.setViewID fills the session and the CID is read again. It returns the
     * matching Collectors row, or null when no CID is found.
     */
    private Row getCollectorName(final HttpServletRequest req) throws EnterpriseException {
        Row toReturn = null;
        try {
            final HttpSession session = req.getSession();
            Long cid = null;
            String cidFrmRequest = req.getParameter("collectorSelected");
            if(cidFrmRequest == null) {
                try {
                    Long itsfCid = getlog360SelectedProdComp(req);
                    if(itsfCid != -1) {
                        cidFrmRequest = String.valueOf(itsfCid);
                    }
                }
                catch(Exception e) {
                    LOGGER.info("Exception getting itsf component for Log30request : " + e.getMessage());
                }
            }
            try {
                // A non-numeric collectorSelected leaves cid null after the printed
                // NumberFormatException. The session is then reached only through the setViewID
                // step below.
                cid = ((cidFrmRequest != null) && (!"".equals(cidFrmRequest))) ? new Long(cidFrmRequest) : (Long) session.getAttribute("CID");
            } catch (final NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            if (cid == null) {
                ViewUtil.setViewID(req);
                cid = (Long) session.getAttribute("CID");
            }
            if (cid == null) {
                return null;
            }
            final SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
            sql.addSelectColumn(new Column("Collectors", "*"));
            sql.setCriteria(new Criteria(new Column("Collectors", "CID"), cid, 0));
            final DataObject dobj = DataAccess.get(sql);
            // A CID with no row is an error only when collectors exist. With none added, null is
            // returned and callers stop quietly.
            if (dobj.size("Collectors") > 0) {
                toReturn = dobj.getFirstRow("Collectors");
            } else if (AdminServerUtil.getInstance().isCollectorAdded()) {
                throw new EnterpriseException("Unable to find Collector instance !!");
            }
        } catch (final DataAccessException dExp) {
            dExp.printStackTrace();
            throw new EnterpriseException(dExp);
        }
        return toReturn;
    }

    /**
     * Drops empty and literal "null" pairs, adds the fixed admin parameters unless that exact text
     * is already there, and trims a trailing "&". For example, "a=1&&null&b=2" becomes
     * "a=1&b=2&isAdminReq=true&flushCache=true&flushAll=true&reqFrm=fwaas", and "" becomes just
     * the fixed parameters.
     */
    private String formatQueryString(String queryString) {
        final String addtionalParams = "isAdminReq=true&flushCache=true&flushAll=true&reqFrm=fwaas";
        if (!"".equals(queryString)) {
            final String[] queryStringArr = queryString.split("&");
            queryString = "";
            for (int i = 0, queryLength = queryStringArr.length; i < queryLength; i++) {
                if ("null".equals(queryStringArr[i]) || "".equals(queryStringArr[i])) {
                    continue;
                }
                queryString = queryString + queryStringArr[i] + "&";
            }
            // The substring check keeps a second pass over an already formatted string from adding
            // the block again, because joining the parts back keeps their order.
            if (queryString.indexOf(addtionalParams) == -1) {
                queryString = queryString + addtionalParams;
            }
            if (queryString.endsWith("&")) {
                queryString = queryString.substring(0, queryString.length() - 1);
            }
        } else {
            queryString = addtionalParams;
        }
        return queryString;
    }

    private String getConstructedURL(final String uri, final Row collectorRow) {
        final String dshost = (String) collectorRow.get("HOSTNAME");
        final int dsport = (int) collectorRow.get("WEBSERVERPORT");
        final String newServerProtocol = (boolean) collectorRow.get("USEHTTPS") ? "https" : "http";
        final String modifiedURL = newServerProtocol + "://" + dshost + ":" + dsport + uri;
        return modifiedURL;
    }

    /**
     * Forwarding steps, in order: build the URL, keep the date range, record the managed server in
     * the session, add the user and device criteria, normalise the query, add the time zone, then
     * send. The catch logs and rethrows the same exception, so doFilter can map each type to its
     * status reply.
     */
    private void myForwardRequest(final String uri, String queryString, final HttpServletRequest request, final HttpServletResponse response, final Row collectorRow) throws DistributedSystemException.InvalidCredentialException, DistributedSystemException.ManagedServerNotReachableException, IOException, JSONException, DistributedSystemException.UnknownManagedServerException, ModuleException, ParseException, EnterpriseException {
        try {
            final String modifiedURL = getConstructedURL(uri, collectorRow);
            final HttpSession session = request.getSession();
            // The date range is stored only when both ends are present. getNVPairArrOfForm later
            // sends these session values with every forwarded form.
            if (request.getParameter("startDate") != null && request.getParameter("endDate") != null) {
                final String sDate = request.getParameter("startDate");
                final String eDate = request.getParameter("endDate");
                session.setAttribute("startDate", sDate);
                session.setAttribute("endDate", eDate);
            }
            updateManagedServerDetails(request, collectorRow);
            queryString = setDeviceCriteriaBasedOnUser(request, queryString, collectorRow);

            String clientTimeZoneID = (String) request.getSession().getAttribute("clientTimeZoneID");
            if (clientTimeZoneID == null) {
                clientTimeZoneID = TimeZone.getDefault().getID();
            }

            // The time zone goes after formatQueryString, so it follows the fixed admin
            // parameters, e.g. "...&reqFrm=fwaas&clientTimeZoneID=Asia/Kolkata".
            queryString = formatQueryString(queryString) + "&" + "clientTimeZoneID" + "=" + clientTimeZoneID;
            LOGGER.log(Level.FINE, "Final URL constructed is ----> " + modifiedURL + "?" + queryString);


            requestDataFromNewURL(modifiedURL, queryString, request, response, collectorRow);
        } catch (final EnterpriseException | DistributedSystemException.UnknownManagedServerException | DistributedSystemException.ManagedServerNotReachableException | IOException | ModuleException | DistributedSystemException.InvalidCredentialException | ParseException | JSONException exp) {
            AdminServerFilter.LOGGER.log(Level.INFO, "AdminServerFilter.login() ERROR >>>>>>>>>>>>>>>>>>>> ");
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Adds dList, ut (user type), ui (user id), msname and CID to the query. A null query string
     * gets only "dList=...". The user id comes from the session, or else from the current
     * credential.
     */
    private String setDeviceCriteriaBasedOnUser(final HttpServletRequest request, String queryString, final Row collectorRow) {
        final HttpSession session = request.getSession();
        final String userType = (String) session.getAttribute("USER_TYPE");
        Long uID = (Long) session.getAttribute("USER_ID");
        final long CID = (long) collectorRow.get("CID");
        final String msname = (String) collectorRow.get("HOSTNAME");
        final String currentViewDevice = (String) session.getAttribute("groupList");
        // The session groupList is used only when it is set and is not "-1".
        String dList = (!"-1".equals(currentViewDevice) && currentViewDevice != null) ? currentViewDevice : "-1";
        if (uID == null) {
            final Credential userCredential = AuthUtil.getUserCredential();
            uID = userCredential.getUserId();
        }
        final long startID = (long) collectorRow.get("START_ID");
        // A collector owns ids from START_ID up to, but not including, START_ID+999999999, and
        // only the first device id in the list is checked. With START_ID 1000000000, the list
        // "1000000005,1000000007" is kept and "5,7" becomes "-1".
        final long endID = startID + 999999999L;
        if (!"-1".equals(dList)) {
            final String[] dListArr = dList.split(",");
            final long firstDevice = Long.parseLong(dListArr[0]);
            if (firstDevice < startID || firstDevice >= endID) {
                dList = "-1";
            }
        }
        dList = "dList=" + dList;
        final String ui = uID.toString();
        queryString = ((queryString == null) ? dList : (queryString + "&" + dList + "&ut=" + userType + "&ui=" + ui + "&msname=" + msname + "&CID=" + CID));
        return queryString;
    }

    /**
     * Older overload. Because it passes no host name, the managed server's CSRF value is never put
     * in.
     */
    @Deprecated
    public NVPair[] getNVPairArrOfForm(final String queryString, final HttpServletRequest request) throws ParseException, EnterpriseException, JSONException, UnsupportedEncodingException {
        return getNVPairArrOfForm(queryString, request, null);
    }

    /**
     * Builds the form fields for a forwarded request from a copy of the request parameters. A null
     * queryString marks a direct forward, where encoded values are decoded. Otherwise device ids
     * are mapped to the collector, query-only pairs are added, and the access map and date range
     * are added.
     */
    public NVPair[] getNVPairArrOfForm(final String queryString, final HttpServletRequest request, String hostName) throws ParseException, EnterpriseException, JSONException, UnsupportedEncodingException {
        final Map<String, String[]> paramMap = new HashMap<String, String[]>(request.getParameterMap());
        // For a POST to a known host, when a ZSEC context attribute is present, the CSRF parameter
        // is replaced with the value from the managed server's cookie. An empty value leaves the
        // admin server's own CSRF parameter in place.
        if(request.getMethod().equals("POST") && hostName != null && ((request.getAttribute("ZSEC_API_CONTEXT_PATH")!=null)||(request.getAttribute("ZSEC_CONTEXT_PATH")!=null)))
        {
            String managedServerCSRF = DistributedSystemUtil.AdminServerUtil.getCSRFValueFromCookie(hostName,SecurityUtil.getCSRFCookieName(request));
            if(!managedServerCSRF.equals("")) {
                paramMap.put(SecurityUtil.getCSRFParamName(request), new String[]{managedServerCSRF});
            }
        }
        // With no parameters, a null query string gives a one-element array holding null.
        // Otherwise the query string is parsed into pairs.
        if (paramMap.size() == 0) {
            return (queryString == null) ? new NVPair[1] : Codecs.query2nv(queryString);
        }
        final Iterator paramItr = paramMap.entrySet().iterator();
        final List formList = new ArrayList();
        while (paramItr.hasNext()) {
            final Map.Entry entry = (Map.Entry) paramItr.next();
            final String key = (String) entry.getKey();
            String[] values = (String[]) entry.getValue();
            // Direct forwards: url, isResource and isAction are URL-decoded, and request and
            // productId are Base64-decoded. All comparisons ignore case.
            if (queryString == null) {
                if (key.equalsIgnoreCase("url") || key.equalsIgnoreCase("isResource") || key.equalsIgnoreCase("isAction")) {
                    for (int i = 0; i < values.length; i++) {
                        values[i] = URLDecoder.decode(values[i], "UTF-8");
                    }
                } else if (key.equalsIgnoreCase("request") || key.equalsIgnoreCase("productId")) {
                    for (int i = 0; i < values.length; i++) {
                        values[i] = new String(Base64.decodeBase64(values[i].getBytes()));
                    }
                }
            } else if (("HOST_ID".equals(key) || "hostIds".equals(key)) && !"".equals(values[0])) {
                // The first HOST_ID or hostIds value is turned into the collector's own device
                // list. If that lookup returns null, the original value is kept.
                LOGGER.log(Level.FINER, "Device List From AdminServer -------> " + values[0]);
                final String devices = AdminServerUtil.getInstance().getSelectedViewDevice(values[0]);
                LOGGER.log(Level.FINER, "Device List in Collector -------> " + devices);
                if (devices != null) {
                    values[0] = devices;
                }
            }
            // Each value becomes its own pair, so repeated keys stay repeated.
            for (int i = 0; i < values.length; i++) {
                formList.add(new NVPair(key, values[i]));
            }
        }
        // Query-string pairs whose key is not already a form parameter are added after the form
        // pairs.
        if (queryString != null) {
            final NVPair[] queryArr = getAdditionalNVPairFrmQueryString(queryString, paramMap);
            if (queryArr != null) {
                final List queryStrList = Arrays.asList(queryArr);
                formList.addAll(queryStrList);
            }
            // The access map may be the raw string stored by doFilter or a JSONObject placed in
            // the session elsewhere; both are accepted.
            final Object adminServerIDObj = request.getSession().getAttribute("adminServerAccessMap");
            JSONObject adminServerIDJson = null;
            if (adminServerIDObj != null && adminServerIDObj instanceof String) {
                try {
                    adminServerIDJson = new JSONObject((String) adminServerIDObj);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else if (adminServerIDObj != null && adminServerIDObj instanceof JSONObject) {
                adminServerIDJson = (JSONObject) adminServerIDObj;
            }
            // The collector comes from the session CID, or else from the selected component.
            // itsfCid stays -1 unless that second lookup succeeded.
            Long collectorID = (Long) request.getSession().getAttribute("CID");
            Long itsfCid = -1L;
            if(collectorID == null) {
                try {
                    itsfCid = getlog360SelectedProdComp(request);
                    if(itsfCid != -1) {
                        collectorID = itsfCid;
                    }
                }
                catch(Exception e) {
                    LOGGER.info("Exception getting itsf component for Log30request : " + e.getMessage());
                }
            }
            // The range bounds are inclusive at both ends. With range [1000000000, 1999999999],
            // HOSTID ["5","1000000003"] becomes [1000000003]. A non-numeric entry throws
            // NumberFormatException out of this method.
            Long[] range = AdminServerUtil.getInstance().getIDRangeForCollector(collectorID);
            JSONArray hostsList = new JSONArray();
            JSONArray appIDList = new JSONArray();

            // With no stored map but a resolved component, the map is built from the current
            // user's access map.
            if(adminServerIDJson == null && itsfCid != -1) {
                adminServerIDJson = ViewUtil.accessMapToJSON(LaUtil.getAccessMap(AuthUtil.getUserCredential().getUserId(),0L));
            }

            JSONArray hosts = adminServerIDJson.getJSONArray("HOSTID");
            JSONArray app = adminServerIDJson.getJSONArray("APPID");

            for (int i = 0;i< app.length();i++){
                Long temp = Long.parseLong(app.optString(i));
                if(temp >= range[0] && temp <= range[1]) appIDList.put(temp);
            }
            for (int i = 0;i< hosts.length();i++){
                Long temp = Long.parseLong(hosts.optString(i));
                if(temp >= range[0] && temp <= range[1]) hostsList.put(temp);
            }

            adminServerIDJson.put("HOSTID",hostsList);
            adminServerIDJson.put("APPID",appIDList);
            formList.add(new NVPair("adminServerAccessMap", adminServerIDJson.toString()));

            // The date range saved by myForwardRequest is sent on; a value that was never stored
            // is sent as null.
            formList.add(new NVPair("startDate", (String) request.getSession().getAttribute("startDate")));
            formList.add(new NVPair("endDate", (String) request.getSession().getAttribute("endDate")));
        }
        AdminServerFilter.LOGGER.log(Level.FINER, "Final Form List -------> " + formList);
        final NVPair[] formArr = (NVPair[]) formList.toArray(new NVPair[formList.size()]);
        return formArr;
    }

    /**
     * Looks for the first cookie in HTTPClient's cookie jar whose name matches and whose domain
     * matches without regard to case. A host without a dot is matched as "<host>.local", so "ms1"
     * is compared with "ms1.local". It returns "" when nothing matches.
     */
    @Deprecated
    public String getCSRFValueFromCookie(String hostName,String csrfCookieName) {
        if(hostName!=null) {
            String domainName = !hostName.contains(".") ? hostName + ".local" : hostName;
            Cookie[] cookies = CookieModule.listAllCookies();
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(csrfCookieName) && cookie.getDomain().equalsIgnoreCase(domainName)) {
                    return cookie.getValue();
                }
            }
        }
        return "";
    }

    /**
     * Returns the query-string pairs whose key is not already a request parameter, or null when
     * none are left. For example, "a=1&isAdminReq=true" with parameter a present gives just
     * isAdminReq=true.
     */
    private NVPair[] getAdditionalNVPairFrmQueryString(final String queryString, final Map paramMap) throws ParseException {
        if (queryString == null) {
            return null;
        }
        final String[] qStringArray = queryString.split("&");
        final int length = (qStringArray != null) ? qStringArray.length : -1;
        final StringBuffer sb = new StringBuffer();
        boolean appendAnd = false;
        for (int i = 0; i < length; i++) {
            final String tempKV = qStringArray[i];
            final String[] tempKVArray = tempKV.split("=");
            // Key rules: "a=1" gives "a"; "flag" and "a=" (split drops the trailing empty part)
            // give "flag" and "a"; "a=b=c" gives "a".
            String tempKey = (tempKVArray != null && tempKVArray.length == 2) ? tempKVArray[0] : null;
            if (tempKey == null && (tempKVArray.length > 2 || tempKVArray.length == 1)) {
                tempKey = tempKVArray[0];
            }
            final boolean contains = paramMap.get(tempKey) != null;
            if (!contains) {
                if (appendAnd) {
                    sb.append("&");
                }
                sb.append(tempKV);
                appendAnd = true;
            }
        }
        // appendAnd is true only after a pair has been appended, so it also tells whether any pair
        // is left.
        return appendAnd ? Codecs.query2nv(sb.toString()) : null;
    }

    /**
     * Sends the prepared form to the managed server, with GET kept as GET and every other method
     * sent as POST. On a 200 reply, a login page leads to login, a file download is streamed, and
     * anything else is copied as text. Other statuses are only logged.
     */
    private void requestDataFromNewURL(final String completeURL, final String qString, final HttpServletRequest request, final HttpServletResponse response, final Row cRow) throws EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException, ModuleException, DistributedSystemException.InvalidCredentialException, ParseException, JSONException {
        String localeSetInHeader = request.getHeader("Accept-Language");
        if (localeSetInHeader == null) {
            localeSetInHeader = "en-us";
        }
        // These are the same reqFrm, Referer and Accept-Language headers as in handleExportReport,
        // so the receiving server's validate sees reqFrm=fwaas.
        final NVPair header1 = new NVPair("reqFrm", "fwaas");
        final NVPair header2 = new NVPair("Referer", completeURL);
        final NVPair header3 = new NVPair("Accept-Language", localeSetInHeader);
        final NVPair headers[] = {header1, header2, header3};
        final NVPair formArr[] = getNVPairArrOfForm(qString, request, (String)cRow.get("HOSTNAME"));
        HTTPResponse rsp = null;
        final String requestMethod = request.getMethod();
        if (requestMethod.equals("GET")) {
            rsp = HTTPUtil.getInstance().Get(null, completeURL, formArr, headers);
        } else {
            rsp = HTTPUtil.getInstance().Post(null, completeURL, formArr, headers);
        }
        final int responseCode = rsp.getStatusCode();
        if (responseCode == 200) {
            final String isLoginPage = rsp.getHeader("isLoginPage");
            final String isFileDownload = rsp.getHeader("FILE_DOWNLOAD_REQUEST");
            if ("true".equals(isLoginPage)) {
                AdminServerFilter.LOGGER.log(Level.INFO, "AdminServerFilter.login() ERROR >>>>>>>>>>>>>>>>>>>> isLoginPage = " + isLoginPage + ", url = " + completeURL);
                login(completeURL, request, response, cRow, false);
            }else if("true".equalsIgnoreCase(isFileDownload)){
                // The FILE_DOWNLOAD_REQUEST header marks a binary reply, which is streamed without
                // text processing.
                handleADSExportRequest(rsp,request.getSession().getServletContext(),response);
            }else {
                final BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));
                try{
                    processContent(response, br, false, cRow);
                } catch (Exception ex) {
                    LOGGER.fine("Exception in processContent: " + ex.getMessage());
                    ex.printStackTrace();
                }
                finally{
                    closeConnection(br);
                }
            }
        } else {
            AdminServerFilter.LOGGER.log(Level.INFO, "AdminServerFilter.login() ERROR >>>>>>>>>>>>>>>>>>>> responseCode = " + responseCode + ", url = " + completeURL);
        }
    }

    /**
     * FILE_NAME_HEADER gives the name of a second header that holds the file path. Without both
     * headers, nothing is written. The path supplies only the name and MIME type; the bytes come
     * from the reply stream.
     */
    private void handleADSExportRequest(final HTTPResponse rsp,final ServletContext context,final HttpServletResponse response) throws IOException, ModuleException {

        final String headerName = rsp.getHeader("FILE_NAME_HEADER");
        if(headerName != null) {
            if(rsp.getHeader(headerName) != null) {
                final File file = new File(rsp.getHeader(headerName));
                final String contentDisposition = rsp.getHeader("Content-Disposition");
                // An inline disposition from the managed server stays inline. Anything else,
                // including no header at all, becomes an attachment.
                final String type = ((contentDisposition!=null) && contentDisposition.startsWith("inline;"))?"inline":"attachment";
                setResponseHeaders(file, context, response, type, headerName);
                processResponseBinaryContent(response.getOutputStream(),rsp.getInputStream());
            }
        }
    }

    private void closeConnection(final BufferedReader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (final Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Copies a text reply into the servlet response line by line, with line endings turned into
     * "\n". Lines that reference chart images are kept, and the images are fetched into locToStore
     * before the page is written, unless this is PDF output. Lines with the no_intranet.gif image
     * are dropped.
     */
    private void processContent(final HttpServletResponse response, final BufferedReader reader, final boolean isPdfOutput, final Row cRow) throws IOException {
        final StringBuffer sb = new StringBuffer();
        String line = null;
        // The encoding has to be set before getWriter. Once the writer exists, the servlet API
        // ignores a later charset change.
        response.setCharacterEncoding(ITSFServerDetailsBean.getInstance().getResponseEncoding());
        final PrintWriter pWrite = response.getWriter();
        ArrayList imagesToSave = new ArrayList();
        ArrayList dash_imagesToSave = new ArrayList();
        while ((line = reader.readLine()) != null) {
            // indexOf(...) > 0 does not count a match at column 0, so a line that starts with the
            // pattern is neither captured nor dropped.
            if (line.indexOf("src=\"graphs;jsessionid") > 0 && !isPdfOutput) {
                imagesToSave.add(line);
            } else if (line.indexOf("img src=\"/event/cewolf_charts") > 0 && !isPdfOutput) {
                dash_imagesToSave.add(line);
            } else if ((line.indexOf("src=\"images/no_intranet.gif\"")) > 0) {
                continue;
            }
            sb.append(line);
            sb.append("\n");
        }
        final int size = imagesToSave.size();
        final String dshost = (String) cRow.get("HOSTNAME");
        final int dsport = (int) cRow.get("WEBSERVERPORT");
        final String dsProtocol = (boolean) cRow.get("USEHTTPS") ? "https" : "http";
        // Both image kinds are fetched from the same collector the page came from, over the same
        // protocol and port.
        for (int i = 0; i < size; i++) {
            writeMASImageIntoAdminServer((String) imagesToSave.get(i), dsProtocol, dshost, dsport);
        }
        for (int i = 0; i < dash_imagesToSave.size(); i++) {
            writeDashImageIntoAdminServer((String) dash_imagesToSave.get(i), dsProtocol, dshost, dsport);
        }
        pWrite.write(sb.toString());
        pWrite.flush();
    }

    /**
     * Logs into the managed server's /event base with the collector row's USERNAME and ACCESS_KEY.
     * If the reply is still a login page, it throws InvalidCredentialException, which doFilter
     * turns into status 56579. Otherwise the login reply is handled like requestDataFromNewURL,
     * and the original request is not sent again here.
     */
    private void login(final String completeURL, final HttpServletRequest request, final HttpServletResponse response, final Row cRow, final boolean isPdfOutput) throws DistributedSystemException.InvalidCredentialException, EnterpriseException, DistributedSystemException.UnknownManagedServerException, DistributedSystemException.ManagedServerNotReachableException, IOException, ModuleException {
        final String dshost = (String) cRow.get("HOSTNAME");
        final int dsport = (int) cRow.get("WEBSERVERPORT");
        final String dsProtocol = (boolean) cRow.get("USEHTTPS") ? "https" : "http";
        final String baseLoginURL = dsProtocol + "://" + dshost + ":" + dsport + "/event";
        final String user = (String) cRow.get("USERNAME");
        final String accessKey = (String) cRow.get("ACCESS_KEY");
        final HTTPResponse rsp = HTTPUtil.getInstance().login(baseLoginURL, user, accessKey);
        final int responseCode = rsp.getStatusCode();
        if (responseCode == 200) {
            final String isLoginPage = rsp.getHeader("isLoginPage");
            final String isFileDownload = rsp.getHeader("FILE_DOWNLOAD_REQUEST");
            if ("true".equals(isLoginPage)) {
                AdminServerFilter.LOGGER.log(Level.INFO, " INSIDE LOGIN() METHOD and still loginPage ... so WRONG USERNAME/PASSWORD");
                throw new DistributedSystemException.InvalidCredentialException("Invalid Username/Password Credentials provided.");
            } else if("true".equalsIgnoreCase(isFileDownload)){
                handleADSExportRequest(rsp,request.getSession().getServletContext(),response);
            } else {
                final BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));
                try{
                    processContent(response, br, isPdfOutput, cRow);
                } catch(Exception ex) {
                    LOGGER.fine("Exception in processContent: " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    closeConnection(br);
                }
            }
        } else {
            AdminServerFilter.LOGGER.log(Level.INFO, "AdminServerFilter.login() ERROR >>>>>>>>>>>>>>>>>>>> responseCode = " + responseCode + ", url = " + completeURL);

        }
    }

    /**
     * Copies one chart image named in a page line into locToStore. The name is the text between
     * "?img=" and the next "&", with "chart" in front, so "...?img=123&w=400" gives "chart123".
     * With no "&", substring throws, and the outer catch prints the exception.
     */
    private void writeMASImageIntoAdminServer(final String line, final String dsProtocol, final String dshost, final int dsport) {
        try {
            final String dFWAServerURL = dsProtocol + "://" + dshost + ":" + dsport + "/event/cewolf_charts/";
            final int startingIndex = line.indexOf("?img=");
            final int endIndex = line.indexOf("&", startingIndex + 3);
            final String imageFilleName = "chart" + line.substring(startingIndex + 5, endIndex);
            final String completeURL = dFWAServerURL + imageFilleName;
            final File f = new File(locToStore + File.separator + imageFilleName);
            final HTTPResponse imgConRes = HTTPUtil.getInstance().Get(null, completeURL, new NVPair[0], new NVPair[0]);
            // Redirects and error statuses leave any existing local file untouched. Otherwise the
            // file is overwritten.
            if (imgConRes.getStatusCode() >= 300) {
                AdminServerFilter.LOGGER.log(Level.FINER, "ERROR: Unable to save image --> " + imageFilleName + " from location " + dFWAServerURL);
            } else {
                DataOutputStream dOut = null;
                try {
                    final byte[] data = imgConRes.getData();
                    dOut = new DataOutputStream(new FileOutputStream(f, false));
                    dOut.write(data);
                } catch (final Exception exp) {
                    AdminServerFilter.LOGGER.log(Level.INFO, "Exception while saving the image file from Distributed Server !!!! ");
                    exp.printStackTrace();
                } finally {
                    if (dOut != null) {
                        try {
                            dOut.close();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (final Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Skips the check for a request forwarded to a server that is not an admin server, identified
     * by the reqFrm=fwaas header set on forwarded requests. It also skips it without premium
     * features, without a login name, for administrators and for "guest". Everyone else is
     * validated by report id.
     */
    private void validate(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        final String reqFrm = request.getHeader("reqFrm");
        if (!applyFilter && "fwaas".equals(reqFrm)) {
            return;
        }
        final HttpSession session = request.getSession();
        final String sV = request.getParameter("sv");
        final String loginUserName = (String) session.getAttribute("LOGINNAME");
        if (!EAService.showPremiumFeatures() || loginUserName == null || TechnicianUtil.isAdministrator((Long) session.getAttribute("USERID")) || "guest".equals(loginUserName)) {
            AdminServerFilter.LOGGER.log(Level.FINER, "User Type is Administrator/Guest or Proffesional Edition ... so returning ..... ");
            return;
        }
        AccessValidator.getInstance().validateBasedOnReportID(request);
    }

    /**
     * The resolved locale is stored as the Struts locale attribute, as USER_LOCALE inside the
     * session's AAA_SYSTEM_SETTINGS JSON (created when missing), and in LocaleThreadLocal.
     */
    private Locale findExistinglocale(final HttpServletRequest httprequest) {
        final HttpSession session = httprequest.getSession();
        final Locale locale = ResourceBundleMgr.getInstance().getLocale(httprequest);
        LOGGER.log(Level.FINER, "First : " + LocaleThreadLocal.get() + " SESSIONID : " + httprequest.getSession().getId() + "   URI : " + httprequest.getRequestURL());
        session.setAttribute("org.apache.struts.action.LOCALE", locale);
        JSONObject aaaSystemSettings = (JSONObject) session.getAttribute("AAA_SYSTEM_SETTINGS");
        if (aaaSystemSettings == null) {
            aaaSystemSettings = new JSONObject();
        }
        try {
            aaaSystemSettings.put("USER_LOCALE", locale);
            session.setAttribute("AAA_SYSTEM_SETTINGS", aaaSystemSettings);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        LocaleThreadLocal.set(locale);
        return locale;
    }

    /**
     * Gives JSTL fmt tags the product bundle for the resolved locale, as a request-scoped
     * localization context.
     */
    private void setLocaleSettings(final ServletRequest request) {
        final ProductBundle bundle = ProductBundle.getInstance();
        final HttpServletRequest httprequest = (HttpServletRequest) request;
        final Locale locale = findExistinglocale(httprequest);
        final ResourceBundle rb = bundle.getBundle(locale);
        final LocalizationContext lContext = new LocalizationContext(rb, locale);
        Config.set(httprequest, "javax.servlet.jsp.jstl.fmt.localizationContext", lContext);
    }

    private void updateManagedServerDetails(final HttpServletRequest request, final Row cRow) {
        final String dshost = (String) cRow.get("HOSTNAME");
        final int dsport = (int) cRow.get("WEBSERVERPORT");
        final String dsProtocol = (boolean) cRow.get("USEHTTPS") ? "https" : "http";
        final String baseLoginURL = dsProtocol + "://" + dshost + ":" + dsport;
        request.getSession().setAttribute("ISADminServer", applyFilter ? "TRUE" : "FALSE");
        request.getSession().setAttribute("ManagedServerURL", baseLoginURL);
    }

    /**
     * Dashboard charts take their file name from getImageName. They are fetched from the managed
     * server's cewolf_charts folder, and writeToOutputStream saves them under locToStore. A status
     * of 300 or above is only logged.
     */
    private void writeDashImageIntoAdminServer(final String line, final String dsProtocol, final String dshost, final int dsport) {
        LOGGER.log(Level.INFO, "Going to write image to AdminServer");
        try {
            final String dFWAServerURL = dsProtocol + "://" + dshost + ":" + dsport + "/event/cewolf_charts/";
            final String imageFileName = getImageName(line);
            final String completeURL = dFWAServerURL + imageFileName;
            final File file = new File(locToStore + File.separator + imageFileName);
            final HTTPResponse imgConRes = HTTPUtil.getInstance().Get(null, completeURL, new NVPair[0], new NVPair[0]);
            if (imgConRes.getStatusCode() >= 300) {
                AdminServerFilter.LOGGER.log(Level.FINER, "ERROR: Unable to dashboard save image --> " + imageFileName + " from location " + dFWAServerURL);
            } else {
                writeToOutputStream(file, imgConRes);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive, lazy match between "/event/cewolf_charts/" and "?time=". So
     * src="/event/cewolf_charts/abc.png?time=1" gives "abc.png". With no match, it returns "".
     */
    private String getImageName(final String data) {
        String imgName = "";
        final Pattern p = Pattern.compile("(?i)src=.*?\\/event\\/cewolf_charts\\/(.*?)\\?time=");
        final Matcher m = p.matcher(data);
        if (m.find()) {
            imgName = m.group(1);
        }
        LOGGER.log(Level.FINE, "Image obtained is : " + imgName);
        return imgName;
    }

    /**
     * The whole image body is read with getData and overwrites any existing file. Write failures
     * are printed, and the final log line is written in any case.
     */
    private void writeToOutputStream(final File file, final HTTPResponse imgConRes) {
        DataOutputStream dOut = null;
        try {
            final byte[] data = imgConRes.getData();
            dOut = new DataOutputStream(new FileOutputStream(file, false));
            dOut.write(data);
        } catch (final Exception exp) {
            AdminServerFilter.LOGGER.log(Level.INFO, "Exception while saving the image file from Distributed Server !!!! ");
            exp.printStackTrace();
        } finally {
            if (dOut != null) {
                try {
                    dOut.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LOGGER.log(Level.INFO, "Writitng to Admin server is complete ");
    }

    /**
     * Starts from ReportUtils.isLog360Request and only narrows or confirms that answer. A JSON
     * parse failure is printed and keeps the value reached so far.
     */
    private boolean isLog360Request(HttpServletRequest request) {
        boolean retVal = ReportUtils.isLog360Request(request);
        ArrayList<String> excludeOperations = new ArrayList<>();
        excludeOperations.add("getReportsList");
        excludeOperations.add("getChildProdCompDetails");
        try {
            if (retVal) {
                // A url parameter narrows the match to LOG360_REPORT_URLS suffixes.
                if (request.getParameter("url") != null) {
                    retVal = isEndsWith(request.getParameter("url"), LOG360_REPORT_URLS);
                }
                // getReportsList and getChildProdCompDetails are handled elsewhere: the first by
                // isReportRequest in doFilter.
                if(request.getParameter("operation") != null) {
                    retVal = retVal && !excludeOperations.contains(request.getParameter("operation"));
                }
                // When the base answer is true, a request for one of the listed file-integrity
                // tables counts as a match even if the url test above turned it off.
                if(request.getParameter("request") != null) {
                    JSONObject req = new JSONObject(request.getParameter("request"));
                    List<String> fimTables = Arrays.asList("FimList","FIM_NON_AGENT_DEVICES","FimDomainDevices","FimWorkGroupDevices","FimTemplatesList","FimTemplatesDetails");
                    if(fimTables.contains(req.optString("TABLE_NAME",null))) {
                        retVal = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * True only for the exportComplianceData and getComplianceData operations, ignoring case.
     */
    private boolean isComplianceRequest(HttpServletRequest request) {
        String operation = request.getParameter("operation");
        if(operation!=null && (operation.equalsIgnoreCase("exportComplianceData") || operation.equalsIgnoreCase("getComplianceData"))) {
            return true;
        }
        return false;
    }

    /**
     * Compares the PRODUCT_NAME parameter with the UEBA product name, ignoring case. A missing
     * parameter gives false, and an exception is printed and gives false.
     */
    private boolean isUEBARequest(HttpServletRequest request) {
        boolean retVal = false;
        try {
            retVal = ProductsAndComponents.LOG360_UEBA.getProductName().equalsIgnoreCase(request.getParameter("PRODUCT_NAME"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sends a request to the component chosen by getlog360SelectedProdComp. A url parameter picks
     * the target path. Without one, the named user is authenticated first and the request URI is
     * relayed. Unless a file was streamed, the finally block writes resText as the JSON reply.
     */
    private void forwardLog360RequestToMS(HttpServletRequest request, HttpServletResponse response) {

        String resText = "";
        boolean isFileDownload = false;
        try {
            // Throws NoManagedServersFound when no collectors exist, which goes straight to the
            // error reply below.
            Long selectedCID = getlog360SelectedProdComp(request);
            if (request.getParameter("selectedProdComp") != null) {
                resText = resText + "<script>window.adsSelectedProdComp=" + selectedCID + "</script>";
            }
            String url = request.getParameter("url");
            String queryString = null;
            if (url != null) {
                // The "index.html" entry page maps to /log360Report.do on the managed server.
                if (url.equalsIgnoreCase("index.html")) {
                    url = "/log360Report.do";
                }

                if(url.equalsIgnoreCase("/servlet/GetTableData")){
                    queryString = request.getQueryString();
                    queryString = setDeviceCriteriaBasedOnUser(request, queryString, getCollectorName(request));
                    String clientTimeZoneID = (String) request.getSession().getAttribute("clientTimeZoneID");
                    if (clientTimeZoneID == null) {
                        clientTimeZoneID = TimeZone.getDefault().getID();
                    }

                    queryString = formatQueryString(queryString) + "&"  + "clientTimeZoneID" + "=" + clientTimeZoneID;
                }
                // Table-data and report URLs use the current request URI, with the context removed
                // and the first "/RestAPI" replaced. So "/event/RestAPI/WC/ReportsAPI" with
                // context "/event" becomes "/distributed/WC/ReportsAPI".
                if(url.contains("GetTableData") || isEndsWith(url, LOG360_REPORT_URLS) || url.contains("getTableData")){
                    url = request.getRequestURI();
                    url = url.replaceFirst(request.getContextPath(), "");
                    url=url.replaceFirst("/RestAPI","/distributed");
                    HTTPResponse resp  = DistributedSystemServletHandler.postRequestToMS(selectedCID,url,request,true);
                    // isFileDownload also stops the finally block from writing JSON over the
                    // streamed file.
                    isFileDownload = "true".equalsIgnoreCase(resp.getHeader("FILE_DOWNLOAD_REQUEST"));
                    if(isFileDownload){
                        handleADSExportRequest(resp,request.getSession().getServletContext(),response);
                        return;
                    }
                    // The managed server's text becomes resText, and the finally block writes it.
                    resText=RestAPIUtil.getString(resp.getInputStream());
                    return;
                }
                // Other URLs go to the collector's base URL through requestDataFromNewURL with a
                // null query string, so getNVPairArrOfForm takes its decoding path for url,
                // request and similar fields.
                url = url.replaceFirst(request.getContextPath(), "");
                final String modifiedURL = ManagedServerProperties.getManagedServerProperties(selectedCID).getBaseURL() + url;
                requestDataFromNewURL(modifiedURL, queryString, request, response, AdminServerUtil.getInstance().getCollectorDetails(selectedCID));
            }  else {
                // With no url, the user is checked before anything is relayed. A non-product user
                // needs a synced domain (unless it is the application's own domain), a valid
                // account and dashboard view access. A product user must exist as a technician.
                // Each failure throws an Exception whose message is a status key.
                String requestURI = request.getRequestURI();
                requestURI = requestURI.replaceFirst(request.getContextPath(), "");
                String userName = request.getParameter("userName");
                if("false".equalsIgnoreCase(request.getParameter("isProductUser"))){
                    String domainName = request.getParameter("domainName");
                    if(!com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName().equalsIgnoreCase(domainName)){
                        Properties domainProp = DomainSyncHandler.getDomainDetails(domainName);
                        if(domainProp==null || domainProp.isEmpty())
                        {
                            LOGGER.log(Level.INFO,"Domain authentication failed");
                            throw new Exception("00000004");
                        }
                        domainName = domainProp.getProperty("DOMAIN_FLAT_NAME");
                    }
                    DataObject accountDO = AuthDBUtil.getAccountDO(userName,"System",domainName);
                    ADSAuthenticatorUtil.isValidAccount(accountDO);
                    Long userId = (Long) accountDO.getFirstValue("AaaLogin",
                            "USER_ID");
                    if(!DashboardUtils.hasDashboardViewAccess(userId)){
                        throw new Exception("00000008");
                    }
                }
                else {
                    if (!TechnicianUtil.isTechnicianExists(userName,"EventLog Authentication")) {
                        throw new Exception("00000004");
                    }
                }
                HTTPResponse httpResponse;
                // Framework dashboard requests are posted to the /distributed form of the URI. The
                // rest go through managedServerPostRequest with the request's parameters.
                if(request.getParameterMap().containsKey("isFwDashboardRequest") && request.getParameter("isFwDashboardRequest").equalsIgnoreCase("true")){
                    requestURI=requestURI.replaceFirst("/RestAPI","/distributed");
                    httpResponse = DistributedSystemServletHandler.postRequestToMS(selectedCID,requestURI,request,false);
                }else{
                    httpResponse = DistributedSystemServletHandler.managedServerPostRequest(selectedCID, requestURI, DistributedSystemUtil.getHttpParameters(request), true, false);
                }
                resText = RestAPIUtil.getString(httpResponse.getInputStream());

            }
        } catch (Exception e) {
            // The error text is localized with the session's USER_LOCALE, or with the "locale"
            // parameter when it is given.
            LOGGER.log(Level.SEVERE, "Exception with managed server: " + e.getMessage() + " | class:" + e.getClass());
            Locale locale = (request.getSession() != null) ? (Locale) request.getSession().getAttribute("USER_LOCALE") : null;
            if(request.getParameter("locale") != null) {
                locale = I18NUtil.getLocale(request.getParameter("locale"));
            }
            // A message containing "Connection refused" maps to status 60001, and a
            // no-such-account authentication message maps to the "00000004" key. Any other
            // exception is reported as it is.
            resText = com.adventnet.sa.server.util.CommonUtil.setErrorStatusMessage(e.getMessage().contains("Connection refused")? BaseStatusCode.getBaseStatusCode(60001): (e.getMessage().contains("authentication_error_no_such_account_configured_for_the_user")?new Exception("00000004"):e),true,locale).toString();
        } finally {
            if(!isFileDownload)
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resText);
        }
    }

    /**
     * Spreads a compliance request over one or more collectors and merges or tracks their replies.
     * Export progress lives in exportMSMap and exportCompletedMSMap across polls. Unless
     * setResText has been cleared, the finally block writes resText, which starts as "{}".
     */
    private void forwardLog360ComplianceRequest(HttpServletRequest request, HttpServletResponse response) {

        Locale locale = (request.getSession() != null) ? (Locale) request.getSession().getAttribute("USER_LOCALE") : null;
        JSONObject res = new JSONObject();
        String resText = res.toString();
        boolean setResText = true;
        try {
            String requestURI = "";
            List cidList = new ArrayList();
            JSONArray complianceData = new JSONArray();
            HTTPResponse httpResponse = null;
            String requestParameter = request.getParameter("request");
            // Without a "request" parameter, the method returns, and the finally block still
            // writes "{}".
            if(request.getParameter("request")==null || requestParameter == null) {
                return;
            }
            JSONObject requestJSON = new JSONObject(requestParameter);
            // SELECTED_COMPONENT and EXPORT_ID default to -1, meaning no single component and no
            // export.
            Long selectedCID = Long.parseLong(requestJSON.optString("SELECTED_COMPONENT","-1"));
            String operation =  request.getParameter("operation");
            boolean isScheduled = Boolean.parseBoolean(requestJSON.optString("IS_SCHEDULED","false"));
            Long exportId = Long.parseLong(requestJSON.optString("EXPORT_ID","-1"));
            // A scheduled poll reuses the collector list stored when that export started.
            if (exportMSMap.containsKey(exportId) && isScheduled) {
                cidList = exportMSMap.get(exportId);
            }

            // Collector choice: no component, scheduled, with REPORT_CRITERIA gives the
            // SELECTED_ELEMENTS ids. No component otherwise gives all collectors. A component with
            // GET_ENABLED_REPORTS gives all collectors. Any other component gives just that one.
            if(selectedCID == -1) {

                if(isScheduled && requestJSON.has("REPORT_CRITERIA"))
                {
                    JSONObject criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
                    if(criteriaJSON.has("SELECTED_ELEMENTS"))
                    {
                        JSONArray cidArray = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
                        for (int i = 0;i< cidArray.length();i++){
                            cidList.add(Long.parseLong(cidArray.optString(i,null)));
                        }
                    }
                }else {
                    cidList = Arrays.asList(DistributedSystemUtil.AdminServerUtil.getCollectorIDs());
                }
            }
            else
            {
                if(requestJSON.has("GET_ENABLED_REPORTS"))
                {
                    cidList = Arrays.asList(DistributedSystemUtil.AdminServerUtil.getCollectorIDs());
                }else{
                    cidList.add(selectedCID);
                }
            }

            // Only a real export id with a non-empty list is recorded, so later GET_STATUS polls
            // know which collectors to ask.
            if(exportId != -1 && cidList!=null && cidList.size()>0 ){
                exportMSMap.put(exportId,cidList);
            }

            // getComplianceData
            if (operation != null && operation.equalsIgnoreCase("getComplianceData")) {

                String criteriaName = requestJSON.optString("CRITERIA_NAME");
                // The SQL instance criteria are answered locally, without contacting any
                // collector.
                if(criteriaName.equals("sqlInstanceList")) {
                    requestJSON.put("REPORT_CRITERIA", ELAComplianceDataHandler.getMSSQLInstanceReportCriteria());
                    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,requestJSON.toString());
                    return;
                }

                // The "not supported in distributed mode" message is added here and later copied
                // into the criteria by getComplianceCriteria.
                if(requestJSON.optBoolean("IS_ANALYSIS_SUPPORTED")) {
                    requestJSON.put("CUSTOM_MESSAGE",ComplianceUtils.getMessage(locale,"ads.compliance.distributed.not_supported"));
                }

                // With no component chosen, a criteria request gets back a product-component
                // selector instead of data.
                if(requestJSON.optBoolean("GET_CRITERIA",false) && selectedCID ==-1){
                    requestJSON.put("CRITERIA_NAME","prodCompList");
                    requestJSON.put("SELECTOR_DISPLAY_NAME","ads.compliance.select_prod_comps");
                    requestJSON.put("SOURCE_SELECTION","prodCompList");
                    requestJSON.put("OVERWRITE_CRITERIA",true);
                    getComplianceCriteria(requestJSON);
                    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,requestJSON.toString());
                    return;
                }

                // URI rewrite for each collector: replace "/RestAPI", add ".do" unless ".do" or
                // GetURIResponse is already there, then remove the context. So
                // "/event/RestAPI/WC/ComplianceAPI" becomes "/distributed/WC/ComplianceAPI.do".
                // Failures are printed per collector, and resText keeps the last good value.
                for (int i = 0, size = cidList.size(); i < size; i++) {
                    try {
                        selectedCID =  (Long)cidList.get(i);
                        requestURI = request.getRequestURI();
                        requestURI=requestURI.replaceFirst("/RestAPI","/distributed");
                        if(!requestURI.contains(".do") && !requestURI.contains("GetURIResponse"))
                            requestURI += ".do";
                        requestURI = requestURI.replaceFirst(request.getContextPath(), "");
                        // The REPORT_LIST arrays are added up across collectors. The final resText
                        // is the last collector's reply carrying the combined list.
                        if(requestJSON.has("GET_ENABLED_REPORTS")) {

                            httpResponse = DistributedSystemServletHandler.postRequestToMS(selectedCID,requestURI,request,true);
                            resText = RestAPIUtil.getString(httpResponse.getInputStream());
                            JSONObject responseJSON = new JSONObject(resText);
                            if(responseJSON.has("REPORT_LIST")){
                                JSONArray collectorData = responseJSON.getJSONArray("REPORT_LIST");

                                complianceData = JSONUtil.concatJSONArray(complianceData,collectorData);
                                responseJSON.put("REPORT_LIST", complianceData);
                                resText = responseJSON.toString();
                            }
                        }else if(selectedCID != -1) {
                            // For scheduled runs, RESPONSE_DATA is combined the same way. An
                            // unscheduled run returns the last collector's reply as it is.
                            httpResponse = DistributedSystemServletHandler.postRequestToMS(selectedCID,requestURI,request,true);
                            resText = RestAPIUtil.getString(httpResponse.getInputStream());
                            if(isScheduled) {
                                JSONObject responseJSON = new JSONObject(resText);
                                if(responseJSON.has("RESPONSE_DATA")) {
                                    JSONArray collectorData = responseJSON.getJSONArray("RESPONSE_DATA");
                                    complianceData = JSONUtil.concatJSONArray(complianceData, collectorData);
                                    responseJSON.put("RESPONSE_DATA", complianceData);
                                    resText = responseJSON.toString();
                                }
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,resText);
                return;
            }
            // exportComplianceData
            else if (operation != null && operation.equalsIgnoreCase("exportComplianceData")) {

                // Without EXPORT_OPERATION, the request is treated as EXPORT_REPORT.
                String exportOperation = requestJSON.optString("EXPORT_OPERATION","EXPORT_REPORT");

                switch (exportOperation){

                    // GET_STATUS asks every collector of the export. The EXPORT_STATUS header is
                    // copied from each reply, and the scheduled summary below overwrites it.
                    case "GET_STATUS" :
                        requestURI = request.getRequestURI();
                        requestURI=requestURI.replaceFirst("/RestAPI","/distributed");
                        if (!requestURI.contains(".do") && !requestURI.contains("GetURIResponse"))
                            requestURI += ".do";
                        // A working copy of the collector list; it loses each collector that
                        // reports FAILED.
                        ArrayList tempCidList = new ArrayList(cidList);
                        for (int i = 0, size = cidList.size(); i < size; i++) {
                            selectedCID =  (Long)cidList.get(i);
                            requestURI = requestURI.replaceFirst(request.getContextPath(), "");
                            httpResponse = DistributedSystemServletHandler.postRequestToMS(selectedCID, requestURI, request,true);

                            String status = httpResponse.getHeader("EXPORT_STATUS");
                            response.setHeader("EXPORT_STATUS", status);

                            // A reply without an EXPORT_STATUS header counts as finished for that
                            // collector.
                            if(status==null){
                                if(exportCompletedMSMap.containsKey(exportId)){
                                    exportCompletedMSMap.get(exportId).add(selectedCID);
                                }else{
                                    ArrayList completedList = new ArrayList();
                                    completedList.add(selectedCID);
                                    exportCompletedMSMap.put(exportId,completedList);
                                }
                                continue;
                            }
                            switch (status){
                                case "COMPLETED" :
                                    // An unscheduled export has a single source, so the finished
                                    // file is streamed straight back and the JSON write in finally
                                    // is turned off.
                                    if(!isScheduled) {
                                        Log360ComplianceDataHandler.sendFileAsResponse(httpResponse, request, response);
                                        setResText = false;
                                        return;
                                    }
                                    else
                                    {
                                        // A scheduled export keeps each collector's file as a
                                        // temporary part. The parts are later combined by
                                        // sendFileResponse.
                                        Log360ComplianceDataHandler.storeAsTempFile(httpResponse, request, response, selectedCID, exportId);
                                        if(exportCompletedMSMap.containsKey(exportId)){
                                            exportCompletedMSMap.get(exportId).add(selectedCID);
                                        }else{
                                            ArrayList completedList = new ArrayList();
                                            completedList.add(selectedCID);
                                            exportCompletedMSMap.put(exportId,completedList);
                                        }
                                        break;
                                    }
                                case "FAILED" :
                                    // selectedCID is a Long, so remove(Object) is used and the
                                    // matching id is removed, not the element at that index.
                                    tempCidList.remove(selectedCID);
                                    break;
                                case "NOT_COMPLETED" :
                                    continue;
                            }

                        }
                        // An unscheduled export that has not finished ends here, and the finally
                        // block writes the initial "{}" JSON.
                        if(!isScheduled) return;
                        // Complete when the finished count equals the export's collector count.
                        // The combined file is then sent with status COMPLETED.
                        if(exportCompletedMSMap.get(exportId)!=null && cidList.size() == exportCompletedMSMap.get(exportId).size()){
                            response.setHeader("EXPORT_STATUS", "COMPLETED");
                            Log360ComplianceDataHandler.sendFileResponse(exportId,response,null,null,request,cidList);
                            return;
                        }else if (tempCidList.size()==0){
                            // Every collector failed. The last reply is returned with status
                            // FAILED.
                            response.setHeader("EXPORT_STATUS", "FAILED");
                            resText = RestAPIUtil.getString(httpResponse.getInputStream());
                            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resText);
                            return;
                        }
                        // Otherwise the export is still running. The last collector's reply goes
                        // back with NOT_COMPLETED so the client polls again.
                        response.setHeader("EXPORT_STATUS", "NOT_COMPLETED");
                        resText = RestAPIUtil.getString(httpResponse.getInputStream());
                        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resText);
                        break;
                    case "EXPORT_REPORT" :
                    default:
                        // The export is started on every collector only when both REPORT_LIST and
                        // EXPORT_ID are present. The last reply becomes resText, which the finally
                        // block writes.
                        if(requestJSON!=null && requestJSON.has("REPORT_LIST") && requestJSON.has("EXPORT_ID")) {
                            for (int i = 0, size = cidList.size(); i < size; i++) {
                                try {
                                    selectedCID = (Long) cidList.get(i);
                                    requestURI = request.getRequestURI();
                                    requestURI = requestURI.replaceFirst("/RestAPI", "/distributed");
                                    if (!requestURI.contains(".do") && !requestURI.contains("GetURIResponse"))
                                        requestURI += ".do";
                                    requestURI = requestURI.replaceFirst(request.getContextPath(), "");
                                    httpResponse = DistributedSystemServletHandler.postRequestToMS(selectedCID, requestURI, request, true);
                                    resText = RestAPIUtil.getString(httpResponse.getInputStream());

                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception with managed server: " + e.getMessage() + " | class:" + e.getClass());
            // Any other failure becomes a localized error status JSON.
            resText = com.adventnet.sa.server.util.CommonUtil.setErrorStatusMessage(e,true,locale).toString();
        } finally {
            if(setResText)
                com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resText);
        }
    }

    /**
     * Puts a REPORT_CRITERIA object into requestJSON offering the product components as one group,
     * with the caller's SELECTED_ELEMENTS and CUSTOM_MESSAGE copied in. When no components exist,
     * REPORT_CRITERIA is an empty object.
     */
    private void getComplianceCriteria(JSONObject requestJSON) {
        try {
            JSONArray selectedProdComp = new JSONArray();
            if(requestJSON.has("SELECTED_ELEMENTS")) {
                selectedProdComp = requestJSON.optJSONArray("SELECTED_ELEMENTS");
            }
            JSONObject reportCriteria = new JSONObject();
            try {
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                JSONObject compData = ComplianceDataUtil.getChildComponents(false,rb);
                // The ELEMENTS list is wrapped as the single entry of GROUP_DATA.
                JSONArray elements = new JSONArray().put(new JSONObject().put("ELEMENTS", compData.getJSONArray("ELEMENTS")));
                if(compData.getJSONArray("ELEMENTS").length()>0) {
                    reportCriteria.put("CRITERIA_NAME", "prodCompList");
                    reportCriteria.put("GROUP_DATA", elements);
                    reportCriteria.put("SELECTED_ELEMENTS", selectedProdComp);
                    reportCriteria.put("CUSTOM_MESSAGE",requestJSON.opt("CUSTOM_MESSAGE"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            requestJSON.put("REPORT_CRITERIA",reportCriteria);
        } catch (Exception e) {
            LOGGER.warning("Exception setting compliance criteria for distributed ELA. Exception - " + e.getMessage());
        }
    }

    /**
     * Merges one collector's report categories into the combined list. Only the first collector's
     * non-custom categories are kept. From each collector, the "Custom Reports" entries are tagged
     * with its CID, renamed with " - <host>", and collected into one category at the end. For
     * example, R from ms1 and ms2 gives "R - ms1" and "R - ms2".
     */
    private JSONArray addCustomReportsResponseData(JSONArray responseData, String resText , Long selectedCID) {

        // If the host name cannot be found, the renamed reports end with " - ".
        String serverName = "";
        try{
            serverName = ManagedServerProperties.getManagedServerProperties(selectedCID).getHostName();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            JSONObject customReportsNew = new JSONObject();
            JSONArray reportsList = new JSONArray(resText);
            JSONObject tempJson;

            // The name match ignores case, and only the first "Custom Reports" category is taken
            // out.
            for(int i=0 ;i < reportsList.length(); i++) {
                tempJson = reportsList.getJSONObject(i);
                if(tempJson.optString("NAME","").equalsIgnoreCase("Custom Reports")){
                    reportsList = JSONUtil.removeObjectFromJsonArray(reportsList, i);
                    customReportsNew = tempJson;
                    break;
                }
            }
            if(customReportsNew.has("LIST")) {
                for (int i = 0; i < customReportsNew.getJSONArray("LIST").length(); i++) {
                    customReportsNew.getJSONArray("LIST").getJSONObject(i).put("CID", selectedCID);
                }
            }

            // The first collector's categories, without custom reports, become the base list.
            if(responseData.length() <= 0){
                responseData = reportsList;
            }
            if(customReportsNew.length() <= 0){
                return responseData;
            }

            JSONObject customReports = new JSONObject();
            // The existing custom category is taken out, so the merged one can be added again at
            // the end.
            for(int i=0 ;i < responseData.length(); i++) {
                tempJson = responseData.getJSONObject(i);
                if(tempJson.optString("NAME","").equalsIgnoreCase("Custom Reports")){
                    responseData = JSONUtil.removeObjectFromJsonArray(responseData, i);
                    customReports = tempJson;
                    break;
                }
            }
            reportsList = customReportsNew.getJSONArray("LIST");
            JSONObject report;
            JSONArray reportsListNew = new JSONArray();
            customReportsNew.remove("LIST");
            for (int i = 0; i < reportsList.length(); i++) {
                report = reportsList.getJSONObject(i);
                report.put("NAME", report.optString("NAME", null)+ " - " + serverName);
                reportsListNew.put(report);
            }
            customReportsNew.put("LIST",reportsListNew);
            // The first collector with custom reports adds the category itself. Later ones add
            // their reports to its LIST.
            if(customReports.length()<=0){
                responseData.put(customReportsNew);
                return responseData;
            }

            customReports.put("LIST", JSONUtil.concatJSONArray(customReports.getJSONArray("LIST"), customReportsNew.getJSONArray("LIST")));
            responseData.put(customReports);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseData;
    }

    /**
     * Reads the chosen component id. It checks the selectedProdComp parameter, then
     * selectedProdComp in the "request" JSON, then log360SelectedProdComp in Base64-decoded
     * "request" JSON when the plain parse fails, then "params" JSON. As a last step it checks
     * itsfSelectedComponent. It returns -1 when nothing is set.
     */
    private Long getlog360SelectedProdComp(HttpServletRequest request) throws JSONException, EnterpriseException, DistributedSystemException.NoManagedServersFound {
        // Without any collectors, it throws before reading parameters. Callers that wrap this call
        // treat that as "no component".
        if(!AdminServerUtil.getInstance().isCollectorAdded()){
            throw new DistributedSystemException.NoManagedServersFound("No managed servers added");
        }
        String cid = "-1";
        if (request.getParameter("selectedProdComp") != null) {
            cid = request.getParameter("selectedProdComp");
        } else if (request.getParameter("request") != null) {
            try{
                final JSONObject requestJSON = new JSONObject(request.getParameter("request"));
                cid = requestJSON.optString("selectedProdComp", "-1");
            }
            catch(Exception e) {
                // A "request" value that is not plain JSON is read as Base64-encoded JSON, and a
                // different key is used for it.
                final JSONObject requestJSON = new JSONObject(new String(Base64.decodeBase64(request.getParameter("request").getBytes()),StandardCharsets.UTF_8));
                cid = requestJSON.optString("log360SelectedProdComp", null);
            }
        } else if (request.getParameter("params") != null) {
            cid = new JSONObject(request.getParameter("params")).optString("selectedProdComp","-1");
        }

        // A -1 from the earlier sources gives the "request" JSON one more key to try.
        if(cid.equals("-1") && request.getParameter("request")!=null) {
            try {
                final JSONObject requestJSON = new JSONObject(request.getParameter("request"));
                cid = requestJSON.optString("itsfSelectedComponent", "-1");
            } catch (Exception e) {
                LOGGER.info("Exception getting itsf selected prod comp : " + e.getMessage());
            }
        }
        return new Long(cid);
    }

    /**
     * Posts the report-list request to every collector's /distributed URI and merges the replies
     * with addCustomReportsResponseData. A collector that fails is printed and skipped. With no
     * collectors, the reply is an empty string.
     */
    private void forwardLog360ReportRequest(HttpServletRequest request, HttpServletResponse response) {

        Locale locale = (request.getSession() != null) ? (Locale) request.getSession().getAttribute("USER_LOCALE") : null;

        String resText = "";
        JSONArray complianceData = new JSONArray();
        HTTPResponse httpResponse = null;
        try {
            List cidList = Arrays.asList(DistributedSystemUtil.AdminServerUtil.getCollectorIDs());
            for (int i = 0, size = cidList.size(); i < size; i++) {
                try {
                    Long selectedCID =  (Long)cidList.get(i);
                    String requestURI = request.getRequestURI();
                    requestURI=requestURI.replaceFirst("/RestAPI","/distributed");
                    if(!requestURI.contains(".do") && !requestURI.contains("GetURIResponse"))
                        requestURI += ".do";
                    requestURI = requestURI.replaceFirst(request.getContextPath(), "");

                    httpResponse = DistributedSystemServletHandler.postRequestToMS(selectedCID,requestURI,request,true);
                    resText = RestAPIUtil.getString(httpResponse.getInputStream());
                    // resText is rebuilt after each collector, so it always holds the list merged
                    // so far.
                    complianceData = addCustomReportsResponseData(complianceData,resText, selectedCID);
                    resText = complianceData.toString();

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception with managed server: " + e.getMessage() + " | class:" + e.getClass());
            resText = com.adventnet.sa.server.util.CommonUtil.setErrorStatusMessage(e,true,locale).toString();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resText);
    }

    /**
     * True only for operation getReportsList, ignoring case.
     */
    private boolean isReportRequest(HttpServletRequest request) {
        String operation = request.getParameter("operation");
        if(operation != null && operation.equalsIgnoreCase("getReportsList")){
            return true;
        }
        return false;
    }


    private void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response, String type, String headerName) {
        try {
            response.setHeader("Content-Disposition", type + ";filename="
                    + URLEncoder.encode(file.getName(), "UTF-8"));
            ServletContext context = request.getSession().getServletContext();
            String mimeType = context.getMimeType(file.getAbsolutePath());
            LOGGER.info("MIME type from ServletContext : " + mimeType);
            response.setHeader(headerName, file.getAbsolutePath());
            if (mimeType == null) {
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }
        } catch(Exception exp) {
            exp.printStackTrace();
        }
    }

    private void procesResponseBinaryContent(final HttpServletResponse response, final HTTPResponse rsp) throws IOException, ModuleException {
        OutputStream outPut = null;
        InputStream input = null;
        try {
            input = rsp.getInputStream();
            int intNextByte = -1;
            final byte[] buffer = new byte[4096];
            outPut = response.getOutputStream();
            while ((intNextByte = input.read(buffer)) != -1) {
                outPut.write(buffer, 0, intNextByte);
            }
        } finally {
            closeOutputsTream(input, outPut);
        }
    }

    /**
     * Sets the download headers before any bytes are written, because the servlet API ignores
     * headers once the response is committed. The file name is URL-encoded, so "Report 1.pdf"
     * becomes "filename=Report+1.pdf".
     */
    private void setResponseHeaders(File file, ServletContext context, HttpServletResponse response, String type, String headerName) {
        try {
            // type is "inline" or "attachment", as chosen by handleADSExportRequest.
            response.setHeader("Content-Disposition", type + ";filename="
                    + URLEncoder.encode(file.getName(), "UTF-8"));
            String mimeType = context.getMimeType(file.getAbsolutePath());

            LOGGER.info("MIME type from ServletContext : " + mimeType);

            // The header named by headerName is copied to the client with the file's absolute
            // path. The MIME type comes from the container's mapping, with
            // application/octet-stream when there is none.
            response.setHeader(headerName, file.getAbsolutePath());

            if (mimeType == null) {
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }
        } catch(Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Copies the stream in 4096-byte chunks, then closes both streams even when a read or write
     * fails. Closing the servlet output stream commits the response.
     */
    private void processResponseBinaryContent(OutputStream outPut, InputStream input) throws IOException, ModuleException {
        try {
            int intNextByte = -1;
            final byte[] buffer = new byte[4096];
            while ((intNextByte = input.read(buffer)) != -1) {
                outPut.write(buffer, 0, intNextByte);
            }
        } finally {
            closeOutputsTream(input, outPut);
        }
    }

    /**
     * Closes the output before the input. Each close failure is printed on its own, so a failing
     * close never skips the other one.
     */
    private void closeOutputsTream(InputStream input, OutputStream outPut) {
        if (outPut != null) {
            try {
                outPut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
