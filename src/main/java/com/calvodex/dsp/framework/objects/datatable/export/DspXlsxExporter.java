/*
 * Writes a table export into an .xlsx workbook using Apache POI's streaming SXSSF model, which
 * holds only a window of recent rows in memory. initWriter must run first: it creates the first
 * sheet and the date styles, then writes a block of report-detail rows. Each addRows call writes
 * one data row, with a bold column head row first whenever a sheet starts, and rolls over to a new
 * sheet at the configured size. closeWriter writes the whole workbook to the inherited output
 * stream. All these writers share tempRowCounter as the next row index on the current sheet.
 */
package com.calvodex.dsp.framework.objects.datatable.export;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONObject;

public class DspXlsxExporter extends DspExportInterface {

    /**
     * Read once at class load from the system parameter MAX_SHEET_SIZE; a non-numeric value makes
     * Integer.parseInt throw and class initialisation fail, and zero would make the modulo in
     * addRows throw ArithmeticException.
     */
    private static final int SHEET_SIZE = Integer.parseInt(FAPPersUtil.getSyMParameter("MAX_SHEET_SIZE"));

    private Workbook xssfWorkbook = null;
    private Sheet sheet = null;
    private int sheetCount = 1;
    private int cellCount = 0;
    private CellStyle dateTimeCellStyle = null;
    private CellStyle dateCellStyle = null;
    /**
     * Next row index on the current sheet only; generateSheet resets it to 0.
     */
    private int tempRowCounter = 0;
     
    CellStyle headerStyle = null;
    /**
     * headerStyle1 is the bold 13-point style shared by the title, criteria title and column head
     * cells.
     */
    CellStyle headerStyle1 = null;
    public DspXlsxExporter(ExportParams exportParams) throws Exception {
        super(exportParams);
    }

    /**
     * The number format comes from TimeUtil, so date-time cells show as dates rather than serial
     * numbers; the workbook must exist before this runs.
     */
    private void setDateTimeCellStyle() {
        dateTimeCellStyle = xssfWorkbook.createCellStyle();
        CreationHelper createHelper = xssfWorkbook.getCreationHelper();
        dateTimeCellStyle.setDataFormat(
                createHelper.createDataFormat().getFormat(TimeUtil.getXLSXDateTimeFormat()));
    }

    private void setDateCellStyle() {
        dateCellStyle = xssfWorkbook.createCellStyle();
        CreationHelper createHelper = xssfWorkbook.getCreationHelper();
        dateCellStyle.setDataFormat(
                createHelper.createDataFormat().getFormat(TimeUtil.getXLSXDateFormat()));
    }

    @Override
    public void initWriter() throws Exception {
        // SXSSF keeps 100 rows per sheet in memory and flushes older rows to temporary files,
        // which closeWriter later disposes.
        xssfWorkbook = new SXSSFWorkbook(100);
        generateSheet();
        headerStyle = xssfWorkbook.createCellStyle();
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        Font font = sheet.getWorkbook().createFont();
        font.setFontHeightInPoints((short)12);
        setDateTimeCellStyle();
        setDateCellStyle();
        // Width 5000 is in POI's units of 1/256 character, about 19 characters per column.
        for(int i=0;i<columnCount;i++){
            sheet.setColumnWidth(i, 5000);
        }
        generateHeader();
    }
    
