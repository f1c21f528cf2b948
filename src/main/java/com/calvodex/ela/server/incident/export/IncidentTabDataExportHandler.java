/*
 * Exports incident tab data as PDF or CSV. init reads an optional export limit from product
 * configuration and picks the export type, which defaults to pdf; a PDF export also gets the
 * product's iText design before the base class is initialised. For CSV, handleCSVExport writes a
 * quoted tab heading, a header row and one row per result through fillSingleData. For the evidence
 * tab it also appends actor lists built by the shared participant formatter, then reports the row
 * count to the export adapter. getAvailableTabs lists the configured UI tabs, with the evidence
 * tab moved to the end.
 */
package com.calvodex.ela.server.incident.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.data.formatter.IncidentTabParticipantDataFormatter;
import com.calvodex.ads.fw.common.incident.export.IncidentTabExportData;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.incident.export.design.ELAIncidentITextDesign;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentTabDataExportHandler extends IncidentTabExportData {

    private static final Logger LOGGER = Logger.getLogger(IncidentTabDataExportHandler.class.getName());
    /**
     * Default cap of 20000 exported entries, replaced in init when the EC_pdfDirect configuration
     * value is present.
     */
    protected long maxExportLimit = 20000;

    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        Object maxCount = ProductConfigurationManager.getProductConfiguration("EC_pdfDirect");
        if (maxCount != null) {
            // A value that is not a plain integer throws NumberFormatException out of init, before
            // the base class is initialised.
            maxExportLimit = Long.parseLong(maxCount.toString());
        }
        setType(exportDetails.optString("EXPORT_TYPE", "pdf"));
        if (getType().equals("pdf")) {
            setDesign(new ELAIncidentITextDesign());
            // For PDF the entry-count update flag is switched off; the CSV path reports its own
            // count through the export adapter in handleCSVExport.
            setupdateExportEntries(false);
        }
        // Runs last so that the base initialisation sees the type and design chosen above.
        super.init(exportId, exportDetails);
    }

    public String handleCSVExport(String tab, JSONArray resultArr, JSONObject exportParams, Long exportId) throws Exception {
        StringBuilder exportStr = new StringBuilder();
        JSONArray params = exportParams.optJSONArray("params");
        // An empty or null result array produces no section at all and returns null, and no
        // entries are reported.
        if (resultArr != null && resultArr.length() >= 1) {
            if (params != null) {
                exportStr.append("\n\"").append(tab).append("\"");
                exportStr.append("\n\"#\", ");
                for (int i = 0; i < params.length(); i++) {
                    exportStr.append("\"").append(params.optString(i)).append("\", ");
                }
                // Removes the trailing comma and space left after the last header cell, for
                // example "\"#\", \"A\", \"B\", " becomes "\"#\", \"A\", \"B\"".
                exportStr.delete(exportStr.length() - 2, exportStr.length());
                exportStr.append("\n");
            }
            for (int i = 0; i < resultArr.length(); i++) {
                JSONObject data = resultArr.getJSONObject(i);
                exportStr.append(fillSingleData(data, params, i));
            }
            // Only the evidence tab gets the actor summary after its rows.
            if ("EVIDENCE".equalsIgnoreCase(tab)) {
                JSONObject paramDetails = exportParams.optJSONObject("details");
                exportStr.append(fillParticipantData(resultArr, paramDetails));
            }
            // Reports the rows of this tab only, so repeated calls per tab add up to the export
            // total.
            ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportId, resultArr.length());
            return exportStr.toString();
        }
        return null;
    }

    /**
     * Groups the rows under the tab name, exactly as the formatter expects them, and lets it add
     * an ACTORS array to formatData; the output is then plain text with the actors heading, then
     * each actor title resolved through the resource bundle followed by its value names one per
     * line, and a blank line after each actor.
     */
    private String fillParticipantData(JSONArray resultArr, JSONObject paramDetails) throws BaseStatusCode, DataAccessException, JSONException {
        StringBuilder result = new StringBuilder();
        Long userId = paramDetails.optLong("USER_ID");
        Locale locale = (Locale) paramDetails.opt("LOCALE");
        String tabName = paramDetails.optString("TAB");
        ProductBundle rb = ProductBundle.getInstance();
        JSONObject formatData = new JSONObject();
        // The rows are keyed by the TAB name taken from paramDetails, not by the tab argument of
        // handleCSVExport.
        formatData.put(tabName, resultArr);
        IncidentTabParticipantDataFormatter.getInstance().formatParticipantData(userId, locale, tabName, formatData);
        JSONArray actors = formatData.optJSONArray("ACTORS");
        // When the formatter adds no ACTORS array, the result is an empty string and nothing is
        // appended.
        if (actors != null) {
            result.append(rb.getString("ads.incident.export.actors_heading"));
            result.append("\n");
            for (int i = 0; i < actors.length(); i++) {
                JSONObject participantData = actors.optJSONObject(i);
                String title = participantData.optString("TITLE");
                result.append(rb.getString(title));
                result.append("\n");
                JSONArray valueArr = participantData.optJSONArray("VALUE");
                if (valueArr != null) {
                    for (int j = 0; j < valueArr.length(); j++) {
                        String valueName = valueArr.optJSONObject(j).optString("NAME");
                        result.append(valueName);
                        result.append("\n");
                    }
                }
                result.append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Builds one CSV line: a 1-based serial number, then each requested field in params order, all
     * quoted. Example: params ["A","B"], data {"A":"x"} and docCount 0 give "\"1\", \"x\", \" -
     * \"" followed by a newline.
     */
    public String fillSingleData(JSONObject data, JSONArray params, int docCount) {
        StringBuilder exportStr = new StringBuilder();
        exportStr.append("\"").append(docCount + 1).append("\", ");
        for (int j = 0; j < params.length(); j++) {
            exportStr.append("\"");
            String value = data.optString(params.optString(j));
            if (value == null || value.isEmpty()) {
                // A missing or empty field is shown as " - " so that every column keeps a value.
                value = " - ";
            }
            exportStr.append(value);
            exportStr.append("\", ");
        }
        // Removes the comma and space after the last cell, as in the header row.
        exportStr.delete(exportStr.length() - 2, exportStr.length());
        exportStr.append("\n");
        return exportStr.toString();
    }

    protected JSONArray getAvailableTabs() throws DataAccessException, JSONException {
        JSONArray tabList = new JSONArray();
        // The tabs are read sorted on their PRIORITY column, and that order is kept in the
        // returned list.
        SortColumn sortColumn = new SortColumn(Column.getColumn("ADSIncidentUITabDetails", "PRIORITY"), true);
        DataObject dataObject = IncidentDBUtil.getEntireTableDO("ADSIncidentUITabDetails", null, sortColumn);
        Row evidenceRow = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("ADSIncidentUITabDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject temp = new JSONObject();
                String tabName = row.get("TAB_NAME").toString();
                if (tabName.equalsIgnoreCase("EVIDENCE")) {
                    // If several rows are named EVIDENCE (case-insensitive), only the last one
                    // seen is kept and appended.
                    evidenceRow = row;
                    continue;
                }
                temp.put("TAB_NAME", tabName);
                temp.put("TAB_DATA_HANDLER_CLASS", row.get("TAB_DATA_HANDLER_CLASS"));
                tabList.put(temp);
            }
            // The evidence tab is always placed last
            JSONObject temp = new JSONObject();
            if (evidenceRow != null) {
                temp.put("TAB_NAME", evidenceRow.get("TAB_NAME"));
                temp.put("TAB_DATA_HANDLER_CLASS", evidenceRow.get("TAB_DATA_HANDLER_CLASS"));
                tabList.put(temp);
            }
        }
        return tabList;
    }
}
