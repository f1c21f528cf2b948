/*
 * Serves the admin screens that manage external database connections and the query-based fetchers
 * that pull enrollment data from them, answering each call with a JSON body through
 * CommonUtil.setResponseJSON. Handlers parse the request into a JSONObject and do their work
 * through DataProviderEnrollmentHandler, DBManager and related helpers. They catch failures, log
 * them and, in most handlers, return the message as eSTATUS. The handlers that schedule, delete,
 * save, fetch or enroll first check PrivilegeAuthorizer for the policy, and save and fetch also
 * require DBUtil.isReadOnlyQuery. fetchData and enrollUsers share the FETCHED_DATA session
 * attribute: fetchData stores the rows and enrollUsers consumes and clears them, so fetchData must
 * run first in the same session.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.sym.adsm.common.server.mysql.DBManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentSchedulerHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public handler writes exactly one JSON body, after its try block, so a caught failure still
 * produces a response rather than an empty reply.
 */
public class DataProviderEnrollmentServlet {

    private static final Logger LOGGER = Logger.getLogger(DataProviderEnrollmentServlet.class.getName());

    /**
     * Created lazily by getInstance; volatile so the double-checked locking there hands other
     * threads a fully constructed object.
     */
    private static volatile DataProviderEnrollmentServlet instance = null;

    /**
     * Resource keys for the data-source table headers, sent in this order as HEADER_DETAILS by
     * getAllProviderDetails.
     */
    public static final String[] DATA_SOURCE_HEADERS = { "adssp.common.text.actions",
            "adssp.configuration.admin_tools.ext_dat_source.dbsource_dbsource_col",
            "adssp.configuration.admin_tools.ext_dat_source.dbsource_dbserver_col",
            "adssp.configuration.quick_enrollment.ds.header.serverName_ip",
            "adssp.common.text.user_name" };

    /**
     * Resource keys for the fetcher table headers, sent in this order as HEADER_DETAILS by
     * getAllProviderDetails.
     */
    public static final String[] DATA_FETCHER_HEADERS = { "adssp.common.text.actions",
            "adssp.configuration.admin_tools.ext_dat_source.sqafetcher_fetcher_col",
            "adssp.configuration.admin_tools.ext_dat_source.dbsource_dbsource_col",
            "adssp.admin.policies.policy_config.policy_name",
            "adssp.configuration.quick_enrollment.db_fetcher.header.overwrite_enrollment" };

    /**
     * Names of the two placeholder rows getAllProviderDetails lists when no connection is stored
     * yet.
     */
    public static final String[] DEFAULT_DATA_SOURCES = { "Oracle Database Connection",
            "MS SQL Database Connection" };

    /**
     * Keys copied from the request into the Hashtable that setDataSource hands to DBManager for an
     * add or update.
     */
    public static final String[] DB_CONNECTION_PROPS = { "DSID", "DSNAME", "DBSERVER", "HOSTNAME", "PORT", "DBNAME",
            "AUTHEN_TYPE", "DOMAINNAME", "USERNAME", "PASSWORD", "SSL_CONNECTION" };

