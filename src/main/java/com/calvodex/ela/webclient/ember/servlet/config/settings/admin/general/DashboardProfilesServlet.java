/*
 * Exposes dashboard profile operations as JSON endpoints, each delegating to the
 * DashboardProfilesManager singleton with the caller's user ID and session data. Every method has
 * the same shape: wrap the request in ClientRequestHandler, set the JSON content type, read the
 * "request" parameter where one is needed, call the manager, turn the outcome into a status code,
 * then write the localized response. Status 0 marks success; 7427 is used for a JSONException or
 * an absent parameter; 7429 is used for any other exception. Session attributes "CID" and
 * "lastSelectedView" are read here and passed on unchanged. Caught exceptions are logged at INFO
 * and never rethrown, so the caller always gets a status.
 */
package com.calvodex.ela.webclient.ember.servlet.config.settings.admin.general;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.settings.admin.general.DashboardProfilesManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardProfilesServlet {
    private static final Logger LOGGER = Logger.getLogger(DashboardProfilesServlet.class.getName());
    /**
     * Created lazily by getInstance and then reused for every call.
     */
    private static DashboardProfilesServlet instance = null;

    private DashboardProfilesServlet() {}

    /**
     * The first null check skips locking once the instance exists; the second, inside the class
     * lock, stops a thread that waited for the lock from creating another instance.
     */
    public static DashboardProfilesServlet getInstance() {
        if (instance == null) {
            synchronized (DashboardProfilesServlet.class) {
                if (instance == null) {
                    instance = new DashboardProfilesServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Needs no request parameter, only the user ID and the session's "CID" attribute; a null CID
     * is passed on as null, and a non-Long value fails the cast and ends in 7429.
     */
    public void getDefaultLHSRHSGroups(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        // Set before any branch runs so that both success and error replies go out as JSON.
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        int status;
        try {
            responseBuilder.setResponse(DashboardProfilesManager.getInstance().getDefaultLHSRHSGroups(clientRequestHandler.getUserID(), (Long) clientRequestHandler.getRequest().getSession().getAttribute("CID")));
            // The manager's result goes into the response body only on this path; error paths
            // carry a status and no body.
            status=0;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
            status=7427;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
            status=7429;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        }
        // Runs after whichever branch set the status, so exactly one reply is written per call.
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }

    /**
     * Parsing happens inside the try, so a malformed body such as "{bad" throws JSONException and
     * maps to 7427 rather than 7429.
     */
    public void getUserLHSRHSGroups(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Returns all LHS and RHS groups from the user's perspective.
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        int status;
        // An absent parameter is answered with 7427 without calling the manager.
        if (requestParameter != null) {
            try {
                responseBuilder.setResponse(DashboardProfilesManager.getInstance()
                        .getUserLHSRHSGroups(new JSONObject(requestParameter), clientRequestHandler.getUserID(), (Long) clientRequestHandler.getRequest().getSession().getAttribute("CID")));
                status = 0;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7427;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7429;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } else {
            status = 7427;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        }
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }

    /**
     * Passes the parsed body, the user ID, the session object and the session's "lastSelectedView"
     * value to the manager; nothing is placed in the response body.
     */
    public void deleteDashboardProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        int status;
        if (requestParameter != null) {
            try {
                // The body is parsed inside the try, so bad JSON gives 7427, while a failure
                // inside the manager, such as a persistence error, gives 7429.
                JSONObject reqJsonObject = new JSONObject(requestParameter);
                DashboardProfilesManager.getInstance().deleteDashboardProfile(reqJsonObject, clientRequestHandler.getUserID(), clientRequestHandler.getRequest().getSession(), (String) clientRequestHandler.getRequest().getSession().getAttribute("lastSelectedView"));
                status = 0;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7427;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7429;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } else {
            // Same handling as the other endpoints: a missing "request" parameter is reported as
            // 7427.
            status = 7427;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        }
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }

    /**
     * Unlike edit and set-as-default, the manager call here takes the session before the user ID.
     */
    public void addDashboardProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        int status;
        if (requestParameter != null) {
            try {
                // The body is parsed inline in the argument list, so a JSONException from parsing
                // and one raised by the manager both end as 7427.
                DashboardProfilesManager.getInstance().addDashboardProfile(new JSONObject(requestParameter), clientRequestHandler.getRequest().getSession(),clientRequestHandler.getUserID());
                status = 0;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7427;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7429;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } else {
            status = 7427;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        }
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }

    /**
     * The manager call takes the parsed body, the user ID and the session, in that order; only a
     * status is returned to the client.
     */
    public void editDashboardProfile(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        int status;
        if (requestParameter != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestParameter);
                // Any non-JSON exception from the manager is logged and reported as 7429, not
                // rethrown.
                DashboardProfilesManager.getInstance().editDashboardProfile(reqJsonObject,clientRequestHandler.getUserID(), clientRequestHandler.getRequest().getSession());
                status = 0;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7427;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7429;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } else {
            status = 7427;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        }
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }
    /**
     * The manager call takes the parsed body, the user ID and the session; status handling matches
     * the other endpoints.
     */
    public void setAsDefaultDashboardProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        int status;
        if (requestParameter != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestParameter);
                // A success here sets status 0 with no response payload; the client relies on the
                // status alone.
                DashboardProfilesManager.getInstance().setAsDefaultDashboardProfile(reqJsonObject,clientRequestHandler.getUserID(), clientRequestHandler.getRequest().getSession());
                status = 0;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7427;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
                status=7429;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } else {
            // With no "request" parameter the manager is never called and 7427 is returned.
            status = 7427;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
        }
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }
}
