/*
 * Serves dashboard counts by running a query through the handler registered for the request's
 * QUERY_ID rather than through a report. getData builds the handler's default query, lets the
 * handler add criteria from the request, loads rows into a list, and returns the first object of
 * the handler's result. getCount reads HITS from that object, and getCountJson combines the counts
 * with an optional second run over the comparison window.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es;

import com.adventnet.ds.query.Query;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.QueryContainer;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetESDashBoardDataWithoutReport extends GetESDashBoardData{
    private static  GetESDashBoardDataWithoutReport instance = null;
    public static GetESDashBoardDataWithoutReport getInstance()
    {
        if(instance == null)
        {
            instance =new GetESDashBoardDataWithoutReport();
        }

        return instance;
    }
    private GetESDashBoardDataWithoutReport(){

    }
    @Override
    protected JSONObject getData(JSONObject json) throws JSONException {
        try {
            Long queryId = json.getLong("QUERY_ID");
            BaseQueryHandler queryHandler = QueryContainer.getInstance(queryId);
            // The handler fills this list in loadResult. Its size is stored as HITS on the request
            // before the handler's getData runs, and that call may overwrite it, as the
            // correlation handler does.
            LinkedList<HashMap<Object, Object>> table = new LinkedList<HashMap<Object,Object>>();
            Query query = queryHandler.getDefaultQuery();
            queryHandler.appendAllCriteria(query, json);
            queryHandler.loadResult(query, table);
            json.put("HITS", table.size());
            // Only the first element of the handler's array is returned.
            return queryHandler.getData(json, table).getJSONObject(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    @Override
    public JSONObject getRequestJson(JSONObject jsonObject, DataObject dataObject, Row queryRow) throws Exception {
            // The request JSON is passed through unchanged, with no data from the query row merged
            // in.
            return jsonObject;

    }

    @Override
    public Long getCount(JSONObject json, Long queryId) throws JSONException {
        // The object returned by getData must carry HITS; getLong reads whatever number the
        // handler stored there.
        return getData(json).getLong("HITS");
    }
    @Override
    public JSONObject getCountJson(JSONObject json, Long queryId) throws Exception {
        JSONObject countJson = new JSONObject();
        boolean isComparisonEnabled = json.optBoolean("COMPARISON_AVAILABLE", false);
        // A HITS value already on the request is reused only when that request's QUERY_ID equals
        // queryId, which avoids a second run; otherwise the query is executed.
        Long count = json.has("HITS") && json.get("QUERY_ID").equals(queryId) ? json.getLong("HITS")
                : getCount(json, queryId);
        if (isComparisonEnabled) {
            DashboardUtils.appendModifiedTimeCriteria(json);
            // Runs the query again after the criteria are switched, which gives the comparison
            // count.
            Long oldCount = getCount(json, queryId);
            // Comparison fields are added only for a non-negative old count; otherwise the result
            // holds only COUNT.
            if (oldCount >= 0) {
                countJson.put("COMPARISON_REPORT_ENABLED", Boolean.TRUE);
                countJson.put("OLD_VALUE", oldCount);
                countJson.put("HAS_INCREASED",count >= oldCount);
                Format format = new DecimalFormat("0.00");
                // For example, count 30 against old 40 gives -25.00. Both zero gives 0.00, and an
                // old count of zero on its own gives null, which drops the key.
                countJson.put("PERCENTAGE_CHANGE",count==0L && oldCount==0L? format.format(0) : (oldCount==0L ? null : format.format((count-oldCount)*100.0/oldCount)));
                countJson.put("VALUE_CHANGE",Math.abs((count)-oldCount));
                SimpleDateFormat displayFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
                Date date = new Date(json.getJSONObject("DATE").getLong("startTime"));
                countJson.put("COMPARISON_START_TIME", displayFormat.format(date));
                date = new Date(json.getJSONObject("DATE").getLong("endTime"));
                countJson.put("COMPARISON_END_TIME", displayFormat.format(date));
            }
        }
        countJson.put("COUNT", count);
        return countJson;
    }

}