    public static DataProviderEnrollmentServlet getInstance() {
        if (instance == null) {
            synchronized (DataProviderEnrollmentServlet.class) {
                // The second null check, made under the class lock, stops two threads that both
                // saw null outside the lock from each creating an instance.
                if (instance == null) {
                    instance = new DataProviderEnrollmentServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Builds one object with two sections, DATASOURCE_DETAILS and DATABASE_FETCHER_DETAILS, each
     * pairing its rows with its header keys; the request is not read.
     */
    public void getAllProviderDetails(HttpServletRequest request, HttpServletResponse response) {
        new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            JSONObject dataSourceDetails = new JSONObject();
            JSONArray dataSources = DataProviderEnrollmentHandler.getDataSources(null);
            // With no stored connection, IS_DATASOURCE_EMPTY is set and one placeholder row per
            // DEFAULT_DATA_SOURCES entry is appended, so the list sent is never empty; the flag is
            // absent otherwise.
            if (dataSources.length() == 0) {
                dataSourceDetails.put("IS_DATASOURCE_EMPTY", true);
                for (String defValue : DEFAULT_DATA_SOURCES) {
                    JSONObject defaultDataSource = new JSONObject();
                    defaultDataSource.put("DSNAME", defValue);
                    // Placeholder rows get the DSID "add" instead of a stored id and "-" in the
                    // server, user and host columns.
                    defaultDataSource.put("DSID", "add");
                    defaultDataSource.put("DBSERVER", "-");
                    defaultDataSource.put("USERNAME", "-");
                    defaultDataSource.put("HOSTNAME", "-");
                    dataSources.put(defaultDataSource);
                }
            }
            dataSourceDetails.put("DATASOURCES", dataSources);
            dataSourceDetails.put("HEADER_DETAILS", DATA_SOURCE_HEADERS);

            JSONObject dataBaseFetcherDetails = new JSONObject();
            JSONArray dataBaseFetchers = DataProviderEnrollmentHandler.getDBFetchers(null);
            dataBaseFetcherDetails.put("HEADER_DETAILS", DATA_FETCHER_HEADERS);
            dataBaseFetcherDetails.put("DATABASE_FETCHERS", dataBaseFetchers);
            responseObject.put("DATASOURCE_DETAILS", dataSourceDetails);
            responseObject.put("DATABASE_FETCHER_DETAILS", dataBaseFetcherDetails);

        } catch (Exception e) {
            // responseObject is filled only at the end of the try block, so a failure anywhere
            // before that leaves the body as {} with no eSTATUS.
            LOGGER.log(Level.SEVERE, ":: Exception in getAllProviderDetails ::" + e.getMessage(), e);
        }

        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void deleteDataSource(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            // DSID is passed on as a string; optString yields an empty string when the request
            // lacks it.
            DBManager.deleteDataSource(requestObject.optString("DSID"));
            responseObject.put("sSTATUS", "adssp.common.text.success_deleted");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in deleteDataSource ::" + e.getMessage(), e);
            // The exception message becomes eSTATUS, which is the text the client gets back as the
            // error.
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void getDataSourceDetail(HttpServletRequest request, HttpServletResponse response) {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            // optLong gives 0 when DSID is absent; only the first matching row is returned, and
            // with no match the body stays {}.
            JSONArray dataSources = DataProviderEnrollmentHandler.getDataSources(requestObject.optLong("DSID"));
            if (dataSources.length() > 0) {
                responseObject.put("DATASOURCE_DETAIL", dataSources.optJSONObject(0));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in getDataSourceDetail ::" + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Adds a connection when the request has no DSID and updates it when it has one, after
     * decrypting and length-checking the password.
     */
    public void setDataSource(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

            // The client sends the password encrypted
            if (requestObject.has("PASSWORD")) {
                requestObject.put("PASSWORD",
                        ClientEncryptionHandler.getPlainText(requestObject.optString("PASSWORD", null)));
            }
            // The 30-character limit applies to the decrypted password; a missing PASSWORD counts
            // as length 0 because optString defaults to an empty string, and the thrown exception
            // reaches eSTATUS through the catch.
            if (requestObject.optString("PASSWORD").length() > 30) {
                throw new ADSSPException("adssp.common.text.invalid_param_length");
            }

            // A connection that checkIfDBSourceExists matches is refused with a message chosen by
            // whether the request was an update (has DSID) or an add.
            if (!DataProviderEnrollmentHandler.checkIfDBSourceExists(requestObject)) {
                Hashtable dataSourceProps = new Hashtable<>();
                // Hashtable rejects null values; optString returns an empty string for absent
                // keys, so all eleven keys are stored, including an empty DSID on an add.
                for (String key : DB_CONNECTION_PROPS) {
                    dataSourceProps.put(key, requestObject.optString(key));
                }
                if (requestObject.has("DSID")) {
                    // An update goes ahead only when isDataSourceNameExists returns false for the
                    // given name and DSID; otherwise the duplicate-name message is returned and
                    // nothing is written.
                    if (!DBManager.isDataSourceNameExists(requestObject.optString("DSNAME"), requestObject.optLong("DSID"))) {
                        DBManager.updateDataSource(dataSourceProps);
                        responseObject.put("sSTATUS", "adssp.common.text.success_update");
                    } else {
                        responseObject.put("eSTATUS", "adssp.configuration.admin_tools.ext_dat_source.dbsource_already_con_exist");
                    }
                } else {
                    DBManager.addDataSource(dataSourceProps);
                    responseObject.put("sSTATUS", "adssp.configuration.admin_tools.ext_dat_source.dbsource_con_created_success");
                }
            } else if (requestObject.has("DSID")) {
                responseObject.put("eSTATUS", "adssp.configuration.quick_enrollment.dbsource.conn_exist_already_update");
            } else {
                responseObject.put("eSTATUS", "adssp.configuration.quick_enrollment.dbsource.conn_exist_already_add");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in setDataSource ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Saves the schedule for one fetcher, identified by VERIFICATION_ID.
     */
    public void setScheduleDetails(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            // The policy checked is the one stored for the fetcher, looked up by VERIFICATION_ID
            // (or -1 when absent), not a POLICY_ID from the request; a refusal throws a plain
            // Exception whose message is the error key that lands in eSTATUS.
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(DataProviderEnrollmentSchedulerHandler.getDataFetcherDetails(requestObject.optLong("VERIFICATION_ID",-1), new String[] {"POLICY_ID"}).optLong("POLICY_ID"))) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }

            DataProviderEnrollmentSchedulerHandler.setSchedulerDetails(requestObject);
            responseObject.put("sSTATUS", "adssp.configuration.quick_enrollment.sqa_fetcher.update_success");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in setScheduleDetails ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Deletes one fetcher after the same stored-policy authorization used by setScheduleDetails.
     */
    public void deleteDataFetcher(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(DataProviderEnrollmentSchedulerHandler.getDataFetcherDetails(requestObject.optLong("VERIFICATION_ID",-1), new String[] {"POLICY_ID"}).optLong("POLICY_ID"))) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }

            DataProviderEnrollmentHandler.deleteDataFetcher(requestObject.optLong("VERIFICATION_ID"));
            responseObject.put("sSTATUS", "adssp.common.text.success_deleted");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in deleteDataFetcher ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Chooses one of three sources for FETCHER_DETAILS: a blank form for a given POLICY_ID, a
     * stored fetcher for a given VERIFICATION_ID, or defaults built from the first data source and
     * a picked policy. Each path adds IMPORT_COLUMNS and IMPORT_OPTIONS, and adds
     * IS_HARDWARE_TOKEN when the policy has a custom TOTP configuration.
     */
    public void getFetcherDetails(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

            JSONObject fetcherDetails = null;
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // importOptions is fetched once and extended in place with the "256" entry when a
            // custom TOTP configuration is found.
            JSONObject importOptions = DataProviderEnrollmentHandler.getImportOptions();
            JSONArray enrollmentEnabledPolicies = PolicyHandler
                    .getAllPoliciesWithEnrollPermission(true);
            // POLICY_ID takes precedence over VERIFICATION_ID; this branch returns no
            // DATASOURCE_DETAILS.
            if (requestObject.has("POLICY_ID")) {
                fetcherDetails = new JSONObject();
                // fetcherDetails was just created, so COLUMN_FLAGS is absent, optInt gives 0 and
                // IMPORT_COLUMNS is an empty list.
                fetcherDetails.put("IMPORT_COLUMNS", getImportColumns(fetcherDetails.optInt("COLUMN_FLAGS")));
                Long policyId = requestObject.optLong("POLICY_ID");
                JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId,
                        MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, new Boolean[] {true});
                if (configDetails != null && !configDetails.isEmpty()) {
                    // Key "256" matches the 256 bit that getImportColumns maps, labelling that
                    // option with the configured authenticator name.
                    importOptions.put("256", MessageFormat.format(rb.getString("adssp.config.quick_enroll.import_types.custom_totp_auth_secret"),
                            configDetails.optString("AUTHENTICATOR_NAME")));
                    // getBoolean throws when IS_HARDWARE_TOKEN is missing; the catch then reports
                    // the message unless an eSTATUS is already set.
                    fetcherDetails.put("IS_HARDWARE_TOKEN", configDetails.getBoolean("IS_HARDWARE_TOKEN"));
                }
                fetcherDetails.put("POLICY_ID", policyId);
                fetcherDetails.put("IMPORT_OPTIONS", importOptions);
                responseObject.put("FETCHER_DETAILS", fetcherDetails);
            } else if (enrollmentEnabledPolicies.length() > 0) {
                JSONArray dataSources = DataProviderEnrollmentHandler.getDataSources(null);
                if (requestObject.has("VERIFICATION_ID")) {
                    JSONArray fetchers = DataProviderEnrollmentHandler.getDBFetchers(requestObject.optLong("VERIFICATION_ID"));
                    // Anything other than exactly one match leaves fetcherDetails null, which
                    // later yields the no-fetcher-found status.
                    if (fetchers.length() == 1) {
                        fetcherDetails = fetchers.getJSONObject(0);
                        fetcherDetails.put("IMPORT_COLUMNS", getImportColumns(fetcherDetails.optInt("COLUMN_FLAGS")));
                        // The raw bit mask is dropped once it has been turned into the
                        // IMPORT_COLUMNS key list.
                        fetcherDetails.remove("COLUMN_FLAGS");
                        Long policyId = fetcherDetails.optLong("POLICY_ID");
                        JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId,
                                MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, new Boolean[] {true});
                        if (configDetails != null && !configDetails.isEmpty()) {
                            importOptions.put("256", MessageFormat.format(rb.getString("adssp.config.quick_enroll.import_types.custom_totp_auth_secret"),
                                    configDetails.optString("AUTHENTICATOR_NAME")));
                            fetcherDetails.put("IS_HARDWARE_TOKEN", configDetails.getBoolean("IS_HARDWARE_TOKEN"));
                        }
                        fetcherDetails.put("POLICY_ID", policyId);
                        fetcherDetails.put("IMPORT_OPTIONS", importOptions);
                    }
                } else if (dataSources.length() > 0) {
                    fetcherDetails = new JSONObject();
                    Long defaultPolicyId = PolicyHandler.getDefaultDomainPolicyID();
                    String defaultDomain = DomainHandler.getDefaultDomain();
                    // Prefer the default policy, then a policy of the default domain, else the first one
                    Long policyId = enrollmentEnabledPolicies.optJSONObject(0).optLong("POLICY_ID");
                    for (int i = 0; i < enrollmentEnabledPolicies.length(); i++) {
                        if (enrollmentEnabledPolicies.optJSONObject(i).optString("DOMAIN_NAME").equalsIgnoreCase(defaultDomain)) {
                            policyId = enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID");
                        }
                        if (enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID") == defaultPolicyId) {
                            policyId = defaultPolicyId;
                            break;
                        }
                    }
                    fetcherDetails.put("POLICY_ID", policyId);
                    // A mask of 3 has both the 1 and 2 bits set, so the default form starts with
                    // the single import column "3".
                    fetcherDetails.put("IMPORT_COLUMNS", getImportColumns(3));
                    // The first data source in the list becomes the default connection.
                    fetcherDetails.put("DSID", dataSources.optJSONObject(0).optInt("DSID"));
                    JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId,
                            MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, new Boolean[] {true});
                    if (configDetails != null && !configDetails.isEmpty()) {
                        importOptions.put("256", MessageFormat.format(rb.getString("adssp.config.quick_enroll.import_types.custom_totp_auth_secret"),
                                configDetails.optString("AUTHENTICATOR_NAME")));
                        fetcherDetails.put("IS_HARDWARE_TOKEN", configDetails.getBoolean("IS_HARDWARE_TOKEN"));
                    }
                    fetcherDetails.put("IMPORT_OPTIONS", importOptions);
                }
                responseObject.put("FETCHER_DETAILS", fetcherDetails);
                responseObject.put("DATASOURCE_DETAILS", dataSources);
            } else {
                // With no enrollment-enabled policy the empty-policy message is returned and no
                // FETCHER_DETAILS is sent.
                responseObject.put("eSTATUS", "adssp.quick_enroll.no_reset_unlock_policies_present");
            }

            // Runs after both data paths, so a POLICY_ID or VERIFICATION_ID branch that produced
            // no details still reports no fetcher found.
            if (fetcherDetails == null && enrollmentEnabledPolicies.length() > 0) {
                responseObject.put("eSTATUS", "adssp.configuration.admin_tools.ext_dat_source.sqafetcher_no_fetcher_found");
            }
            responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in getFetcherDetails ::" + e.getMessage(), e);
            // A status already set in the try block is kept, so an earlier specific message is not
            // replaced by the exception text.
            if (!responseObject.has("eSTATUS")) {
                responseObject.put("eSTATUS", e.getMessage());
            }
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Saves a fetcher after checking the caller's right to the request's policy and that the query
     * only reads.
     */
    public void setFetcherDetails(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(requestObject.optLong("POLICY_ID"))) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }
            if (!DBUtil.isReadOnlyQuery(requestObject.optString("QUERY"))) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }
            Long verificationId = requestObject.optLong("VERIFICATION_ID");
            // The save goes ahead only when isFetcherExists returns true for both the name check
            // and then the policy check, each with the request's VERIFICATION_ID (0 when absent);
            // a false name check gives the name message, a false policy check the policy message.
            if (DataProviderEnrollmentHandler.isFetcherExists(verificationId,
                    "VERIFICATION_NAME", requestObject.optString("VERIFICATION_NAME"), false)) {
                if (DataProviderEnrollmentHandler.isFetcherExists(verificationId,
                        "POLICY_ID", requestObject.optLong("POLICY_ID"), false)) {
                    DataProviderEnrollmentHandler.setFetcherDetails(requestObject);
                    // The success key depends only on whether VERIFICATION_ID was sent: present
                    // means update, absent means added.
                    responseObject.put("sSTATUS", requestObject.has("VERIFICATION_ID")
                            ? "adssp.common.text.success_update" : "adssp.common.text.success_added");
                } else {
                    responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_policy_already_mapped");
                }
            } else {
                responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_name_already_exist");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " :: Exception in setFetcherDetails :: " + e.getMessage(), e);
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Runs the fetcher's query after the same checks as setFetcherDetails, then checks that the
     * result's column count fits the chosen import columns before storing the rows in the session.
     */
    public void fetchData(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(requestObject.optLong("POLICY_ID"))) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }
            if (!DBUtil.isReadOnlyQuery(requestObject.optString("QUERY"))) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }
            Long verificationId = requestObject.optLong("VERIFICATION_ID");
            if (DataProviderEnrollmentHandler.isFetcherExists(verificationId,
                    "VERIFICATION_NAME", requestObject.optString("VERIFICATION_NAME"), false)) {
                if (DataProviderEnrollmentHandler.isFetcherExists(verificationId,
                        "POLICY_ID", requestObject.optLong("POLICY_ID"), false)) {
                    // DataProviderEnrollmentHandler.fetchData also writes RESULTSET_COLUMN_COUNT
                    // into responseObject, which the next line reads back.
                    Hashtable<String, ArrayList> result = DataProviderEnrollmentHandler.fetchData(requestObject.optString("DSID"),
                            requestObject.optString("QUERY"), requestObject.optInt("IMPORT_COLUMNS"), responseObject, requestObject.optLong("POLICY_ID"));
                    // get throws if RESULTSET_COLUMN_COUNT was not written, and the cast needs it
                    // stored as an Integer; either failure ends in the catch.
                    int resultSetColumnCount = (Integer) responseObject.get("RESULTSET_COLUMN_COUNT");
                    Boolean isHardwareToken = TOTPUtil.isHardwareToken(requestObject.optLong("POLICY_ID"));
                    CSVEnrollmentSchedulerServlet.getInstance();
                    // Turns the same IMPORT_COLUMNS mask, read here as a long, into the list of
                    // expected column names.
                    ArrayList importedColumn = (ArrayList) CSVEnrollmentSchedulerServlet.getImportColumn(requestObject.optLong("IMPORT_COLUMNS"), false);
                    // Align the query's column count with the expected import columns
                    resultSetColumnCount = importedColumn.contains("question") ? --resultSetColumnCount : resultSetColumnCount;
                    resultSetColumnCount = importedColumn.contains("duo") ? ++resultSetColumnCount : resultSetColumnCount;

                    if (result.isEmpty()) {
                        responseObject.put("eSTATUS", "adssp.admin.policies.import_enroll_data.empty_values");
                    } else if (isHardwareToken && importedColumn.contains("customtotp secret key") && (resultSetColumnCount != importedColumn.size() + 1)) {
                        responseObject.put("eSTATUS", "adssp.configuration.admin_tools.ext_dat_source.sqafetcher_invalid_query");
                    } else if (isHardwareToken && !importedColumn.contains("customtotp secret key") && (resultSetColumnCount != importedColumn.size())) {
                        responseObject.put("eSTATUS", "adssp.configuration.admin_tools.ext_dat_source.sqafetcher_invalid_query");
                    } else if (!isHardwareToken && (resultSetColumnCount != importedColumn.size())) {
                        responseObject.put("eSTATUS", "adssp.configuration.admin_tools.ext_dat_source.sqafetcher_invalid_query");
                    } else {
                        HttpSession session = request.getSession();
                        // The rows kept in the session are what enrollUsers reads next; the client
                        // only gets a copy to show.
                        session.setAttribute("FETCHED_DATA", result);
                        responseObject.put("FETCHED_DATA", result);
                        responseObject.put("POLICY_ID", requestObject.optLong("POLICY_ID"));
                        responseObject.put("OVERWRITE", requestObject.optBoolean("OVERWRITE"));
                        responseObject.put("IMPORT_COLUMNS", importedColumn);
                        responseObject.put("IS_HARDWARE_TOKEN", isHardwareToken);
                    }
                } else {
                    responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_policy_already_mapped");
                }
            } else {
                responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_name_already_exist");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " :: Exception in fetchData :: " + e.getMessage(), e);
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Enrolls the users fetched earlier by fetchData, minus those the client unselected, and
     * reports how many failed.
     */
    public void enrollUsers(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        // Obtained before the try block so the finally block can clear FETCHED_DATA on every path.
        HttpSession session = request.getSession();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(requestObject.optLong("POLICY_ID"))) {
                throw new Exception("adssp.common.error.not_authorized.title");
            }
            Hashtable<String, ArrayList> fetchedData = (Hashtable<String, ArrayList>) session.getAttribute("FETCHED_DATA");
            // With no stored rows, nothing is enrolled and the body is {} with no status.
            if (fetchedData != null && !fetchedData.isEmpty()) {
                // When IS_EDIT is true the fetcher is saved first, with none of the name, policy
                // or read-only checks that setFetcherDetails makes.
                if(requestObject.optBoolean("IS_EDIT")) {
                    DataProviderEnrollmentHandler.setFetcherDetails(requestObject);
                }
                // UNSELECTED_USERS must be a JSON array text; an absent value gives an empty
                // string, which org.json cannot parse, so the call fails into the catch.
                JSONArray unSelectedUsers = new JSONArray(requestObject.optString("UNSELECTED_USERS"));
                for (int i = 0; i < unSelectedUsers.length(); i++) {
                    // Entries are removed by user key from the session's map itself before
                    // enrollment.
                    fetchedData.remove(unSelectedUsers.getString(i));
                }
                if (!fetchedData.isEmpty()) {
                    // POLICY_ID is read with getLong here, so a missing value throws;
                    // ALLOW_PARTIAL_EMPTY defaults to true.
                    Map<String, String> failedUsers = DataProviderEnrollmentHandler.enrollUsers(requestObject.getLong("POLICY_ID"), fetchedData, requestObject.optBoolean("OVERWRITE"), requestObject.optBoolean("ALLOW_PARTIAL_EMPTY", true));
                    // For example, 5 fetched users with 2 unselected leaves 3; 3 failures gives
                    // the all-failed status, 1 gives some-failed, and 0 gives success.
                    if (fetchedData.size() == failedUsers.size()) {
                        responseObject.put("eSTATUS", "adssp.admin.policies.external_sources.sqa_failure_all_users");
                    } else if (!failedUsers.isEmpty()) {
                        responseObject.put("eSTATUS", "adssp.admin.policies.external_sources.sqa_failure_some_users");
                    } else {
                        responseObject.put("sSTATUS", "adssp.admin.policies.import_ans.auto_enroll_success");
                    }
                    responseObject.put("FAILED_USERS", failedUsers.size());
                    responseObject.put("TOTAL_USERS", fetchedData.size());
                    responseObject.put("FAILED_USERS_REPORT", failedUsers);
                } else {
                    responseObject.put("eSTATUS", "adssp.common.text.no_users_found");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in enrollUsers ::" + e.getMessage(), e);
            responseObject.put("eSTATUS", e.getMessage());
        } finally {
            // Clearing in finally means each fetchData allows at most one enrollUsers attempt,
            // whether it succeeded or failed.
            session.removeAttribute("FETCHED_DATA");
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    // Maps the column bit flags to the import option keys
    private static List<String> getImportColumns(int importColumn) {

        // Each set bit from 4 to 256 adds its own value as a string key, in ascending order; for
        // example 13 (8+4+1) gives ["4", "8"], since bit 1 adds nothing without bit 2.
        List<String> importColumns = new ArrayList();

        // Bits 1 and 2 map to a single key "3", and only when both are set.
        if (((importColumn & 1) == 1)  && ((importColumn & 2) == 2)) {

            importColumns.add("3");

        }
        if ((importColumn & 4) == 4) {

            importColumns.add("4");

        }

        if ((importColumn & 8) == 8) {

            importColumns.add("8");

        }

        if ((importColumn & 16) == 16) {

            importColumns.add("16");

        }

        if ((importColumn & 32) == 32) {
            importColumns.add("32");

        }

        if ((importColumn & 64) == 64) {

            importColumns.add("64");

        }

        if ((importColumn & 128) == 128) {

            importColumns.add("128");

        }

        if ((importColumn & 256) == 256) {

            importColumns.add("256");

        }

        return importColumns;
    }

}
