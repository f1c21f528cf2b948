/*
 * Carries one request's audit state across two calls. doPreAction matches the operation and
 * records the old values before the request is served, and doPostAction builds and indexes the
 * TechnicianAuditLog afterwards. auditJson, operationAdapter and additionalParams are instance
 * fields shared by the two calls, so doPreAction has to run first on the same instance. Parameter
 * values come from a VALUE_HANDLER class per parameter or, for new values only, from the request
 * parameters.
 */
package com.calvodex.ads.fw.common.technicianaudit.filter;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface;
import com.calvodex.ads.fw.common.technicianaudit.adapter.OperationAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audits one request: before it is served, the audited operation is found and the old values of
 * its parameters are read (and its OPERATION_HANDLER told); after it, the new values are read and
 * the record is written with the status the response code maps to.
 */
public class TechnicianAuditFilter {

    private static final Logger LOGGER = Logger.getLogger(TechnicianAuditFilter.class.getName());

    /**
     * This stays null until doPreAction matches an operation, and doPostAction returns at once
     * while it is null.
     */
    private JSONObject auditJson = null;
    private OperationAdapter operationAdapter = null;
    /**
     * The same object is passed to both OperationAdapter calls, so a handler can carry data from
     * its pre call to its post call.
     */
    private final JSONObject additionalParams = new JSONObject();

    /** Builds the record of an audited operation (MODULE_NAME, OPERATION_NAME, ACTION_TYPE, MESSAGE). */
    public static TechnicianAuditLog formAuditLog(JSONObject auditJson) {
        // A null default for optString keeps missing keys null rather than turning them into empty
        // strings.
        TechnicianAuditLog log = new TechnicianAuditLog(auditJson.optString("MODULE_NAME", null), auditJson.optString("OPERATION_NAME", null),
                auditJson.optString("ACTION_TYPE", null));
        log.setMessage(auditJson.optString("MESSAGE", null));
        return log;
    }

    public ServletResponse doPreAction(ServletRequest request, ServletResponse response) {
        // Requests that are not HTTP requests pass through unaudited.
        if (!(request instanceof HttpServletRequest)) {
            return response;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        auditJson = RequestParserUtils.getAuditOperation(httpRequest);
        if (auditJson == null) {
            return response;
        }
        // The old values are read here, before the request is served, so they reflect the state
        // before it.
        auditJson.put("OLD_VALUES", collectValues(httpRequest, true));
        String handler = auditJson.optString("OPERATION_HANDLER", null);
        if (handler != null) {
            try {
                // The handler class is loaded by name and created through its no-argument
                // constructor for each request. If loading or handlePreOperation fails, the
                // failure is logged and the adapter cleared, so handlePostOperation is never
                // called for it.
                operationAdapter = (OperationAdapter) Class.forName(handler).newInstance();
                operationAdapter.handlePreOperation(httpRequest, (HttpServletResponse) response, auditJson, additionalParams);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Operation handler " + handler + " failed", e);
                operationAdapter = null;
            }
        }
        return response;
    }

    public void doPostAction(HttpServletRequest request, HttpServletResponse response) {
        if (auditJson == null) {
            return;
        }
        if (operationAdapter != null) {
            // This runs before the log is formed, so the handler can still change auditJson fields
            // such as MESSAGE or ACTION_TYPE.
            operationAdapter.handlePostOperation(request, response, auditJson, additionalParams);
        }
        TechnicianAuditLog log = formAuditLog(auditJson);
        log.setStatus(getStatus(response.getStatus()));
        JSONObject oldValues = auditJson.optJSONObject("OLD_VALUES");
        JSONObject newValues = collectValues(request, false);
        // Empty value sets leave oldValue and newValue null, and toJSON then writes them as JSON
        // null.
        if (oldValues != null && oldValues.length() > 0) {
            log.setOldValue(oldValues.toString());
        }
        if (newValues.length() > 0) {
            log.setNewValue(newValues.toString());
        }
        // The finally keeps the pre/post pairing even when indexing throws. A false handlePreAudit
        // skips both indexing and handlePostAudit.
        if (TechnicianAuditHandler.handlePreAudit()) {
            try {
                TechnicianAuditHandler.indexAuditLog(request, TechnicianAuditHandler.getAuditLog(log));
            } finally {
                TechnicianAuditHandler.handlePostAudit();
            }
        }
    }

    /**
     * Example: with a STATUS row {STATUS_CODE 409, STATUS "Conflict"}, a 409 gives "Conflict",
     * while an unmapped 302 gives "Success" and 500 gives "Failure". The -1 default keeps rows
     * without STATUS_CODE from matching, and a matched row without STATUS gives null.
     */
    private String getStatus(int responseCode) {
        JSONArray statuses = auditJson.optJSONArray("STATUS");
        for (int i = 0; statuses != null && i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            if (status.optInt("STATUS_CODE", -1) == responseCode) {
                return status.optString("STATUS", null);
            }
        }
        return responseCode < 400 ? "Success" : "Failure";
    }

    /**
     * With old true, a parameter without VALUE_HANDLER adds nothing, because only its new value
     * can come from the request. Each value handler is created fresh for each parameter and call.
     * Keys are DISPLAY_NAME, falling back to PARAM_NAME, and a failing handler is logged at INFO
     * while its parameter is skipped.
     */
    private JSONObject collectValues(HttpServletRequest request, boolean old) {
        JSONObject values = new JSONObject();
        JSONArray params = auditJson.optJSONArray("PARAMS");
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONObject param = params.getJSONObject(i);
            String name = param.optString("PARAM_NAME", null);
            if (name == null) {
                continue;
            }
            String handler = param.optString("VALUE_HANDLER", null);
            try {
                Object value;
                if (handler != null) {
                    InstanceAuditParamValueHandlerInterface valueHandler = (InstanceAuditParamValueHandlerInterface) Class.forName(handler).newInstance();
                    value = old ? valueHandler.getOldValues(request) : valueHandler.getNewValues(request);
                } else {
                    value = old ? null : request.getParameter(name);
                }
                if (value != null) {
                    values.put(param.optString("DISPLAY_NAME", name), value);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Value of " + name + " not read", e);
            }
        }
        return values;
    }
}
