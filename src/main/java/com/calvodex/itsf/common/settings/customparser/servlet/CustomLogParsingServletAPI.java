package com.calvodex.itsf.common.settings.customparser.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.settings.customparser.handler.ClpHandler;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API calls from the frontend to the server regarding Custom Log Parsing will be handled by this class
 * <BR><BR>
 * The unique instance of this class need to be accessed through {@link CustomLogParsingServletAPI#getInstance()}
 * Every End-point of the Rest API will return a String and accept {@code HttpServletRequest} and {@code HttpServletResponse}.
 * <BR><BR>
 */
public class CustomLogParsingServletAPI {
    /**
     * Instance of this class
     */
    public final static CustomLogParsingServletAPI API = new CustomLogParsingServletAPI();

    /**
     * Logger
     */
    private final static Logger LOGGER = Logger.getLogger(CustomLogParsingServletAPI.class.getName());

    /**
     * Private, so API is the only instance.
     */
    private CustomLogParsingServletAPI() {

    }

    /**
     * Returns the instance of this class.
     *
     * @return Instance of this class.
     */
    public static CustomLogParsingServletAPI getInstance() {
        return API;
    }

    /**
     * Accepts the new Regex/Delimiter rule details and adds the rule.
     * The request JSON is sent back as the response.
     *
     * @param servletRequest  contains the {@code request} parameter with the rule details
     * @param servletResponse the response that sent from the server to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String saveRule(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        // The object that addRule received is returned, so the response reflects it as it stands
        // after addRule has run.
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            ClpHandler clpHandler = new ClpHandler(clientRequestHandler);
            clpHandler.addRule(requestJson);
            return requestJson;
        });
    }

    /**
     * Tests the Custom log parsing patterns provided by the end user.
     * If the request has no {@code LOGS}, the logs are taken from the adapter.
     *
     * @param servletRequest  contains {@code request} parameter with the pattern details
     * @param servletResponse the response that sent from the server to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String validatePattern(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {

            // A client-supplied LOGS value is text holding a JSON array. It is replaced by the
            // parsed array, so validatePattern always finds a JSONArray under LOGS. Malformed text
            // ends in status 7427.
            if (!requestJson.has("LOGS")) {
                // Without LOGS the adapter supplies the logs, each entry carrying LOG and ID.
                requestJson.put("LOGS", ClpUtils.getClpAdapter().getLogsToValidatePattern(requestJson, clientRequestHandler));
            } else {
                requestJson.put("LOGS", new JSONArray(requestJson.getString("LOGS")));
            }
            return new ClpHandler(clientRequestHandler).validatePattern(requestJson);
        });
    }

    /**
     * Tests the Custom log parsing JSONPaths provided by the end user.
     * If the request has no {@code LOGS}, the logs are taken from the adapter.
     *
     * @param servletRequest  contains {@code request} parameter with the JSONPath details
     * @param servletResponse the response that sent from the server to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String validateJSONPath(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {

            // Same LOGS handling as in validatePattern, so validateJSONPath always receives a
            // JSONArray.
            if (!requestJson.has("LOGS")) {
                requestJson.put("LOGS", ClpUtils.getClpAdapter().getLogsToValidatePattern(requestJson, clientRequestHandler));
            } else {
                requestJson.put("LOGS", new JSONArray(requestJson.getString("LOGS")));
            }
            return new ClpHandler(clientRequestHandler).validateJSONPath(requestJson);
        });
    }

    /**
     * Enables an existing Custom log parsing Rule.
     *
     * @param servletRequest  the request that the client sent to the server
     * @param servletResponse the response that sent from the server to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String enableRule(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            // The same updateRules call with false disables; only the flag differs.
            new ClpHandler(clientRequestHandler).updateRules(requestJson, true);
            return null;
        });
    }

    /**
     * Disables an existing custom log parsing rule.
     *
     * @param servletRequest  the request that the client sent to the server
     * @param servletResponse the response that the server sent to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String disableRule(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            new ClpHandler(clientRequestHandler).updateRules(requestJson, false);
            return null;
        });
    }

    /**
     * Deletes an existing custom log parsing rule.
     *
     * @param servletRequest  the request that the client sent to the server
     * @param servletResponse the response that the server sent to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String deleteRule(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            new ClpHandler(clientRequestHandler).deleteRules(requestJson);
            return null;
        });
    }

    /**
     * Changes the details of an existing custom log parsing rule.
     *
     * @param servletRequest  the request that the client sent to the server
     * @param servletResponse the response that the server sent to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String editRule(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            new ClpHandler(clientRequestHandler).editRule(requestJson);
            return null;
        });
    }

    /**
     * Creates a pattern from the details given in the request.
     *
     * @param servletRequest  contains {@code request} parameter with the pattern details
     * @param servletResponse the response that sent from the server to the client
     * @return Always {@code null}; the generated pattern is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String generatePattern(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        // Built only from the request JSON; no ClpHandler is involved.
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) ->
                ClpUtils.createPattern(requestJson)
        );
    }

    /**
     * Identifies the log format of the given {@code log} automatically.
     *
     * @param servletRequest  the request that the client sent to the server, with {@code log} and an optional {@code formatName}
     * @param servletResponse the response sent that the server sent to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String autoIdentify(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            ClpHandler parseHandler = new ClpHandler(clientRequestHandler);
            // optString gives an empty string, not null, when formatName is absent.
            return parseHandler.getAutoIdentify(requestJson.getString("log"), requestJson.optString("formatName"));
        });
    }

    /**
     * Gets the initial data that required to display when the Log parsing window opens.
     * When the format is supported, the following keys are added to the adapter's data
     * KEY                 VALUE
     * formatName          Name of the format as stored in the DB
     * methodOptions       The `regex`, `delimiter` and (for the API types) `json` methods with their SERVER_VALUE and CLIENT_VALUE
     *
     * @param servletRequest  the request that the client sent to the server
     * @param servletResponse the response sent to the client that the server
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String getInitialData(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            // The adapter's object is extended in place and returned as the response.
            JSONObject clientInitialData = ClpUtils.getClpAdapter().getClientInitialData(clientRequestHandler.getTimeZone(), requestJson);
            // A missing isFormatSupported counts as supported; only an explicit false skips the
            // lookup and the methodOptions and formatName keys. When supported, a missing
            // formatName makes getString throw, which ends in 7427.
            if (clientInitialData.optBoolean("isFormatSupported", true)) {
                String formatName = clientInitialData.getString("formatName");
                Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, 0, false);
                DataObject dataObject = CommonUtil.getPersistence().get("Parser_LogFormats", criteria);
                List<HashMap<String, String>> methodOptions = new ArrayList<>();

                // If no format row matches, methodOptions stays empty and formatName keeps the
                // adapter's value.
                if (!dataObject.isEmpty()) {
                    // Re-read from the row, so the response carries the name as stored in the DB,
                    // which can differ from the value the adapter gave.
                    formatName = (String) dataObject.getRow("Parser_LogFormats").get("FORMAT_NAME");
                    // These casts unbox, so a null column value throws and the request ends in
                    // 7427.
                    boolean isImportSupported = (Boolean) dataObject.getRow("Parser_LogFormats").get("IS_FILE_IMPORT_SUPPORTED");
                    boolean isCustomFormat = (Boolean) dataObject.getRow("Parser_LogFormats").get("USER_DEFINED");
                    String type = (String) dataObject.getRow("Parser_LogFormats").get("TYPE");

                    // The list order regex, delimiter, json is the order the client receives.
                    methodOptions.add(new HashMap<String, String>() {
                        {
                            put("SERVER_VALUE", "regex");
                            put("CLIENT_VALUE", "its_clp_method_regex");
                        }
                    });

                    methodOptions.add(new HashMap<String, String>() {
                        {
                            put("SERVER_VALUE", "delimiter");
                            put("CLIENT_VALUE", "its_clp_method_delimiter");
                        }
                    });

                    // A format with a null TYPE gets only regex and delimiter.
                    if (type != null) {
                        // Exact, case-sensitive match; only these two types get the json method.
                        String[] apiTypes = {"zohocloud", "zohoinfra"};
                        if (Arrays.asList(apiTypes).contains(type)) {
                            methodOptions.add(new HashMap<String, String>() {
                                {
                                    put("SERVER_VALUE", "json");
                                    put("CLIENT_VALUE", "its_clp_method_json");
                                }
                            });
                        }
                    }
                }

                clientInitialData.put("methodOptions", methodOptions);
                clientInitialData.put("formatName", formatName);
            }
            return clientInitialData;
        });
    }

    /**
     * Gets the criteria details of a custom log parsing rule, using the host id to display name map of the user.
     *
     * @param servletRequest  the request that the client sent to the server
     * @param servletResponse the response sent that the server sent to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String getCriteria(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            ClpHandler clpHandler = new ClpHandler(clientRequestHandler);
            // The host id to display name map is built for the requesting user's id.
            return clpHandler.getCriteriaDetails(requestJson, ClpUtils.getHostIdToDisplayNameMap(clientRequestHandler.getUserID()));
        });
    }

    /**
     * Applies the specified regular expression or any delimiter to the log.
     *
     * @param servletRequest  request that sent from the client
     * @param servletResponse the response sent to the client
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String applyPattern(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            ClpHandler clpHandler = new ClpHandler(clientRequestHandler);
            return clpHandler.applyPattern(requestJson);
        });
    }

    /**
     * Validates whether the selected fields in the Log Parsing Wizard are correctly configured before allowing the user to save.
     *
     * @param servletRequest  Request from the Client
     * @param servletResponse Response sent to client from Server
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String validateSaveRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            ClpHandler clpHandler = new ClpHandler(clientRequestHandler);
            clpHandler.validateAddRuleRequest(requestJson);
            return null;
        });
    }

    /**
     * Adds every rule of the {@code rules} array in the request.
     *
     * @param servletRequest  Request from the Client
     * @param servletResponse Response sent to client from Server
     * @return Always {@code null}; the response is written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String saveRules(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(servletRequest, servletResponse, (clientRequestHandler, requestJson) -> {
            // Rules are added one by one, each with its own ClpHandler. The first failure stops
            // the loop; rules already added are not undone here, and the client receives only the
            // error status.
            JSONArray rules = requestJson.getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject ruleJsonObject = rules.getJSONObject(i);
                ClpHandler parseHandler = new ClpHandler(clientRequestHandler);
                parseHandler.addRule(ruleJsonObject);
            }
            return null;
        });
    }

    /**
     * Gives all the primary formats under the key {@code formats}
     * @param request request
     * @param servletResponse servletResponse
     * @return Always {@code null}; the formats are written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String getAllPrimaryFormats(HttpServletRequest request, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(request, servletResponse, (clientRequestHandler, requestJson) -> {
            ClpHandler cpLHandler = new ClpHandler(clientRequestHandler);
            JSONArray formatsWithCLP = cpLHandler.getAllPrimaryFormats();
            return new JSONObject().put("formats", formatsWithCLP);
        });
    }

    /**
     * Parses the logs and returns the fields in the Log Parsing Wizard. Calls {@link ClpHandler#parseLogAndGetFields}
     * @param request        Request from user
     * @param servletResponse Response sent to the client
     * @return Always {@code null}; the field details are written to the client under {@code fieldDetails}
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String parserLogAndGetFields(HttpServletRequest request, HttpServletResponse servletResponse) throws IOException {
        return handleRequest(request, servletResponse, (clientRequestHandler, requestJson) -> {
            JSONObject response = new JSONObject();
            ClpHandler clpHandler = new ClpHandler(clientRequestHandler);
            // response is passed in so parseLogAndGetFields can add its own keys. fieldDetails is
            // put afterwards and replaces any fieldDetails key set there.
            JSONArray fieldDetailsArr = clpHandler.parseLogAndGetFields(requestJson, response);
            response.put("fieldDetails", fieldDetailsArr);
            return response;
        });
    }

    /**
     * Gets the details of the rule with the given {@code ruleId}.
     *
     * @param request        the request that the client sent to the server
     * @param servletResponse the response that the server sent to the client
     * @return Always {@code null}; the rule details are written to the client
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String getRuleDetails(HttpServletRequest request, HttpServletResponse servletResponse) throws IOException {
        // getLong throws when ruleId is missing or not numeric, which ends in 7427.
        return handleRequest(request, servletResponse, (clientRequestHandler, requestJson) ->
                new ClpHandler(clientRequestHandler).getRuleDetails(requestJson.getLong("ruleId"))
        );
    }

    /**
     * Sends the response with a status to the client. This method calls the {@link RequestHandler#handleRequest(ClientRequestHandler, JSONObject)} which in turn calls the required action
     * <br>If the request handler of this method throws an exception of {@link BaseStatusCode}, then the message corresponding to that code will be returned <br>
     * Else the status code <b>7427</b> will be returned
     *
     * @param request         Request from the client
     * @param servletResponse Response to the client use
     * @param callback        Will be called to handle the request. Further implementation can be done by the handler
     * @return Always {@code null}
     * @throws IOException if an I/O error occurs while handling the request
     */
    public String handleRequest(HttpServletRequest request, HttpServletResponse servletResponse, RequestHandler callback) throws IOException {
        // The content type is set before any work, so error responses are also sent as JSON.
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, servletResponse);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // The request parameter named "request" must hold a JSON object. If it is missing or
            // malformed, an exception is thrown here and the client gets 7427.
            JSONObject requestJson = new JSONObject(requestHandler.getRequestParameter("request"));
            Object response = callback.handleRequest(requestHandler, requestJson);
            responseBuilder.setResponse(response);
            // Status 0 is reached only when the callback returns normally.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception ex) {
            // Only exceptions that are not BaseStatusCode are logged, at INFO, and all of them map
            // to 7427.
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Every path reaches this single write, and the status message is resolved in the
        // request's locale. An IOException from writing propagates to the caller.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        // The response has already been written, so the String result carries nothing.
        return null;
    }

    /**
     * Implemented by the lambdas above. Its return value becomes the response body, and a thrown
     * BaseStatusCode selects the status sent.
     */
    interface RequestHandler {

        /**
         * This Method will handle the client requests done to the server
         *
         * @param clientRequestHandler A unique instance of {@link ClientRequestHandler} for a request. Hence, it will give you the details of the request
         * @param requestJson          {@code JSONObject} object of the input request of the client
         * @return the response object to be sent to the client
         * @throws Exception If the {@code RequestHandler} throws the exception of {@link BaseStatusCode}, then the message corresponding to that code will be returned
         */
        Object handleRequest(ClientRequestHandler clientRequestHandler, JSONObject requestJson) throws Exception;
    }
}