    /**
     * Writes, in order: a bold title row, key/value rows for report name and annotation when set,
     * then total count and generation time, optional criteria, a blank row, and the no-data
     * message when the total count is 0. The additional-headers map must be non-null, since
     * isEmpty is called on it directly.
     */
    private void generateHeader() throws Exception{
        AdventNetResourceBundle rb=(AdventNetResourceBundle) ResourceBundleMgr.getInstance().getBundle();
        HashMap<String, Object> exportHeader = exportParams.getAdditionalHeaders();
        headerStyle1 = sheet.getWorkbook().createCellStyle();
        Font font3 = sheet.getWorkbook().createFont();
            font3.setFontHeightInPoints((short) 13);
            font3.setBold(Boolean.TRUE);
            headerStyle1.setFont(font3);
        getCellStyle();
        Row row = this.sheet.createRow(tempRowCounter++);
        Cell cellTitle = row.createCell(0);
        cellTitle.setCellStyle(headerStyle1);
        cellTitle.setCellValue(rb.getString("dsp.export_as.report_detail"));
        if(exportParams.getExportReportName() != null){
            insertHeaders(rb.getString("dsp.export_as.report_name"), exportParams.getExportReportName());
        }
        if (exportParams.getExportAnnotation() != null) {
            insertHeaders(rb.getString("dsp.export_as.report_anotation"), exportParams.getExportAnnotation());
        }
        insertHeaders(rb.getString("dsp.export_as.total_count"), getTotalCount());
        insertHeaders(rb.getString("dsp.export_as.generated_at"), TimeUtil.formatDate(System.currentTimeMillis()));
        if(!exportHeader.isEmpty()){
            this.sheet.createRow(tempRowCounter++);
            Row row2 = this.sheet.createRow(tempRowCounter++);
            Cell cellTitle1 = row2.createCell(0);
            cellTitle1.setCellStyle(headerStyle1);
            cellTitle1.setCellValue(rb.getString("dsp.export_as.report_criteria"));
            // Server and domain come first and are removed so the loop does not repeat them; this
            // alters the map inside ExportParams, whose getter returns its own field. The
            // remaining keys follow HashMap order, which is undefined.
            String serverkey = rb.getString("dsp.export_as.server_name");
            String domainkey = rb.getString("dsp.export_as.domain_name");
            if(exportHeader.containsKey(serverkey)){
                insertHeaders(serverkey, exportHeader.get(serverkey));
                exportHeader.remove(serverkey);
            }
            if(exportHeader.containsKey(domainkey)){
                insertHeaders(domainkey, exportHeader.get(domainkey));
                exportHeader.remove(domainkey);
            }
            for(String header : exportHeader.keySet()){
                insertHeaders(header,exportHeader.get(header));
            }
        }
        this.sheet.createRow(tempRowCounter++);
        if (getTotalCount() == 0) {
            addEmptyTableMessage();
        }
    }

    
    /**
     * Fills columns 0 to 2 with key, a colon and value.toString(), so a null value throws
     * NullPointerException.
     */
    private void insertHeaders(String key, Object value){
        CellStyle cellStyle = getCellStyle();
        Row row = this.sheet.createRow(tempRowCounter++);
        cellCount = 0;
        Cell cellTitle = row.createCell(cellCount++);
        cellTitle.setCellStyle(cellStyle);
        cellTitle.setCellValue(key);
        cellTitle = row.createCell(cellCount++);
        cellTitle.setCellStyle(cellStyle);
        cellTitle.setCellValue(":");
        cellTitle = row.createCell(cellCount++);
        cellTitle.setCellStyle(cellStyle);
        cellTitle.setCellValue(value.toString());
        
    }
    
    
    /**
     * Builds a new 12-point style and font on every call; nothing is shared or cached.
     */
    private CellStyle getCellStyle(){
        CellStyle  cellStyle = this.sheet.getWorkbook().createCellStyle();
        Font font = this.sheet.getWorkbook().createFont();
            font.setFontHeightInPoints((short) 12);
            cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * Each display name is used as a resource bundle key, so the head cells show the translated
     * text.
     */
    void initTableHeadRow() throws Exception {
        AdventNetResourceBundle rb=(AdventNetResourceBundle) ResourceBundleMgr.getInstance().getBundle();
        Row row = this.sheet.createRow(tempRowCounter++);
        cellCount = 0;
        for (int j = 0; j < columnDisplayName.size(); j++) {
             Cell cellTitle = row.createCell(cellCount++);
            cellTitle.setCellStyle(headerStyle1);
            cellTitle.setCellValue(rb.getString(columnDisplayName.get(j)));
        }
    }

    /**
     * The new sheet is named from sheetCount, giving Sheet1, Sheet2 and so on; the head row
     * reappears on it only because addRows sets firstRowInFile.
     */
    private void generateSheet() throws Exception {
        tempRowCounter = 0;
        sheet = xssfWorkbook.createSheet("Sheet" + sheetCount++);
    }

    @Override
    public int addRows(String[] data) throws Exception {
        if (firstRowInFile) {
            initTableHeadRow();
            firstRowInFile = false;
        }
        Row row = this.sheet.createRow(tempRowCounter++);
        cellCount = 0;
        for (int j = 0; j < data.length; j++) {
            // A null entry creates no cell and does not advance cellCount, so later values in that
            // row shift one column left.
            if (null != data[j]) {
                String value = data[j];
                Cell cell = row.createCell(cellCount++);
                if (value != null) {
                    Object transformedColumn = transformColumn(value, j);
                    if (transformedColumn instanceof ZonedDateTime) {
                        // The zone is dropped: the cell keeps the wall-clock time as seen in the
                        // value's own zone.
                        cell.setCellValue(((ZonedDateTime) transformedColumn).toLocalDateTime());
                        cell.setCellStyle(dateTimeCellStyle);
                    } else if (transformedColumn instanceof LocalDate) {
                        cell.setCellValue((LocalDate) transformedColumn);
                        cell.setCellStyle(dateCellStyle);
                    } else {
                        cell.setCellValue(transformedColumn.toString());
                    }
                }
            }
        }
        // Running count of data rows across all sheets, returned to the caller.
        totalRowCounter++;
        // Current sheet is full: continue on a new sheet with its own head row
        if ((tempRowCounter % SHEET_SIZE) == 0) {
            // With SHEET_SIZE 1000 the first sheet rolls over when its index, counting metadata
            // and head rows, reaches 1000; later sheets hold one head row plus 999 data rows.
            for(int i=0;i<columnCount;i++){
                sheet.setColumnWidth(i, 5000);
            }
            generateSheet();
            firstRowInFile = true;
            // Only the stream is flushed here; the workbook itself is written in closeWriter.
            outStream.flush();
        }
        return totalRowCounter;
    }

    @Override
    public void addEmptyTableMessage() {
        // The message goes in column 4 of a new row; columns 1 to 3 are created empty and column 0
        // is left absent.
        AdventNetResourceBundle rb=(AdventNetResourceBundle) ResourceBundleMgr.getInstance().getBundle();
          Row row = this.sheet.createRow(tempRowCounter++);
          row.createCell(1);
          row.createCell(2);
          row.createCell(3);
          CellStyle  cellStyle = this.sheet.getWorkbook().createCellStyle();
           Cell cell3 = row.createCell(4);
           cell3.setCellStyle(cellStyle);
           Font font = this.sheet.getWorkbook().createFont();
            font.setFontHeightInPoints((short) 12);
            cellStyle.setFont(font);
            cell3.setCellValue(rb.getString("fap.ExportUtil.No_data_available_to_generate"));
    }

    @Override
    public void closeWriter() throws Exception {
        // The workbook is written before dispose deletes SXSSF's temporary files, which still hold
        // the flushed rows.
        xssfWorkbook.write(outStream);
        outStream.close();
        logger.log(Level.INFO, "closeWriter");
        checkGDPRZipExport();
        ((SXSSFWorkbook) xssfWorkbook).dispose();
    }

     /**
      * Null becomes a dash, Integer and Long become decimal strings, and a JSONObject goes through
      * permissionsJsontoString. ZonedDateTime and LocalDate are returned unchanged so addRows can
      * write typed date cells; anything else becomes its toString.
      */
     @Override
    public Object transformColumn(String columnValue, int index) throws Exception {
        Object value = super.transformColumn(columnValue, index);
        if (value == null) {
            return "-";
        }
        if ((value instanceof Integer) || (value instanceof Long)) {
            return String.valueOf(value);
        } else if (value instanceof JSONObject) {
            return permissionsJsontoString((JSONObject) value);
        } else if (value instanceof ZonedDateTime) {
            return value;
        } else if (value instanceof LocalDate) {
            return value;
        } else {
            return value.toString();
        }
    }

}
