/*
 * Routes custom report requests to CustomReportsHandler. getCustomReportsDetails serves the read
 * operations and customReportsActions serves the changing ones; the add, update, delete,
 * enable/disable and share methods all call customReportsActions. Both methods parse the "request"
 * parameter as JSON and pick the handler call by OPERATION. They map each exception type to a
 * status code and always write one JSON response in the request locale. The class holds no state,
 * so one shared instance serves all requests.
 */
package com.calvodex.ela.webclient.ember.servlet.adsreports;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.adsreports.handler.CustomReportsHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link CustomReportsServletAPI} purpose is to process all the request regarding custom reports
 */
public class CustomReportsServletAPI {

    private static final Logger LOGGER = Logger.getLogger(CustomReportsServletAPI.class.getName());

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CustomReportsServletAPI INSTANCE = new CustomReportsServletAPI();

    public static CustomReportsServletAPI getInstance() {
        return INSTANCE;
    }

    /**
     * This method process the following request:
     *      1. To get the custom reports group
     *      2. To get all the custom reports details
     *      3. To get the edit report details
     *      4. To get the selected reports details
     * @param req {@link HttpServletRequest}
     * @param res {@link HttpServletResponse}
     * @throws ServletException
     * @throws IOException
     */
    public void getCustomReportsDetails(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        // A missing request parameter skips parsing and answers 7427.
        if (request != null) {
            try {
                JSONObject reqJSONObject = new JSONObject(request);
                // getString throws JSONException when OPERATION is absent, which the first catch
                // turns into 7427.
                String operation = reqJSONObject.getString("OPERATION");
                switch (operation) {
                    case "GET_CUSTOM_REPORT_DETAILS":
                        responseBuilder.setResponse(CustomReportsHandler.getCustomReportDetails());
                        break;
                    case "GET_CUSTOM_GROUP":
                        responseBuilder.setResponse(CustomReportsHandler.getcustomReportGroup());
                        break;
                    case "EDIT_REPORT":
                        responseBuilder.setResponse(CustomReportsHandler.editReport(reqJSONObject));
                        break;
                    case "GET_SELECTED_REPORT_DETAILS":
                        responseBuilder.setResponse(CustomReportsHandler.getSelectedReportsDetails(reqJSONObject));
                        break;
                    default:
                        // An unknown operation is thrown as a status code and reaches the
                        // BaseStatusCode catch, which logs it and returns it unchanged.
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
                // Reached only when the chosen handler call returned without throwing, so status 0
                // means the operation completed.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            } catch (BaseStatusCode e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * This method process the following request:
     *      1. To create new custom reports
     *      2. To edit existing custom reports
     *      3. To delete existing custom reports
     *      4. To enable/disable the reports
     *      5. To share the reports
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @throws ServletException
     * @throws IOException
     */
    public void addCustomReport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        customReportsActions(request, response);
    }

    /**
     * Like the other entry points, this ignores which method was called and lets the OPERATION in
     * the JSON choose the action, so a call here carrying DELETE_REPORT deletes a report.
     */
    public void updateCustomReport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        customReportsActions(request, response);
    }

    public void deleteCustomReport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        customReportsActions(request, response);
    }

    public void enableDisableCustomReport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        customReportsActions(request, response);
    }

    public void shareCustomReport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        customReportsActions(request, response);
    }


    /**
     * Runs the custom report action named by the OPERATION of the request.
     *
     * @param req {@link HttpServletRequest}
     * @param res   {@link HttpServletResponse}
     */
    public void customReportsActions(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        if (request != null) {
            try {
                JSONObject reqJSONObject = new JSONObject(request);
                String operation = reqJSONObject.getString("OPERATION");
                switch (operation) {
                    case "ADD_REPORT":
                        // The acting user's ID is passed to every action; only ADD_REPORT and
                        // SHARE_REPORT put handler output in the response, and the other three
                        // reply with a status alone.
                        responseBuilder.setResponse(CustomReportsHandler.addReport(reqJSONObject, requestHandler.getUserID()));
                        break;
                    case "UPDATE_REPORT":
                        CustomReportsHandler.updateReport(reqJSONObject, requestHandler.getUserID());
                        break;
                    case "DELETE_REPORT":
                        CustomReportsHandler.deleteReport(reqJSONObject, requestHandler.getUserID());
                        break;
                    case "ENABLE_DISABLE_REPORT":
                        CustomReportsHandler.enableDisableReport(reqJSONObject, requestHandler.getUserID());
                        break;
                    case "SHARE_REPORT":
                        responseBuilder.setResponse(CustomReportsHandler.shareReport(reqJSONObject, requestHandler.getUserID()));
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            } catch (BaseStatusCode e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
