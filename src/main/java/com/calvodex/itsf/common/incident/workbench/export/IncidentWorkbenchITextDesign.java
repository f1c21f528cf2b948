/*
 * Renders the incident workbench parts of an iText PDF export on top of IncidentITextDesign.
 * handleCustomItemType dispatches each ExportItem by its type string to table, sub heading page,
 * tab heading, no-data or process tree output, and counts each sub heading page toward the
 * export's progress. Sub heading pages and table rows are tied together by name:
 * fillSubHeadingPage leaves the page ID in destination for getCellForIndexPage to attach, and
 * getLinkCell jumps to such a name.
 */
package com.calvodex.itsf.common.incident.workbench.export;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.incident.export.design.IncidentITextDesign;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.incident.workbench.export.util.ProcessHuntingExportUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentWorkbenchITextDesign extends IncidentITextDesign {

    private static final Logger LOGGER = Logger.getLogger(IncidentWorkbenchITextDesign.class.getName());

    /**
     * Pending local destination name, set by fillSubHeadingPage, then attached and reset to null
     * by the next getCellForIndexPage call.
     */
    private String      destination = null;
    /**
     * Read from details.EXPORT_ID of the first item that has it. A value of 0 means unknown, so a
     * missing value, which optLong returns as 0, is looked up again on the next item.
     */
    private Long        exportID    = 0L;

    public void handleCustomItemType(Document document, Font font, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
        if(exportID.equals(0L)) {
            exportID    = exportItem.getParams().optJSONObject("details").optLong("EXPORT_ID");
        }
        // Table items whose total count is zero produce nothing, not even a title, and types not
        // matched below are ignored.
        if ("TABLE".equals(exportItem.getType()) || "ANALYSIS_DETAILS".equals(exportItem.getType())) {
            if (exportItem.getDataSource().getTotalCount() > 0) {
                populateData(document, exportItem);
            }
        } else if ("HEADING_PAGE".equals(exportItem.getType())) {
            fillSubHeadingPage(document, pdfWriter, exportItem.getParams());
            // Reads the adapter's completed count and writes it back plus one, so each
            // HEADING_PAGE item adds exactly one for this export.
            long completedCount = ObjectFactory.getInstance().getExportAdapter().getCompletedCount(exportID) + 1;
            ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportID, completedCount);
        } else if ("TAB_HEADING".equals(exportItem.getType())) {
            addTabHeading(document, exportItem.getParams());
            // getBoolean throws JSONException if IS_TAB_DATA_AVAILABLE is missing.
            if(!exportItem.getParams().getBoolean("IS_TAB_DATA_AVAILABLE")) {
                fillWithNoData(document);
            }
        } else if ("NO_DATA_AVAILABLE".equals(exportItem.getType())) {
            fillWithNoData(document);
        } else if("TREE".equals(exportItem.getType())) {
            DataSource dataSource = exportItem.getDataSource();
            if (dataSource != null && dataSource.hasNext()) {
                // Only the first object of the data source is drawn as the tree.
                JSONObject nodes      = (JSONObject) dataSource.next();
                ProcessHuntingExportUtil.getProcessTreeForPDF(nodes, document, 0, font);
            }
        }
    }

    /**
     * Takes one object from the data source holding tab, data and optional span and link settings.
     * It adds a title, a header table and a value table whose columns follow params.params, and an
     * empty data array adds nothing.
     */
    protected void populateData(Document document, ExportItem exportItem) throws Exception {
        DataSource dataSource = exportItem.getDataSource();
        JSONObject paramDetails = exportItem.getParams();
        if (dataSource != null && dataSource.hasNext()) {
            JSONObject nextObj = (JSONObject) dataSource.next();
            String tab = nextObj.getString("tab");
            JSONArray data = nextObj.getJSONArray("data");
            JSONObject spanData = nextObj.optJSONObject("CUSTOM_ROW_SPAN_DATA");
            String linkColumn = nextObj.optString("LINK_COLUMN");
            if (data.length() > 0) {
                JSONArray paramArr = paramDetails.optJSONArray("params");
                JSONObject widthObj = paramDetails.optJSONObject("width");

                addTitle(document, getResolvedText(tab));

                int[] widthPercent = new int[paramArr.length()];
                PdfPTable headerTable = new PdfPTable(paramArr.length());
                headerTable.setWidthPercentage(100);
                PdfPTable valueTable = new PdfPTable(paramArr.length());
                valueTable.setWidthPercentage(100);

                for (int i = 0; i < paramArr.length(); i++) {
                    String key = paramArr.optString(i);
                    widthPercent[i] = getCellWidth(key, widthObj);
                    headerTable.addCell(getCell(8, getResolvedText(key), new Color(255, 255, 255), new Color(53, 68, 76), Rectangle.NO_BORDER, null));
                }
                headerTable.setWidths(widthPercent);
                // With split late off, a row that does not fit is split on the current page rather
                // than first being moved to the next.
                headerTable.setSplitLate(Boolean.FALSE);
                document.add(headerTable);

                valueTable.setWidths(widthPercent);

                // row index where the next spanned cell starts, and position in SPAN_DATA
                int rowSpanRelative = 0;
                int counter = 0;
                for (int i = 0; i < data.length(); i++) {
                    JSONObject tabData = data.getJSONObject(i);
                    for (int j = 0; j < paramArr.length(); j++) {
                        String key = paramArr.optString(j);
                        // Keys missing from a row give an empty string, and tabs become four
                        // spaces.
                        String value = tabData.optString(key).replaceAll("\t", "    ");
                        // Cells of the span column are written only on the first row of each
                        // group, and their rowspan covers the rows below. With SPAN_DATA [2,1,3],
                        // row 0 gets a cell spanning 2 and the next start becomes 2. Row 1 adds
                        // none, row 2 spans 1, row 3 spans 3, and rows 4 and 5 add none. Past the
                        // end of SPAN_DATA optInt returns 1, so each later row gets its own cell.
                        if (spanData != null && key.equals(spanData.getString("SPAN_COLUMN"))) {
                            if (i == rowSpanRelative) {
                                int rowSpan = spanData.getJSONArray("SPAN_DATA").optInt(counter, 1);
                                rowSpanRelative = rowSpanRelative + rowSpan;
                                counter++;
                                valueTable.addCell(getCell(rowSpan, 1, 8, value, 5f, 5f, 0f, 10f, new Color(0, 0, 0), null, null, null, null, Rectangle.TOP, new Color(228, 228, 228)));
                            }
                        } else {
                            valueTable.addCell(handleValueExport(key, value, linkColumn, tabData, widthObj, i));
                        }
                    }
                }
                valueTable.setSplitLate(Boolean.FALSE);
                document.add(valueTable);
            }
        }
    }

    public void fillIndexPage(Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception {
        String[] title = {"its.export.text.incident", "its.export.text.workbench"};
        fillTitlePage(document, pdfWriter, indexParams, null, title);
    }

    public void fillSubHeadingPage(Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception {
        indexParams = getIndexParams(indexParams);
        // The ID stays in destination while fillTitlePage runs, so the first cell built by
        // getCellForIndexPage carries it. Clearing it afterwards keeps an unused ID from landing
        // on a later cell.
        destination = indexParams.optString("ID");
        fillTitlePage(document, pdfWriter, indexParams, destination, new String[]{indexParams.optString("title"), "its.export.text.analysis"});
        if (destination != null) {
            destination = null;
        }
    }

    public JSONObject getIndexParams(JSONObject params) throws Exception {
        JSONObject indexParams = new JSONObject();
        // The path is server.home plus a service property keyed by the lower-cased TYPE_NAME,
        // defaulting to export/images/baseImage.jpg, with both slash kinds turned into the
        // platform separator. For TYPE_NAME Process the key is ads.export.iw_process_image_url,
        // while the title key below keeps the original case.
        String baseImageUrl = System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("ads.export.iw_" + params.getString("TYPE_NAME").toLowerCase() + "_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);
        indexParams.put("tableValues", params.getJSONArray("ANALYSIS_DETAILS"));
        indexParams.put("ID", params.getString("ID"));
        indexParams.put("indexImagePath", baseImageUrl);
        indexParams.put("title", "its.export.text." + params.getString("TYPE_NAME"));
        return indexParams;
    }

    protected void handleFullData(Map<String, ArrayList<PdfPTable>> fullDataTable, Document document) {

    }

    public PdfPageEvent getPageEventHandler(JSONObject params) {
        return null;
    }

    public PdfPCell handleValueExport(String key, String value, String linkColumn, JSONObject tabData, JSONObject widthObj, int count) throws Exception {
        // Only the LINK_COLUMN column becomes a link, to the destination named by the row's
        // Analysis value. It is labelled " #" plus the resolved analysis page text, and the
        // column's own value is not shown.
        if (linkColumn.equals(key)) {
            return getLinkCell(1, 1, 8, 10f, 5f, 0f, 5f, new Color(0, 0, 0), null, tabData.optString("Analysis"), " #" + getResolvedText("ads.export.link.analysis_page"), Rectangle.TOP, new Color(228, 228, 228));
        } else {
            return getCell(value, 1, new Color(228, 228, 228));
        }
    }

    protected PdfPCell getCellForIndexPage(String text) {
        Font font = getFont();
        font.setSize(9);
        return getCellForIndexPage(text, font);
    }
    /**
     * Grey 9pt text, used for the keys in addRows.
     */
    protected PdfPCell getGreyedCellForIndexPage(String text) {
        Font font = getFont();
        font.setSize(9);
        font.setColor(new Color(164, 164, 164));
        return getCellForIndexPage(text, font);
    }
    private PdfPCell getCellForIndexPage(String text, Font font) {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setMinimumHeight(20f);
        cell.setLeading(1.0f, 1.5f);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setVerticalAlignment(1);

        // the first cell written after a sub heading page carries its local destination
        Paragraph paragraph;
        if (destination == null) {
            paragraph = new Paragraph(text, font);
        } else {
            paragraph = new Paragraph("", font);
            Chunk link = new Chunk(text, font);
            link.setLocalDestination(destination);
            paragraph.add(link);
            destination = null;
        }
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Uses only the first key of each object, so each element should hold a single pair. Each pair
     * fills three consecutive cells: the greyed key, a colon and the value.
     */
    public void addRows(JSONArray tableValues, PdfPTable table) {
        try {
            for (int i = 0; i < tableValues.length(); i++) {
                JSONObject keyValuePair = tableValues.getJSONObject(i);
                String key = (String) keyValuePair.keys().next();
                if (key != null) {
                    table.addCell(getGreyedCellForIndexPage(key));
                    table.addCell(getCellForIndexPage(":"));
                    table.addCell(getCellForIndexPage(keyValuePair.optString(key)));
                }
            }
        } catch (JSONException jsonException) {
            LOGGER.log(Level.SEVERE, "Exception while adding table rows : ", jsonException);
        }
    }

    private void addTabHeading(Document document, JSONObject exportItem) throws Exception {
        PdfPTable headTable = new PdfPTable(1);
        headTable.setWidthPercentage(100);
        headTable.setWidths(new int[]{100});
        headTable.addCell(getCell(12, exportItem.getString("TAB_HEADING"), 0f, 5f, 30f, 0f, new Color(0,0,0), null, Rectangle.NO_BORDER, null));
        headTable.completeRow();
        document.add(headTable);
    }

    protected PdfPCell getLinkCell(int rowSpan,int colSpan,int fontSize,float paddingLeft,float paddingRight,float paddingTop,float paddingBottom,Color fontColor,Color backgroundColor,String source, String name, int borderStyle,Color borderColor) {
        PdfPCell cell = new PdfPCell();
        cell.setRowspan(rowSpan);
        cell.setColspan(colSpan);
        Font font = getFont();
        font.setSize(fontSize);
        font.setColor(fontColor);
        cell.setPaddingLeft(paddingLeft);
        cell.setPaddingRight(paddingRight);
        cell.setPaddingTop(paddingTop);
        cell.setPaddingBottom(paddingBottom);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        // Only NO_BORDER is applied. Any other style keeps PdfPCell's default border, while
        // borderColor still applies.
        if (borderStyle == com.lowagie.text.Rectangle.NO_BORDER) {
            cell.setBorder(borderStyle);
        }
        if (backgroundColor != null) {
            cell.setBackgroundColor(backgroundColor);
        }
        if (borderColor != null) {
            cell.setBorderColor(borderColor);
        }
        cell.setLeading(1.0f, 1.5f);
        Paragraph paragraph = new Paragraph();

        // Without a source the cell holds an empty paragraph, and a missing name defaults to "
        // #Details".
        if (source != null) {
            if(name == null) {
                name = "    #Details";
            }
            Chunk link  = new Chunk(name, getFont());
            // The jump resolves only to a chunk given the same name through setLocalDestination,
            // as getCellForIndexPage does with a sub heading page ID.
            link.setLocalGoto(source);
            link.getFont().setColor(new Color(20, 135, 182));
            link.getFont().setSize(fontSize);
            paragraph.add(link);
        }
        cell.addElement(paragraph);
        return cell;
    }

    public void addTitle(Document document, String title) throws Exception{
        PdfPTable headTable = new PdfPTable(1);
        headTable.setWidthPercentage(100);
        headTable.setWidths(new int[]{100});
        headTable.addCell(getCell(11, title, 0f, 5f, 15f, 10f, new Color(0,0,0), null, com.lowagie.text.Rectangle.NO_BORDER, null));
        headTable.completeRow();
        document.add(headTable);
    }
}
