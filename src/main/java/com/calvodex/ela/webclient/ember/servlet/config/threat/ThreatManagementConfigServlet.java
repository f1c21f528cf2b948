/*
 * Exposes threat-feed configuration over HTTP: POST requests change servers, feeds and threat
 * settings, and GET requests read the threat store, the minimum reputation and JVM memory details.
 * Both methods take a JSON string from the request parameter and select an action by its OPERATION
 * field. They call static handler and utility classes. BaseStatusCode failures and JSON errors
 * become the response status, and JSON errors are logged and mapped to 7427. Each method writes
 * the response once at its end, after resolving status messages for the caller's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.threat;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.config.ThreatManagementConfigHandler;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Threat extension config servlet
 */
public class ThreatManagementConfigServlet extends HttpServlet {
    /**
     * @param req {@link HttpServletRequest}
     * @param resp {@link HttpServletResponse}
     * Used to perform the required request to server
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
        elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = elaRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        // A null request parameter skips parsing entirely and goes straight to status 7427.
        if(requestString != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestString);
                // This is called with an empty field list, before any field of the object is read.
                elaRequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[]{});

                String operation = reqJsonObject.optString("OPERATION", null);
                switch (operation) {
                    case "TEST_CONNECTION":
                        // TAXII_TYPE defaults to 1.0 when absent, and the URL and credentials
                        // default to null here.
                        ThreatManagementConfigHandler.testConnection(
                                reqJsonObject.optString("URL", null),
                                reqJsonObject.optString("USERNAME", null),
                                reqJsonObject.optString("PASSWORD", null),
                                reqJsonObject.optFloat("TAXII_TYPE", 1.0F)
                        );
                        break;
                    case "ADD_SERVER":
                        // Unlike TEST_CONNECTION, missing USERNAME and PASSWORD default to empty
                        // strings. LAST_POLL_TIME and the three schedule fields are read with
                        // getLong and getInt, so any missing one throws JSONException. The request
                        // then ends with 7427 before addServer runs.
                        ThreatManagementConfigHandler.addServer(
                                reqJsonObject.optString("USERNAME", ""),
                                reqJsonObject.optString("PASSWORD",""),
                                reqJsonObject.optString("URL", null),
                                reqJsonObject.optString("NAME", null),
                                reqJsonObject.optFloat("TAXII_TYPE", 1.0F),
                                reqJsonObject.getLong("LAST_POLL_TIME"),
                                reqJsonObject.getInt("SCHEDULE_TYPE"),
                                reqJsonObject.getInt("SCHEDULE_TIME_MINUTES"),
                                reqJsonObject.getInt("DAY_OF_WEEK")
                        );
                        break;
                    case "EDIT_SERVER":
                        // OLD_NAME is sent together with NAME, and the credentials default to
                        // null. SERVER_ID and the three schedule fields are required, so a missing
                        // one gives 7427.
                        ThreatManagementConfigHandler.editServer(
                                reqJsonObject.getLong("SERVER_ID"),
                                reqJsonObject.optString("OLD_NAME", null),
                                reqJsonObject.optString("NAME", null),
                                reqJsonObject.optString("USERNAME", null),
                                reqJsonObject.optString("PASSWORD",null),
                                reqJsonObject.getInt("SCHEDULE_TYPE"),
                                reqJsonObject.getInt("SCHEDULE_TIME_MINUTES"),
                                reqJsonObject.getInt("DAY_OF_WEEK")
                        );
                        break;
                    case "DELETE_SERVER":
                        // Delete and toggle address a server by ID alone. The feed toggle below
                        // needs both the server's SERVER_ID and the feed's ID.
                        ThreatManagementConfigHandler.deleteServer(reqJsonObject.getLong("ID"));
                        break;
                    case "TOGGLE_SERVER":
                        ThreatManagementConfigHandler.toggleServer(reqJsonObject.getLong("ID"), reqJsonObject.getBoolean("STATE"));
                        break;
                    case "DISABLE_ENABLE_FEED":
                        ThreatManagementConfigHandler.disableEnableFeed(
                                reqJsonObject.getLong("SERVER_ID"),
                                reqJsonObject.getLong("ID"),
                                reqJsonObject.getBoolean("IS_ENABLED")
                        );
                        break;
                    case "UPDATE_THREAT_SETTINGS":
                        // The checks run in a fixed order and the first failure wins. Demo mode
                        // gives 7426. A REPUTATION key without a registered license gives 1110001.
                        // A memory store without enough JVM memory gives 10011. Settings are
                        // updated only after all three pass.
                        if(CommonUtil.isDemo()) {
                            throw BaseStatusCode.getBaseStatusCode(7426);
                        }
                        if(reqJsonObject.has("REPUTATION") && !ThreatIntegrationDataHandler.isRegisteredLicense()) {
                            throw BaseStatusCode.getBaseStatusCode(1110001);
                        }
                        // optString without a default returns an empty string for a missing key,
                        // so a request without THREAT_STORE skips the memory check. Only the exact
                        // value memory triggers it.
                        if(reqJsonObject.optString("THREAT_STORE").equals("memory")) {
                            JSONObject jsonObject = ThreatUtil.getJVMMemoryInfo();
                            if(!jsonObject.getBoolean("IS_SUFFICIENT_MEMORY_AVAILABLE")) {
                                throw BaseStatusCode.getBaseStatusCode(10011);
                            }
                        }
                        ThreatManagementConfigHandler.updateThreatSettings(reqJsonObject);
                        // Only this operation sets a custom success message. The other POST
                        // operations leave the builder's status untouched when they succeed.
                        responseBuilder.safeSetCustomStatusMsg("ela.statuscode.displaytext.threat.settings.success");
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode bs) {
                responseBuilder.setStatus(bs);
            } catch (JSONException e) {
                // Only JSON errors are logged. BaseStatusCode failures go to the response without
                // logging.
                ThreatManagementConfigHandler.LOGGER.log(Level.SEVERE, "Exception: ", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
    }

    /**
     * @param req {@link HttpServletRequest}
     * @param resp {@link HttpServletResponse}
     * Used to perform the required request to server
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
        elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String requestString = elaRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if(requestString != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestString);
                elaRequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[]{});

                String operation = reqJsonObject.optString("OPERATION", null);
                // GET operations only read data. The store and the minimum reputation replace the
                // response body through setResponse, while JVM details are added under the key
                // JVM_INFO.
                switch (operation) {
                    case "GET_THREAT_STORE":
                        responseBuilder.setResponse(ThreatManagementConfigHandler.getThreatStore());
                        break;
                    case "GET_MINIMUM_REPUTATION":
                        responseBuilder.setResponse(ThreatManagementConfigHandler.getMinimumReputation());
                        break;
                    case "GET_JVM_DETAILS":
                        responseBuilder.addKeyPair("JVM_INFO", ThreatUtil.getJVMMemoryInfo());
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode bs) {
                responseBuilder.setStatus(bs);
            } catch (JSONException e) {
                ThreatManagementConfigHandler.LOGGER.log(Level.SEVERE, "Exception: ", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            // A missing request parameter is handled the same way as in POST, giving 7427.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
    }
}
