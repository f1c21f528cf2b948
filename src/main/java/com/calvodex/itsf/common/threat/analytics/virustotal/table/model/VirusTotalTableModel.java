/*
 * Builds a VirusTotal table for an indicator by fetching the full data set and then sorting,
 * filtering and paging it in memory. The relation selects the data source, and only security
 * vendor analysis is sorted. Search filtering runs on the sorted rows, and the total count is the
 * number of matches before paging, so the client can size its pager from it. Access checks and
 * error-to-status mapping work the same way as in the cursor-based model.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.threat.analytics.virustotal.data.VirusTotalDataHandler;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirusTotalTableModel extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger(VirusTotalTableModel.class.getName());

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
        try {
            if (checkISAllowedAccess(requestHandler, tableRequestHandler) && AnalysisDataHandler.checkAnalysisViewAccess(requestHandler.getUserID(), Long.valueOf(requestJSON.optLong("ANALYSIS_ID")))) {
                String indicator = requestJSON.optString("INDICATOR");
                String relation = requestJSON.optString("RELATION");

                // When this flag is false, SEARCH criteria in the request are ignored and every
                // row is kept.
                boolean isSearch = requestJSON.optBoolean("IS_SEARCH_REQUEST", Boolean.FALSE.booleanValue());

                // A SORTTYPE of -1 (the default) skips sorting, 0 sorts ascending, and any other
                // value sorts descending.
                int sortType = requestJSON.optInt("SORTTYPE", -1);
                String sortByColumn = requestJSON.optString("SORTBY", null);

                JSONArray result = new JSONArray();

                // An unrecognised relation matches no case, so the result stays empty and the
                // response has a total of 0; a missing RELATION is read as an empty string rather
                // than null, so the switch does not throw.
                switch (relation) {
                    case "security_vendor_analysis": {
                        result = handleSort(VirusTotalDataHandler.getSecurityVendorAnalysis(indicator), sortType, sortByColumn);
                        break;
                    }
                    case "dns_records": {
                        // DNS records are returned in the order the handler gives them, and the
                        // sort parameters are ignored.
                        result = VirusTotalDataHandler.getDNSRecordsData(indicator);
                        break;
                    }
                }

                JSONArray report = new JSONArray();

                for (int i = 0; i < result.length(); i++) {
                    JSONObject analysis = result.optJSONObject(i);

                    if (isSearch) {
                        boolean isCriteriaMatched = handleSearch(requestJSON, analysis);
                        if (isCriteriaMatched) {
                            report.put(analysis);
                        }
                    } else {
                        report.put(analysis);
                    }
                }

                // Counting the filtered report before paging gives the total number of matches
                // across all pages.
                JSONArray response = handlePagination(report, requestJSON);
                responseBuilder.setTotalCount(Long.parseLong(String.valueOf(report.length())));
                responseBuilder.setResponse(response);
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in the VirusTotalTableModel.execute() method: ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    /**
     * STARTFROM is 1-based, so it is shifted to a 0-based index; for example, STARTFROM 11 with
     * LIMIT 10 keeps indices 10 through 19. A LIMIT of 0 or a missing LIMIT returns an empty page.
     */
    private static JSONArray handlePagination(JSONArray report, JSONObject request) {
        int limit = request.optInt("LIMIT");
        int startFrom = request.optInt("STARTFROM") - 1;

        JSONArray result = new JSONArray();

        for (int i = 0; i < report.length(); i++) {
            if (i >= startFrom && i < (startFrom + limit)) {
                result.put(report.opt(i));
            }
        }
        return result;
    }

    /**
     * All criteria must match, and each one is a case-insensitive substring test of the row's
     * field named by ID against VALUE. When there are no criteria the row matches. SEARCH is
     * parsed again for every row.
     */
    private static boolean handleSearch(JSONObject request, JSONObject vendorAnalysis) {
        JSONObject searchCriteria = request.has("SEARCH") ? new JSONObject(request.get("SEARCH").toString()) : new JSONObject();
        JSONArray searchArrCriteria = JSONUtil.isEmpty(searchCriteria) || !searchCriteria.has("SEARCH_DATA") ? new JSONArray() : new JSONArray(searchCriteria.get("SEARCH_DATA").toString());

        boolean isCriteriaMatched = Boolean.TRUE;

        for (int j = 0; j < searchArrCriteria.length(); j++) {
            JSONObject search = searchArrCriteria.optJSONObject(j);

            String ID = search.optString("ID");
            String value = search.optString("VALUE");

            // A field the row lacks reads as an empty string, so it matches only an empty VALUE.
            if (!vendorAnalysis.optString(ID).toLowerCase().contains(value.toLowerCase())) {
                isCriteriaMatched = Boolean.FALSE;
                break;
            }
        }
        return isCriteriaMatched;
    }

    /**
     * The comparison is a plain string comparison, so numeric text orders by characters, for
     * example "10" before "9". A row missing the key makes getString throw, which execute turns
     * into the generic error status.
     */
    private static JSONArray handleSort(JSONArray result, int sortType, String sortByColumn) {
        if (sortType == -1) {
            return result;
        }
        JSONArray sortedResult = new JSONArray();
        ArrayList<JSONObject> jsonValues = new ArrayList<>();

        for (int i = 0; i < result.length(); i++) {
            jsonValues.add(result.getJSONObject(i));
        }
        jsonValues.sort(new Comparator<JSONObject>() {
            // The column name from the request is prefixed to form the real field name stored in
            // each row.
            private final String key = "VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_" + sortByColumn;

            @Override
            public int compare(final JSONObject a, final JSONObject b) {
                final String valA = a.getString(key);
                final String valB = b.getString(key);

                return (sortType == 0) ? valA.compareTo(valB) : valB.compareTo(valA);
            }
        });

        for (int i = 0; i < result.length(); i++) {
            sortedResult.put(jsonValues.get(i));
        }
        return sortedResult;
    }
}
