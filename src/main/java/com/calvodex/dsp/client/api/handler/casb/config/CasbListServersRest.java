/*
 * Handles the gateway-server configuration requests: deleting, enabling or disabling, loading for
 * editing, creating, updating and validating gateway servers. Each handler reads a JSON or typed
 * request body, hands the work to WebGatewayManager and writes a JSON string back through
 * CasbCommonRest. Each state-changing handler first rejects demo servers by throwing. It then
 * builds one TechnicianAuditLog, marks it Success or Failure as it goes, and records it in a
 * finally block, so the audit is written whether or not the operation threw. Exceptions are caught
 * and turned into a failure alert JSON rather than propagated, so every handler still sends a
 * response.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayTson;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpLicenseUtilBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbListServersRest {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance; the class holds no other mutable state, so one shared instance serves
     * all requests.
     */
    private static volatile CasbListServersRest instance = null;

    /**
     * Checks once without the lock for the fast path and again inside it, so concurrent first
     * calls create only one instance.
     */
    public static CasbListServersRest getInstance() {
        if (instance == null) {
            synchronized (CasbListServersRest.class) {
                if (instance == null) {
                    instance = new CasbListServersRest();
                }
            }
        }
        return instance;
    }

    public void deleteWebGateway(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        // Stays null until the first server is looked up, so a failure before that fills the audit
        // message with a null alias.
        String alias = null;
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Delete Gateway Server", "Deletion");

        try {
            // Demo servers are rejected by throwing, so the catch block records a Failure audit
            // and returns the failure alert built from DEMO_BLOCKED.
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }

            JSONObject inputJson = CasbClientUtils.getJson(request);
            JSONArray serverIdList = inputJson.getJSONArray("server_id_list");

            // Each pass overwrites resultJson and the audit message, so with ids [5, 9] the audit
            // names only server 9. An empty list leaves resultJson an empty object and the audit
            // status unset.
            for (int i = 0; i < serverIdList.length(); i++) {
                Long serverID = serverIdList.getLong(i);
                // The alias is read before deleteGatewayServer runs, so it is still at hand for
                // the audit message once the server is gone.
                alias = WebGatewayManager.getWebGatewayObject(serverID).config().alias();
                WebGatewayManager.deleteGatewayServer(serverID);

                resultJson.put("info", true);
                resultJson.put("autoClose", false);
                resultJson.put("message", rb.getString("dsp.webgateway.config.gateway_server.delete_msg"));

                String auditMsg = rb.getString("dsp.cp.gateway_server.deleted_successfully", new String[]{alias});
                auditLog.setMessage(auditMsg);
                auditLog.setStatus("Success");
            }
        } catch (Exception ex) {
            String auditMsg = rb.getString("dsp.cp.gateway_server.deletion_failure", new String[]{alias});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - deleteWebGateway - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            // Runs after success and failure alike, so an audit entry is written for every
            // request, demo-blocked ones included.
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void enableDisableWebGateway(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Enable or Disable Gateway Server", "Modification");
        AdapterI18NBase rb = I18NUtils.getInstance();
        String alias = null;
        // Boxed so the catch block can tell whether the enable flag had been read before the
        // failure.
        Boolean isEnable = null;
        try {
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }

            JSONObject inputJson = CasbClientUtils.getJson(request);
            JSONArray serverIdList = inputJson.getJSONArray("server_id_list");
            isEnable = inputJson.getBoolean("enable");

            // The license check gates only enabling; disabling always proceeds. When the license
            // allows no more servers, no server in the list is touched and a license failure alert
            // is returned without throwing.
            if (isEnable && !ImplSwitcher.getInstance(AdapterCpLicenseUtilBase.class).canAddOrEnabledOneMoreGatewayServer()) {
                String i18String = "dsp.cp.config.gateway_server.operation_failed_due_to_license_err";
                String auditMsg = rb.getString(i18String);
                auditLog.setMessage(auditMsg);
                auditLog.setStatus("Failure");
                resultJson = CasbClientUtils.getFailureAlertJSON(CasbMessages.licenseErr(rb), null);
            } else {
                // As in deletion, each pass overwrites resultJson and the audit message, so the
                // response and audit reflect the last server in the list.
                for (int i = 0; i < serverIdList.length(); i++) {
                    Long serverID = serverIdList.getLong(i);
                    alias = WebGatewayManager.getWebGatewayObject(serverID).config().alias();
                    if (isEnable) {
                        WebGatewayManager.enableGatewayServer(serverID);
                        resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.enabled(rb));
                    } else {
                        WebGatewayManager.disableGatewayServer(serverID);
                        resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.disabled(rb));
                    }
                    String i18String = isEnable ? "dsp.cp.gateway_server.enable_success" : "dsp.cp.gateway_server.disable_success";
                    String auditMsg = rb.getString(i18String, new String[]{alias});
                    auditLog.setMessage(auditMsg);
                    auditLog.setStatus("Success");
                }

            }
        } catch (Exception ex) {
            // If parsing failed before enable was read, isEnable is null and the disable-failure
            // message is chosen. For example, a body without server_id_list gives
            // dsp.cp.gateway_server.disable_failure with a null alias.
            String i18String = (isEnable != null && isEnable) ? "dsp.cp.gateway_server.enable_failure" : "dsp.cp.gateway_server.disable_failure";
            String auditMsg = rb.getString(i18String, new String[]{alias});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - enableDisableWebGateway - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);

        } finally {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void editGatewayServer(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        try {
            JSONObject inputJson = CasbClientUtils.getJson(request);
            String serverIDStr = inputJson.get("server_id").toString();
            // The literal id "new" asks for blank form data for a server being added; any other
            // value is looked up as an existing server by its string id.
            if (serverIDStr.equals("new")) {
                resultJson = WebGateway.getDummyServerInfoAsJSON();
            } else {
                resultJson = WebGatewayManager.getWebGatewayObject(serverIDStr).getServerInfoAsJSON();
            }
            // Fixed form data is attached for new and existing servers alike.
            resultJson.put("fixedData", WebGatewayManager.getEditServerFixedData());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - editGatewayServer - Exception : ", ex);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());

    }

    public void saveGatewayServer(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();

        AdapterI18NBase rb = I18NUtils.getInstance();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Add Gateway Server", "Addition");

        try {
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }

            // The license is checked before the body is parsed. When no more servers are allowed,
            // a failure alert is returned without an exception, leaving the audit status unset.
            if (!ImplSwitcher.getInstance(AdapterCpLicenseUtilBase.class).canAddOrEnabledOneMoreGatewayServer()) {
                resultJson = CasbClientUtils.getFailureAlertJSON(CasbMessages.licenseErr(rb), null);
            } else {
                GatewayTson gatewayTson = CasbClientUtils.getTson(request, GatewayTson.class);
                gatewayTson.initialize();

                // Non-admins are rejected only after the body is parsed and initialized, so a
                // malformed body fails with the parse error instead of ACCESS_DENIED.
                if (!ImplSwitcher.getInstance(AdapterIamBase.class).isAdminUser()) {
                    throw new Exception("ACCESS_DENIED");
                }

                // The manager's returned JSON becomes the response as it is.
                resultJson = WebGatewayManager.createGatewayServer(gatewayTson);

                String auditMsg = rb.getString("dsp.cp.gateway_server.created_successfully", new String[]{gatewayTson.ALIAS()});
                auditLog.setMessage(auditMsg);
                auditLog.setStatus("Success");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            // This failure message takes no alias, unlike the ones in the other handlers, because
            // the gateway may not have been parsed when the failure happens.
            String auditMsg = rb.getString("dsp.cp.gateway_server.create_failure");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());

    }

    public void updateGatewayServer(HttpServletRequest request, HttpServletResponse response) {

        LOGGER.log(Level.INFO, "Casb - updateGatewayServer");

        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Update Gateway Server", "Modification");
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        String alias = null;

        try {
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }

            GatewayTson gatewayTson = CasbClientUtils.getTson(request, GatewayTson.class);
            gatewayTson.initialize();
            // The alias is captured before the update so the failure audit can name the server if
            // updateGatewayServer throws; if parsing fails it stays null.
            alias = gatewayTson.ALIAS();
            resultJson = WebGatewayManager.updateGatewayServer(gatewayTson);

            String auditMsg = rb.getString("dsp.cp.gateway_server.updated_successfully", new String[]{alias});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - updateGatewayServer - Exception : ", ex);

            String auditMsg = rb.getString("dsp.cp.gateway_server.update_failure", new String[]{alias});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");

            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    /**
     * Checks a gateway definition without saving it. There is no demo check, no license check and
     * no audit entry, only the manager's validation result or a failure alert.
     */
    public void validateGatewayServer(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.log(Level.INFO, "Casb - validateGatewayServer");
        JSONObject resultJson = new JSONObject();
        I18NUtils.getInstance();

        try {
            GatewayTson gatewayTson = CasbClientUtils.getTson(request, GatewayTson.class);
            gatewayTson.initialize();
            resultJson = WebGatewayManager.validateGatewayServer(gatewayTson);

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - validateGatewayServer - Exception : ", ex);

            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }
}
