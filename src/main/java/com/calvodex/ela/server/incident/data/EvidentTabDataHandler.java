/*
 * Serves the EVIDENCE tab of an incident for reads, saves and paged export. Reads and saves
 * delegate to IncidentTabDataHandler, turning JSON failures into BaseStatusCode errors.
 * getNextList fetches one page per call through getData and advances startIndex, endIndex and
 * totalCount until a page is empty or maxExportLimit was already passed. Each page object is run
 * through the participant formatter and the remediation lookup before its rows are attached for
 * pdf or CSV. exportParams must be set through setExportParams before the first getNextList call,
 * and no state is reset between calls.
 */
package com.calvodex.ela.server.incident.data;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;
import com.calvodex.ads.fw.common.incident.data.formatter.IncidentTabParticipantDataFormatter;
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
 * Class to handle Evidence tab data handling
 */

public class EvidentTabDataHandler extends IncidentTabDataExportHandler implements IncidentTabDataAdapter, ExportDataList {

    private static final Logger LOGGER = Logger.getLogger(EvidentTabDataHandler.class.getName());

    /**
     * Both ends of the page window grow by the fetched row count. With 1000 rows returned, the
     * request goes from 1..1000 to 1001..2000.
     */
    long startIndex = 1;
    long endIndex = 1000;
    /**
     * Sum of all page sizes so far, added to only by setTotalCount.
     */
    long totalCount = 0;

    boolean isDataFillCompleted = false;

    JSONObject exportParams;

    public Object getData(String tabName, Long incidentId, Long userID, Locale locale, TimeZone timeZone, JSONObject request) throws BaseStatusCode {
        // A one-element id array keeps the creation-time lookup to this incident alone.
        Long incidentCreationTime = IncidentUtil.getEarliestIncidentCreationTime(new Long[]{incidentId});
        try {
            return IncidentTabDataHandler.prepareAndGet(request, incidentId, incidentCreationTime, tabName, userID, locale, timeZone, DateFormatUtil.getDisplayDateformat());
        } catch (JSONException exp) {
            LOGGER.log(Level.INFO, "Exception while getting data for evidence tab : ", exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public Object saveData(String tabName, Long incidentId, Long userID, TimeZone timeZone, Locale locale, Long incidentCreationTime, JSONObject request, Object requestData) throws BaseStatusCode {

        // The save is stamped with the current clock time, and the incidentCreationTime argument
        // is not used.
        Long indexTime = System.currentTimeMillis();
        try {
            return IncidentTabDataHandler.saveEvidence(userID, incidentId, indexTime, timeZone, locale, request, requestData, false);
        } catch (JSONException exp) {
            // Save failures map to code 7431, while read failures map to 7427.
            LOGGER.log(Level.INFO, "Exception while getting data for evidence tab : ", exp);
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

        String tab = "EVIDENCE";

        Object localeObj = exportParams.opt("LOCALE");

        // A missing LOCALE falls back to the default locale. A missing TIMEZONE stays null, and
        // missing ids read as 0 through optLong.
        Locale locale = localeObj == null ? I18NUtil.getDefaultLocale() : (Locale) localeObj;

        JSONArray result = (JSONArray) getData(tab, exportParams.optLong("INCIDENT_ID"), exportParams.optLong("USER_ID"), locale, (TimeZone) exportParams.opt("TIMEZONE"), dataRequest);
        // The check sees totalCount before this page is added, so one page beyond maxExportLimit
        // is still taken before the next call marks the fill completed.
        if (result != null && result.length() >= 1 && !(totalCount > maxExportLimit)) {
            setTotalCount(result.length());
            startIndex = startIndex + (long) result.length();
            endIndex = endIndex + (long) result.length();
        } else {
            setDataFillCompleted();
        }
        resultObj.put("tab", tab);
        // The rows sit under the EVIDENCE key as well as under data, so the formatter and the
        // remediation adapter below receive the whole page object.
        resultObj.put(tab, result);
        IncidentTabParticipantDataFormatter.getInstance().formatParticipantData(exportParams.optLong("USER_ID"), locale, tab, resultObj);
        JSONObject remediationData = IncidentAdapterFactory.getIncidentTabDataAdapter().getRemediationData(resultObj, locale).optJSONObject("REMEDIATION_DATA");
        // ADDITIONAL_DATA is added only when the adapter's reply holds a REMEDIATION_DATA object.
        // It then has one KEY/VALUE entry whose value is that object's TEXT, or an empty string if
        // TEXT is missing.
        if (remediationData != null) {
            JSONArray additionalData = new JSONArray();
            JSONObject temp = new JSONObject();
            temp.put("KEY", "ads.incident.remediation_taken");
            temp.put("VALUE", remediationData.optString("TEXT"));
            additionalData.put(temp);
            resultObj.put("ADDITIONAL_DATA", additionalData);
        }
        // Any export type other than exactly pdf takes the CSV path.
        if ("pdf".equals(exportParams.optString("EXPORT_TYPE"))) {
            resultObj.put("data", result);
        } else {
            resultObj.put("data", handleCSVExport(tab, result, getExportParams(), exportId));
        }
        resultArr.put(resultObj);
        return resultArr;
    }

    public JSONObject getExportParams() {
        String tab = "EVIDENCE";
        JSONObject params = new JSONObject();

        try {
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
        // Adds the count to the running total instead of overwriting it.
        this.totalCount += count;
    }
}
