/*
 * Exports a two-row notes tab through ExportManager into an in-memory PDF, then reads the PDF back
 * with PDFBox to check its text and its link annotations. NotesTab hands over its rows in a single
 * batch and marks itself done. A design subclass decides how each value cell is drawn and which
 * full-data tables follow the rows. The export helper sets the design, init parameters and output
 * stream, in that order, before exporting, and each test closes the document it loads.
 */
package com.calvodex.ads.fw.common.incident.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.incident.export.design.IncidentITextDesign;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The PDF export of an incident tab: its rows as a table, whose values may link to the rows' full data. */
public class IncidentTabExportTest {

    /** The notes tab of an incident, in one batch. */
    public static class NotesTab extends IncidentTabExportData implements ExportDataList {
        private JSONObject exportParams;
        /**
         * Starts false so that the first getNextList call yields the batch.
         */
        private boolean isCompleted = false;

        @Override
        public JSONArray getNextList() {
            if (isCompleted) {
                return new JSONArray();
            }
            // The tab is marked complete before the batch is built, so any later call takes the
            // branch above and gets an empty array.
            setDataFillCompleted();
            JSONArray rows = new JSONArray().put(new JSONObject().put("TITLE", "disk full").put("CREATED_BY", "admin"))
                    .put(new JSONObject().put("TITLE", "cleaned up").put("CREATED_BY", "guest"));
            // The batch names its tab under "tab" and carries the row objects under "data".
            return new JSONArray().put(new JSONObject().put("tab", "NOTES").put("data", rows));
        }

        @Override
        public JSONObject getExportParams() {
            // "params" fixes the column order, TITLE then CREATED_BY, which the first test checks
            // in the text; "details" returns whatever setExportParams last stored.
            return new JSONObject().put("params", new JSONArray().put("TITLE").put("CREATED_BY")).put("details", exportParams);
        }

        @Override
        public void setExportParams(JSONObject exportParams) {
            this.exportParams = exportParams;
        }

        @Override
        public boolean isDataFillCompleted() {
            return isCompleted;
        }

        @Override
        public void setDataFillCompleted() {
            isCompleted = true;
        }

        @Override
        public long getTotalCount() {
            // Fixed at 2, matching the two rows of the batch, whatever setTotalCount is given.
            return 2;
        }

        @Override
        public void setTotalCount(long totalCount) {
        }
    }

    /** Links each title to a table of the row's full data. */
    private static class LinkingDesign extends IncidentITextDesign {
        @Override
        public PdfPCell handleValueExport(String key, String value, String tab, JSONObject tabData, JSONObject widthObj, int count) {
            // A TITLE cell passes "row" + count, and fillFullData's cells pass "row" + i one
            // argument further on, so both sides share a name per row index: count 0 gives "row0"
            // with the label " #1". Every other column gets a plain gray cell.
            return "TITLE".equals(key) ? getCell(1, 1, 8, value, 5f, 5f, 5f, 5f, Color.BLACK, null, "row" + count, null, " #" + (count + 1), 1, Color.GRAY)
                    : getCell(value, 1, Color.GRAY);
        }

        @Override
        protected Map<String, ArrayList<PdfPTable>> fillFullData(JSONArray data, JSONObject paramDetails, Document document) {
            ArrayList<PdfPTable> tables = new ArrayList<PdfPTable>();
            for (int i = 0; i < data.length(); i++) {
                PdfPTable table = new PdfPTable(1);
                // Each detail table holds one cell reading "detail of" plus the row's TITLE, named
                // by the row's index.
                table.addCell(getCell(1, 1, 9, "detail of " + data.getJSONObject(i).getString("TITLE"), 5f, 5f, 5f, 5f, Color.BLACK, null, null, "row" + i, null, 0, null));
                tables.add(table);
            }
            Map<String, ArrayList<PdfPTable>> fullData = new LinkedHashMap<String, ArrayList<PdfPTable>>();
            // LinkedHashMap keeps insertion order, and all detail tables sit in row order under
            // the single key "fullData".
            fullData.put("fullData", tables);
            return fullData;
        }
    }

    private static PDDocument export(IncidentITextDesign design) throws Exception {
        NotesTab tab = new NotesTab();
        tab.setDesign(design);
        // The first argument is null. INCIDENT_ID 7 is checked below to have reached the tab's
        // stored export params, which shows that init passes these values on through
        // setExportParams.
        tab.init(null, new JSONObject().put("EXPORT_TYPE", "pdf").put("EXPORT_NAME", "incident").put("INCIDENT_ID", 7L));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tab.setOutputStream(out);
        // export reports success as true; the PDF bytes are complete only after it returns.
        assertTrue(ExportManager.export(tab));
        assertEquals(7L, tab.exportParams.getLong("INCIDENT_ID"));
        // The caller owns the loaded document and closes it with try-with-resources.
        return PDDocument.load(out.toByteArray());
    }

    @Test
    public void theTabsRowsAreWrittenInTheOrderOfItsColumns() throws Exception {
        try (PDDocument pdf = export(new IncidentITextDesign())) {
            String text = new PDFTextStripper().getText(pdf);
            // The whole extracted text is the failure message, so a broken layout can be read
            // straight from the test report.
            assertTrue(text, text.indexOf("TITLE") < text.indexOf("CREATED_BY"));
            assertTrue(text, text.indexOf("disk full") < text.indexOf("cleaned up"));
            // "guest" appears only in the second row's CREATED_BY, so this shows that the last
            // column of the last row was written.
            assertTrue(text, text.contains("guest"));
        }
    }

    @Test
    public void aValueLinksDownToTheFullDataOfItsRow() throws Exception {
        try (PDDocument pdf = export(new LinkingDesign())) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("detail of cleaned up"));
            int links = 0;
            for (int pageIndex = 0; pageIndex < pdf.getNumberOfPages(); pageIndex++) {
                for (PDAnnotation annotation : pdf.getPage(pageIndex).getAnnotations()) {
                    // Only link annotations with a go-to action are counted; other annotations are
                    // skipped.
                    if (annotation instanceof PDAnnotationLink && ((PDAnnotationLink) annotation).getAction() instanceof PDActionGoTo) {
                        PDPageXYZDestination target = (PDPageXYZDestination) ((PDActionGoTo) ((PDAnnotationLink) annotation).getAction()).getDestination();
                        int targetPage = target.retrievePageNumber();
                        // A link must point below itself: either to a later page, or to the same
                        // page with a destination top under the link's lower edge, since PDF y
                        // values grow upward.
                        assertTrue("the full data follows the rows", targetPage > pageIndex
                                || targetPage == pageIndex && target.getTop() < annotation.getRectangle().getLowerLeftY());
                        links++;
                    }
                }
            }
            // One link per TITLE cell, and there are two rows.
            assertEquals(2, links);
        }
    }
}
