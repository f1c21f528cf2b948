package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writes an advanced report export while its rows are read. As XLS: setHeader starts the sheet,
 * each writeRow adds a row (values by header), addDisclaimerInXls ends the sheet and writes the
 * workbook. As PDF: each writeRow gets a chunk of the report (headers and result rows) and adds it
 * as a table; the chunk marked with "disclaimer" is the last and closes the document.
 */
public class AdvancedReportExportHelper {

    private static final String EMPTY_VALUE = "-";

    public ReportLazyLoading rllo;

    private final OutputStream out;
    private List<String> headers = new ArrayList<String>();
    private HSSFWorkbook workbook;
    private Sheet sheet;
    private Document document;

    public AdvancedReportExportHelper(ReportLazyLoading rllo, OutputStream out) {
        this.rllo = rllo;
        this.out = out;
    }

    /** Starts the sheet with a row of the headers; the group-by columns come first among them. */
    public void setHeader(List headers, int groupByCount) {
        this.headers = new ArrayList<String>();
        for (Object header : headers) {
            this.headers.add(String.valueOf(header));
        }
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet("Report");
        addXlsRow(this.headers);
    }

    public void writeRow(Map row) throws IOException, DocumentException {
        if ("PDF".equals(rllo.getViewAs())) {
            writePdfChunk(row);
            return;
        }
        List<String> values = new ArrayList<String>();
        for (String header : headers) {
            Object value = row.get(header);
            values.add(value == null ? EMPTY_VALUE : value.toString());
        }
        addXlsRow(values);
    }

    public void addNoDataInXls() {
        addXlsRow(Collections.singletonList(NmsUtil.GetString("webclient.reports.nodata")));
    }

    /** Adds the disclaimer, writes the workbook and closes the output. */
    public void addDisclaimerInXls() throws IOException {
        addXlsRow(Collections.<String>emptyList());
        addXlsRow(Collections.singletonList(NmsUtil.GetString("opm.advreports.disclaimer")));
        try {
            workbook.write(out);
        } finally {
            workbook.close();
            out.close();
        }
    }

    private void addXlsRow(List<String> values) {
        Row xlsRow = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < values.size(); i++) {
            xlsRow.createCell(i).setCellValue(values.get(i));
        }
    }

    private void writePdfChunk(Map reportData) throws DocumentException, IOException {
        if (document == null) {
            document = new Document(PageSize.A4.rotate());
            PdfWriter.getInstance(document, out);
            document.open();
        }
        List chunkHeaders = (List) reportData.get("headers");
        List rows = (List) reportData.get("result");
        if (chunkHeaders != null && !chunkHeaders.isEmpty() && rows != null && !rows.isEmpty()) {
            PdfPTable table = new PdfPTable(chunkHeaders.size());
            table.setWidthPercentage(100);
            table.setHeaderRows(1);
            for (Object header : chunkHeaders) {
                table.addCell(String.valueOf(header));
            }
            for (Object row : rows) {
                for (Object header : chunkHeaders) {
                    Object value = ((Map) row).get(header);
                    table.addCell(value == null ? EMPTY_VALUE : value.toString());
                }
            }
            document.add(table);
        }
        if (Boolean.TRUE.equals(reportData.get("disclaimer"))) {
            document.add(new Paragraph(NmsUtil.GetString("opm.advreports.disclaimer")));
            document.close();
            out.close();
        }
    }
}
