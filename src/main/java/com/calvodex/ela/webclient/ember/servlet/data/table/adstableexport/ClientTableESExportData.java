/*
 * Exports the records of an Elasticsearch-backed client table one at a time, either as CSV text
 * lines or as JSON objects, and for scheduled exports stores a history row and mails the output
 * file. The overridden hooks build the ES request handler and adapter, load their original and
 * pseudo columns, and apply the default sort and any user-chosen sort. getNextList then yields one
 * record per call: getResultArray reads a page of size one at the current offset, getExportData
 * renames its fields through the shared structure list of key/header entries, and
 * setDataFillCompleted advances the offset. For CSV the first call emits only the header line,
 * tracked by isHeader. customizeSearchResults, addDefaultSortColumn and addCriteriaForTable are
 * empty hooks that subclasses can override.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.adstableexport;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.table.ClientTableExportData;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.common.export.utils.ExportUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data export class for the Elastic Search tables of ELA WebClient.
 */
public class ClientTableESExportData extends ClientTableExportData {

    private static final Logger LOGGER = Logger.getLogger(ClientTableESExportData.class.getName());
    /**
     * True until the CSV header line has been emitted; held per instance, so each instance serves
     * a single export.
     */
    private boolean isHeader = true;

    private static final String ENQUOTE = "enquote";
    private static final String I18N_HEADERS = "I18N_HEADERS";


    @Override
    public boolean isDataFillCompleted() {
        // Always false, so getNextList never returns null; once the records run out it returns an
        // empty array.
        return false;
    }

    @Override
    public void setDataFillCompleted() {
        // Advancing by one moves to the next record because getResultArray reads pages of size
        // one.
        offset++;
    }

    @Override
    public JSONArray getNextList()
    {
        if (isDataFillCompleted()) {
            return null;
        }
        JSONArray dataList = new JSONArray();
        try {
            if (getType().equals("csv")) {
                if (isHeader) {
                    // Each structure entry maps a result field name (key) to a column header
                    // (value); headers are translated through the user's bundle unless
                    // I18N_HEADERS is explicitly false.
                    Iterator iterator = structure.iterator();
                    String headers = new String();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> obj = (Map.Entry) iterator.next();
                        String header = obj.getValue();
                        if (getExportDetails().optBoolean(I18N_HEADERS, true)) {
                            header = I18N.getInstance().getBundle(getExportDetails().optLong("USER_ID")).getString(header);
                        }
                        if (getExportDetails().optBoolean(ENQUOTE)) {
                            // Enquoting wraps the text in double quotes and turns inner double
                            // quotes into single ones, so Host "A" becomes "Host 'A'".
                            header = "\"" + header.replace("\"", "'") + "\"";
                        }
                        // Every field, the last included, is followed by a comma, giving a line
                        // like Time,Host, with a trailing comma.
                        headers += header + ",";
                    }
                    dataList.put(new JSONObject().put("data", headers)); //No I18N
                    // The offset isn't advanced for the header, so the next call still reads the
                    // record at the same offset.
                    isHeader = false;

                } else {
                    JSONArray exportData = getExportData();
                    if (exportData.length() > 0) {
                        String data = new String();
                        Iterator iterator = structure.iterator();
                        while (iterator.hasNext()) {
                            // Only element 0 is read since each page holds one record; values are
                            // looked up by header name, the key getExportData stored them under.
                            String value = ((JSONObject) exportData.get(0)).optString((String) ((Map.Entry) iterator.next()).getValue(), null);
                            if (getExportDetails().optBoolean(ENQUOTE)) {
                                value = "\"" + value.replace("\"", "'") + "\"";
                            }

                            data += value + ",";

                        }
                        dataList.put(new JSONObject().put("data", data)); //No I18N
                    }
                    // The offset advances even when no record was found, in which case dataList
                    // stays empty.
                    setDataFillCompleted();
                }

            } else {
                // Non-CSV types return the renamed JSON objects unchanged.
                JSONArray exportData = getExportData();
                dataList = exportData;
                setDataFillCompleted();


            }
        } catch (Exception e) {

            // Errors are printed and whatever dataList holds at that point is returned.
            e.printStackTrace();
        }

