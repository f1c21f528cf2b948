package com.calvodex.ads.fw.common.incident.export.design;

import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The PDF design of incident exports: the rows of a tab as a table, then their full data, in
 * cells of the given font size, colours, padding, borders and, optionally, links within the
 * document.
 */
public class IncidentITextDesign extends DefaultITextDesign {

    private static final Logger LOGGER = Logger.getLogger(IncidentITextDesign.class.getName());
    private static final Color HEADER_COLOR = new Color(53, 68, 76);
    private static final Color LINK_COLOR = new Color(20, 135, 182);

    /** The tabs of an incident whose rows are exported. */
    public enum ExportType {
        EVIDENCE, NOTES, ACTIVITY
    }

    protected Font font = getFont();

    public PdfPCell getCell(String text) {
        return getCell(1, 1, 8, text, 5f, 5f, 5f, 5f, Color.BLACK, null, null, null, null, Rectangle.BOX, new Color(228, 228, 228));
    }

    public PdfPCell getCell(String text, int colSpan, Color borderColor) {
        return getCell(1, colSpan, 8, text, 5f, 5f, 5f, 5f, Color.BLACK, null, null, null, null, Rectangle.BOX, borderColor);
    }

    public PdfPCell getCell(String text, Color background, int colSpan, Color borderColor) {
        return getCell(1, colSpan, 8, text, 5f, 5f, 5f, 5f, Color.BLACK, background, null, null, null, Rectangle.BOX, borderColor);
    }

    public PdfPCell getCell(int fontSize, String text, Color fontColor, Color background, int border, Color borderColor) {
        return getCell(1, 1, fontSize, text, 5f, 5f, 5f, 5f, fontColor, background, null, null, null, border, borderColor);
    }

    /**
     * A cell that is also the destination of the name, so links of the document can point to it.
     */
    public PdfPCell getCell(int fontSize, String text, Color fontColor, Color background, int border, Color borderColor, String destination) {
        return getCell(1, 1, fontSize, text, 5f, 5f, 5f, 5f, fontColor, background, null, destination, null, border, borderColor);
    }

    public PdfPCell getCell(int fontSize, String text, float paddingLeft, float paddingRight, float paddingTop, float paddingBottom, Color fontColor, Color background,
            int border, Color borderColor) {
        return getCell(1, 1, fontSize, text, paddingLeft, paddingRight, paddingTop, paddingBottom, fontColor, background, null, null, null, border, borderColor);
    }

    /**
     * A cell spanning the rows and columns, its text in the size and colour, with the padding,
     * background and border. With a link target the cell links to that destination of the
     * document: through the link text after its text when one is given, else through its text.
     * With a destination the cell is that destination.
     */
    public PdfPCell getCell(int rowSpan, int colSpan, int fontSize, String text, float paddingLeft, float paddingRight, float paddingTop, float paddingBottom,
            Color fontColor, Color background, String linkTarget, String destination, String linkText, int border, Color borderColor) {
        Font cellFont = getFont();
        cellFont.setSize(fontSize);
        if (fontColor != null) {
            cellFont.setColor(fontColor);
        }
        Chunk textChunk = new Chunk(text == null ? "" : text, cellFont);
        if (destination != null) {
            textChunk.setLocalDestination(destination);
        }
        Phrase phrase = new Phrase(textChunk);
        if (linkTarget != null) {
            if (linkText != null) {
                Font linkFont = getFont();
                linkFont.setSize(7);
                linkFont.setColor(LINK_COLOR);
                phrase.add(new Chunk(linkText, linkFont).setLocalGoto(linkTarget));
            } else {
                textChunk.setLocalGoto(linkTarget);
            }
        }
        PdfPCell cell = new PdfPCell(phrase);
        cell.setRowspan(rowSpan);
        cell.setColspan(colSpan);
        cell.setPaddingLeft(paddingLeft);
        cell.setPaddingRight(paddingRight);
        cell.setPaddingTop(paddingTop);
        cell.setPaddingBottom(paddingBottom);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        if (background != null) {
            cell.setBackgroundColor(background);
        }
        cell.setBorder(border);
        if (borderColor != null) {
            cell.setBorderColor(borderColor);
        }
        return cell;
    }

    /** The relative width of the column of the key, from the item's "width" ({key: width}); 1 when it has none. */
    public int getCellWidth(String key, JSONObject widthObj) {
        return widthObj == null ? 1 : Math.max(1, widthObj.optInt(key, 1));
    }

    /**
     * Draws the "TABLE" items: the first record of the item holds the tab ("tab") and its rows
     * ("data"); the item's params hold the columns ("params") and their widths ("width").
     */
    @Override
    public void handleCustomItemType(Document document, Font font, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
        if ("TABLE".equals(exportItem.getType())) {
            populateData(document, exportItem);
        }
    }

    /**
     * The title of the tab, a header row, one row per record (each value through
     * handleValueExport), then the full data of the rows (fillFullData, handleFullData).
     */
    protected void populateData(Document document, ExportItem exportItem) throws Exception {
        DataSource dataSource = exportItem.getDataSource();
        JSONObject paramDetails = exportItem.getParams();
        if (dataSource == null || !dataSource.hasNext()) {
            return;
        }
        JSONObject record = (JSONObject) dataSource.next();
        String tab = record.getString("tab");
        JSONArray data = record.getJSONArray("data");
        if (data.length() == 0) {
            return;
        }
        JSONArray columns = paramDetails.optJSONArray("params");
        JSONObject widthObj = paramDetails.optJSONObject("width");
        addTitle(document, getResolvedText(tab));
        int[] widths = new int[columns.length()];
        PdfPTable table = new PdfPTable(columns.length());
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        for (int i = 0; i < columns.length(); i++) {
            String key = columns.optString(i);
            widths[i] = getCellWidth(key, widthObj);
            table.addCell(getCell(8, getResolvedText(key), Color.WHITE, HEADER_COLOR, Rectangle.NO_BORDER, null));
        }
        table.setWidths(widths);
        for (int i = 0; i < data.length(); i++) {
            JSONObject tabData = data.getJSONObject(i);
            for (int j = 0; j < columns.length(); j++) {
                String key = columns.optString(j);
                table.addCell(handleValueExport(key, tabData.optString(key).replaceAll("\t", "    "), tab, tabData, widthObj, i));
            }
        }
        table.setSplitLate(false);
        document.add(table);
        handleFullData(fillFullData(data, paramDetails, document), document);
    }

    /**
     * The tables that show the rows in full, by kind; none by default.
     */
    protected Map<String, ArrayList<PdfPTable>> fillFullData(JSONArray data, JSONObject paramDetails, Document document) throws Exception {
        return new LinkedHashMap<String, ArrayList<PdfPTable>>();
    }

    /**
     * Adds the tables of the full data, each on its own.
     */
    protected void handleFullData(Map<String, ArrayList<PdfPTable>> fullDataTable, Document document) {
        try {
            for (ArrayList<PdfPTable> tables : fullDataTable.values()) {
                for (PdfPTable table : tables) {
                    document.add(table);
                    document.add(new Paragraph());
                }
            }
        } catch (DocumentException e) {
            LOGGER.log(Level.SEVERE, "Full data could not be added to the export", e);
        }
    }

    /** The cell of one value of a tab row; a plain cell unless a design shows it otherwise. */
    public PdfPCell handleValueExport(String key, String value, String tab, JSONObject tabData, JSONObject widthObj, int count) throws Exception {
        return getCell(value, 1, new Color(228, 228, 228));
    }
}
