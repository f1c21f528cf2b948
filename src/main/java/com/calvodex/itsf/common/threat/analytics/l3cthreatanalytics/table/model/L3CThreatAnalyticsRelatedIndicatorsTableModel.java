/*
 * Serves one page of related indicators for an analysis as table rows. execute checks table access
 * and view access to the analysis, clamps paging to the first 1000 results, writes LIMIT and
 * OFFSET into the caller's REQUEST_PARAMS and fetches data through the L3C threat analytics
 * action. parseRelatedIndicatorsResponse then flattens the returned SECTION_ITEMS into one row per
 * indicator. Errors raised inside the try block are set as a status on the response builder
 * instead of being thrown.
 */
package com.calvodex.itsf.common.threat.analytics.l3cthreatanalytics.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class L3CThreatAnalyticsRelatedIndicatorsTableModel extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger(L3CThreatAnalyticsRelatedIndicatorsTableModel.class.getName());

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
        try {
            if (checkISAllowedAccess(requestHandler, tableRequestHandler) && AnalysisDataHandler.checkAnalysisViewAccess(requestHandler.getUserID(), requestJSON.optLong("ANALYSIS_ID"))) {
                // TOTAL_COUNT is required; getLong throws when it is absent, which the generic
                // catch turns into status 7427.
                Long totalCount = requestJSON.getLong("TOTAL_COUNT");
                // STARTFROM is 1-based, so subtracting 1 gives the 0-based offset, capped at 1000;
                // STARTFROM 1500 yields offset 1000.
                int startFrom = Math.min(requestJSON.optInt("STARTFROM", 1) - 1, 1000);
                int limit = requestJSON.optInt("LIMIT", 10);
                // Keeps the page inside the 1000-result window: STARTFROM 996 with LIMIT 10 gives
                // offset 995 and 995+10=1005, so limit drops to 5; at offset 1000 the limit
                // becomes 0.
                if (startFrom + limit > 1000) {
                    limit = 1000 - startFrom;
                }

                JSONObject requestParams = requestJSON.optJSONObject("REQUEST_PARAMS");
                if (requestParams == null) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                // Paging values are stored as strings in the nested parameters object that is sent
                // with the request.
                requestParams.put("LIMIT", Integer.toString(limit));
                requestParams.put("OFFSET", Integer.toString(startFrom));

                requestJSON.put("LOCALE", requestHandler.getLocale());
                JSONArray responseJson = parseRelatedIndicatorsResponse(ThreatFactory.getL3CThreatAnalyticsActionImpl().getThreatAnalysisData(requestJSON));
                responseBuilder.setResponse(responseJson);
                // The total count is echoed from the request, not taken from the fetched data.
                responseBuilder.setTotalCount(totalCount);
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in the L3CThreatAnalyticsRelatedIndicatorsTableModel.execute() method: ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    /**
     * Expects THREAT_ANALYTICS_POPUP_DATA.CONNECTION_INFO.SECTION_ITEMS to be an array of strings;
     * a missing level or a non-string item throws, which execute reports as 7427.
     */
    private JSONArray parseRelatedIndicatorsResponse(JSONObject jsonObject) {
        JSONArray finalResponse = new JSONArray();
        JSONArray sectionItems = jsonObject.getJSONObject("THREAT_ANALYTICS_POPUP_DATA").getJSONObject("CONNECTION_INFO").getJSONArray("SECTION_ITEMS");
        for (int i = 0; i < sectionItems.length(); i++) {
            String indicatorVal = sectionItems.getString(i);
            // Each indicator becomes its own row object under the single column key the table
            // reads.
            finalResponse.put(new JSONObject().put("RelatedIndicators_INDICATORS", indicatorVal));
        }
        return finalResponse;
    }
}
