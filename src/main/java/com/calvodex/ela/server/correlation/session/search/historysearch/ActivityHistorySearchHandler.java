/*
 * Loads one page of activity history as JSON. loadSearchResult maps the HistorySearchRequest onto
 * a NoSqlSearchRequest, runs it through ActivityNoSqlSearch, and returns EVENT_LIST with COUNT.
 * normalizeResult chooses which hits to emit and in what order; getOffset skips hits already
 * loaded on a scroll search. prepareResponse turns each hit's source into an event with severity,
 * date and time, message and document id.
 */
package com.calvodex.ela.server.correlation.session.search.historysearch;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.util.ServerUtil;
import com.calvodex.ela.server.correlation.common.constants.SyslogSeverityConstants;
import com.calvodex.ela.server.correlation.common.constants.WindowsLogSeverityConstants;
import com.calvodex.ela.server.correlation.session.search.ActivityNoSqlSearch;
import com.calvodex.ela.server.correlation.session.search.NoSqlSearchRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityDataTransformUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistorySearchHandler {

    private static final Logger LOGGER = Logger.getLogger(ActivityHistorySearchHandler.class.getName());

    public static JSONObject loadSearchResult(HistorySearchRequest searchRequest) throws Exception {
        JSONObject result = new JSONObject();
        NoSqlSearchRequest request = new NoSqlSearchRequest(searchRequest.getStartTime(), searchRequest.getEndTime())
                .setQuery(searchRequest.getFinalCriteria()).setSort(searchRequest.getSort()).setSize(searchRequest.getResultSize());
        SearchResponse response = ActivityNoSqlSearch.doSearch(request);
        if(response == null){
            // A null response means the search failed, which is reported as status code 16386.
            throw BaseStatusCode.getBaseStatusCode(16386);
        }

        result.put("EVENT_LIST", normalizeResult(response, searchRequest));
        // COUNT is the total number of matching hits, not the number of events in EVENT_LIST.
        result.put("COUNT", response.getHits().getTotalHits());

        return result;
    }

    private static JSONArray normalizeResult(SearchResponse response, HistorySearchRequest request) throws BaseStatusCode {
        try {
            int count = request.getResultSize();
            JSONArray result = new JSONArray();
            SearchHits hits = response.getHits();
            int limit = hits.getHits().length;

            TimeZone timeZone = request.getTimeZone();
            if (request.getIsForwardSearch()) {
                // Forward order starts at the offset and stops at the smaller of result size and
                // hit count; with offset 2, size 10 and 5 hits it emits hits 2, 3 and 4.
                for (int start = getOffset(hits, request); start < count && start < limit; start++) {
                    result.put(prepareResponse(hits.getAt(start), timeZone));
                }
            } else {
                int offset = getOffset(hits, request);
                // Backward order walks from the last hit down to the offset, reversing the order;
                // with 5 hits and offset 2 it emits hits 4, 3 and 2, with no cap from the result
                // size.
                for (int start = limit - 1; start >= offset; start--) {
                    result.put(prepareResponse(hits.getAt(start), timeZone));
                }
            }

            return result;
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during activity history data loading {0}", exp);
            // Any error while building events, such as a missing TIME field, is reported as status
            // code 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    private static JSONObject prepareResponse(SearchHit searchHit, TimeZone timeZone) throws JSONException, BaseStatusCode {
        Map<String, Object> log = searchHit.getSource();
        JSONObject event = new JSONObject();
        // Syslog severity constants are used when ServerUtil reports a Unix log, Windows constants
        // otherwise; a log with no SEVERITY field gets the Windows OTHERS severity.
        if (log.containsKey("SEVERITY")) {
            // The cast needs SEVERITY to be stored as an integer.
            Integer sev = (Integer) log.get("SEVERITY");
            if (ServerUtil.isUnixLog(log)) {
                SyslogSeverityConstants severityConstant = SyslogSeverityConstants.getType(sev);
                event.put("SEVERITY", ActivityDataTransformUtil.prepareSeverityObject(severityConstant));
            } else {
                WindowsLogSeverityConstants severity = WindowsLogSeverityConstants.getType(sev);
                event.put("SEVERITY", ActivityDataTransformUtil.prepareSeverityObject(severity));
            }
        } else {
            event.put("SEVERITY", ActivityDataTransformUtil.prepareSeverityObject(WindowsLogSeverityConstants.OTHERS));
        }
        // TIME must be present, and it is parsed from its string form.
        event.put("DATE_TIME", formatToDateAndTime(Long.parseLong(log.get("TIME").toString()), timeZone));
        if (log.containsKey("MSGFIELD")) {
            // MSGFIELD is preferred, then RAWLOG, then "-" when neither is present.
            event.put("MESSAGE", log.get("MSGFIELD"));
        } else {
            event.put("MESSAGE", log.getOrDefault("RAWLOG", "-"));
        }
        // The hit id, which getOffset compares against the request's last loaded document.
        event.put("DOCID", searchHit.getId());

        return event;
    }

    private static int getOffset(SearchHits hits, HistorySearchRequest request) {
        int offSet = 0;
        // Only scroll searches skip hits; all others start at offset 0.
        if(request.isScrollSearch()) {
            //skips the hits already loaded, matched by last result time and last loaded doc
            for (int i = 0; i < request.getResultSize() && i < hits.getHits().length; i++) {
                SearchHit hit = hits.getAt(i);
                Map<String, Object> log = hit.getSource();
                Long time = Long.parseLong(log.get("TIME").toString());

                // Scanning stops at the first hit whose time differs from the last result time and
                // returns 0, because offSet changes only on a match.
                if (time.compareTo(request.getLastResultTime()) != 0) {
                    return offSet;
                }

                if (hit.getId().equals(request.getLastLoadedDoc())) {
                    // Skips everything up to and including the matched hit; for hit times T, T, T,
                    // U with the last loaded document at index 1, the offset is 2.
                    offSet = ++i;
                    return offSet;
                }
            }

            return offSet;
        }
        return offSet;
    }

    private static JSONObject formatToDateAndTime(Long time, TimeZone timeZone) throws JSONException {
        JSONObject result = new JSONObject();
        Map.Entry<String,String> map = ActivityUtil.convertUnixTimeToDateTime(time, timeZone);
        // RAW keeps the unconverted time value, and DATE and TIME come from the key and value of
        // the converted entry.
        result.put("RAW", time);
        result.put("TIME", map.getValue());
        result.put("DATE", map.getKey());
        return result;
    }

}
