/*
 * Writes an export as a PDF through the com.lowagie (iText) API. write opens an A4 document,
 * encrypts it when the export is password protected, attaches the page event handler, fills the
 * index page, then writes each item in order and closes the document even on failure. Table and
 * image items are pulled record by record from their DataSource, and each drawn table record
 * advances the export's progress by one. The locale set by write is the one getResolvedText uses
 * for every later lookup.
 */
package com.calvodex.ads.fw.common.export.itext.design;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default PDF layout: an index page (image, report name and the export's details), then each
 * item with its title. A table item is drawn linear (one row per record under a header row) or
 * bilinear (one name/value table per record); an image item draws each image it gives. Other item
 * types go to handleCustomItemType.
 */
public class DefaultITextDesign implements ITextDesign {

    /**
     * Longest text of one bilinear cell when cells are broken on the limit.
     */
    private static final int BILINEAR_CELL_LIMIT = 1000;

    private boolean breakBilinearCellOnLimitExceed = false;
    private final List<String> skippableEmptyFields = new ArrayList<String>();
    /**
     * Replaced at the start of each write; before that, text resolves in the JVM's default locale.
     */
    private Locale locale = Locale.getDefault();

    public void setBreakBilinearCellOnLimitExceed(Boolean breakCell) {
        // Only Boolean.TRUE turns breaking on; null and false leave long bilinear values in one
        // cell.
        this.breakBilinearCellOnLimitExceed = Boolean.TRUE.equals(breakCell);
    }

    /**
     * Fields left out of a bilinear record when they hold no value.
     */
    public void addSkippableEmptyFields(List<String> fields) {
        skippableEmptyFields.addAll(fields);
    }

    /**
     * A new font on each call, so callers may change it.
     */
    public Font getFont() {
        // Helvetica 9 point, normal, black; callers set size, style or colour on their own copy,
        // as the header cell does with white.
        return new Font(Font.HELVETICA, 9, Font.NORMAL, Color.BLACK);
    }

    protected String getResolvedText(String key) {
        // A null key resolves to the empty string without a bundle lookup.
        return key == null ? "" : I18N.getInstance().getBundle(locale).getString(key);
    }

    @Override
    public PdfPageEvent getPageEventHandler(JSONObject params) {
        // The header text is the index params' reportName, null when absent so no header is drawn;
        // the footer gets the productName service property, empty by default, and no generation
        // time.
        return new DefaultPageEventHandler(getFont(), params.optString("reportName", null), ObjectFactory.getServiceProperty("productName", ""), null);
    }

    @Override
    public void write(ExportData exportData, List<ExportItem> items, OutputStream outputStream) throws Exception {
        // Set before anything is drawn, so every header, title and no-data text of this export
        // resolves in its locale.
        this.locale = exportData.getExportLocale();
        // The 50-point top and bottom margins leave room for the page event's header 15 points
        // above the top and its footer 20 points below the bottom.
        Document document = new Document(PageSize.A4, 36, 36, 50, 50);
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
        if (exportData.isPasswordProtected()) {
            // The same UTF-8 bytes serve as user and owner password and readers may only print;
            // iText accepts encryption only before document.open.
            byte[] password = exportData.getPassword().getBytes("UTF-8");
            writer.setEncryption(password, password, PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        }
        JSONObject indexParams = exportData.getIndexParams();
        // Registered before open so the first page's end-of-page event fires as well.
        PdfPageEvent pageEvent = getPageEventHandler(indexParams);
        if (pageEvent != null) {
            writer.setPageEvent(pageEvent);
        }
        document.open();
        try {
            // The index page is written only when the params hold at least one key.
            if (indexParams != null && indexParams.length() > 0) {
                fillIndexPage(document, writer, indexParams);
            }
            for (ExportItem item : items) {
                writeItem(document, writer, exportData, item);
            }
            if (items.isEmpty()) {
                fillWithNoData(document);
            }
        } finally {
            // Closing in finally finishes the PDF on the stream even when an item throws, and the
            // exception still propagates.
            document.close();
        }
    }

    private void writeItem(Document document, PdfWriter writer, ExportData exportData, ExportItem item) throws Exception {
        // Only the table and image types get the item's title from here; a custom type draws its
        // own.
        if (ExportItem.ITEM_TABLE.equals(item.getType())) {
            if (item.getTitle() != null) {
                addTitle(document, item.getTitle());
            }
            addTable(document, exportData, item);
        } else if (ExportItem.ITEM_IMAGE.equals(item.getType())) {
            if (item.getTitle() != null) {
                addTitle(document, item.getTitle());
            }
            DataSource dataSource = item.getDataSource();
            while (dataSource != null && dataSource.hasNext()) {
                Object image = dataSource.next();
                // An AWT image is wrapped as a PDF image; any object that is neither is skipped,
                // and a null data source gives only the title.
                if (image instanceof java.awt.Image) {
                    image = Image.getInstance((java.awt.Image) image, null);
                }
                // Scaled to fit the page's content area, keeping its proportions.
                if (image instanceof Image) {
                    ((Image) image).scaleToFit(document.right() - document.left(), document.top() - document.bottom());
                    document.add((Image) image);
                }
            }
        } else {
            handleCustomItemType(document, getFont(), item, writer);
        }
    }

    /**
     * Draws item types this design does not know; none by default.
     */
    public void handleCustomItemType(Document document, Font font, ExportItem exportItem, PdfWriter pdfWriter) throws Exception {
    }

    /**
     * Rows that are not JSON objects are skipped and neither counted nor reported as progress;
     * when the item names no headers, the columns are each record's own keys.
     */
    private void addTable(Document document, ExportData exportData, ExportItem item) throws Exception {
        JSONObject params = item.getParams();
        List<String> headers = ExportManager.getHeaders(params);
        boolean translate = params.optBoolean("i18nTableHeaders", true);
        // Any tableType other than bilinear, in any letter case, gives the linear layout.
        boolean bilinear = "bilinear".equalsIgnoreCase(params.optString("tableType"));
        DataSource dataSource = item.getDataSource();
        PdfPTable table = null;
        int count = 0;
        while (dataSource != null && dataSource.hasNext()) {
            Object row = dataSource.next();
            if (!(row instanceof JSONObject)) {
                continue;
            }
            JSONObject record = (JSONObject) row;
            List<String> columns = headers.isEmpty() ? keys(record) : headers;
            if (bilinear) {
                // Bilinear: one two-column table per record, name 30% wide and value 70%, with 8
                // points of space below.
                PdfPTable recordTable = new PdfPTable(new float[] {30f, 70f});
                recordTable.setWidthPercentage(100);
                recordTable.setSpacingAfter(8f);
                for (String column : columns) {
                    String value = value(record, column);
                    // A listed field is left out when its value is empty or the "-" that value()
                    // gives for a missing or null entry.
                    if (skippableEmptyFields.contains(column) && ("-".equals(value) || value.isEmpty())) {
                        continue;
                    }
                    recordTable.addCell(getHeaderCell(translate ? getResolvedText(column) : column));
                    addBilinearValue(recordTable, value);
                }
                document.add(recordTable);
            } else {
                if (table == null) {
                    // Linear: the single table is built on the first record, so its column count
                    // and header row come from that record's columns.
                    table = new PdfPTable(columns.size());
                    table.setWidthPercentage(100);
                    // The header row repeats at the top of every page the table spans.
                    table.setHeaderRows(1);
                    for (String column : columns) {
                        table.addCell(getHeaderCell(translate ? getResolvedText(column) : column));
                    }
                }
                for (String column : columns) {
                    table.addCell(getValueCell(value(record, column)));
                }
            }
            count++;
            // Progress advances by one per drawn record, in either layout.
            ExportManager.updateProgress(exportData, 1);
        }
        if (table != null) {
            // The linear table is added only after all rows are read, so it is held in memory
            // until then.
            document.add(table);
        }
        if (count == 0) {
            // No drawable record gives the no-data line in place of the table.
            fillWithNoData(document);
        }
    }

    /**
     * Example with breaking on: a 2500-character value gives characters 0-999 beside the name,
     * then rows of an empty cell with 1000-1999 and an empty cell with 2000-2499; the empty cells
     * keep two columns aligned.
     */
    private void addBilinearValue(PdfPTable table, String value) {
        if (!breakBilinearCellOnLimitExceed || value.length() <= BILINEAR_CELL_LIMIT) {
            table.addCell(getValueCell(value));
            return;
        }
        PdfPCell cell = getValueCell(value.substring(0, BILINEAR_CELL_LIMIT));
        table.addCell(cell);
        for (int start = BILINEAR_CELL_LIMIT; start < value.length(); start += BILINEAR_CELL_LIMIT) {
            table.addCell(getValueCell(""));
            table.addCell(getValueCell(value.substring(start, Math.min(value.length(), start + BILINEAR_CELL_LIMIT))));
        }
    }

    private static List<String> keys(JSONObject record) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> iterator = record.keys(); iterator.hasNext();) {
            keys.add(iterator.next());
        }
        return keys;
    }

    private static String value(JSONObject record, String column) {
        Object value = record.opt(column);
        // A missing key and JSON null both show as "-"; any other value is its String.valueOf
        // text.
        return value == null || JSONObject.NULL.equals(value) ? "-" : String.valueOf(value);
    }

    private PdfPCell getHeaderCell(String text) {
        Font font = getFont();
        font.setColor(Color.WHITE);
        PdfPCell cell = new PdfPCell(new Paragraph(text, font));
        cell.setBackgroundColor(new Color(53, 68, 76));
        cell.setPadding(4f);
        return cell;
    }

    private PdfPCell getValueCell(String text) {
        PdfPCell cell = new PdfPCell(new Paragraph(text, getFont()));
        cell.setBorderColor(new Color(228, 228, 228));
        cell.setPadding(4f);
        return cell;
    }

    /**
     * The first page: the index image, the report name and the export's details.
     */
    public void fillIndexPage(Document document, PdfWriter pdfWriter, JSONObject indexParams) throws Exception {
        // The report name is the only title and the page gets no destination name.
        fillTitlePage(document, pdfWriter, indexParams, null, new String[] {indexParams.optString("reportName")});
    }

    /**
     * A page with the image of indexImagePath (when the file exists), the titles (i18n keys or
     * text) and the rows of topTableValues and tableValues. The destination, when given, names
     * the page for links.
     */
    protected void fillTitlePage(Document document, PdfWriter pdfWriter, JSONObject indexParams, String destination, String[] titles) throws Exception {
        String imagePath = indexParams.optString("indexImagePath", null);
        // The image is drawn only when the path names an existing file, at most the content width
        // wide and 200 points high.
        if (imagePath != null && new File(imagePath).isFile()) {
            Image image = Image.getInstance(imagePath);
            image.scaleToFit(document.right() - document.left(), 200f);
            document.add(image);
        }
        Font titleFont = getFont();
        titleFont.setSize(16);
        titleFont.setStyle(Font.BOLD);
        for (String title : titles) {
            if (title != null && !title.isEmpty()) {
                // Null and empty titles are skipped; the rest are resolved through getResolvedText
                // and set in 16-point bold.
                Paragraph paragraph = new Paragraph(getResolvedText(title), titleFont);
                paragraph.setSpacingAfter(10f);
                document.add(paragraph);
            }
        }
        // Three columns, greyed label, colon and value, at 35%, 5% and 60% of the width.
        PdfPTable table = new PdfPTable(new float[] {35f, 5f, 60f});
        table.setWidthPercentage(100);
        for (String key : new String[] {"topTableValues", "tableValues"}) {
            JSONArray rows = indexParams.optJSONArray(key);
            if (rows != null) {
                addRows(rows, table);
            }
        }
        if (table.size() > 0) {
            document.add(table);
        }
        document.newPage();
    }

    /**
     * One label : value row per entry; each entry is an object whose first key is the label.
     */
    public void addRows(JSONArray tableValues, PdfPTable table) {
        for (int index = 0; index < tableValues.length(); index++) {
            JSONObject entry = tableValues.optJSONObject(index);
            if (entry == null || entry.length() == 0) {
                continue;
            }
            // Only the first key the iterator gives is used and further keys are ignored; empty
            // and non-object entries were skipped above.
            String key = entry.keys().next();
            table.addCell(getGreyedCellForIndexPage(key));
            table.addCell(getCellForIndexPage(":"));
            table.addCell(getCellForIndexPage(entry.optString(key)));
        }
    }

    protected PdfPCell getCellForIndexPage(String text) {
        PdfPCell cell = new PdfPCell(new Paragraph(text, getFont()));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setMinimumHeight(20f);
        return cell;
    }

    protected PdfPCell getGreyedCellForIndexPage(String text) {
        Font font = getFont();
        font.setColor(new Color(164, 164, 164));
        PdfPCell cell = new PdfPCell(new Paragraph(text, font));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setMinimumHeight(20f);
        return cell;
    }

    public void addTitle(Document document, String title) throws Exception {
        Font font = getFont();
        font.setSize(11);
        font.setStyle(Font.BOLD);
        Paragraph paragraph = new Paragraph(title, font);
        paragraph.setSpacingBefore(10f);
        paragraph.setSpacingAfter(8f);
        document.add(paragraph);
    }

    protected void fillWithNoData(Document document) throws Exception {
        // The text comes from the ads.table.no_data_available key in the export's locale.
        document.add(new Paragraph(getResolvedText("ads.table.no_data_available"), getFont()));
    }

    protected Locale getLocale() {
        return locale;
    }
}