        return dataList;
    }


    /**
     * Returns an empty array when no record exists at the offset and null if reading or mapping
     * fails.
     */
    protected JSONArray getExportData()
    {
        JSONArray exportData = new JSONArray();
        try {
            JSONArray resultJsonArray = getResultArray(getOffset());
            if(resultJsonArray != null) {
                if(resultJsonArray.length()>0){

                    resultJsonArray = customizeSearchResults(resultJsonArray);

                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONObject data = resultJsonArray.getJSONObject(i);
                        JSONObject result = new JSONObject();
                        int j = 0;
                        Iterator iterator = structure.iterator();
                        while (iterator.hasNext()) {

                            // Index j walks structure in step with the iterator, which only counts
                            // the entries; a field missing from the record becomes "-", e.g. entry
                            // (HOST_NAME, Host) with {HOST_NAME:"srv1"} gives {"Host":"srv1"}, and
                            // gives {"Host":"-"} if HOST_NAME is absent.
                            result.put((String) ((Map.Entry) structure.get(j)).getValue(), data.optString((String) ((Map.Entry) structure.get(j)).getKey(), "-"));
                            iterator.next();
                            j++;
                        }
                        exportData.put(result);
                    }

                }
            }

            return exportData;
        } catch (Exception exp) {


            return null;
        }
    }

    protected JSONArray getResultArray(int offset)
    {
        return ((ClientTableESDataAdapter) tableDataAdapter).page(offset, 1);//1 - size
    }

    @Override
    public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        return new ClientTableESRequestHandler(requestJSON, locale);
    }

    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {

        // The adapter uses the JVM's default time zone with the export's locale and date format;
        // the export's start and end times are passed on to it.
        ClientTableIndexDataAdapter tableDataAdapter = new ClientTableESDataAdapter(tableRequestHandler.getTableIdentifier(), getLocale(), TimeZone.getDefault(), getDateFormat()) {

        };
        tableDataAdapter.setStartTime(getStartTime());
        tableDataAdapter.setEndTime(getEndTime());
        return tableDataAdapter;
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        // The request handler supplies columns in two groups, "original_columns" set as fields and
        // "pseudo_columns" set as dummy fields.
        Map<String, ArrayList<FieldInfo<String>>> allColumns = tableHandler.getAllNOSQLColumns();
        tableAdapter.setFields(allColumns.get("original_columns"));
        tableAdapter.setDummyFields(allColumns.get("pseudo_columns"));
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        // The default sort is added before the user's choice; SORTTYPE "1" means descending, any
        // other value, "0" by default, ascending.
        addDefaultSortColumn(requestHandler, tableHandler, tableAdapter);
        String sortBy = tableHandler.getOptString("SORTBY", null);
        Boolean isAscending = !tableHandler.getOptString("SORTTYPE", "0").equals("1");
        // An absent or empty SORTBY adds no extra sort.
        if (sortBy != null && !sortBy.equals("")) {
            tableAdapter.addSort(sortBy, isAscending);
        }
    }

    protected void addDefaultSortColumn(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode{

    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode{

    }

    public JSONArray customizeSearchResults(JSONArray resultJsonArray)
    {
        return resultJsonArray;
    }

    @Override
    public long getTotalCount() {
        try {
            // Reports 0 if the adapter throws.
            return tableDataAdapter.getTotalCount();
        } catch (Exception ex) {
            return 0L;
        }
    }



    public boolean completeModuleExport(){

        // Only scheduled exports do anything here: an ExportScheduleHistory row records the export
        // id, start and end times and output path, then mail is sent; the method returns true even
        // when an exception was logged.
        if(isScheduled) {
            try {
                JSONObject exportDetails = getExportDetails();
                DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
                Row row = new Row("ExportScheduleHistory");
                row.set("EXPORT_ID", exportDetails.optString("SCHEDULE_EXPORT_ID", null));
                row.set("EXPORT_START_TIME", getStartedTime());
                row.set("EXPORT_END_TIME", System.currentTimeMillis());
                row.set("DOWNLOAD_PATH", getOutFileName());
                dataObject.addRow(row);
                PersistenceDBUtil.getPersistence().add(dataObject);


                JSONObject scheduleExportData = exportDetails.getJSONObject("SCHEDULE_EXPORT_DATA");
                String toEmailAddress = scheduleExportData.optString("EMAIL_ADDRESS", null);
                ProductBundle bundle = ProductBundle.getInstance();
                // Mail needs an address and is skipped when the skip-empty-report setting is on
                // and this report is empty; that case is only logged below.
                if (toEmailAddress != null && !(ExportUtil.isSkipEmptyReportMail() && scheduleExportData.optBoolean("IS_EMPTY_REPORT", false))) {
                    // Subject and message fall back to bundle texts when the schedule sets none.
                    String emailSubject = scheduleExportData.optString("EMAIL_SUBJECT", bundle.getString("ela.schedule.defaultMailSubject"));
                    String emailMessage = scheduleExportData.optString("EMAIL_MESSAGE", bundle.getString("ela.exportmail.body.description"));


                    JSONObject mailProperties = new JSONObject();
                    mailProperties.put("TO_ADDRESSES", toEmailAddress);
                    mailProperties.put("SUBJECT", emailSubject);
                    mailProperties.put("MESSAGE", emailMessage);
                    mailProperties.put("ENABLE_HTML_FORMAT", scheduleExportData.optBoolean("ENABLE_HTML_FORMAT", false));
                    mailProperties.put("IGNORE_SERVER_FORMAT", scheduleExportData.optBoolean("IGNORE_SERVER_FORMAT", true));

                    // The file is attached unless the report is empty and empty-report attachments
                    // are turned off.
                    if (!scheduleExportData.optBoolean("IS_EMPTY_REPORT", false) || ExportUtil.isEmptyReportMailAttached()) {
                        mailProperties.put("FILE_NAME", getOutFileName());
                        mailProperties.put("CLIENT_FILE_NAME", getExportFileName());
                        // The directory is the parent of the full path built from the user id and
                        // output file name.
                        mailProperties.put("DIRECTORY_PATH", (new File(OnPremFileImpl.buildFilePath(getUserId(), getOutFileName()))).getParent());
                        mailProperties.put("ATTACHMENT_TYPE", "FILE");
                    }
                    MailAction.sendMail(mailProperties);
                }
                else if(toEmailAddress != null){
                    LOGGER.log(Level.INFO, "Mail Skipped for Empty Reports Mail Options.");
                }


            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occured during Correlation Export ", e);
            }
        }
        return true;
    }
    /**
     * Builds a plain-text body: greeting, description, an empty-report note, the attached file
     * name under the same condition used for mail attachments, then report details, name and
     * times.
     */
    public String getMailBody(JSONObject scheduleExportData, boolean isEmptyReport) {
        ProductBundle instance = ProductBundle.getInstance();
        StringBuilder mailBody = new StringBuilder(instance.getString("ela.exportmail.body.greeting")).append("\n\n");
        mailBody.append(instance.getString("ela.exportmail.body.description")).append("\n");
        if (isEmptyReport) {
            mailBody.append(instance.getString("ela.exportmail.body.empty_report")).append("\n\n");
        }
            if(!isEmptyReport || ExportUtil.isEmptyReportMailAttached()) {
                mailBody.append("[").append(getOutFileName()).append("] ");
                mailBody.append(instance.getString("ela.exportmail.body.attched_file")).append("\n\n");
            }
        mailBody.append(instance.getString("ela.exportmail.body.report_details")).append("\n\n");
        if (scheduleExportData.has("ADDITIONAL_MESSAGE")) {
            // Appended with no newline, so the additional message runs straight into the
            // report-name line.
            mailBody.append(scheduleExportData.optString("ADDITIONAL_MESSAGE", null));
        }
        mailBody.append(instance.getString("ela.exportmail.body.report_name")).append(": ").append(getExportName()).append("\n");
        // The generated time is when the export started; From and To show the exported time range.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        mailBody.append(instance.getString("ela.exportmail.body.generated_at")).append(": ").append(dateFormat.format(new Date(getStartedTime()))).append("\n");
        mailBody.append(instance.getString("ela.exportmail.body.from")).append(": ").append(dateFormat.format(new Date(getStartTime().longValue()))).append("\n");
        mailBody.append(instance.getString("ela.exportmail.body.to")).append(": ").append(dateFormat.format(new Date(getEndTime().longValue()))).append("\n");

        return mailBody.toString();
    }
    public String getExportFileName() {
        // Joins the export name and formatted start time, then replaces brackets, backslash, ~ # %
        // & * { } / : < > ? | and spaces with underscores; the range from double quote to
        // apostrophe in the class also covers $, so "Logon Report" becomes "Logon_Report".
        return (super.getExportName() + "_" + getDateTimefromSeconds(getStartedTime())).replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-' ']", "_");
    }

    /**
     * Formats the millisecond timestamp with the export's date format and locale.
     */
    private String getDateTimefromSeconds(Long milliseconds) {
        Date date = new Date(milliseconds);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(getDateFormat(), getLocale());
        return dateFormatter.format(date);
    }
}
