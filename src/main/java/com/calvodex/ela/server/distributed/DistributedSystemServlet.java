/*
 * Handles control requests exchanged between an admin server and its managed servers in a
 * distributed deployment, choosing the action from the numeric "process" request parameter. GET
 * and POST take the same path: doGet hands straight to doPost, which checks that this server runs
 * in distributed mode and that "process" is present, then switches over the value and reports
 * results mostly through response headers such as STATUS_CODE, EXCEPTION_MESSAGE, RESET_RESPONSE
 * and SCHEDULE_RESPONSE. For a data sync (process 1) the admin side calls back to the managed
 * server with process 11 to pull its pending data. It then feeds that stream to
 * processManagedServerSyncData, which holds a per-startID sync handler for the whole run and
 * releases it in a finally block. A build mismatch found during sync has its own catch, which
 * marks the collector's status and reschedules its data collection task.
 */
package com.calvodex.ela.server.distributed;

import static com.calvodex.ela.server.distributed.DistributedSystemProperties.LOGGER;

import HTTPClient.HTTPResponse;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.ComplianceAnalyzerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.enterprise.dc.DCManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless servlet: all state it reads or changes lives in DistributedSystemProperties,
 * DistributedSystemParameters, the sync scheduler and the utility classes it calls.
 */
