package com.calvodex.dsp.framework.objects.datatable.export;

import com.lowagie.text.DocumentException;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.HashMap;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

/**
 * class file that will generate html for export.
 *
 * All the style can be modified for generating html
 */
public class DspHtmlExporter extends DspExportInterface {

    /**
     * Holds HTML not yet written. addRows writes and replaces it every 10000 rows, and closeWriter
     * writes the rest.
     */
    public StringBuilder tHtml = new StringBuilder();

    //Defining styles for the table
    private String tableStyle = "font-family: arial, sans-serif;border-collapse: collapse;width: 100%;";
    private String tabledata = "border: 1px solid #dddddd;text-align: left;padding: 8px;";
    private String tableHeader = "padding-top: 10px; padding-bottom: 10px; text-decoration:underline; font-weight:bold;";

    public DspHtmlExporter(ExportParams exportParams) throws Exception {
        super(exportParams);
    }

    /**
     * Strategy method to initialize the writer object and setting up the headers
     *
     * @throws DocumentException
     */
    @Override
    public void initWriter() throws DocumentException {

        // The title must come before the header, because the header section may already add the
        // empty-table message.
        generateTitle();
        generateHeader();

    }

    /**
     * Setting the title of the html and defining the charset
     */
    private void generateTitle() {
        tHtml.append("<html lang='en-US'>\n");
        tHtml.append("<head>\n");
        tHtml.append("<meta charset=utf-8>\n");
        tHtml.append("<title>" + StringEscapeUtils.escapeHtml4(exportParams.getExportReportName()) + "</title>\n");
        tHtml.append("</head>\n");
    }

    /**
     * Generating the table header section. This section contains the Report detail and criteria details
     *
     * @throws DocumentException
     */
    private void generateHeader() throws DocumentException {

        // setTotalCount must be called before initWriter, since the header prints the count and
        // shows the empty message when it is 0.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        tHtml.append("<p>");
        tHtml.append("<table style='" + tableStyle + "'>");
        HashMap<String, Object> exportHeader = exportParams.getAdditionalHeaders();
        tHtml.append("<tr>");
        tHtml.append("<td style='" + tableHeader + "'>" + rb.getString("dsp.export_as.report_detail") + "</td>");
        tHtml.append("</tr>");

        // Null name and annotation are skipped. Every other value reaches insertHeaders, which
        // calls toString on it, so it must be non-null.
        if (exportParams.getExportReportName() != null) {
            insertHeaders(rb.getString("dsp.export_as.report_name"), exportParams.getExportReportName());
        }
        if (exportParams.getExportAnnotation() != null) {
            insertHeaders(rb.getString("dsp.export_as.report_anotation"), exportParams.getExportAnnotation());
        }
        insertHeaders(rb.getString("dsp.export_as.total_count"), getTotalCount());
        insertHeaders(rb.getString("dsp.export_as.generated_at"), TimeUtil.formatDate(System.currentTimeMillis()));

        // getAdditionalHeaders must not return null. Server and domain rows come first; the rest
        // follow in HashMap iteration order, which is unspecified.
        if (!exportHeader.isEmpty()) {
            tHtml.append("<tr>");
            tHtml.append("<td style='" + tableHeader + "'>" + rb.getString("dsp.export_as.report_criteria") + "</td>");
            tHtml.append("</tr>");

            final String serverkey = rb.getString("dsp.export_as.server_name");
            final String domainkey = rb.getString("dsp.export_as.domain_name");
            if (exportHeader.containsKey(serverkey)) {
                insertHeaders(serverkey, exportHeader.get(serverkey));
                exportHeader.remove(serverkey);
            }
            if (exportHeader.containsKey(domainkey)) {
                insertHeaders(domainkey, exportHeader.get(domainkey));
                exportHeader.remove(domainkey);
            }

            for (String header : exportHeader.keySet()) {
                insertHeaders(header, exportHeader.get(header));
            }
        }

        tHtml.append("</table></p>");
        if (getTotalCount() == 0) {
            addEmptyTableMessage();
        }
    }

    /**
     * Inserting the headers and its value for the report detail and report criteria
     *
     * @param key header title of the table
     * @param value header value of the table
     */
    private void insertHeaders(String key, Object value) {

        tHtml.append("<tr >");
        // The value is HTML-escaped; the key is inserted as given.
        tHtml.append("<td style='" + tabledata + "'>" + key + "</td><td style='" + tabledata + "'>" + ":" + "</td><td style='" + tabledata + "'>" + StringEscapeUtils.escapeHtml4(value.toString()) + "</td>");
        tHtml.append("</tr>");

    }

