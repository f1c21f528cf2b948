/*
 * Handles a collector's encrypted sync call. It authenticates the session through
 * CollectorRequestListener, decrypts the "request" parameter with the session key, and runs each
 * JSON object in the resulting array by its integer TYPE. All entries add to one ResponseBuilder,
 * which is encrypted with the same key only on success. Errors raised as BaseStatusCode, or any
 * other exception (which becomes 7427), are sent back unencrypted. Unless an
 * UPDATE_COLLECTOR_STATUS or FLUSH_DATA_REQUEST entry appears, the collector's status is refreshed
 * after the loop.
 */
package com.calvodex.ela.webclient.common.servlet.data.logcollector;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.request.LCRequestManager;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUploadManager;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncHandler;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.security.EnDecryptionHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LCDataSyncServlet extends HttpServlet {

    private static final long serialVersionUID = -7240565339637286605L;
    private static final Logger LOGGER = Logger.getLogger(LCDataSyncServlet.class.getName());
    /**
     * TYPE values accepted in each array entry; any other value falls through the switch and is
     * ignored.
     */
    private static final int FETCHALL = 3;
    private static final int FETCH = 4;
    private static final int UPLOAD_REQUEST = 5;
    private static final int AUTO_ADD_DEVICE = 9;
    private static final int UPDATE_COLLECTOR_STATUS = 12;
    private static final int FLUSH_DATA_REQUEST = 13;
    /**
     * Shared across all requests and threads, so at most one auto-add-device entry runs at a time
     * for the whole server.
     */
    private static final Lock AUTO_ADD_LOCK = new ReentrantLock();

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, res, false);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elaReqHandler.getRequestParameter("request");
        ResponseBuilder resBuilder = new ResponseBuilder();

        String response = null;
        String hostName = null;
        try {
            // handlePreRequisites has already verified that the collector details exist, so
            // details is not null for the lookups below.
            Map.Entry<Long, String> entry = CollectorRequestListener.getInstance().handlePreRequisites(req, CollectorRequestListener.CollectorRequestType.SYNC);
            Long colID = entry.getKey();
            LCDetails details = ITSFLogCollectorUtil.getCollectorDetails(colID);
            // Set before decryption so the later catch blocks can name the host in their logs.
            hostName = details.getDeviceInfo().getName();
            String key = entry.getValue();
            // Decryption happens after authentication because the key is the session key held in
            // the entry; a null result is reported as status 12294.
            request = EnDecryptionHandler.decrypt(request, key);
            if (request == null) {
                LOGGER.info("Unable to decrypt request");
                throw BaseStatusCode.getBaseStatusCode(12294);
            }
            // The sync time is updated only after the request decrypts, so a request with a bad
            // key never counts as contact.
            ITSFLogCollectorUtil.updateCollectorSyncTime(colID);

            JSONArray jArray = new JSONArray(request);
            // Cleared by either status-changing entry type, so the generic status update after the
            // loop cannot overwrite the status those entries just set.
            boolean updateCollectorStatus = true;
            for (int index = 0; index < jArray.length(); index++) {
                // A non-object array element throws ClassCastException, and a missing TYPE throws
                // from getInt; both abort the whole batch through the generic catch with status
                // 7427.
                JSONObject reqJsonObject = (JSONObject) jArray.get(index);
                int reqType = reqJsonObject.getInt("TYPE");
                switch (reqType) {
                    case FETCHALL:
                        String colVersion = reqJsonObject.optString("VERSION", null);
                        LOGGER.log(Level.INFO, "Request from Collector ID :{0} Version : {1}", new Object[]{colID, colVersion});
                        // FETCHALL treats the request as a full resync: old sync info is deleted
                        // and the log collection status reset before the full detail set is built.
                        LCBaseSyncHandler.deleteOldSyncInfo(null, colID);
                        LCRequestManager.checkAndUpdateCollectorHomeDirectory(reqJsonObject, colID);
                        ELADeviceUtil.resetLogCollectionStatus(colID);
                        // A Linux collector is marked RUNNING only when its reported VERSION
                        // equals the current Linux agent version. A missing VERSION becomes "" and
                        // never matches.
                        if (details.getPlatForm().equals(LCPlatforms.LINUX.getPlatFormName())) {
                            if (reqJsonObject.optString("VERSION", "").equals(LCCommonDataProvider.getLinAgentVersion())) {
                                LCStatusHandler.updateLCStatus(colID, LCStatus.RUNNING);
                            }
                        }

                        JSONObject responseJson = RLCDataUtil.getAllDetails(colID);
                        JSONObject otherInfo = new JSONObject();
                        otherInfo.put("TABLE_DETAILS", LCRequestManager.getAllTableDetails(reqJsonObject));
                        otherInfo.put("CURRENT_AGENT_VERSION", LCCommonDataProvider.getversion(details.getPlatForm()));
                        // True only when the system property is exactly "true".
                        otherInfo.put("IS_PREMIUM", System.getProperty("isPremium").equals("true"));
                        otherInfo.put("AGENT_NAME", details.getDeviceInfo().getName());
                        otherInfo.put("SYSLOGSERVER_BINDIP", ServerDetailsBean.getInstance().getServerBindIP());
                        otherInfo.put("HAS_CUSTOM_FORMAT", ClpApi.hasAnyEnabledCustomRule());
                        otherInfo.put("PRODUCT_BUILD_NUMBER", ServerDetailsBean.getInstance().getProductbuildNumber());
                        responseJson.put("OTHERINFO", otherInfo);
                        resBuilder.addKeyPair("RESPONSE_PARAMS", responseJson);
                        break;

                    case FETCH:
                        LCRequestManager.updateNativeLogCount(reqJsonObject);
                        // A missing MARKER_ID becomes 0, which is then passed to fetchSyncDetails.
                        Long markerId = reqJsonObject.optLong("MARKER_ID", 0L);
                        // Errors while storing log flow stats or syncing details are only logged,
                        // so the pending sync details below are still fetched and returned.
                        try {
                            if (!reqJsonObject.isNull("LOGFLOW_STATS")) {
                                ELALFUtil.storeLogFlowDetails(reqJsonObject);
                            }
                            LCRequestManager.syncDetails(reqJsonObject, resBuilder, colID);
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Exception occured in FETCH for {0}: {1}", new Object[]{hostName, e.getMessage()});
                            e.printStackTrace();
                        }

                        LCRequestManager.fetchSyncDetails(resBuilder, colID, markerId);
                        break;
                    case UPLOAD_REQUEST:
                        LCUploadManager.uploadRequest(reqJsonObject, resBuilder, colID);
                        break;
                    case AUTO_ADD_DEVICE:
                        // The result object is registered in the response before autoAddDevice
                        // fills it, so whatever it writes is included. unlock in finally releases
                        // the lock even when it throws.
                        AUTO_ADD_LOCK.lock();
                        try {
                            JSONObject result = new JSONObject();
                            resBuilder.addKeyPair("RESPONSE_PARAMS", result);
                            LCRequestManager.autoAddDevice(reqJsonObject, result);
                        } finally {
                            AUTO_ADD_LOCK.unlock();
                        }
                        break;
                    case UPDATE_COLLECTOR_STATUS:
                        updateCollectorStatus = false;
                        // getInt throws if LCSTATUS is absent. An UNINSTALLED status deletes the
                        // collector instead of recording a status.
                        LCStatus status = LCStatus.getLogCollectorStatus(reqJsonObject.getInt("LCSTATUS"));
                        if (status == LCStatus.UNINSTALLED) {
                            LogCollectorUtil.deleteLogCollector(colID);
                        } else {
                            LCStatusHandler.updateLCStatus(colID, status);
                        }
                        break;
                    case FLUSH_DATA_REQUEST:
                        updateCollectorStatus = false;
                        // The collector is first set to STOPPED with that status's own error code;
                        // then the flushed data is stored the same way a FETCH stores it, but
                        // without its inner try or the follow-up fetch.
                        LCStatusHandler.updateCollectorStatus(details, LCStatus.STOPPED, (long) LCStatus.STOPPED.getErrorCode());
                        LCRequestManager.updateNativeLogCount(reqJsonObject);
                        if (!reqJsonObject.isNull("LOGFLOW_STATS")) {
                            ELALFUtil.storeLogFlowDetails(reqJsonObject);
                        }
                        LCRequestManager.syncDetails(reqJsonObject, resBuilder, colID);
                        break;
                }
            }
            if (updateCollectorStatus) {
                LCRequestManager.updateCollectorStatus(details);
            }
            // Only this path encrypts the response; the catch paths below send plain JSON because
            // the key may be unknown or unusable.
            response = EnDecryptionHandler.encrypt(resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse(), key);
        } catch (BaseStatusCode b) {
            resBuilder.setStatus(b);
            response = resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse();
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Unable to process Remote Collector request for {0}: {1}", new Object[]{hostName, exp.getMessage()});
            resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            response = resBuilder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse();
        }

        elaReqHandler.writeResponse(response);
    }
}
