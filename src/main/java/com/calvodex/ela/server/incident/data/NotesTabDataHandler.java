/*
 * Serves the NOTES tab of an incident for reads, saves and paged export. getData and saveData
 * delegate to IncidentTabDataHandler, and getNextList calls getData repeatedly with a moving
 * startFrom and limit window. After each page it adds the page size to totalCount. It marks the
 * fill completed once a page comes back empty or null, or the total was already above
 * maxExportLimit. Each call returns a single-element array holding the tab name and the page, raw
 * for pdf or converted through handleCSVExport otherwise. setExportParams has to run before
 * getNextList, since exportParams is dereferenced directly.
 */
package com.calvodex.ela.server.incident.data;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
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
 * Class to handle Notes data
 */

public class NotesTabDataHandler extends IncidentTabDataExportHandler implements IncidentTabDataAdapter, ExportDataList {

    private static final Logger LOGGER = Logger.getLogger(NotesTabDataHandler.class.getName());

    /**
     * Request window for export pages, shifted forward by each page's length.
     */
    long startIndex = 1;
    long endIndex = 1000;
    /**
     * Rows exported so far. The limit check in getNextList compares against it.
     */
    long totalCount = 0;

    boolean isDataFillCompleted = false;

    JSONObject exportParams;

    public Object getData(String tabName, Long incidentId, Long userID, Locale locale, TimeZone timeZone, JSONObject request) throws BaseStatusCode {
        // Passing a single incident id makes the creation-time lookup specific to this incident.
        Long incidentCreationTime = IncidentUtil.getEarliestIncidentCreationTime(new Long[]{incidentId});
        try {
            return IncidentTabDataHandler.prepareAndGet(request, incidentId, incidentCreationTime, tabName, userID, locale, timeZone, DateFormatUtil.getDisplayDateformat());
        } catch (JSONException exp) {
            LOGGER.log(Level.INFO, "Exception while getting data for notes tab : ", exp);
            // JSON errors are logged and rethrown as status code 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public Object saveData(String tabName, Long incidentId, Long userID, TimeZone timeZone, Locale locale, Long incidentCreationTime, JSONObject request, Object requestData) throws BaseStatusCode {

        // The note is saved with the current time in milliseconds as its index time, and
        // incidentCreationTime is ignored.
        Long indexTime = System.currentTimeMillis();
        try {
            return IncidentTabDataHandler.saveNotes(userID, incidentId, indexTime, timeZone, locale, request, requestData);
        } catch (JSONException exp) {
            LOGGER.log(Level.INFO, "Exception while getting data for evidence tab : ", exp);
            // JSON errors during the save become status code 7431.
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    public JSONArray getNextList() throws Exception {
        JSONArray resultArr = new JSONArray();
        JSONObject resultObj = new JSONObject();
        JSONObject dataRequest = new JSONObject();
        dataRequest.put("startFrom", startIndex);
        dataRequest.put("limit", endIndex);

        Long exportId = exportParams.optLong("EXPORT_ID");

        String tab = "NOTES";

        Object localeObj = exportParams.opt("LOCALE");

        // Without a LOCALE entry the default locale is used. TIMEZONE is cast as-is and may be
        // null.
        Locale locale = localeObj == null ? I18NUtil.getDefaultLocale() : (Locale) localeObj;

        JSONArray result = (JSONArray) getData(tab, exportParams.optLong("INCIDENT_ID"), exportParams.optLong("USER_ID"), locale, (TimeZone) exportParams.opt("TIMEZONE"), dataRequest);
        // Because totalCount is tested before this page is added, a total of 900 under a limit of
        // 1000 still takes a 1000-row page, reaching 1900, and the fill is marked completed on the
        // next call.
        if (result != null && result.length() >= 1 && !(totalCount > maxExportLimit)) {
            setTotalCount(result.length());
            startIndex = startIndex + result.length();
            endIndex = endIndex + result.length();
        } else {
            setDataFillCompleted();
        }
        resultObj.put("tab", tab);
        // Only the exact value pdf keeps raw rows; CSV conversion also reads this tab's export
        // params.
        if ("pdf".equals(exportParams.optString("EXPORT_TYPE"))) {
            resultObj.put("data", result);
        } else {
            resultObj.put("data", handleCSVExport(tab, result, getExportParams(), exportId));
        }

        resultArr.put(resultObj);
        return resultArr;
    }

    public JSONObject getExportParams() {
        String tab = "NOTES";
        JSONObject params = new JSONObject();

        try {
            // If building the params throws, an empty object is returned and only a plain message
            // is logged.
            params = DefaultIncidentExportParams.getExportParams(tab, this.exportParams);
        } catch (JSONException exep) {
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
        // Each call adds its count to the existing total.
        this.totalCount += count;
    }
}