public class DistributedSystemServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Logs the raw "process" value before any validation, so rejected requests still leave a
        // trace at FINE level.
        LOGGER.log(Level.FINE, "DistributedSystemServlet : doPost() : PROCESS : {0}", req.getParameter("process"));
        // Set before any check so that every response, including rejections, carries the server
        // type header.
        DistributedSystemUtil.setServerTypeHeader(resp);
        // Non-distributed servers refuse every process with SERVLET_RESPONSE 2 and write nothing
        // else.
        if (!DistributedSystemProperties.getInstance().isDistributedServer()) {
            LOGGER.log(Level.SEVERE, "DistributedSystemServlet : Cannot process since this is not a distributed system");
            resp.setHeader("SERVLET_RESPONSE", String.valueOf(2));
            return;
        }
        // A missing or empty "process" is rejected here; a non-numeric value gets past this check
        // and fails at Short.valueOf below instead.
        if (req.getParameter("process") == null || req.getParameter("process").isEmpty()) {
            LOGGER.log(Level.SEVERE, "Invalid process : {0}", req.getParameter("process"));
            resp.setHeader("SERVLET_RESPONSE", String.valueOf(2));
            return;
        }
        try {
            // Short.valueOf throws NumberFormatException for text such as "abc" or a number
            // outside the short range, such as "40000". The generic catch at the end turns that
            // into STATUS_CODE 2 with the exception message.
            switch (Short.valueOf(req.getParameter("process"))) {
                case 1: { // sync data from managed server
                    // The request's build number must equal this server's build exactly. A null or
                    // different value throws BuildMismatchException before startID is validated,
                    // so that catch block re-reads startID on its own.
                    String adminServerBuild = DistributedSystemProperties.getInstance().getBuildNumber();
                    String managedServerBuild = req.getParameter("buildNumber");
                    if (managedServerBuild == null || !managedServerBuild.equals(adminServerBuild)) {
                        throw new DistributedSystemException.BuildMismatchException("Admin server : " + adminServerBuild + ", Managed server : " + managedServerBuild);
                    }
                    String startID = req.getParameter("startID");
                    // validateStartID yields the Long form used both for the collector lookup and
                    // as the key for the sync handler.
                    Long startIDL = DistributedSystemUtil.AdminServerUtil.validateStartID(startID);
                    Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startIDL);
                    // ask the managed server for its data (fetch data process)
                    DistributedSystemServletHandler.HttpParameter processHeader = new DistributedSystemServletHandler.HttpParameter("process", (short) 11);
                    ArrayList<DistributedSystemServletHandler.HttpParameter> parameters = new ArrayList<DistributedSystemServletHandler.HttpParameter>();
                    parameters.add(processHeader);
                    LOGGER.log(Level.FINE, "DistributedSystemServlet.doPost().PROCESS_SYNC_DATA : Initiated Get request to MS for FETCH_DATA");
                    HTTPResponse response = DistributedSystemServletHandler.managedServerGetRequest(collectorID, "/servlet/excluded/distributed", parameters);
                    LOGGER.log(Level.INFO, "DistributedSystemServlet.doPost().PROCESS_SYNC_DATA : Started processing response got from MS : {0}", response);
                    // syncType must parse as a short. If it is missing, Short.valueOf(null) throws
                    // NumberFormatException, the generic catch sets STATUS_CODE 2, and the headers
                    // below are never set.
                    JSONObject status = this.processManagedServerSyncData(startIDL, Short.valueOf(req.getParameter("syncType")), response.getInputStream());
                    // The time zone update has its own try so that a
                    // ManagedServerNotFoundException is only logged and does not replace the sync
                    // result already held in status.
                    try {
                        String collectorTimeZoneID = req.getParameter("collTimeZoneID");
                        if (collectorTimeZoneID != null) {
                            DistributedSystemUtil.AdminServerUtil.setManagedServerTimeZone(DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startIDL), collectorTimeZoneID);
                        }
                    }
                    catch (DistributedSystemException.ManagedServerNotFoundException me) {
                        DistributedSystemUtil.log(me);
                    }
                    // optString falls back to "0" and "NO_EXCEPTION" when
                    // processManagedServerSyncData left either key unset.
                    resp.setHeader("STATUS_CODE", status.optString("STATUS_CODE", String.valueOf(0)));
                    resp.setHeader("EXCEPTION_MESSAGE", status.optString("EXCEPTION_MESSAGE", "NO_EXCEPTION"));
                    // Also tells the managed server whether the admin server is integrated with
                    // the product named in the call.
                    resp.setHeader("ADMIN_SERVER_LOG360_INTEGRATION_STATUS", String.valueOf(CommonUtil.isProductIntegrated("CalvoDex Log360")));
                    if ((Integer)status.get("STATUS_CODE") == 1) {
                        LOGGER.log(Level.INFO, "Changes synced to Admin Server");
                    } else {
                        LOGGER.log(Level.INFO, "Problem while syncing changes to Admin Server : {0} ", status.get("EXCEPTION_MESSAGE"));
                    }
                    // Flags a session update after every sync attempt, whether or not the status
                    // code shows success.
                    DistributedSystemParameters.setUpdateSession(true);
                    break;
                }
                // Triggers an immediate sync. SCHEDULE_RESPONSE is 1 when syncNow returns normally
                // and 2 when it throws.
                case 2: // start sync
                    try {
                        ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(1));
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(2));
                    }
                    break;
                // Stops the sync schedule and reports the result in SCHEDULE_RESPONSE with the
                // same 1/2 scheme as start sync.
                case 3: // stop sync
                    try {
                        ManagedServerSyncScheduler.stopSyncSchedule(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(1));
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("SCHEDULE_RESPONSE", String.valueOf(2));
                    }
                    break;
                // Resets sync state, starts domain rediscovery, and syncs right away only when
                // "syncToo" is "true". Boolean.parseBoolean ignores case and treats null or any
                // other text as false.
                case 4: // reset sync
                    try {
                        boolean success = ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        LOGGER.log(Level.FINE, "ManagedServerSyncServlet.doGet : reset success = {0}", success);
                        // The reset header is written before rediscovery, and the catch overwrites
                        // it with 2 if any later step throws.
                        resp.setHeader("RESET_RESPONSE", String.valueOf(success ? 1 : 2));
                        DistributedSystemUtil.ManagedServerUtil.reDiscoverDomainThread();
                        if (Boolean.parseBoolean(req.getParameter("syncToo"))) {
                            LOGGER.log(Level.FINE, "ManagedServerSyncServlet.doGet : syncNow = true");
                            ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        }
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("RESET_RESPONSE", String.valueOf(2));
                    }
                    break;
                // Resets the session of the collector mapped from startID. An organisation status
                // code of 0 from resetSession becomes RESET_RESPONSE 1 and anything else becomes
                // 2. A missing or non-numeric startID makes Long.parseLong throw, which also
                // yields 2.
                case 5: // reset session
                    try {
                        String startID = req.getParameter("startID");
                        Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(Long.parseLong(startID));
                        BaseStatusCode baseStatusCode = DistributedSystemUtil.AdminServerUtil.resetSession(collectorID);
                        resp.setHeader("RESET_RESPONSE", String.valueOf(baseStatusCode.getOrgStatusCode() == 0L ? 1 : 2));
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("RESET_RESPONSE", String.valueOf(2));
                    }
                    break;
                // Registers a calling managed server from its request parameters plus the caller's
                // remote address, as seen by the servlet container.
                case 6: // register collector
                    JSONObject registerationParams = new JSONObject();
                    // The writer is taken outside the try because the registration result is
                    // written to the response body as text lines.
                    PrintWriter writer = resp.getWriter();
                    try {
                        registerationParams.put("remoteIP", req.getRemoteAddr());
                        registerationParams.put("startID", req.getParameter("startID"));
                        registerationParams.put("buildNumber", req.getParameter("buildNumber"));
                        registerationParams.put("webServer.port", req.getParameter("webServer.port"));
                        registerationParams.put("useHttps", req.getParameter("useHttps"));
                        registerationParams.put("isConverted", req.getParameter("isConverted"));
                        registerationParams.put("hostName", req.getParameter("hostName"));
                        registerationParams.put("sequenceID", req.getParameter("sequenceID"));
                        // proxyConfig defaults to the string "false" when the caller omits it. The
                        // other parameters are stored as given, and JSONObject.put drops a key
                        // whose value is null.
                        String proxyConfig = req.getParameter("proxyConfig") != null ? req.getParameter("proxyConfig") : "false";
                        registerationParams.put("proxyConfig", proxyConfig);
                        JSONObject registerResponse = ManagedServerRegistration.registerManagedServerDetails(registerationParams);
                        JSONObject riskPostureRedirectionParam = ComplianceAnalyzerUtil.getRiskPostureRedirectionParams();
                        // An empty string stands in the JSON when no risk posture parameters
                        // exist, so the key is always written to the body.
                        registerResponse.put("RISK_POSTURE_REDIRECTION_PARAMS", riskPostureRedirectionParam != null ? riskPostureRedirectionParam : "");
                        // Each response key except REGISTER_RESPONSE is written as a "key=value"
                        // line. For example, a key "A" with value 5 gives the line "A=5".
                        // REGISTER_RESPONSE goes into a header of the same name instead.
                        Iterator propertyKeys = registerResponse.keys();
                        while (propertyKeys.hasNext()) {
                            String key = (String)propertyKeys.next();
                            if (key.equals("REGISTER_RESPONSE")) continue;
                            writer.println(key + "=" + registerResponse.get(key));
                        }
                        resp.setHeader("REGISTER_RESPONSE", String.valueOf(registerResponse.get("REGISTER_RESPONSE")));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Disposes this managed server: stops scheduled syncs, resets sync state and, only
                // when the reset succeeds, saves deletion info and reports RESET_RESPONSE 1.
                case 7: // dispose peer
                    try {
                        ManagedServerSyncScheduler.stopSyncSchedule(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        boolean resetStatus = ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SERVLET);
                        LOGGER.log(Level.INFO, "DistributedSystemServlet.doPost : reset status = {0}", resetStatus);
                        if (resetStatus) {
                            DistributedSystemUtil.ManagedServerUtil.saveDeletedInfo();
                            resp.setHeader("RESET_RESPONSE", String.valueOf(1));
                            // This break leaves the switch, skipping the failure header below. A
                            // reset returning false, or any exception, falls through to
                            // RESET_RESPONSE 2.
                            break;
                        }
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                    }
                    resp.setHeader("RESET_RESPONSE", String.valueOf(2));
                    break;
                // Looks up the named user for the authentication module given in the call and
                // reports, in the isAdminUser header, whether that user is an administrator.
                case 8: // validate user
                    try {
                        String username = req.getParameter("username");
                        Long userID = TechnicianUtil.getMickeyUserID(username, "EventLog Authentication");
                        if (userID == null) {
                            resp.setHeader("isValidUsername", String.valueOf(false));
                        }
                        resp.setHeader("isAdminUser", String.valueOf(TechnicianUtil.isAdministrator(userID)));
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                    }
                    break;
                // Builds the keystore zip for the calling collector and streams it back as the
                // response body.
                case 9: // fetch keystore for collector
                    LOGGER.log(Level.INFO, "In fetch keystore");
                    req.getParameter("hostName");
                    try {
                        // Without sequenceID the startID is looked up from the hostName parameter
                        // together with the caller's remote host name. Otherwise it comes straight
                        // from sequenceID.
                        if (req.getParameter("sequenceID") == null) {
                            DistributedSystemUtil.AdminServerUtil.createKeystoreZip(DistributedSystemUtil.AdminServerUtil.getStartIDFromHostname(req.getParameter("hostName"), req.getRemoteHost()));
                        } else {
                            DistributedSystemUtil.AdminServerUtil.createKeystoreZip(DistributedSystemUtil.AdminServerUtil.getStartIDFromSequenceID(req.getParameter("sequenceID")));
                        }
                        // createKeystoreZip is expected to leave the archive at
                        // <server.home>/conf/zippedKeystore.zip, which is the path read here.
                        File zippedKeystoreFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "zippedKeystore.zip");
                        // Content length and STATUS_CODE 1 are set before the copy starts, so they
                        // are in place before the body is sent.
                        resp.setContentLength((int)zippedKeystoreFile.length());
                        resp.setHeader("STATUS_CODE", String.valueOf(1));
                        FileUtils.copyFile(zippedKeystoreFile, resp.getOutputStream());
                        LOGGER.log(Level.INFO, "BuildCompatibility: Keystore file has been sent ");
                    }
                    catch (Exception e) {
                        // Any failure in lookup, zipping or copying reports STATUS_CODE 2.
                        resp.setHeader("STATUS_CODE", String.valueOf(2));
                        LOGGER.log(Level.INFO, "Compressing keystore file failed");
                        DistributedSystemUtil.log(e);
                    }
                    break;
                // Applies the license text passed in the "license" parameter. STATUS_CODE is 1
                // when the upgrade call returns true, 2 with a fixed message when it returns
                // false, and 0 with the exception message when it throws.
                case 10: // enforce license
                    try {
                        String licenseContent = req.getParameter("license");
                        if (LicenseHandler.getInstance().upgradeLicenseContentNewFromat(licenseContent)) {
                            resp.setHeader("STATUS_CODE", String.valueOf(1));
                            // Leaves the switch so the failure headers below are only set when the
                            // upgrade returns false.
                            break;
                        }
                        resp.setHeader("STATUS_CODE", String.valueOf(2));
                        resp.setHeader("EXCEPTION_MESSAGE", "Failed to apply license.");
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        resp.setHeader("STATUS_CODE", String.valueOf(0));
                        resp.setHeader("EXCEPTION_MESSAGE", e.getMessage());
                    }
                    break;
                // Served on the managed server side, this case answers the admin server's call
                // from process 1. It writes the current ManagedServerSyncRunner.syncData string,
                // encoded with the platform default charset, as the raw response body.
                case 11: // fetch data
                    try {
                        LOGGER.log(Level.INFO, "DistributedSystemServlet.FETCH_DATA : starts sync");
                        resp.getOutputStream().write(ManagedServerSyncRunner.syncData.getBytes());
                        LOGGER.log(Level.FINE, "DistributedSystemServlet.FETCH_DATA : loaded data to outputstream : {0}", ManagedServerSyncRunner.syncData);
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                        LOGGER.log(Level.INFO, "DistributedSystemServlet.FETCH_DATA : Following Exception occurs while writing sync data to Admin Server : {0}", e.getMessage());
                    }
                    break;
                // Records that an upgrade failed on a managed server. The collector is found from
                // a startID request header rather than a parameter.
                case 12: // update status error
                    try {
                        String startID = req.getHeader("startID");
                        Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(Long.parseLong(startID));
                        String errorTypeParam = req.getParameter("ERROR_TYPE");
                        // ERROR_TYPE must parse as a short, then getErrorType maps it to an enum
                        // value. Parsing failures are caught below and only logged, so no status
                        // header is set.
                        DistributedSystemConstants.AutoUpdateStatusCode.ERROR_TYPE errorType = DistributedSystemConstants.AutoUpdateStatusCode.ERROR_TYPE.getErrorType(Short.parseShort(errorTypeParam));
                        // All branches set the same MS_UPGRADE_FAILED status and message key. They
                        // differ only in the log text, with unknown types logged at SEVERE.
                        switch (errorType) {
                            case UNABLE_TO_UPDATE: {
                                DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_UPGRADE_FAILED, "Collector.Setting.PPM.Failed");
                                LOGGER.log(Level.INFO, "Update failed at Managed server , Unable to update : CollectorID : {0} , startID : {1}", new Object[]{collectorID, startID});
                                break;
                            }
                            case SERVER_SHUTDOWN_DELAYED: {
                                DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_UPGRADE_FAILED, "Collector.Setting.PPM.Failed");
                                LOGGER.log(Level.INFO, "Managed server took too long to shutdown, Unable to update : CollectorID : {0} , startID : {1}", new Object[]{collectorID, startID});
                                break;
                            }
                            default: {
                                DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_UPGRADE_FAILED, "Collector.Setting.PPM.Failed");
                                LOGGER.log(Level.SEVERE, "Update failed at Managed server with unknown error in : CollectorID : {0} , startID : {1}", new Object[]{collectorID, startID});
                            }
                        }
                    }
                    catch (Exception e) {
                        DistributedSystemUtil.log(e);
                    }
                    break;
                // An unhandled number, such as process=13, throws here. The generic catch reports
                // STATUS_CODE 2 with the message "NO_CASE_FOUND_FOR_13".
                default:
                    throw new DistributedSystemException.InvalidCaseException("NO_CASE_FOUND_FOR_" + req.getParameter("process"));
            }
        }
        catch (DistributedSystemException.BuildMismatchException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            // startID is parsed again because the exception was thrown before case 1 validated it.
            // A parse failure here is thrown out of doPost, since it is outside the try.
            Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(Long.valueOf(req.getParameter("startID")));
            String adminServerBuild = DistributedSystemProperties.getInstance().getBuildNumber();
            String managedServerBuild = req.getParameter("buildNumber");
            // getBuildDiff returning "UP" selects the "Need_Up" message key. Any other result,
            // including null, selects "Need_Down".
            if ("UP".equals(DistributedSystemUtil.AdminServerUtil.getBuildDiff(adminServerBuild, managedServerBuild))) {
                DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH, "Collector.Setting.Collector.Build_Mismatch.Need_Up");
            } else {
                DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.BUILD_MISMATCH, "Collector.Setting.Collector.Build_Mismatch.Need_Down");
            }
            resp.setHeader("STATUS_CODE", String.valueOf(8));
            resp.setHeader("EXCEPTION_MESSAGE", e.getMessage());
            try {
                // The restart runs in its own try so that a failure is only logged and the
                // mismatch headers already set still stand.
                DCManager.getInstance().restartCollectorTask(collectorID, true);
                LOGGER.finer("BuildMismatchException rescheduling DC for collector " + collectorID);
            }
            catch (Exception ex) {
                DistributedSystemUtil.log(ex);
            }
        }
        catch (Exception e) {
            DistributedSystemUtil.log(e);
            resp.setHeader("STATUS_CODE", String.valueOf(2));
            resp.setHeader("EXCEPTION_MESSAGE", e.getMessage());
        }
    }

    /**
     * GET requests are routed through the same logic as POST, so both verbs accept the same
     * "process" values.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.doPost(req, resp);
    }

    /**
     * Runs one sync batch from a managed server's stream while holding that startID's sync
     * handler. It returns a status JSON whose STATUS_CODE comes from processSyncData on success,
     * or from the catch that matched: 4, 3, 5 or 2.
     */
    private JSONObject processManagedServerSyncData(Long startID, Short syncType, InputStream inputStream) throws JSONException {
        JSONObject status = new JSONObject();
        // Kept null until getSingleInstance returns, so the finally block releases the data
        // processor only if one was acquired.
        AdminServerSyncHandler adminServerSyncHandler = null;
        try {
            adminServerSyncHandler = AdminServerSyncHandler.getSingleInstance(startID);
            LOGGER.log(Level.INFO, "AdminServerSynchronizer : startID = {0}, syncType = {1}, acquired", new Object[]{startID, syncType});
            // The reader uses the platform default charset when the database is MS SQL, and UTF-8
            // otherwise. Try-with-resources closes the reader, and with it the input stream,
            // before the result is logged.
            try (BufferedReader bufferedReader = new BufferedReader(DistributedSystemProperties.getInstance().getIsMsSql() ? new InputStreamReader(inputStream) : new InputStreamReader(inputStream, StandardCharsets.UTF_8));){
                status = adminServerSyncHandler.processSyncData(bufferedReader, syncType);
            }
            LOGGER.log(Level.INFO, "AdminServerSynchronizer : startID = {0}, syncType = {1}, status = {2}", new Object[]{startID, syncType, status});
        }
        catch (DistributedSystemException.SyncAlreadyRunningException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            status.put("STATUS_CODE", 4);
            status.put("EXCEPTION_MESSAGE", e.getMessage());
        }
        catch (DistributedSystemException.ResourceNotFreeException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startID);
            DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS, "Collector.Setting.Collection.WaitingForResource");
            status.put("STATUS_CODE", 3);
            status.put("EXCEPTION_MESSAGE", e.getMessage());
        }
        catch (DistributedSystemException.ManagedServerNotFoundException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            status.put("STATUS_CODE", 5);
            status.put("EXCEPTION_MESSAGE", e.getMessage());
        }
        catch (Exception e) {
            DistributedSystemUtil.log(e);
            status.put("STATUS_CODE", 2);
            status.put("EXCEPTION_MESSAGE", e.getMessage());
        }
        finally {
            // Releasing in finally keeps the handler from staying held after a failed or
            // interrupted sync, which would otherwise block later syncs for the same startID.
            if (adminServerSyncHandler != null) {
                adminServerSyncHandler.releaseDataProcessor();
                LOGGER.log(Level.INFO, "AdminServerSynchronizer : startID = {0}, syncType = {1}, released", new Object[]{startID, syncType});
            }
        }
        return status;
    }
}
