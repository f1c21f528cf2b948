/*
 * Serves search requests for GET and POST alike. It parses the JSON in the request parameter and
 * wraps it with the HTTP request in a SearchRequest. The configured preprocess adapter then
 * attaches its query parameters, and the retrieval adapter produces the data. The result, data or
 * a status, is written once through ClientRequestHandler with its message localized.
 */
package com.calvodex.ads.fw.common.search.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchDataRetrievalAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchPreprocessAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The log search of the web client (/emberAPI/searchAPI): the "request" parameter (QUERY, LOGTYPE,
 * DEVICES, DATE, FROM, LIMIT and REQUEST_TYPE: 1 rows, 2 graph, 3 top or least values of
 * VIEW_FIELD) goes through the product's search preprocess (SEARCH_PREPROCESS_IMPL) and data
 * retrieval (SEARCH_DATA_RETRIEVAL_IMPL), whose client data is the response; 7427 when the request
 * cannot be read or run.
 */
public class SearchServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(SearchServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET is handled exactly like POST, so the parameter is read the same way for both.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // Text that does not parse makes the JSONObject constructor throw, which ends in the
            // generic status below. REQUEST_TYPE defaults to 1, meaning rows.
            JSONObject requestJSON = new JSONObject(requestHandler.getRequestParameter("request"));
            SearchRequest searchRequest = new SearchRequest(requestJSON, request, requestJSON.optInt("REQUEST_TYPE", 1));
            LogSearchPreprocessAdapter preprocessAdapter = (LogSearchPreprocessAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PREPROCESS_IMPL");
            // Preprocessing is optional. Without it, the retrieval adapter gets a request with no
            // additional param.
            if (preprocessAdapter != null) {
                preprocessAdapter.preProcessRequest(searchRequest);
            }
            LogSearchDataRetrievalAdapter retrievalAdapter = (LogSearchDataRetrievalAdapter) ObjectFactory.getInstance().getImpl("SEARCH_DATA_RETRIEVAL_IMPL");
            responseBuilder.setResponse(retrievalAdapter.getClientData(searchRequest));
        } catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Search could not be run", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // This runs after either branch, so the client gets one response whether or not the search
        // worked. The status text is resolved in the requester's locale.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
