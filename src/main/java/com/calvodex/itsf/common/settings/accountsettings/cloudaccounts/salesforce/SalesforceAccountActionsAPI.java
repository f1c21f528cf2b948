/*
 * Servlet-facing handlers that add, update and delete a Salesforce cloud account. Each reads
 * request parameters into a JSONObject and passes it to the Salesforce device-configuration
 * handler. Every action first runs validate, which rejects demo mode and users lacking both
 * account-settings action rights. Every action ends by writing one JSON response from the
 * ResponseBuilder status. Adding also configures the setup audit trail log source through
 * SalesforceSourceActionsAPI. If adding fails after the request object has gained hostId and
 * cloudAccountId, the same pre- and post-delete calls used by deletion remove the partial account.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LSConfigActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SalesforceAccountActionsAPI {

    private static final Logger LOGGER = Logger.getLogger(
            SalesforceAccountActionsAPI.class.getName()
    );
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static SalesforceAccountActionsAPI instance = null;

    public static SalesforceAccountActionsAPI getInstance() {
        // The unsynchronized first check skips locking once the instance exists, and the second
        // check inside the lock stops two racing threads from each creating one.
        if(instance == null) {
            synchronized (SalesforceAccountActionsAPI.class) {
                if(instance == null) {
                    instance = new SalesforceAccountActionsAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null on every path because the response body is written directly through the request
     * handler.
     */
    public String addSalesforceAccount(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject request = new JSONObject();
        try {
            // Validation runs before any parameter is read, so a rejected user causes no
            // decryption or configuration work.
            validate(requestHandler.getUserID());
            request.put("cloudAccountName", req.getParameter("cloudAccountName"));
            request.put("username", req.getParameter("username"));
            // Only password and secretkey go through decryptRequestParameter, and the other fields
            // are taken from the raw request parameters.
            request.put("password", requestHandler.decryptRequestParameter("password"));
            request.put("secretkey", requestHandler.decryptRequestParameter("secretkey"));
            request.put("accesskey", req.getParameter("accesskey"));
            request.put("clientURL", req.getParameter("clientURL"));
            final LSConfigActions lsConfigActions = DeviceCategory.SALESFORCE.getDeviceConfigHandler();
            // When the handler reports the account as already configured, nothing is added and the
            // response carries whatever status the builder already holds.
            if (!lsConfigActions.isAlreadyConfigured(request, null)) {
                DeviceAPIClientAdapter.addNewDevices(request, responseBuilder, DeviceCategory.SALESFORCE, UserAccessResource.getUserAccessResource(requestHandler.getUserID()));
                // Runs after addNewDevices because it reads hostId from this same request object,
                // which this method never puts itself. An exception it throws lands in one of the
                // catches below.
                SalesforceSourceActionsAPI.addSetupAuditTrailSource(request);
            }
        }catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            return null;
        }catch (Exception ex) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",ex);
        }
        // Roll back a partially created account if the add failed
        if (!responseBuilder.isSuccess() && request.has("hostId") && request.has("cloudAccountId")) {
            try {
                final LSConfigActions lsConfigActions = DeviceCategory.SALESFORCE.getDeviceConfigHandler();
                lsConfigActions.preDeleteAction(request);
                lsConfigActions.postDeleteAction(true, request);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while deleting the created cloud account", e);
            }
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String deleteSalesforceAccount(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            validate(requestHandler.getUserID());
            // The host id is resolved from cloudAccountId before the delete calls, which then
            // receive both ids in one object.
            String hostId = CommonFunctions.getHostId(req.getParameter("cloudAccountId"));
            JSONObject request = new JSONObject();
            request.put("cloudAccountId", req.getParameter("cloudAccountId"));
            request.put("hostId", hostId);
            final LSConfigActions lsConfigActions = DeviceCategory.SALESFORCE.getDeviceConfigHandler();
            // preDeleteAction runs before postDeleteAction, the same order the rollback in
            // addSalesforceAccount uses.
            lsConfigActions.preDeleteAction(request);
            lsConfigActions.postDeleteAction(true, request);
        }catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        }catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Demo mode is checked first, so in demo mode the role lookup never runs. Outside demo mode,
     * either of the two action rights is enough to pass. Each failure is thrown as a
     * BaseStatusCode, which the callers' catches turn into the response status.
     */
    private void validate(Long userId) throws Exception{
        if (CommonUtil.isDemo()) {
            throw BaseStatusCode.getBaseStatusCode(1030014);
        }
        if( !RoleInfoUtil.hasAccessForAction(userId,"ACCOUNT_SETTINGS") && !RoleInfoUtil.hasAccessForAction(userId,"NEW_ACCOUNT_SETTINGS") ) {
            throw BaseStatusCode.getBaseStatusCode(1030015);
        }
    }

    public String updateSalesforceAccount(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            validate(requestHandler.getUserID());
            JSONObject request = new JSONObject();
            request.put("cloudAccountId", req.getParameter("cloudAccountId"));
            request.put("username", req.getParameter("username"));
            request.put("password", requestHandler.decryptRequestParameter("password"));
            request.put("accesskey", req.getParameter("accesskey"));
            request.put("secretkey", requestHandler.decryptRequestParameter("secretkey"));
            request.put("clientURL", req.getParameter("clientURL"));
            // The ResponseBuilder goes to the configuration handler, and whatever status it holds
            // afterwards is what gets written below.
            DeviceCategory.SALESFORCE.getDeviceConfigHandler().updateModificationInfo(responseBuilder,null,request,DeviceCategory.SALESFORCE);
        }catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        }catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
