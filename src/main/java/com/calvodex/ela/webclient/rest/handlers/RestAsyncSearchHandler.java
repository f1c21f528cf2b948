/*
 * Accepts a search over POST and queues it to run asynchronously instead of returning hits. doPost
 * rejects any cursor and turns the request parameters into query parameters and an Elasticsearch
 * query. It then passes both to handleAsyncRequest, which submits them with the requested time
 * range and returns a request_id. Callers use that identifier later to poll the job and fetch its
 * results. getInstance creates one shared handler lazily.
 */
package com.calvodex.ela.webclient.rest.handlers;

import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.webclient.rest.commons.OPRestSearchRequestUtils;
import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.itsf.common.rest.exceptions.ParamMissingException;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;
import com.zoho.za.dae.rest.exceptions.ESQueueFullException;
import com.zoho.za.dae.rest.exceptions.ESSearchRequestFailedException;
import com.zoho.za.dae.rest.search.ESSearchServiceAPI;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONObject;

public class RestAsyncSearchHandler extends BaseRequestHandler {

  private static final Logger LOGGER = Logger.getLogger(RestAsyncSearchHandler.class.getName());

  /**
   * This uses double-checked locking. The unlocked check skips synchronization once the handler
   * exists, and the second check inside the lock stops two racing threads from each building one.
   * Because the field is volatile, other threads see the finished object.
   */
  public static RestAsyncSearchHandler getInstance() {
    if (instance == null) {
      synchronized (RestAsyncSearchHandler.class) {
        if (instance == null) {
          instance = new RestAsyncSearchHandler();
        }
      }
    }
    return instance;
  }

  /**
   * Scroll is not supported with async search requests
   */
  @Override
  protected JSONObject doPost(JSONObject params) {

    // Only the key is checked, so even an empty cursor value is rejected here, unlike the sync
    // handler, which treats an empty cursor as absent.
    if (params.has("cursor")) {
      JSONObject json = OPRestUtils.newErrorResponse("ER003");
      json.put("status", 400);
      return json;
    }

    SearchQueryParams queryParams;
    QueryBuilder query;
    try {
      queryParams = OPRestSearchRequestUtils.getQueryParams(params);
      query = OPRestSearchRequestUtils.getQuery(queryParams);
    } catch (ParamMissingException e) {
      LOGGER.log(Level.SEVERE, "Params missing: " + e.getMessage());
      return OPRestUtils.generateErrorResponse("ER005", 400, e, null);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Query is not valid: [" + e.getMessage() + "]", e);
      return OPRestUtils.generateErrorResponse("ER006", 400, e, "Failed to build query");
    }

    return handleAsyncRequest(queryParams, query);
  }

  /**
   * This is public and static so other code can queue a prebuilt query. When no indexTypes are
   * given, an empty array is passed to the submit call.
   */
  public static JSONObject handleAsyncRequest(SearchQueryParams queryParams, QueryBuilder query, DAEUtils.IndexType ... indexTypes) {

    JSONObject json = new JSONObject();
    long startTime = queryParams.getStartTime();
    long endTime = queryParams.getEndTime();
    try {
      String requestID = ESSearchServiceAPI.submitAsyncRequest(query, startTime, endTime, indexTypes);
      json.put("message", "Request submitted");
      // RestJobsHandler and RestJobResultsHandler look jobs up by this request_id.
      json.put("request_id", requestID);
    } catch (ESQueueFullException e) {
      // A full queue is reported as 503, carrying the wrapped cause rather than the queue
      // exception itself.
      return OPRestUtils.generateErrorResponse("SR007", 503, e.getCause(), "Queue is full");
    } catch (ESSearchRequestFailedException e) {
      LOGGER.log(Level.SEVERE, "Async search request failed, error: " + e.getMessage(), e);
    }

    return json;
  }

  private static volatile RestAsyncSearchHandler instance;
}
