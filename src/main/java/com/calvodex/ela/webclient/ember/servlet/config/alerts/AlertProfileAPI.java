/*
 * Routes alert-profile HTTP actions to their handlers through one shared instance that is created
 * on first use. Create and edit pass the whole request to AlertProfileDataProviderServlet.doPost,
 * and the OPERATION field in the request decides what that returns. Each of the other actions
 * builds an anonymous AlertProfileRequestHandler whose execute calls one AlertProfileHandler
 * method. getResult wraps that call, turns exceptions into status codes and writes the JSON
 * response. The handler's constructor reads the parsed request, user id, admin flag and locale
 * once, and execute reads them from its fields.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertProfileAPI {
    /**
     * volatile means a thread that sees a non-null instance also sees it fully constructed, which
     * the double-checked lock in getInstance depends on.
     */
    private static volatile AlertProfileAPI instance = null;
    public static final Logger LOGGER = Logger.getLogger(AlertProfileAPI.class.getName());

    public static AlertProfileAPI getInstance() {
        if (instance == null) {
            synchronized (AlertProfileAPI.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {

                    instance = new AlertProfileAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Create and edit share the same data servlet, so the OPERATION sent by the client, not which
     * of these two methods is called, picks what is returned.
     */
    public void createNewAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileDataProviderServlet().doPost(request, response);
    }

    public void saveAlertProfile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        new AlertProfileRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Save and update both go to AlertProfileHandler.saveAlertProfile, and the mTCall
                // value written into the request JSON is the only thing that tells them apart.
                reqJsonObject.put("mTCall", "saveAlertProfile");
                AlertProfileHandler.saveAlertProfile(reqJsonObject, responseBuilder, userId, isAdmin, locale);
            }
        }.getResult();
    }

    public void editAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileDataProviderServlet().doPost(request, response);
    }

    public void updateAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                reqJsonObject.put("mTCall", "updateAlertProfile");
                AlertProfileHandler.saveAlertProfile(reqJsonObject, responseBuilder, userId, isAdmin, locale);
            }
        }.getResult();
    }

    public void deleteAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                AlertProfileHandler.deleteAlertProfile(reqJsonObject, responseBuilder, userId, isAdmin, locale);
            }
        }.getResult();
    }

    public void enableAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                AlertProfileHandler.enableAlertProfile(reqJsonObject, responseBuilder, userId, isAdmin, locale);
            }
        }.getResult();
    }

    public void disableAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                AlertProfileHandler.disableAlertProfile(reqJsonObject, responseBuilder, userId, isAdmin, locale);
            }
        }.getResult();
    }

    public void alertProfileExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                AlertProfileHandler.exportAlertProfile(reqJsonObject, responseBuilder);
            }
        }.getResult();
    }

    public void alertProfileImport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        new AlertProfileRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Import gets the ClientRequestHandler and the raw servlet request as well as the
                // parsed JSON, because AlertFileImportServlet.importAlertProfile takes all of
                // them.
                AlertProfileHandler.importAlertProfile(requestHandler, reqJsonObject, responseBuilder, request);
            }
        }.getResult();
    }

    /**
     * Base class for the per-action handlers. As an inner class, each anonymous subclass is bound
     * to the enclosing AlertProfileAPI instance, and execute reads the package-private fields
     * below directly.
     */
    abstract class AlertProfileRequestHandler {
        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        JSONObject reqJsonObject;
        Long userId;
        Boolean isAdmin;
        Locale locale;

        ResponseType responseType;

        /**
         * When the "request" parameter is absent, the JSON, user and locale fields stay null, and
         * getResult then skips execute and answers with status 7427. A ServletException here is
         * only logged, and the remaining fields stay unset.
         */
        AlertProfileRequestHandler(HttpServletRequest req, HttpServletResponse res) {
            try {
                this.requestHandler = new ClientRequestHandler(req, res);
                responseBuilder = new ResponseBuilder();
                String request = requestHandler.getRequestParameter("request");
                if (request != null) {
                    reqJsonObject = new JSONObject(request);
                    userId = requestHandler.getUserID();
                    isAdmin = requestHandler.isAdministrator();
                    locale = requestHandler.getLocale();
                    this.responseType = ResponseType.APPLICATIONJSON;
                }
            } catch (ServletException e) {
                LOGGER.log(Level.WARNING, "Exception occurred in AlertProfileRequestHandler");
            }
        }

        /**
         * Runs the single action, and getResult maps any exception thrown here to a status.
         */
        abstract void execute() throws Exception;

        /**
         * Sets the content type, runs execute only when a request JSON was parsed, and ends by
         * writing one response whose status message is resolved for the request locale.
         */
        public void getResult() throws IOException {
            requestHandler.setContentType(responseType);
            if (reqJsonObject != null) {
                try {
                    execute();
                } catch (BaseStatusCode statusCode) {
                    // If the thrown status equals code 5201, the builder keeps whatever status
                    // execute left on it. Any other thrown status replaces the builder's status.
                    if (!statusCode.equals(BaseStatusCode.getBaseStatusCode(5201))) {
                        responseBuilder.setStatus(statusCode);
                    }
                } catch (JSONException e) {
                    // Malformed or missing request fields, such as a LIST array absent for delete,
                    // end up here as 7427, because org.json getters throw JSONException on a
                    // missing key.
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }
    }
}