    /**
     * generating table header row
     */
    void initTableHeadRow() {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String[] colHeaders = new String[columnCount];
        tHtml.append("<table>");
        tHtml.append("<thead><tr>");
        for (int j = 0; j < columnDisplayName.size(); j++) {
            // Display names are used as resource bundle keys here.
            tHtml.append("<th style='" + tabledata + "'>" + rb.getString(columnDisplayName.get(j)) + "</th>");
        }
        tHtml.append("</tr></thead><tbody>");

    }

    /**
     * Adding the table row content. Each column value of the row is transformed and escaped before it is added
     *
     * @param data values of each column in the row
     *
     */
    @Override
    public int addRows(String[] data) throws Exception {

        // The data table is opened lazily on the first row, so an export with no rows has no data
        // table, and closeWriter skips its closing tags.
        if (firstRowInFile) {
            initTableHeadRow();
            firstRowInFile = false;
        }
        totalRowCounter++;
        fileRowCounter++;

        tHtml.append("<tr>");

        // A null cell adds no <td>, so the rest of that row shifts one column left. The index j
        // must match the column order for transformColumn.
        for (int j = 0; j < data.length; j++) {
            if (data[j] != null) {
                String value = data[j];
                if (value != null) {
                    tHtml.append("<td style='" + tabledata + "'>" + StringEscapeUtils.escapeHtml4(transformColumn(value, j)) + "</td>");
                }

            }

        }
        tHtml.append("</tr>");

        // Writes and replaces the buffer after rows 10000, 20000 and so on, which bounds memory
        // use for large exports.
        if (totalRowCounter != 0 && totalRowCounter % 10000 == 0) {
            flushData(tHtml);
            tHtml = new StringBuilder();
        }

        return totalRowCounter;
    }

    /**
     * Adding a notes in the table if the table does not have any data
     *
     * @throws DocumentException
     */
    @Override
    public void addEmptyTableMessage() throws DocumentException {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        tHtml.append("<h2 align='center' style='color: blue;'>");
        tHtml.append(rb.getString("fap.ExportUtil.No_data_available_to_generate"));
        tHtml.append("</h2>");
    }

    /**
     * Closing all the stream objects
     *
     * @throws Exception
     */
    @Override
    public void closeWriter() throws Exception {
        // Order matters: close the table only if it was opened, then end the document, write, and
        // close the stream. Only after that can checkGDPRZipExport zip or copy the file.
        if (!firstRowInFile) {
            tHtml.append("</tbody></table>");
        }
        tHtml.append("</html>");
        flushData(tHtml);
        if (outStream != null) {
            outStream.close();
        }
        checkGDPRZipExport();
    }

        /**
     * Override the base method to check the value using instance of.
     * Based on the type of object the value is converted in a string format and returned.
     * For Permissions it is converted to a plain string
     * @param columnValue as string
     * @param index position in the Array
     * @return The value converted to a String
     * @throws java.lang.Exception
     */
    @Override
    public String transformColumn(String columnValue, int index) throws Exception{
        // Maps null to "-", permissions JSON to plain text, and dates to the default patterns.
        // addRows HTML-escapes the result.
        Object value = super.transformColumn(columnValue, index);
        if(value == null) {
            return "-";
        }else if(value instanceof Integer || value instanceof Long) {
            return String.valueOf(value);
        }else if(value instanceof JSONObject){
            return permissionsJsontoString((JSONObject)value);
        } else if(value instanceof ZonedDateTime) {
            return TimeUtil.formatDateTimeByDefaultDateTimePattern((ZonedDateTime)value);
        } else if(value instanceof LocalDate) {
            return TimeUtil.formatDateByDefaultDatePattern((LocalDate)value);
        } else{
            return value.toString();
        }
    }

    /**
     * Dumping the data into outStream
     *
     */
    private void flushData(StringBuilder tHtml) throws Exception {

        // Written as UTF-8 to match the charset declared in generateTitle.
        outStream.write(tHtml.toString().getBytes(StandardCharsets.UTF_8));
        outStream.flush();
    }

}
