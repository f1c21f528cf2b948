/*
 * Serves the ACTIVITY tab of an incident for both reads and paged export. getData and saveData
 * pass straight through to IncidentTabDataHandler and the tab data adapter. getNextList drives an
 * export one page per call: it builds a request from the paging fields, fetches through getData,
 * advances the window and total, and returns the page raw for pdf or converted for CSV.
 * setExportParams must be called first, because getNextList reads exportParams without a null
 * check. The counters are never reset, so one instance covers one export run.
 */
package com.calvodex.ela.server.incident.data;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;
import com.calvodex.ads.fw.common.incident.export.handler.DefaultIncidentExportParams;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.incident.export.IncidentTabDataExportHandler;
import com.calvodex.ela.server.incident.util.IncidentUtil;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *Class to handle Activity tab data handling
 */

public class ActivityTabDataHandler extends IncidentTabDataExportHandler implements IncidentTabDataAdapter, ExportDataList {

    private static final Logger LOGGER = Logger.getLogger(ActivityTabDataHandler.class.getName());

    /**
     * Paging window for getNextList. Both ends move forward by each page's size, so after a first
     * page of 1000 rows the next request is startFrom 1001, limit 2000.
     */
    long startIndex = 1;
    long endIndex = 1000;
    long totalCount = 0;

    /**
     * Set once no more pages should be fetched; nothing here clears it.
     */
    boolean isDataFillCompleted = false;

    JSONObject exportParams;

    public Object getData(String tabName, Long incidentId, Long userID, Locale locale, TimeZone timeZone, JSONObject request) throws BaseStatusCode {
        Long incidentCreationTime = IncidentUtil.getEarliestIncidentCreationTime(new Long[]{incidentId});
        try {
            return IncidentTabDataHandler.prepareAndGet(request, incidentId, incidentCreationTime, tabName, userID, locale, timeZone, DateFormatUtil.getDisplayDateformat());
        } catch (JSONException exp) {
            LOGGER.log(Level.INFO, "Exception while getting data for activity tab : ", exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public Object saveData(String tabName, Long incidentId, Long userID, TimeZone timeZone, Locale locale, Long incidentCreationTime, JSONObject request, Object requestData) throws BaseStatusCode {
        // Only the three ACTIVITY_* request fields are used, and optString turns a missing field
        // into an empty string. tabName, timeZone, locale and requestData are ignored.
        return IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreationTime, request.optString("ACTIVITY_NAME"), userID, request.optString("ACTIVITY_OLD_VALUE"), request.optString("ACTIVITY_NEW_VALUE"));
    }

    public JSONArray getNextList() throws Exception {
        JSONArray resultArr = new JSONArray();
        JSONObject resultObj = new JSONObject();
        JSONObject dataRequest = new JSONObject();
        dataRequest.put("startFrom", startIndex);
        dataRequest.put("limit", endIndex);

        Long exportId = exportParams.optLong("EXPORT_ID");

        String tab = "ACTIVITY";

        Object localeObj = exportParams.opt("LOCALE");

        // The locale falls back to the default locale, but TIMEZONE has no fallback and is null
        // when absent.
        Locale locale = localeObj == null ? I18NUtil.getDefaultLocale() : (Locale) localeObj;

        JSONArray result = (JSONArray) getData(tab, exportParams.optLong("INCIDENT_ID"), exportParams.optLong("USER_ID"), locale, (TimeZone) exportParams.opt("TIMEZONE"), dataRequest);
        // The limit test uses the total from before this page, so the page that crosses
        // maxExportLimit is still counted and only the next call stops. With a limit of 1500 and
        // full pages: totals go 0, 1000, 2000, and then the call finds 2000 > 1500 and finishes.
        // An empty or null page also finishes.
        if (result != null && result.length() >= 1 && !(totalCount > maxExportLimit)) {
            setTotalCount(result.length());
            startIndex = startIndex + result.length();
            endIndex = endIndex + result.length();
        } else {
            setDataFillCompleted();
        }
        resultObj.put("tab", tab);
        // The page is attached even on the finishing call, which may carry a null or empty result.
        if ("pdf".equals(exportParams.optString("EXPORT_TYPE"))) {
            resultObj.put("data", result);
        } else {
            resultObj.put("data", handleCSVExport(tab, result, getExportParams(), exportId));
        }

        resultArr.put(resultObj);
        return resultArr;
    }

    public JSONObject getExportParams() {
        String tab = "ACTIVITY";
        JSONObject params = new JSONObject();

        try {
            params = DefaultIncidentExportParams.getExportParams(tab, this.exportParams);
        } catch (JSONException exec) {
            LOGGER.log(Level.INFO, "Error occurred while getting params");
        }

        return params;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    public boolean isDataFillCompleted() {
        return isDataFillCompleted;
    }

    public void setDataFillCompleted() {
        this.isDataFillCompleted = true;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long count) {
        // Accumulates rather than replaces the total.
        this.totalCount += count;
    }
}
