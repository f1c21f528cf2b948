/*
 * Returns one page of hits for an async search that was submitted earlier, identified by
 * request_id and an optional page_no that defaults to 1. Hits are fetched first, then the job
 * status is read to decide whether another page follows. The hits are rendered as JSON with three
 * named fields. An unknown identifier and an empty result map to different error responses.
 */
package com.calvodex.ela.webclient.rest.handlers;

import com.calvodex.ela.server.rest.utils.RestSearchUtils;
import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;
import com.zoho.za.dae.rest.exceptions.ESNoHitsFoundException;
import com.zoho.za.dae.rest.exceptions.ESRequestIdNotFoundException;
import com.zoho.za.dae.rest.search.ESSearchServiceAPI;
import com.zoho.za.dae.rest.search.async.AsyncRequestStatus;

import org.elasticsearch.search.SearchHits;
import org.json.JSONObject;

public class RestJobResultsHandler extends BaseRequestHandler {

  public static RestJobResultsHandler getInstance() {
    if (instance == null) {
      synchronized (RestJobResultsHandler.class) {
        if (instance == null) {
          instance = new RestJobResultsHandler();
        }
      }
    }
    return instance;
  }

  @Override
  protected JSONObject doGet(JSONObject params) {
    JSONObject json = new JSONObject();
    // A missing request_id becomes an empty string, not null.
    String requestID = params.optString("request_id");
    long pageNo = params.optLong("page_no", 1);
    try {
      SearchHits hits = ESSearchServiceAPI.getHitsForAsync(requestID, pageNo);
      // This runs only after hits were found, because a no-hits exception from the line above
      // skips it.
      AsyncRequestStatus status = ESSearchServiceAPI.getAsyncRequestStatus(requestID);
      json.put("results", RestSearchUtils.getHitsAsJSON(hits, new String[] {"NF_NAME", "ALERTSEVERITY", "STATE"}));
      // next_page is added only while pages remain: page 2 of 3 gives next_page 3, and page 3 of 3
      // gives none.
      if (pageNo < status.totalPages()) {
        json.put("next_page", pageNo + 1);
      }
      json.put("status", 200);
    } catch (ESNoHitsFoundException e) {
      return OPRestUtils.newErrorResponse("ER007");
    } catch (ESRequestIdNotFoundException e) {
      return OPRestUtils.newErrorResponse("SR006");
    }

    return json;
  }

  private static volatile RestJobResultsHandler instance;
}
