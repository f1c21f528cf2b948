/*
 * Writes table export data as CSV to the output stream held by the base class. initWriter must be
 * called first: it wraps the stream and, because the header flag is 1, writes a report-details
 * block before any rows. That block holds the name, annotation, total count, generation time and
 * any extra criteria. The first addRows call writes the column header row, and each call then
 * writes one row of values converted by transformColumn. closeWriter closes the writers and the
 * stream and then runs the GDPR zip check.
 */
package com.calvodex.dsp.framework.objects.datatable.export;

import com.lowagie.text.DocumentException;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.HashMap;

import org.json.JSONObject;

public class DspCsvExporter extends DspExportInterface{

    private String csv_encoding = "UTF-8";
    private CSVWriter csvWriter = null;
    private BufferedWriter fileWriter = null;
    /**
     * Set to 1, so initWriter writes the report-details block; any other value skips it.
     */
    private int csv_insertHeaders=1;


    public DspCsvExporter(ExportParams exportParams) throws Exception {
        super(exportParams);
    }

    @Override
    public void initWriter() throws Exception {
        // No charset is given, so the OutputStreamWriter uses the platform default; the CSVWriter
        // separates fields with commas.
        fileWriter = new BufferedWriter(new OutputStreamWriter(outStream));
        csvWriter = new CSVWriter(fileWriter,',');
        if(csv_insertHeaders==1){
            setDefaultExportDetails();
        }
    }

    /**
     * Every writeNext here passes true, so opencsv quotes each field. Server name and domain name
     * criteria, when present, are written first and removed from the map returned by
     * getAdditionalHeaders, so the loop after them does not repeat them.
     */
    private void setDefaultExportDetails() throws DocumentException {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String,Object> exportHeader = this.exportParams.getAdditionalHeaders();
        String[] exportDetails = {rb.getString("dsp.export_as.report_detail")};
        csvWriter.writeNext(exportDetails,true);
        if(this.exportParams.getExportReportName()!=null) {
            insertHeaders(rb.getString("dsp.export_as.report_name"), this.exportParams.getExportReportName());
        }
        if(this.exportParams.getExportAnnotation()!=null) {
            insertHeaders(rb.getString("dsp.export_as.report_anotation"), this.exportParams.getExportAnnotation());
        }
        insertHeaders(rb.getString("dsp.export_as.total_count"), getTotalCount());
        insertHeaders(rb.getString("dsp.export_as.generated_at"), TimeUtil.formatDate(System.currentTimeMillis()));
        // The criteria section, preceded by a blank row, appears only when additional headers
        // exist.
        if(!exportHeader.isEmpty()){
            csvWriter.writeNext(new String[0],true);
            String[] exportCriteria = {rb.getString("dsp.export_as.report_criteria")};
            csvWriter.writeNext(exportCriteria,true);
            String serverkey = rb.getString("dsp.export_as.server_name");
            String domainkey = rb.getString("dsp.export_as.domain_name");
            if(exportHeader.containsKey(serverkey)){
                insertHeaders(serverkey,exportHeader.get(serverkey));
                exportHeader.remove(serverkey);
            }
            if(exportHeader.containsKey(domainkey)){
                insertHeaders(domainkey,exportHeader.get(domainkey));
                exportHeader.remove(domainkey);
            }
            for(String key : exportHeader.keySet()){
                insertHeaders(key,exportHeader.get(key));
            }
        }
        // A blank row separates the details block from the table; when the total count is zero the
        // no-data message follows at once.
        csvWriter.writeNext(new String[0],true);
        if (this.getTotalCount() == 0) {
            addEmptyTableMessage();
        }
    }


    /**
     * Builds a row as wide as the table with "key : value" in the first cell and the other cells
     * left null; value must not be null because toString is called on it.
     */
    private void insertHeaders(String key,Object value){
        String[] exportDetails = new String[this.columnCount];
        exportDetails[0] = key +" : "+value.toString();
        csvWriter.writeNext(exportDetails,true);
    }

    /**
     * Display names are resource-bundle keys, and each is resolved through the bundle; cells past
     * the end of the list stay null.
     */
    void initTableHeadRow() throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String[] colHeaders = new String[this.columnCount];
        for (int j = 0; j < this.columnDisplayName.size(); j++) {
            colHeaders[j] = rb.getString(this.columnDisplayName.get(j));
        }
        csvWriter.writeNext(colHeaders, true);
    }

    @Override
    public int addRows(String[] data) throws Exception {
        // The header row is written on the first row added, so it follows the details block
        // written by initWriter.
        if(this.firstRowInFile){
            initTableHeadRow();
            this.firstRowInFile=false;
        }
        this.totalRowCounter++;
        this.fileRowCounter++;
        // Null entries are skipped, and c counts only the cells written, while index still passes
        // the source position to transformColumn.
        int c=0;
        String[] values = new String[this.columnCount];
        for(int index =0;index<data.length;index++){
            String value = data[index];
            if (value != null){
                values[c++]=this.transformColumn(value, index);
            }
        }
        csvWriter.writeNext(values,true);
        // Returns the running total for the whole export, not the count for this file.
        return this.totalRowCounter;
    }

    @Override
    public void addEmptyTableMessage() throws DocumentException {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // Checks the row counter, so the message is written only if no row has been added yet.
            if (this.totalRowCounter == 0) {
                csvWriter.writeNext(new String[]{rb.getString("fap.common.no_data_available")},true);
            }
        }
    @Override
    public void closeWriter() throws Exception {
        // Closed from the CSV writer outward so buffered text reaches the stream before it closes;
        // the GDPR zip check runs only after all three are closed.
        csvWriter.close();
        fileWriter.close();
        this.outStream.close();
        checkGDPRZipExport();
    }

    @Override
    public String transformColumn(String columnValue, int index) throws Exception {
        // Maps the base-class result to text: null becomes "-" and Integer and Long become their
        // decimal form. A JSONObject goes through permissionsJsontoString, ZonedDateTime and
        // LocalDate use TimeUtil's default patterns, and anything else uses toString.
        Object value = super.transformColumn(columnValue, index);
        if(value==null){
            return "-";
        }else if(value instanceof Integer || value instanceof Long){
            return String.valueOf(value);
        }else if(value instanceof JSONObject){
            return permissionsJsontoString((JSONObject) value);
        }

        else if(value instanceof ZonedDateTime){
            return TimeUtil.formatDateTimeByDefaultDateTimePattern((ZonedDateTime) value);
        }
        else if(value instanceof LocalDate){
            return TimeUtil.formatDateByDefaultDatePattern((LocalDate) value);
        }
        else{
            return value.toString();
        }
    }
}
