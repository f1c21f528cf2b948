/*
 * Answers status queries for activity history records by searching the correlation Elasticsearch
 * indices that cover the request's time range. Both public methods go through
 * getActivityHistoryLogs, which first unarchives the relevant corr_ indices and then fetches only
 * the history ID, status and start and end times of the requested IDs. getCurrentActivityStatus
 * reshapes the hits into a map from history ID to status, while getDynamicStatusInfo adds a
 * display end time and duration for a single record.
 */
package com.calvodex.ela.server.correlation.session.dataloader;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.util.ActivityDataTransformUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONObject;

public class DefaultDataLoader extends DataLoaderImpl {

    private static final Logger LOGGER = Logger.getLogger(DefaultDataLoader.class.getName());

    /**
     * Created eagerly; PMPSessionDataLoader extends this class but keeps its own instance.
     */
    private static final DefaultDataLoader INSTANCE = new DefaultDataLoader();

    public static DefaultDataLoader get() {
        return INSTANCE;
    }

    @Override
    public Map<String, JSONObject> getCurrentActivityStatus(List<String> actidarr, TimePack timePack) throws BaseStatusCode {
        Map<String, JSONObject> response = new HashMap<>();

        try {
            // IDs missing from the indices simply produce no hit and so no map entry.
            List<Map<String, Object>> logs = getActivityHistoryLogs(actidarr.toArray(new String[actidarr.size()]), timePack);

            for (Map log : logs) {
                // String.valueOf turns a missing HISTORY_ID into the key "null" instead of
                // failing, and a repeated ID overwrites the earlier entry.
                String histID = String.valueOf(log.get("HISTORY_ID"));
                JSONObject status = new JSONObject();
                status.put("STATUS", log.get("STATUS"));
                response.put(histID, status);
            }
        } catch (Exception exp) {
            // Any failure is logged at FINE and surfaced as status code 16385, so callers never
            // see the original exception.
            LOGGER.log(Level.FINE, "Error occurred during activity status fetch {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(16385);
        }

        return response;
    }

    @Override
    public JSONObject getDynamicStatusInfo(String actid, TimePack timePack) throws BaseStatusCode {
        JSONObject result = new JSONObject();

        try {
            List<Map<String, Object>> logs = getActivityHistoryLogs(new String[]{actid}, timePack);
            // Only the first hit is used; if the ID matched nothing, get(0) throws and the catch
            // turns that into status code 7427.
            Map<String, Object> log = logs.get(0);
            // STATUS is parsed from its string form, so it works whether the document stored a
            // number or a numeric string.
            ActivityStatus actStatus = ActivityStatus.getStatus(Long.valueOf(String.valueOf(log.get("STATUS"))));
            result.put("STATUS", ActivityDataTransformUtil.prepareStatusObject(actStatus));

            // An INITIATED activity gets status only; any other status also gets end time and
            // duration, but only when HISTORY_END_TIME is present.
            if (actStatus != ActivityStatus.INITIATED) {
                Long histEndTime = (Long) log.get("HISTORY_END_TIME");
                if (histEndTime != null) {
                    result.put("END_TIME", DateFormatUtil.getDisplayDateString(new Date(histEndTime), timePack.getTimeZone()));
                    Long histStartTime = (Long) log.get("HISTORY_START_TIME");
                    result.put("DURATION", ActivityUtil.getDefaultDurationString(histStartTime, histEndTime));
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during status info fetch for history id {0} exception = {1}", new Object[]{actid, exp.getMessage()});
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        return result;
    }

    private List<Map<String, Object>> getActivityHistoryLogs(String[] histIDs, TimePack timePack) throws InterruptedException, ExecutionException {
        Client client = Node.getClient();
        // Times are in milliseconds and are divided by 1000 to whole seconds, e.g. 1700000000123
        // becomes 1700000000.
        ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong() / 1000l, timePack.getEndTimeInLong() / 1000l, true, "corr_");

        // The terms filter matches any of the given IDs, and the must clause keeps only
        // ActivityHistory documents; the size equals the ID count so one page can hold one hit per
        // ID.
        SearchResponse sr = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack))
                .setFetchSource(new String[]{"HISTORY_ID", "STATUS", "HISTORY_START_TIME", "HISTORY_END_TIME"}, null)
                .setQuery(new BoolQueryBuilder().filter(QueryBuilders.termsQuery("HISTORY_ID", histIDs)).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")))
                .setSize(histIDs.length).execute().get();

        return CorrelationUtil.getListFromSearchResponse(sr);
    }
}
