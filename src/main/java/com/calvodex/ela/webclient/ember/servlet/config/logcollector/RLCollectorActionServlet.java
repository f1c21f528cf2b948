/*
 * Handles POST requests that manage remote log collectors. The JSON in the "request" parameter
 * names an OPERATION, and doPost dispatches it to installation, credential checks, summary data,
 * or per-collector lifecycle and association actions. Before dispatch, checkAndRemoveLocalHost
 * rewrites the request JSON in place to drop the local machine from INSTALL and ADD_ASSOCIATE
 * targets, using the two removeLocalHost helpers. Each branch either fills the shared
 * ResponseBuilder or throws a BaseStatusCode. Every outcome, including caught exceptions, ends in
 * a single JSON response resolved for the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.logcollector;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.linaccess.SSHConnectionProvider;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RLCollectorActionServlet extends HttpServlet {
    /**
     * Message bundle that supplies the custom status messages set after successful operations; one
     * instance serves every request handled by this servlet.
     */
    ProductBundle i18n = ProductBundle.getInstance();
    private static final long serialVersionUID = -3868576528078122847L;
    private static final Logger LOGGER = Logger.getLogger(RLCollectorActionServlet.class.getName());

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Wraps the request and response: it supplies the raw parameter before the try block and
        // writes the final body after all catches.
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        boolean status = false;
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Read once up front because INSTALL is refused on a non-Windows server; the
        // VERIFY_CREDENTIAL branch reads the same flag again.
        boolean isWindows = ServerDetailsBean.getInstance().isWindows();
        try {
            // A missing or malformed parameter makes this throw JSONException, which ends in
            // status 7427 below.
            JSONObject reqJsonObject = new JSONObject(request);
            // Called on the parsed object before any field is read, so every later read sees the
            // values it resolves.
            elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
            // Null when OPERATION is absent; the string switch in checkAndRemoveLocalHost then
            // throws NullPointerException, which the generic catch turns into status 1.
            String operation = reqJsonObject.optString("OPERATION", null);
            // Runs for every operation but changes only INSTALL and ADD_ASSOCIATE requests, and it
            // can throw before any branch runs.
            checkAndRemoveLocalHost(reqJsonObject, responseBuilder);
            if (operation.equals("INSTALL")) {
                if(!isWindows) {
                    throw BaseStatusCode.getBaseStatusCode(12304);
                }
                Map<NetworkNodeInfo, HostCredential> configDetails = LogCollectorUtil.getCollectorRequestDetils(reqJsonObject);
                // Only Windows nodes are kept. For example, three requested nodes of which one is
                // Windows leave a single entry, while zero Windows nodes fail with 12297.
                configDetails.entrySet().removeIf(entry -> !entry.getKey().isWindows());
                if (configDetails.size() == 0) {
                    throw BaseStatusCode.getBaseStatusCode(12297);
                }
                int intialCount = configDetails.size();
                // filterAgentDevices may return null or an empty map; both fail with 12314 before
                // install is called.
                Map<NetworkNodeInfo, HostCredential> filteredConfigDetails = LogCollectorUtil.filterAgentDevices(configDetails);
                if (filteredConfigDetails == null || filteredConfigDetails.size() == 0) {
                    throw BaseStatusCode.getBaseStatusCode(12314);
                }
                LogCollectorHandler.install(filteredConfigDetails, 1);
            } else if (operation.equals("VERIFY_CREDENTIAL")) {
                // Any Exception raised inside this block is reported as 7175 by the catch at its
                // end, so verification problems of every kind share one failure code.
                try {
                    String userName = reqJsonObject.optString("USERNAME", null);
                    String password = reqJsonObject.optString("PASSWORD", null);
                    if (reqJsonObject.has("COLLECTOR_ID")) {
                        // Collector path: each stored collector is checked against its own device
                        // name with the given USERNAME and PASSWORD, and the first thrown failure
                        // stops the loop.
                        JSONArray collectorIds = reqJsonObject.getJSONArray("COLLECTOR_ID");
                        List<LCDetails> collectorDetails = LogCollectorUtil.getCollectorList(JSONUtil.toLongArray(collectorIds));
                        for (LCDetails details : collectorDetails) {
                            // Linux collectors are verified over SSH. PORT is read as a string and
                            // parsed, so "2222" selects port 2222; without PORT the overload that
                            // takes no port is used.
                            if (LCPlatforms.getPlatform(details.getPlatForm()).equals(LCPlatforms.LINUX)) {
                                if (reqJsonObject.has("PORT")) {
                                    if(! SSHConnectionProvider.verifyCredentials(details.getDeviceInfo().getName(), userName, password, Integer.parseInt((String)reqJsonObject.get("PORT")))) {
                                        throw BaseStatusCode.getBaseStatusCode(7175);
                                    }
                                } else if(! SSHConnectionProvider.verifyCredentials(details.getDeviceInfo().getName(), userName, password)) {
                                    throw BaseStatusCode.getBaseStatusCode(7175);
                                }
                                // Skips the Windows credential handling below for Linux
                                // collectors.
                                continue;
                            }
                            HostCredential credential = HostCredentialHandler.getCustomCredential(userName, password, null, details.getDeviceInfo().getName());
                            credential.resolveDomainAndUserName();
                            // When resolveDomainAndUserName leaves no domain, the machine name is
                            // used as the domain before verification.
                            if(credential.getDomain()==null) {
                                credential.setDomain(credential.getMachineName());
                            }
                            // On a Windows server the native check decides, and a false result
                            // fails the whole request with 7175.
                            if(ServerDetailsBean.getInstance().isWindows()) {
                                if(!ELANativeHandler.verifyCredential(credential.getMachineName(), credential.getDomain(), credential.getUserName(), credential.getPassword())) {
                                    throw BaseStatusCode.getBaseStatusCode(7175);
                                }
                            } else {
                                // Non-Windows servers check access to the admin share over SMB
                                SMBObject smbObject = new SMBObject(credential);
                                // Unlike the other checks, a missing share does not throw. Instead
                                // the status is set for each collector, so a later collector's
                                // result replaces an earlier one's.
                                boolean isExists = smbObject.isExists("C$");
                                // Closed right after the single existence check, before the result
                                // is acted on.
                                smbObject.close();
                                if (isExists) {
                                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                                    responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.verficationsuccess"));
                                } else {
                                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                                }
                            }
                        }
                    } else if (reqJsonObject.has("COLLECTOR_INFO")) {
                        
                        // Ad-hoc path: COLLECTOR_INFO is a comma list that may have spaces around
                        // the commas, so "hostA , hostB" yields hostA and hostB. Each name is
                        // verified natively, whatever the server's platform.
                        String[] splitValues = reqJsonObject.optString("COLLECTOR_INFO", null).split("\\s*,\\s*");
                        String deviceName;
                        for (String value : splitValues) 
                        {
                            deviceName = value;

                            HostCredential credential = HostCredentialHandler.getCustomCredential(userName, password, null, deviceName);
                            credential.resolveDomainAndUserName();
                            if(credential.getDomain()==null)
                            {
                                credential.setDomain(credential.getMachineName());
                            }
                            if(!ELANativeHandler.verifyCredential(credential.getMachineName(), credential.getDomain(), credential.getUserName(), credential.getPassword()))
                            {
                                throw BaseStatusCode.getBaseStatusCode(7175);
                            }
                        }
                        // Reached only when every listed device passed verification.
                        responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.verficationsuccess"));

                    } else {
                        // Reached when the request sends neither COLLECTOR_ID nor COLLECTOR_INFO.
                        throw  BaseStatusCode.getBaseStatusCode(7427);

                    }
                }catch (Exception e){
                    throw BaseStatusCode.getBaseStatusCode(7175);
                }
            } 
            else if(operation.equals("GET_DATA")){
                // GET_DATA needs no collector IDs. It reports the pending agent count, the
                // showPendingRequests flag from the access level, and the force-upgrade setting.
                org.json.JSONObject response = new JSONObject();
                response.put("PENDING_AGENTS", ITSFLogCollectorUtil.getPendingAgentCount());
                response.put("SHOW_PENDING_AGENT_REQUEST", LCCommonDataProvider.getAccesslevel().showPendingRequests());
                boolean forceUpgradeEnabled = LogCollectorUtil.isForceUpgradeEnabled();
                response.put("FORCE_UPGRADE_ENABLED", forceUpgradeEnabled);
                responseBuilder.setResponse(response);
            } else {
                // Every remaining operation requires a COLLECTOR_ID array; without one,
                // getJSONArray throws JSONException and the response carries 7427.
                JSONArray collectorIDs = reqJsonObject.getJSONArray("COLLECTOR_ID");
                JSONArray deviceIDs = null;
                JSONArray groupIDs = null;
                Boolean skipAssocDev = null;

                List<LCDetails> collectorDetailsList = LogCollectorUtil.getCollectorList(JSONUtil.toLongArray(collectorIDs));
                // COLLECTOR_DETAILS reads the list unfiltered, while every other operation first
                // passes it through checkAndRemoveUnInstallingCollector.
                if(!operation.equals("COLLECTOR_DETAILS")) {
                    collectorDetailsList = LogCollectorUtil.checkAndRemoveUnInstallingCollector(collectorDetailsList);
                }

                // An empty list fails with 12312, except for REJECT_REQ and ACCEPT_REQ, which work
                // from the raw IDs through the pending-collector lookups. For example, if both
                // requested IDs drop out at the filter, STOP fails but ACCEPT_REQ still proceeds.
                if (collectorDetailsList.size() == 0 && !("REJECT_REQ".equals(operation) || "ACCEPT_REQ".equals(operation)) ) {
                    throw BaseStatusCode.getBaseStatusCode(12312);
                }
                // Every LogCollectorHandler call here passes 1 as its second argument, and
                // TRYUPGRADE and UPGRADE call the same method.
                switch (operation) {
                    case "TRYINSTALL": {
                        LogCollectorHandler.install(collectorDetailsList, 1);
                        break;
                    }
                    case "FORCE_INSTALL": {
                        LogCollectorHandler.forceInstall(collectorDetailsList, 1);
                        break;
                    }
                    case "TRYUPGRADE": {
                        LogCollectorHandler.upgrade(collectorDetailsList, 1);
                        break;
                    }
                    case "CANCEL_UPGRADE": {
                        LogCollectorHandler.cancelUpgrade(collectorDetailsList, 1);
                        break;
                    }
                    case "UPGRADE": {
                        LogCollectorHandler.upgrade(collectorDetailsList, 1);
                        break;
                    }
                    case "UNINSTALL": {
                        LogCollectorHandler.uninstall(collectorDetailsList, 1);
                        responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.uninstall.success"));
                        break;
                    }
                    case "START": {
                        LogCollectorHandler.start(collectorDetailsList, 1);
                        break;
                    }
                    case "STOP": {
                        LogCollectorHandler.stop(collectorDetailsList, 1);
                        break;
                    }
                    case "RESTART": {
                        LogCollectorHandler.restart(collectorDetailsList, 1);
                        responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.restart.success"));
                        break;
                    }
                    case "FORCEUPGRADE": {
                        LogCollectorHandler.forceUpgrade(collectorDetailsList, 1);
                        responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.upgrade.success"));
                        break;
                    }
                    case "ADD_ASSOCIATE": {
                        // DEVICE_NAME has already had the local machine removed by
                        // checkAndRemoveLocalHost, and the handler also receives responseBuilder.
                        status = RLCollectorHandler.getInstance().addAssociate(collectorIDs, reqJsonObject, responseBuilder);
                        break;
                    }
                    case "REMOVE_ASSOCIATE": {
                        // DEVICE_ID is required; a missing array throws JSONException and yields
                        // 7427.
                        deviceIDs = reqJsonObject.getJSONArray("DEVICE_ID");
                        status = RLCollectorHandler.getInstance().removeAssociate(collectorIDs, deviceIDs);
                        responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.device.removed.successfullty"));
                        break;
                    }
                    case "EDIT_CRED": {
                        status = RLCollectorHandler.getInstance().updateCredential(collectorIDs, reqJsonObject);
                        break;
                    }
                    case "EDIT": {
                        status = RLCollectorHandler.getInstance().updateRC(collectorIDs, reqJsonObject);
                        responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.update.success"));
                        break;
                    }
                    case "REJECT_REQ": {
                        // The audit is recorded from the pending collectors looked up by ID,
                        // before their status changes.
                        LogCollectorUtil.auditPendingAgent(operation, ITSFLogCollectorUtil.getPendingCollectorsByID(JSONUtil.toLongArray(collectorIDs)));
                        for(LCDetails lcDetails : collectorDetailsList) {
                            // Only logging happens for each collector here. The list may be empty,
                            // because this operation skips the empty-list check.
                            LOGGER.log(Level.INFO, "Agent rejected, Initiating uninstall for colID : {0}, Device Name : {1}", new Object[]{lcDetails.getCollector_id(), lcDetails.getDeviceInfo().getName()});
                        }
                        LCStatusHandler.updatePendingCollectorStatus(LCStatus.REJECTED, collectorIDs);
                        status = true;
                        break;
                    }
                    case "ACCEPT_REQ": {
                        LogCollectorUtil.auditPendingAgent(operation, ITSFLogCollectorUtil.getPendingCollectorsByID(JSONUtil.toLongArray(collectorIDs)));
                        LCStatusHandler.updatePendingCollectorStatus(LCStatus.APPROVED, collectorIDs);
                        break;
                    }
                    case "COLLECTOR_DETAILS": {
                        // Only the first collector is described; the earlier empty-list check
                        // guarantees that it exists.
                        responseBuilder.setResponse(ITSFLogCollectorUtil.getJSONCollectorDetails(collectorDetailsList.get(0)));
                        status = true;
                        break;
                    }
                    default:
                        // Operation names not matched above end here with 7427.
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
        }
        catch(BaseStatusCode statusCode) {
            // Every BaseStatusCode thrown above, including those from checkAndRemoveLocalHost,
            // becomes the response status.
            responseBuilder.setStatus(statusCode);
        }
        catch (DataAccessException e) {
            // Only prints the stack trace, so the response is written with whatever status and
            // message the builder already holds.
            e.printStackTrace();
        } catch (JSONException e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            e.printStackTrace();
        } catch (Exception exp) {
            exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
        }
        // Runs on every path, so each request gets exactly one response, with its status message
        // resolved for the client's locale.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

    /**
     * newDeviceList is an output parameter: whole non-local entries are appended to it, and their
     * DEVICENAME values are returned in the same order. For example, entries for hostA and the
     * local machine leave one entry and return [hostA].
     */
    private List<String> removeLocalHostfromDeviceDetails(JSONArray deviceDetailsArray, JSONArray newDeviceList) throws JSONException {
        List<String> newColInfoList = new ArrayList<>();

        for(int i = 0; i < deviceDetailsArray.length(); i++) {
            JSONObject deviceDetail = deviceDetailsArray.getJSONObject(i);
            String deviceName = deviceDetail.optString("DEVICENAME");
            if(!InetAddressHandler.isLocalMachine(deviceName)) {
                newDeviceList.put(deviceDetail);
                newColInfoList.add(deviceName);
            }
        }

        return newColInfoList;
    }

    private List<String> removeLocalHostfromCollectorInfo(JSONObject reqJsonObject) throws JSONException {
        List<String> newColInfoList = new ArrayList<>();
        // The pattern trims spaces around the commas, so "hostA, hostB" splits into hostA and
        // hostB. A missing COLLECTOR_INFO makes optString return null, and split then throws
        // NullPointerException.
        String[] collectorInfo = reqJsonObject.optString("COLLECTOR_INFO", null).split("\\s*,\\s*");

        for(String temp : collectorInfo) {
                if(!InetAddressHandler.isLocalMachine(temp)) {
                    newColInfoList.add(temp);
                }
        }

        return newColInfoList;
    }

    // Drops the local machine from the target devices of install and associate requests
    private void checkAndRemoveLocalHost(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException, DataAccessException {
        // Reads OPERATION again from the same object; a null value makes the string switch throw
        // NullPointerException.
        String operation = reqJsonObject.optString("OPERATION", null);
        switch (operation) {
            case "INSTALL": {
                JSONArray deviceDetailsArray = reqJsonObject.optJSONArray("DEVICE_DETAILS");
                List<String> newColInfoList = new ArrayList<>();
                JSONArray newDeviceList = new JSONArray();

                // When DEVICE_DETAILS is present it takes precedence over COLLECTOR_INFO and is
                // replaced by its filtered copy.
                if (deviceDetailsArray != null) {
                    newColInfoList = removeLocalHostfromDeviceDetails(deviceDetailsArray, newDeviceList);
                    reqJsonObject.put("DEVICE_DETAILS", newDeviceList);
                } else {
                    newColInfoList = removeLocalHostfromCollectorInfo(reqJsonObject);
                }

                // Both lists are checked because only the DEVICE_DETAILS path fills newDeviceList.
                // When every target is the local machine, the request stops with 12305.
                if(newColInfoList.size() == 0 && newDeviceList.length() == 0) {
                    throw BaseStatusCode.getBaseStatusCode(12305);
                }

                // COLLECTOR_INFO is always rewritten as a comma list without spaces, such as
                // "hostA,hostB", so that later parsing sees only the filtered names.
                reqJsonObject.put("COLLECTOR_INFO", String.join(",", newColInfoList.toArray(new String[0])));
                // The install success message is set here, during filtering, before doPost has
                // attempted the install.
                responseBuilder.setCustomStatusMsg(i18n.getString("settings.agentadmin.installation.success"));
                break;
            }
            case "ADD_ASSOCIATE": {
                // DEVICE_NAME must be present, because a null value makes split throw
                // NullPointerException.
                String commaSeparatedDeviceList = reqJsonObject.optString("DEVICE_NAME", null);

                List<String> deviceList = new ArrayList<>();
                for(String device: commaSeparatedDeviceList.split("\\s*,\\s*")) {
                    if(!InetAddressHandler.isLocalMachine(device)) {
                        deviceList.add(device);
                    }
                }

                if(deviceList.size() == 0) {
                    throw BaseStatusCode.getBaseStatusCode(12308);
                }

                // Written back joined by ',' with no spaces, so "hostA, hostB, hostC" becomes
                // "hostA,hostC" when hostB is the local machine.
                reqJsonObject.put("DEVICE_NAME", StringUtils.join(deviceList, ','));
                break;
            }
        }
    }
}
