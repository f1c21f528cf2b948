/*
 * Runs a search synchronously over POST and returns hits directly, and supports scrolling to
 * further pages by cursor. doPost sends a request with a non-empty cursor to
 * handleSyncScrollRequest. Otherwise it builds query parameters and an Elasticsearch query and
 * passes them to handleSyncRequest. Before searching, handleSyncRequest compares database
 * retention days with archive days and refuses some time ranges. Both paths format their hits
 * through RestSearchUtils.getResult and pass along any index types. Search failures become 503
 * responses, and bad input becomes 400.
 */
package com.calvodex.ela.webclient.rest.handlers;

import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.rest.utils.RestSearchUtils;
import com.calvodex.ela.webclient.rest.commons.OPRestSearchRequestUtils;
import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.itsf.common.rest.exceptions.ParamMissingException;
import com.calvodex.itsf.common.rest.handlers.BaseRequestHandler;
import com.zoho.za.dae.rest.exceptions.ESInvalidCursorException;
import com.zoho.za.dae.rest.exceptions.ESSearchRequestFailedException;
import com.zoho.za.dae.rest.search.ESSearchServiceAPI;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.json.JSONObject;

public class RestSearchHandler extends BaseRequestHandler {

  private static final Logger LOGGER = Logger.getLogger(RestSearchHandler.class.getName());

  public static RestSearchHandler getInstance() {
    if (instance == null) {
      synchronized (RestSearchHandler.class) {
        if (instance == null) {
          instance = new RestSearchHandler();
        }
      }
    }
    return instance;
  }

  @Override
  protected JSONObject doPost(JSONObject params) {

    // A request with both cursor and query is ambiguous, so it is refused rather than one of the
    // two being picked.
    if (params.has("cursor") && params.has("query")) {
      JSONObject json = OPRestUtils.newErrorResponse("SR005");
      json.put("status", 400);
      return json;
    }

    // optString returns an empty string when cursor is absent, so an empty cursor counts as none
    // and falls through to a fresh query.
    String scrollID = params.optString("cursor");
    //scroll request
    if (scrollID.length() > 0) {
      LOGGER.info("Executing Scroll Search with scroll ID : " + scrollID);
      return handleSyncScrollRequest(scrollID);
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

    return handleSyncRequest(queryParams, query);
  }

  /**
   * An invalid cursor is answered with 400, and any other search failure with 503.
   */
  public static JSONObject handleSyncScrollRequest(String scrollID, DAEUtils.IndexType ... indexTypes) {

    try {
      Pair<String, SearchHits> scrollIDAndHitsPair = ESSearchServiceAPI.executeScroll(scrollID);
      return RestSearchUtils.getResult(scrollIDAndHitsPair, indexTypes);
    } catch (ESInvalidCursorException e) {
      LOGGER.log(Level.SEVERE, "Sync search request failed, error: " + e.getMessage(), e);
      return OPRestUtils.generateErrorResponse("SR002", 400, e, "sync scroll search failed");
    } catch (ESSearchRequestFailedException e) {
      LOGGER.log(Level.SEVERE, "Sync search request failed, error: " + e.getMessage(), e);
      return OPRestUtils.generateErrorResponse("ER008", 503, e, "sync scroll search failed");
    }
  }

  public static JSONObject handleSyncRequest(SearchQueryParams queryParams, QueryBuilder query, DAEUtils.IndexType ... indexTypes) {

    long startTime = queryParams.getStartTime();
    long endTime = queryParams.getEndTime();
    try {
      long dbRetentionDays = OPRestUtils.getDBretentionDays();
      long archiveDays = OPRestUtils.getArchiveDays();
      // Example with dbRetentionDays 30 and archiveDays 7. A range ending 35 days ago lies wholly
      // before the retention cutoff, so archive logs are searched. A range from 10 days ago to now
      // starts before the 7-day cutoff and is refused. A range from 3 days ago to now searches
      // normal logs. When retention does not exceed archive days, no range is refused.
      if (dbRetentionDays > archiveDays) {
        long dbRetentionDaysInMillis = TimeUnit.DAYS.toMillis(dbRetentionDays);
        long archiveDaysInMillis = TimeUnit.DAYS.toMillis(archiveDays);
        if (endTime < (System.currentTimeMillis() - dbRetentionDaysInMillis)) {
          LOGGER.info("Search through loaded archive logs");
        } else {
          // The comparison is inclusive, so a start exactly at the archive cutoff is also refused.
          if (startTime <= (System.currentTimeMillis() - archiveDaysInMillis)) {
            return OPRestUtils.newErrorResponse("SR004");
          }
          // only normal logs needs to be searched
          LOGGER.info("Search through normal logs");
        }
      } else {
        LOGGER.info("DB retention time is less than archive time");
      }
      // All three branches that do not return reach this line. The checks above only decide
      // whether to refuse or what to log.
      Pair<String, SearchHits> scrollIDAndHitsPair = ESSearchServiceAPI.executeRequest(query, startTime, endTime, indexTypes);
      return RestSearchUtils.getResult(scrollIDAndHitsPair, indexTypes);
    } catch (ESSearchRequestFailedException e) {
      LOGGER.log(Level.SEVERE, "Sync search request failed, error: " + e.getMessage(), e);
      return OPRestUtils.generateErrorResponse("ER008", 503, e, "sync search failed");
    }
  }


  private static volatile RestSearchHandler instance;
}
