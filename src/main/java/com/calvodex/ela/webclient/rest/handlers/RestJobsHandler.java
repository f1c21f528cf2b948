/*
 * Lists and deletes async search jobs by request_id. GET returns the status of one job, or of
 * every job when no request_id is sent, under the key jobs. DELETE removes the stored hits for one
 * job, or for every job when given the reserved value all. An unknown identifier gives an error
 * response on GET and a 400 message on DELETE.
 */
package com.calvodex.ela.webclient.rest.handlers;

import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;
import com.zoho.za.dae.rest.exceptions.ESRequestIdNotFoundException;
import com.zoho.za.dae.rest.search.ESSearchServiceAPI;

import org.json.JSONObject;

public class RestJobsHandler extends BaseRequestHandler {

  public static RestJobsHandler getInstance() {
    if (instance == null) {
      synchronized (RestJobsHandler.class) {
        if (instance == null) {
          instance = new RestJobsHandler();
        }
      }
    }
    return instance;
  }

  @Override
  protected JSONObject doGet(JSONObject params) {
    JSONObject json = new JSONObject();
    // The null default is what tells an absent parameter apart from a given one. Without it,
    // optString would return an empty string and the all-jobs branch would never run.
    String requestID = params.optString("request_id", null);
    JSONObject jobs;
    if (requestID == null) {
      jobs = ESSearchServiceAPI.getAllAsyncRequestStatus();
    } else {
      try {
        jobs = ESSearchServiceAPI.getAsyncRequestStatus(requestID).asJSON();
      } catch (ESRequestIdNotFoundException e) {
        return OPRestUtils.newErrorResponse("SR006");
      }
    }

    json.put("jobs", jobs);

    return json;
  }

  @Override
  protected JSONObject doDelete(JSONObject params) {

    JSONObject json = new JSONObject();
    // Here there is no null default, so a missing request_id arrives as an empty string and goes
    // to the validity check.
    String requestID = params.optString("request_id");
    // The literal all is reserved, so a job whose identifier is all cannot be deleted on its own
    // through this handler.
    if (requestID.equals("all")) {
      ESSearchServiceAPI.deleteAllAsyncRequests();
      json.put("message", "Deleted hits for all requests");
      json.put("status", 200);
    } else {
      // The identifier is validated before deleting, so an unknown one yields 400 instead of
      // reaching the delete call.
      if (ESSearchServiceAPI.isValidAsyncRequestID(requestID)) {
        ESSearchServiceAPI.deleteAsyncRequest(requestID);
        json.put("message", "Deleted hits for request_id [" + requestID + "]");
        json.put("status", 200);
      } else {
        json.put("message", "Invalid request_id [" + requestID + "]");
        json.put("status", 400);
      }
    }

    return json;
  }

  private static volatile RestJobsHandler instance;
}
