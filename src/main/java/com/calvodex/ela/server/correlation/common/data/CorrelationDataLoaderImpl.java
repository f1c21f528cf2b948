/*
 * Each method converts the millisecond bounds into a TimePack of calendar date strings in the
 * caller's time zone and hands it to the correlation utilities, which do the reading.
 * dateTimeFilter is accepted by all three methods and used by none.
 */
package com.calvodex.ela.server.correlation.common.data;

import com.adventnet.ds.query.Range;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.correlation.auditdata.CorrelationNosqlData;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.correlation.data.CorrelationDataLoader;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overview, table and timeline data of the correlation screens, read from the corr_ indices for
 * the range from startTime to endTime (milliseconds). The working-hour filter is not applied to
 * correlation data.
 */
public class CorrelationDataLoaderImpl extends CorrelationDataLoader {

    @Override
    public Map<Long, JSONObject> getOverviewData(Long startTime, Long endTime, Long dateTimeFilter, Range range, Locale locale, boolean sortAscending, Long userID, TimeZone timeZone) {
        // Sorting, the paging range and filtering by user are left to CorrelationUtil.
        return CorrelationUtil.getOverviewData(getTimePack(startTime, endTime, timeZone), range, locale, sortAscending, userID);
    }

    /**
     * One page of rows under TABLE_DATA and the number of all rows under COUNT.
     */
    @Override
    public JSONObject getCorrelationOverviewTableData(JSONObject request, Long startTime, Long endTime, Long dateTimeFilter, Locale locale, Long userID, TimeZone timeZone) throws Exception {
        // One TimePack serves both the page and the count, so both cover the same range.
        TimePack time = getTimePack(startTime, endTime, timeZone);
        JSONObject tableData = new JSONObject();
        tableData.put("TABLE_DATA", CorrCustomDataHandler.getCorrelationOverviewTableData(request, time, locale, userID));
        // The count is given the same request as the page, so its filters match the rows shown.
        tableData.put("COUNT", CorrelationUtil.getCorrelationOverviewTotalCount(time, userID, request));
        return tableData;
    }

    @Override
    public JSONArray getCorrIndexTimeLineView(String historyID, TimeZone timeZone, Locale locale, Long startTime, Long endTime, Long dateTimeFilter) throws Exception {
        return CorrelationNosqlData.getCorrIndexTimeLineView(historyID, timeZone, locale, getTimePack(startTime, endTime, timeZone));
    }

    private static TimePack getTimePack(Long startTime, Long endTime, TimeZone timeZone) {
        // The Long bounds are unboxed for new Date, so a null start or end throws
        // NullPointerException. Both bounds are formatted in the same zone, and that zone is kept
        // in the TimePack.
        return new TimePack(DateFormatUtil.getCalendarDateString(new Date(startTime), timeZone),
                DateFormatUtil.getCalendarDateString(new Date(endTime), timeZone), timeZone);
    }
}
