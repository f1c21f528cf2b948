/*
 * Lays out incident evidence in a PDF with iText, extending the shared incident design.
 * fillFullData turns each evidence row into tables: a row with a configured threshold expands into
 * a summary table of its threshold alerts plus one detail table per alert, while any other row
 * becomes a single detail table. It also builds one table per actor. The three lists are passed to
 * handleFullData under the keys fullData, thresholdData and participantData, and it writes the
 * threshold sections first, each on a new page, then all detail tables, then the actors.
 * Cross-links use local goto names, and each detail table's destination has to match the name used
 * by the link that points to it.
 */
package com.calvodex.ela.server.incident.export.design;

import com.adventnet.la.util.DateFormatUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.calvodex.ads.fw.common.export.itext.design.DefaultPageEventHandler;
import com.calvodex.ads.fw.common.incident.data.formatter.IncidentTabParticipantDataFormatter;
import com.calvodex.ads.fw.common.incident.export.design.IncidentITextDesign;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAIncidentITextDesign extends IncidentITextDesign {

    protected Map<String, ArrayList<PdfPTable>> fillFullData(JSONArray data, JSONObject paramDetails, Document document) throws Exception {
        ArrayList<PdfPTable> fullDataTableList = new ArrayList<>();
        ArrayList<PdfPTable> thresholdTableList = new ArrayList<>();

        // detailFields, when present, is taken as the list of fields to print for a plain row;
        // null means the layout is chosen from the row's own data.
        Object params = paramDetails.opt("detailFields");
        Locale locale = (Locale) paramDetails.opt("LOCALE");
        for (int i = 0; i < data.length(); i++) {
            JSONObject tabData = data.getJSONObject(i);
            String uuid = tabData.optString("INCIDENT_UUID");
            if (tabData.has("configuredThreshold")) {
                // thresholdData is stored as a JSON string and is parsed here to get its array of
                // threshold IDs.
                JSONArray thresholdIdArr = new JSONObject(tabData.optString("thresholdData")).optJSONArray("id");
                // A missing or non-numeric thresholdAlertId throws NumberFormatException and stops
                // the whole export.
                Long notifId = Long.parseLong(tabData.optString("thresholdAlertId"));
                // The row index i is passed as the count, so the threshold section shows evidence
                // number i + 1.
                Map<String, Object> result = fillThresholdData(thresholdIdArr, paramDetails.optJSONObject("details"), uuid, notifId, i);
                fullDataTableList.addAll((ArrayList<PdfPTable>) result.get("fullData"));
                thresholdTableList.addAll((ArrayList<PdfPTable>) result.get("thresholdData"));
            } else {
                JSONObject details = paramDetails.optJSONObject("details");
                // A thresholdCount of -1 selects the plain "evidence detail : n" heading, and the
                // row's UUID becomes the table's destination.
                fullDataTableList.add(fillSingleData(params, tabData, uuid, -1, i + 1, details.optLong("USER_ID"), (TimeZone) details.opt("TIMEZONE"), locale));
            }
        }

        Map<String, ArrayList<PdfPTable>> resultMap = new HashMap<>();
        resultMap.put("fullData", fullDataTableList);
        resultMap.put("thresholdData", thresholdTableList);
        resultMap.put("participantData", getParticipantsData(data, paramDetails.optJSONObject("details")));
        return resultMap;
    }

    /**
     * Builds two tables for one threshold row and adds them in order, header first and value table
     * second; handleFullData depends on this pairing. For each threshold ID it also builds one
     * detail table, so the returned fullData list has one entry per ID.
     */
    private Map<String, Object> fillThresholdData(JSONArray thresholdIdArr, JSONObject paramDetails, String uuid, Long notifId, int count) throws Exception {
        ArrayList<PdfPTable> fullDataTableList = new ArrayList<>();
        ArrayList<PdfPTable> thresholdTableList = new ArrayList<>();
        Long userId = paramDetails.optLong("USER_ID");
        TimeZone timeZone = (TimeZone) paramDetails.opt("TIMEZONE");
        Locale locale = (Locale) paramDetails.opt("LOCALE");
        PdfPTable thresholdHeaderTable = new PdfPTable(2);
        thresholdHeaderTable.setWidthPercentage(100);
        // Relative column widths: the message column takes about 70% of the width (344.75 of
        // 492.2) and the time column the rest.
        thresholdHeaderTable.setWidths(new float[]{344.75f, 147.45f});
        // The header's message cell is given the row's incident UUID, the same value that
        // handleValueExport attaches to that row's INCIDENT_TIME cell.
        thresholdHeaderTable.addCell(getCell(8, getResolvedText("MESSAGE"), new Color(255, 255, 255),
                new Color(53, 68, 76), 0, null, uuid));
        thresholdHeaderTable.addCell(getCell(8, getResolvedText("INCIDENT_TIME"), new Color(255, 255, 255),
                new Color(53, 68, 76), 0, null));

        thresholdTableList.add(thresholdHeaderTable);

        Font font = getFont();
        // The font is set to 7 pt grey for the raw message line under the formatted message.
        font.setSize(7);
        font.setColor(new Color(102, 102, 102));

        PdfPTable thresholdValueTable = new PdfPTable(2);
        thresholdValueTable.setWidthPercentage(100);
        thresholdValueTable.setWidths(new float[]{344.75f, 147.45f});
        for (int i = 0; i < thresholdIdArr.length(); i++) {
            String thId = thresholdIdArr.optString(i);
            // Loads the alert's data for one threshold ID, with times formatted for the user's
            // time zone and the display date format.
            JSONObject thresholdData = AlertEditAndUpdateHandler.getSingleDocDataForExport(userId, thId, notifId, timeZone, DateFormatUtil.getDisplayDateformat(), locale);
            PdfPCell cell = getCell(trimExportData(thresholdData.optString("FORMATTED_MESSAGE").replaceAll("\t", "    "), 70));
            Paragraph linkText = new Paragraph(trimExportData(thresholdData.optString("MESSAGE").replaceAll("\t", "    "), 70), font);

            // Link label such as "   # Evidence 2 Detail 3" for row index 1 and threshold index 2;
            // the words come from resource keys.
            String text = "   # " + getResolvedText("ads.incident.export.link.evidence") + " " + (count + 1) + " " + getResolvedText("ads.incident.export.link.detail") + " " + (i + 1);
            Chunk link = new Chunk(text, getFont());
            // thId + i is also passed to fillSingleData as the destination below, so this link
            // jumps to the matching detail table.
            link.setLocalGoto(thId + i);
            link.getFont().setColor(new Color(20, 135, 182));
            link.getFont().setSize(7);
            linkText.add(link);
            cell.addElement(linkText);
            cell.setBorderColor(new Color(228, 228, 228));
            thresholdValueTable.addCell(cell);
            PdfPCell timeCell = getCell(thresholdData.optString("TIME"));
            timeCell.setBorderColor(new Color(228, 228, 228));
            thresholdValueTable.addCell(timeCell);
            // Removes the formatted message so that it is not printed again among the detail
            // fields; the summary cell above has already used it.
            thresholdData.remove("FORMATTED_MESSAGE");
            fullDataTableList.add(fillSingleData(null, thresholdData, thId + i, count + 1, i + 1, userId, timeZone, locale));
        }
        thresholdTableList.add(thresholdValueTable);

        Map<String, Object> result = new HashMap<>();
        result.put("fullData", fullDataTableList);
        result.put("thresholdData", thresholdTableList);

        return result;
    }

    /**
     * Builds a 4-column table that prints key and value cells side by side. A row whose
     * LOG_OBTAINED_FROM is WORKBENCH gets back an empty table with no cells or heading. With null
     * params, every display field of the row is printed, with MESSAGE last; otherwise only the
     * listed params are printed.
     */
    private PdfPTable fillSingleData(Object params, JSONObject tabData, String destination, int thresholdCount, int docCount, Long userId, TimeZone timeZone, Locale locale) throws Exception {
        PdfPTable singleTable = new PdfPTable(4);
        if (!tabData.optString("LOG_OBTAINED_FROM").equals("WORKBENCH")) {
            singleTable.setWidthPercentage(100);
            // Each pair of columns is one key (about 36%) and one value (about 64%), and two pairs
            // share a row.
            singleTable.setWidths(new float[]{82.50f, 148.75f, 82.50f, 148.75f});
            String heading = "";
            // Threshold detail tables get "evidence : n  detail : m"; plain rows, which pass -1,
            // get "evidence detail : m".
            if (thresholdCount < 1) {
                heading = getResolvedText("ads.incident.export.link.evidence_detail") + " : " + docCount;
            } else {
                heading = getResolvedText("ads.incident.export.link.evidence") + " : " + thresholdCount + "  " + getResolvedText("ads.incident.export.link.detail") + " : " + docCount;
            }
            singleTable.addCell(getCell(1, 4, 9, heading, 20f, 5f, 5f, 5f, new Color(0, 0, 0), null, null, destination, null, 0, null));
            // This modifies the caller's row object as well as the printed output.
            tabData.remove("FORMATTED_MESSAGE");
            if (params == null) {
                // tabData now refers to the map returned for display, so the changes below do not
                // touch the caller's object.
                tabData = AlertEditAndUpdateHandler.removeInDataFields(userId, JSONUtil.jsonToMap(tabData), timeZone, DateFormatUtil.getDisplayDateformat(), locale);
                // The message is kept before the default message fields are removed, so it can be
                // printed once as the closing row.
                String message = tabData.optString("MESSAGE").replaceAll("\t", "    ");
                for (int i = 0; i < ElasticUtils.DEFAULT_MESSAGE_FIELDS.length; i++) {
                    String msgField = ElasticUtils.DEFAULT_MESSAGE_FIELDS[i];
                    tabData.remove(msgField);
                }
                // Two key/value pairs per row; a lone last field spans the remaining columns
                for (Iterator it = tabData.keys(); it.hasNext();) {
                    String key = it.next().toString();
                    String value = tabData.optString(key);
                    if (it.hasNext()) {
                        singleTable.addCell(getCell(getResolvedText(key), new Color(225, 225, 225), 1, new Color(228, 228, 228)));
                        singleTable.addCell(getCell(value, 1, new Color(228, 228, 228)));
                    } else {
                        singleTable.addCell(getCell(getResolvedText(key), new Color(225, 225, 225), 1, new Color(228, 228, 228)));
                        singleTable.addCell(getCell(1, 3, 8, value, 10f, 5f, 5f, 5f, new Color(0, 0, 0), null, null, null, null, 1, new Color(228, 228, 228)));
                    }
                    if (it.hasNext()) {
                        String key2 = it.next().toString();
                        String value2 = tabData.optString(key2);
                        singleTable.addCell(getCell(getResolvedText(key2), new Color(225, 225, 225), 1, new Color(228, 228, 228)));
                        singleTable.addCell(getCell(value2, 1, new Color(228, 228, 228)));
                    }
                }
                singleTable.addCell(getCell(getResolvedText("MESSAGE"), new Color(225, 225, 225), 1, new Color(228, 228, 228)));
                singleTable.addCell(getCell(1, 3, 8, message, 10f, 5f, 5f, 5f, new Color(0, 0, 0), null, null, null, null, 1, new Color(228, 228, 228)));
                // MESSAGE is put back only into the local display map after the table has been
                // built.
                tabData.put("MESSAGE", message);
            } else {
                JSONArray paramsArr = (JSONArray) params;
                for (int j = 0; j < paramsArr.length(); j++) {
                    String key = paramsArr.optString(j);
                    String value = tabData.optString(key);
                    singleTable.addCell(getCell(getResolvedText(key), 1, new Color(228, 228, 228)));
                    // Here two params fill one 4-column row; these key cells have no grey
                    // background, unlike the null-params layout.
                    singleTable.addCell(getCell(value, 1, new Color(228, 228, 228)));
                }
            }
        }
        return singleTable;
    }

    /**
     * Uses the same formatter call as the CSV export and builds one single-column table per actor:
     * the actor's title, then one cell per value name.
     */
    private ArrayList<PdfPTable> getParticipantsData(JSONArray data, JSONObject paramDetails) throws Exception {
        ArrayList<PdfPTable> participantTableList = new ArrayList<>();
        Long userId = paramDetails.optLong("USER_ID");
        Locale locale = (Locale) paramDetails.opt("LOCALE");
        String tabName = paramDetails.optString("TAB");
        JSONObject formatData = new JSONObject();
        // The rows are keyed by the TAB name from the details object, which is the key the
        // formatter reads.
        formatData.put(tabName, data);
        IncidentTabParticipantDataFormatter.getInstance().formatParticipantData(userId, locale, tabName, formatData);
        JSONArray actors = formatData.optJSONArray("ACTORS");
        if (actors != null) {
            for (int i = 0; i < actors.length(); i++) {
                JSONObject participantData = actors.optJSONObject(i);
                PdfPTable participantTable = new PdfPTable(1);
                participantTable.setWidthPercentage(100);
                String title = participantData.optString("TITLE");
                participantTable.addCell(getCell(getResolvedText(title), 1, new Color(228, 228, 228)));
                JSONArray valueArr = participantData.optJSONArray("VALUE");
                if (valueArr != null) {
                    for (int j = 0; j < valueArr.length(); j++) {
                        String valueName = valueArr.optJSONObject(j).optString("NAME");
                        PdfPCell cell = getCell(8, valueName, 18f, 0f, 1f, 5f, new Color(0, 0, 0), null, 1, new Color(228, 228, 228));
                        cell.setBorderWidthTop(0f);
                        // Top borders are removed and bottom borders kept only on the last value,
                        // so each actor's values read as one boxed list.
                        if (j != valueArr.length() - 1) {
                            cell.setBorderWidthBottom(0f);
                        }
                        participantTable.addCell(cell);
                    }
                }
                participantTableList.add(participantTable);
            }
        }
        return participantTableList;
    }

    @Override
    protected void handleFullData(Map<String, ArrayList<PdfPTable>> fullDataTable, Document document) {
        // Numbers the threshold sections 1, 2, 3 in the order they were built.
        int detailCount = 1;
        if (fullDataTable.size() > 0) {
            ArrayList<PdfPTable> thresholdData = fullDataTable.get("thresholdData");
            ArrayList<PdfPTable> fullData = fullDataTable.get("fullData");
            ArrayList<PdfPTable> participantData = fullDataTable.get("participantData");
            try {
                // Threshold tables come in header/value pairs
                for (int i = 0; i < thresholdData.size(); i += 2) {
                    document.newPage();
                    addTitle(document, getResolvedText("ads.incident.export.threshold_heading") + " " + detailCount++);
                    document.add(thresholdData.get(i));
                    document.add(thresholdData.get(i + 1));
                }
                // Detail tables begin on a fresh page after the threshold sections; an empty
                // Paragraph between them adds a gap.
                document.newPage();
                for (PdfPTable table : fullData) {
                    document.add(table);
                    document.add(new Paragraph());
                }
                addTitle(document, getResolvedText("ads.incident.export.actors_heading"));
                for (PdfPTable table : participantData) {
                    document.add(table);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public PdfPCell handleValueExport(String key, String value, String tab, JSONObject tabData, JSONObject widthObj, int count) throws Exception {
        // Only an INCIDENT_TIME cell on the evidence tab, for a row not from WORKBENCH, gets a
        // link; every other value is a plain bordered cell.
        if (ExportType.EVIDENCE.name().equals(tab) && !tabData.optString("LOG_OBTAINED_FROM").equals("WORKBENCH")) {
            switch (key) {
                case "INCIDENT_TIME":
                    // The cell carries the row's UUID, which is the destination fillFullData gives
                    // that row's detail table, and the label uses count + 1, matching that table's
                    // "evidence detail : n" heading.
                    return getCell(1, 1, 8, value, 10f, 5f, 0f, 5f, new Color(0, 0, 0), null, tabData.optString("INCIDENT_UUID"), null, "  #" + getResolvedText("ads.incident.export.link.evidence_detail") + " " + (count + 1), 1, new Color(228, 228, 228));
            }
        }
        return getCell(value, 1, new Color(228, 228, 228));
    }

    @Override
    public PdfPageEvent getPageEventHandler(JSONObject params) {
        String productName = "";
        try {
            productName = getResolvedText("ads.common.text.product_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DefaultPageEventHandler(font, params.optString("reportName"), productName, null);
    }

    /**
     * Cuts a value down to size characters and appends "...": a 75-character message with size 70
     * becomes 70 characters plus "...", 73 in all; shorter values are returned unchanged.
     */
    private String trimExportData(String value, int size) {
        if (value.length() > size) {
            value = value.substring(0, size) + "...";
        }
        return value;
    }

}
