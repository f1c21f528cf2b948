/*
 * Handles technician administration requests. Each request is posted as one JSON string in the
 * request parameter and dispatched on its OPERATION field and, for several operations, on
 * SUB_TYPE. Each branch passes the parsed object to server-side technician, schedule or
 * authentication utilities and records a status on a single ResponseBuilder. A thrown
 * BaseStatusCode becomes the response status, and any other exception becomes code 7427. Whatever
 * path is taken, the builder's status message is resolved for the caller's locale and written as
 * the JSON response at the end of doPost.
 */
package com.calvodex.ela.webclient.ember.servlet.config.technician;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;
import com.calvodex.ela.server.common.config.technician.AddOrUpdateTechnician;
import com.calvodex.ela.server.common.config.technician.TechnicianHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianProperties;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The servlet holds no instance state. Each POST builds its own request handler and response
 * builder, so concurrent requests share nothing held by this object.
 */
public class TechnicianOperationServlet extends HttpServlet {


    private static final long serialVersionUID = -2572683393797684901L;

    /**
     * Only POST is handled. The response is written once, after the try block, so every branch
     * must leave its outcome in responseBuilder or throw, rather than write output itself.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            // A missing request parameter is rejected before any JSON parsing. The thrown code is
            // caught below like any other BaseStatusCode.
            if (request == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            JSONObject reqJsonObject = new JSONObject(request);
            // optString with a null default means a request without OPERATION reaches the equals
            // chain with null. The resulting exception falls to the generic catch and yields 7427.
            String operation = reqJsonObject.optString("OPERATION", null);
            // This runs once, before dispatch, so every branch reads the object as left by this
            // call. OLD_PASSWORD is the only field named to it.
            elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[]{"OLD_PASSWORD"});

            if (operation.equals("UPDATEUSER")) {
                // TECHNICIAN_ID is read as a string holding a JSON array and parsed a second time:
                // for example, "[3,4]" becomes Long[]{3,4}. The delete and status branches instead
                // read USER_LIST as a real array. The handler receives the builder and sets the
                // status itself.
                Long[] userlist = JSONUtil.toLongArray(new JSONArray(reqJsonObject.getString("TECHNICIAN_ID")));
                TechnicianHandler.processUpdateTechnicianRequest(userlist, reqJsonObject, elarequestHandler.isAdministrator(), elarequestHandler.getUserID(), req, responseBuilder, false);

            } else if (operation.equals("ADDUSER")) {
                // status starts true, so a sub-type that reports no result, such as
                // AD_DIRECT_USER, still ends with status 0. On the local path the &= then acts as
                // plain assignment.
                boolean status = true;
                String subAction = reqJsonObject.optString("SUB_TYPE", null);
                // A missing SUB_TYPE gives null, and switching on a null String throws
                // NullPointerException, which the generic catch reports as 7427.
                switch (subAction) {
                    case "LOCAL_DOMAIN": {

                        //Manual Addition of a local technician.

                        String technicianName = reqJsonObject.optString("TECHNICIAN_NAME", null);
                        TechnicianUtil.isValidtechnicianName(technicianName);
                        // The name-taking overload of getUserProperties is used only for local
                        // technicians, with true here and false in the import branches.
                        TechnicianProperties userProperties = TechnicianProperties.getUserProperties(technicianName, reqJsonObject, true);
                        status &= AddOrUpdateTechnician.addNewTechnician(userProperties);

                        break;
                    }

                    case "AD_DIRECT_USER": {

                        //Manual Addition of Direct User.

                        Long domainID = reqJsonObject.getLong("DOMAIN_ID");
                        // The domain's DOMAIN_FLAT_NAME is looked up from DOMAIN_ID. It is passed
                        // along with the discovered user details fetched for each TECHNICIAN_GUID.
                        JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainID);
                        JSONArray technicians = TechnicianUtil.getDiscoveredUserDetails(JSONUtil.toStringArray(reqJsonObject.getJSONArray("TECHNICIAN_GUID")));
                        TechnicianHandler.processAddDomainTechnicianRequest(reqJsonObject, technicians, domainDetails.getString("DOMAIN_FLAT_NAME"));

                        break;
                    }

                    case "IMPORT_USERS_IN_GROUP": {

                        //Group Import
                        enableInitialADLogin();
                        // AD authentication may have been switched on just before this import.
                        // commonprop holds the properties applied to the users taken from the
                        // listed groups.
                        Long domainId = reqJsonObject.getLong("DOMAIN_ID");
                        TechnicianProperties commonprop = TechnicianProperties.getUserProperties(reqJsonObject, false);
                        JSONArray groupDNs = reqJsonObject.getJSONArray("DOMAIN_GROUP_DN");
                        status = AddOrUpdateTechnician.addGroupUsers(domainId, groupDNs, commonprop);
                        break;
                    }

                    case "IMPORT_USERS_IN_OU": {
                        //OU Import
                        enableInitialADLogin();
                        Long domainid = reqJsonObject.getLong("DOMAIN_ID");
                        TechnicianProperties commonp = TechnicianProperties.getUserProperties(reqJsonObject, false);
                        JSONArray ouDN = reqJsonObject.getJSONArray("DOMAIN_OU_DN");
                        // This follows the same flow as group import, but with OU distinguished
                        // names. The handler's boolean replaces status outright.
                        status = AddOrUpdateTechnician.addOUusers(domainid, ouDN, commonp);
                        break;
                    }

                    default: {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }
                }


                // Example: a local add whose addNewTechnician returns false leaves status false,
                // and the response carries 7431. Sub-types that threw never reach this point.
                if (status) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
                }

            } else if (operation.equals("SCHEDULE_CONFIG")) {
                // Schedule sub-types set no status in this branch. Only exceptions from the
                // utilities, or the default case, change the response.
                String subAction = reqJsonObject.optString("SUB_TYPE", null);
                switch (subAction) {
                    case "CREATE_SCHEDULE_AD_IMPORT": {

                        // Creating or running an AD import schedule first makes sure AD
                        // authentication is on if no AD user exists yet. Deleting a schedule skips
                        // this step.
                        enableInitialADLogin();
                        AddOrUpdateTechnician.configureScheduledDiscovery(reqJsonObject);
                        break;
                    }

                    case "SCHEDULE_DISCOVERY_RUNNOW": {

                        enableInitialADLogin();
                        ScheduleUtil.startScheduleNow(reqJsonObject.getLong("SCHEDULE_INSTENCE_ID"));
                        break;
                    }
                    case "SCHEDULE_DISCOVERY_DELETE": {

                        //Delete the scheduled import jobs.
                        ScheduleUtil.deleteSchedule(reqJsonObject.getJSONArray("SCHEDULE_ID"));
                        break;
                    }
                    default: {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }
                }

            } else if (operation.equals("ENABLEUSERS")) {
                // ENABLEUSERS and DISABLEUSERS differ only in the true/false flag. For example,
                // USER_LIST [5,9] becomes Long[]{5,9}, and the caller's user ID is passed as the
                // acting user. A false return maps to 7432.
                if (AddOrUpdateTechnician.updateStatus(JSONUtil.toLongArray(reqJsonObject.getJSONArray("USER_LIST")), true, elarequestHandler.getUserID(), Boolean.FALSE)) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                }

            } else if (operation.equals("DISABLEUSERS")) {
                if (AddOrUpdateTechnician.updateStatus(JSONUtil.toLongArray(reqJsonObject.getJSONArray("USER_LIST")), false, elarequestHandler.getUserID(), Boolean.FALSE)) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                }
            } else if (operation.equals("DELETE")) {
                // Delete leaves setting the status to the handler, which receives the builder.
                TechnicianHandler.processDeleteTechnicianRequest(JSONUtil.toLongArray(reqJsonObject.getJSONArray("USER_LIST")), elarequestHandler.getUserID(), responseBuilder, Boolean.FALSE);

            } else if (operation.equals("EXTERNAL_AUTH_CONFIG")) {

                String subAction = reqJsonObject.optString("SUB_TYPE", null);
                  // The bundle supplies the localized method name written into each audit entry.
                  ResourceBundle bundle = ProductBundle.getInstance().getBundle();
                switch (subAction) {
                    case "ENABLE_AD_AUTH": {
                        // Each enable or disable call changes the method first and only then
                        // commits the audit entry. An exception from that call therefore skips
                        // both the audit and the success status.
                        AuthenticationUtil.enableADAuth();
                        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS, ELATechnicianAuditEntry.AuditActions.ENABLE,"AUDIT_ENABLE_LOGON_SETTINGS",bundle.getString("ela.logme.windows.ad"),"ads.technician_audit.success.message").commitEntry();
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    }
                    case "DISABLE_AD_AUTH": {
                        AuthenticationUtil.disableADAuth();
                        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS, ELATechnicianAuditEntry.AuditActions.DISABLE,"AUDIT_DISABLE_LOGON_SETTINGS",bundle.getString("ela.logme.windows.ad"),"ads.technician_audit.success.message").commitEntry();
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    }
                    case "ENABLE_RADIUS_AUTH": {
                        AuthenticationUtil.enableRadiusAuth();
                        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS, ELATechnicianAuditEntry.AuditActions.ENABLE,"AUDIT_ENABLE_LOGON_SETTINGS",bundle.getString("settings.admin.tech.radiusConfig"),"ads.technician_audit.success.message").commitEntry();
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    }
                    case "DISABLE_RADIUS_AUTH": {
                        AuthenticationUtil.disableRadiusAuth();
                        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS, ELATechnicianAuditEntry.AuditActions.DISABLE,"AUDIT_DISABLE_LOGON_SETTINGS",bundle.getString("settings.admin.tech.radiusConfig"),"ads.technician_audit.success.message").commitEntry();
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    }

                    // Saving or deleting the RADIUS configuration sets no status in this branch
                    // and writes no audit entry here.
                    case "SAVE_RADIUS_CONFIG": {

                        //Send it to update method
                        AuthenticationUtil.addOrUpdateRadiusConfig(reqJsonObject);
                        break;
                    }

                    case "DELETE_RADIUS_CONFIG": {
                        AuthenticationUtil.deleteRadiusConfig();
                        break;
                    }

                    default:
                        // Unlike the other switches, an unknown sub-type here sets 7427 directly
                        // instead of throwing. The client sees the same code either way.
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                }
            } else {
                // This is reached by any OPERATION value not matched above.
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception exp) {
            // Unexpected failures are printed to standard error and reported as 7427. These
            // include JSON errors from getString, getLong or getJSONArray on missing keys.
            exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        // Status messages are resolved against the caller's locale just before writing, so
        // branches only need to set codes.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

    /**
     * AD authentication is enabled only while no AD user has been imported; once one exists, the
     * current setting is left as it is. This is called before AD group, OU and scheduled imports.
     */
    private void enableInitialADLogin() {
        if(!AuthenticationUtil.isADuserImported()){
            AuthenticationUtil.enableADAuth();
        }
    }
}
