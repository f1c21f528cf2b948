/*
 * Runs one HTTP request through a JSON-in, JSON-out handler: handleRequest parses the request
 * parameters, sends them to the do* method matching the HTTP verb, and writes the result as the
 * response body. Subclasses override only the verbs they serve, and the rest return an empty
 * object. A handler can pick the HTTP status by putting a status key in its result.
 */
package com.calvodex.itsf.common.rest.handlers;

import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.itsf.common.rest.commons.RestUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class BaseRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(BaseRequestHandler.class.getName());

    /**
     * Default result of each do* method, so a subclass overrides only the verbs it supports; this
     * one instance is shared by every call.
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();

    protected JSONObject doGet(JSONObject params) {
        return EMPTY_JSON;
    }

    protected JSONObject doPut(JSONObject params) {
        return EMPTY_JSON;
    }

    protected JSONObject doPost(JSONObject params) {
        return EMPTY_JSON;
    }

    protected JSONObject doDelete(JSONObject params) {
        return EMPTY_JSON;
    }

    /**
     * Method will retrieve the corresponding handler method for a given request type and execute it
     * @param req - http servlet request
     * @param resp - http Servlet response
     * @throws Exception Failed to process request request
     */
    public final void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Starts empty so that a verb matched by no case below gives an empty body with status
        // 200.
        JSONObject json = new JSONObject();
        try {
            JSONObject params = JSONAPIUtil.getRequest(req);
            // Only GET, POST and DELETE reach a handler method; any other verb falls through the
            // switch.
            switch(req.getMethod()) {
                case "GET": {
                    json = doGet(params);
                    break;
                }
                case "POST": {
                    json = doPost(params);
                    break;
                }
                case "DELETE": {
                    json = doDelete(params);
                    break;
                }
            }
        }
        catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Failed to handle request ", e);
            json = RestUtils.generateErrorResponse("ER002", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to handle request");
        }
        // A status key in the result sets the HTTP status (200 when absent) and is removed so it
        // does not appear in the body.
        resp.setStatus(json.optInt("status", 200));
        json.remove("status");
        JSONAPIUtil.setResponseJSON(resp, json);
    }
}
