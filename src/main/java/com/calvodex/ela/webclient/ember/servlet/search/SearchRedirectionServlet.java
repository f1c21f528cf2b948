/*
 * Handles POST search requests whose "request" parameter holds a JSON object with an OPERATION
 * key. The key selects one of five lookups: correlation query, saved report, single log,
 * basic-to-advanced query conversion or host id. Each branch fills a response JSONObject, except
 * the correlation branch, which adds its QUERY straight to the ResponseBuilder. After the switch,
 * the response object is set on the builder. Exceptions are turned into status codes. Whether the
 * try block succeeds or fails, the builder's output is written with its status message resolved
 * for the user's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.search;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.lc.FieldRepository;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.search.datamodel.TableDataModel;
import com.calvodex.ela.server.search.implementations.SearchPreprocessImpl;
import com.calvodex.ela.server.search.listener.ELAQueryListener;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.calvodex.log360.common.server.antlr.translate.client.BasicToAdvancedCriteriaConversionAPI;
import com.calvodex.log360.common.server.exception.CustomAntlrException;
import com.calvodex.log360.common.server.exception.ErrorCode;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRedirectionServlet extends HttpServlet {

    private static final Logger LOGGER  = Logger.getLogger(SearchRedirectionServlet.class.getName());


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException {

        // Wraps the servlet request and response; it supplies the parameter, user id, time zone
        // and locale, and it writes the final output.
        ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req,resp);

        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {


            JSONObject response = new JSONObject();

            // A malformed "request" value raises JSONException, which is reported below with
            // status 7427.
            JSONObject request = new JSONObject(elaRequestHandler.getRequestParameter("request"));

            Long userId = elaRequestHandler.getUserID();

            // A missing OPERATION throws JSONException; an unknown one matches no case, and the
            // empty response object is sent.
            String operation=request.getString("OPERATION");

            switch(operation){

                case "GET_CORRELATION_SEARCH_QUERY":
                    JSONObject requestInfo = new JSONObject();
                    // RULE_ID is required, because getLong throws if it is absent; HISTORY_ID is
                    // optional and defaults to null.
                    requestInfo.put("RULE_ID", request.getLong("RULE_ID"));
                    requestInfo.put("HISTORY_ID", request.optString("HISTORY_ID", null));

                    responseBuilder.addKeyPair("QUERY", CorrCustomDataHandler.getSearchQueryBasedOnRules(requestInfo, elaRequestHandler.getTimeZone(), elaRequestHandler.getLocale(), CommonUtil.getTimePack(elaRequestHandler)));
                    break;

                case "GET_MY_REPORTS_SEARCH_QUERY":

                    // REPORT_ID is read through get().toString(), so either a numeric or a string
                    // id is accepted.
                    JSONObject savedSearchDetails = SearchUtil.loadReportProfile(request.get("REPORT_ID").toString());

                    // The column update runs before getLogTypesAndFields, so the returned log
                    // types and fields are fetched after the report's columns are stored for the
                    // user; without selectCols the response stays an empty object.
                    if(savedSearchDetails.has("selectCols")) {
                        FieldRepository.updateSelColumns(userId, savedSearchDetails.getString("selectCols"));
                        response= SearchUtil.getLogTypesAndFields(userId);
                    }

                    // The saved search is attached to whichever object the branch produced, either
                    // the fields response or the empty one.
                    response.put("savedSearchDetails",savedSearchDetails);

                    break;

                case "EXTRACT_FIELD":
                    // Replaces the response with the single log identified by LOG_ID and TIME,
                    // shown in the user's time zone.
                    response = (new TableDataModel()).getLog(request.getString("LOG_ID"),request.getString("TIME"),elaRequestHandler.getTimeZone());
                    break;

                case "REDIRECT_TO_REPORT":

                    // Only a basic query is converted: tags are replaced, newlines become spaces,
                    // the criteria are preprocessed, and the conversion result becomes the
                    // response; otherwise the response is empty apart from deviceCriteria.
                    if(request.optBoolean("IS_BASIC_QUERY",false)) {
                        String criteria = request.optString("BASIC_QUERY", "");
                        TagHandler tagHandler = new TagHandler();
                        criteria = tagHandler.checkAndReplace(criteria);
                        criteria = criteria.replaceAll("\\n"," ");
                        SearchPreprocessImpl searchPreprocess = new SearchPreprocessImpl();
                        criteria = SearchPreprocessImpl.preprocessCriteria(criteria, ELAQueryListener.class);

                        response = BasicToAdvancedCriteriaConversionAPI.convert(criteria);
                    }

                    // DEVICE_CRITERIA is required on both paths; if it is missing, getJSONObject
                    // throws JSONException and the request gets status 7427.
                    JSONObject deviceCriteria = request.getJSONObject("DEVICE_CRITERIA");
                    SearchUtil.setSelectedDeviceCriteria(deviceCriteria );

                    response.put("deviceCriteria" , deviceCriteria);
                    break;

                case "GET_HOST_ID":
                    // HOSTNAME is required; the resolved id is returned under "hostId".
                    Long hostId = SearchUtil.getHostID(request.getString("HOSTNAME"));

                    response.put("hostId",hostId);
                    break;

            }

            responseBuilder.setResponse(response);
        } catch (BaseStatusCode e) {
            LOGGER.log(Level.INFO, "Exception at search api servlet", e);
            // A BaseStatusCode exception already carries its status, so it is used as is.
            responseBuilder.setStatus(e);
        } catch (CustomAntlrException e) {
            LOGGER.log(Level.INFO, "Exception at search api servlet", e);
            // Query-conversion errors with code A101 share status 7427 with JSON errors; any other
            // conversion error gets the generic status 1.
            if (e.getErrorCode() == ErrorCode.A101) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
            }
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "JSONException at search api servlet", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch (DataAccessException exp) {
            LOGGER.log(Level.INFO, "DataAccessException at search api servlet", exp);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }catch (Exception e){
            // Every remaining exception maps to the generic status 1.
            LOGGER.log(Level.INFO, "Exception at search api servlet", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
        }
        // The status message is resolved in the user's locale before the response is written.
        elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
    }
}
