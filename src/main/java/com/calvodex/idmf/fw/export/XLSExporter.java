/*
 * Writes the export into an in-memory HSSF workbook with a header row of localized column names on
 * every sheet. onStart creates the first sheet, and each onNext converts the values and adds a
 * data row. After 65530 data rows, onNext starts a new sheet with its own header. onComplete
 * writes the whole workbook to the export stream, wrapped in a password-protected zip entry when a
 * password is set.
 */
package com.calvodex.idmf.fw.export;

import java.io.OutputStream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSExporter extends IDMReportExporter
{
    /**
     * Number of the current sheet, used in the names "Sheet 0", "Sheet 1" and so on.
     */
    public int sheetItr = 0;
    private int rowItr =0;
    private HSSFWorkbook workbook;
    private HSSFSheet excelSheet;

    @Override
    public void onStart(ExportConfig exporter) throws Exception{
        super.onStart(exporter);
        workbook = new HSSFWorkbook();
        workbook.createSheet("Sheet "+sheetItr);
        excelSheet = workbook.getSheet("Sheet "+sheetItr);
        HSSFRow row = excelSheet.createRow(rowItr%65530);

        // Writing the header
        for(int i=0;i<exporter.exportReportColumns.length();i++){
            HSSFCell cell = row.createCell(i);
            cell.setCellValue(rb.getString(exporter.exportReportColumns.getJSONObject(i).getString("FIELD_DISPLAY_NAME")));
        }
    }

    @Override
    public void onNext(Object[] values) throws Exception{
        super.onNext(values);
        String[] customValues = handleData(values);

        // Incremented before the row is created, so data rows start at index 1, below the header
        // at index 0.
        rowItr++;
        HSSFRow row;

        // Creating the row
        row = excelSheet.createRow(rowItr);

        // Adding the values
        for(int i=0;i<customValues.length;i++){
            HSSFCell cell = row.createCell(i);
            cell.setCellValue(customValues[i]);
        }

        // creating a new sheet if the sheet exceeds its limit
        if(rowItr ==65530) {
            rowItr=0;
            workbook.createSheet("Sheet "+ ++sheetItr);
            excelSheet= workbook.getSheet("Sheet "+sheetItr);
            row=excelSheet.createRow(0);
            for(int i=0;i<exporter.exportReportColumns.length();i++){
                HSSFCell cell = row.createCell(i);
                cell.setCellValue(rb.getString(exporter.exportReportColumns.getJSONObject(i).getString("FIELD_DISPLAY_NAME")));
            }
        }
    }

    @Override
    public void onComplete() throws Exception
    {
        OutputStream os = null;
        try
        {
            // With a password, the workbook is written as a single entry of an encrypted zip
            // stream made with zip4j, named from the report name and file extension.
            if (exporter.isPasswordProtected)
            {
                ZipOutputStream zos = new ZipOutputStream(exporter.getOutputStream(), exporter.getPassword().toCharArray());
                zos.putNextEntry(IDMExportUtil.getZipParams(exporter.getReportName(), exporter.getPassword(),exporter.exportType.getFileExtension()));
                os = zos;
            }
            else
            {
                os = exporter.getOutputStream();
            }

            workbook.write(os);
        }
        catch (Exception ignored){
            ignored.printStackTrace();
        }
        finally{
            // Closes whichever stream was used, including the zip wrapper that finishes the entry.
            safeClose(os);
        }
        super.onComplete();
    }
}
