/*
 * Serves one cursor-paged slice of relationship data for an indicator, letting the data handler do
 * the paging. The client's cursor is passed through unchanged, and the returned self and next
 * cursors are handed back so the client can ask for the following slice. Data is fetched only when
 * the caller passes the table access check and may view the given analysis. Status codes thrown
 * along the way pass through to the response unchanged, while any other exception is logged and
 * replaced with a generic status.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.threat.analytics.virustotal.data.VirusTotalDataHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VirusTotalCursorTableModel extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger(VirusTotalCursorTableModel.class.getName());

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
        try {
            // Both checks must pass, and the analysis check runs only when table access succeeds;
            // a missing ANALYSIS_ID becomes 0 through optLong.
            if (checkISAllowedAccess(requestHandler, tableRequestHandler) && AnalysisDataHandler.checkAnalysisViewAccess(requestHandler.getUserID(), Long.valueOf(requestJSON.optLong("ANALYSIS_ID")))) {
                JSONObject response = new JSONObject();

                // Missing request keys fall back to empty strings and a LIMIT of 0, and these
                // defaults are forwarded as they are.
                JSONObject result = VirusTotalDataHandler.getRelationshipData(requestJSON.optString("INDICATOR"), requestJSON.optString("RELATION"), requestJSON.optInt("LIMIT"), requestJSON.optString("cursor"), requestHandler.getTimeZone());
                response.put("response", result.optJSONArray("objects"));
                // A missing cursor gives null, and putting null into a JSONObject removes the key,
                // so the client sees no selfCursor or nextCursor rather than an empty string.
                response.put("selfCursor", result.optString("selfCursor", null));
                response.put("nextCursor", result.optString("nextCursor", null));

                // The total comes from the handler's count, not the page length, and a missing
                // count yields 0.
                responseBuilder.setTotalCount(Long.parseLong(String.valueOf(result.optInt("count"))));
                responseBuilder.setCustomResponse(response);
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in the VirusTotalCursorTableModel.execute() method: ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }
}
