/*
 * Carries the settings of one table export as a mutable bean: the table, user and view IDs, output
 * format, file name and path, report name, annotation, extra header entries, the servlet response,
 * a schedule flag and a password. Each private field has a getter and setter, and the last three
 * fields are public as well. The exporter reads the report name, annotation and additional headers
 * from it while writing the sheet header.
 */
package com.calvodex.dsp.framework.objects.datatable.export;

import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

public class ExportParams {
    private Long tableID;
        private Long userID;
        private Long viewID;
        /**
         * Keys are header labels and values are printed through toString by the exporter, so null
         * values are not allowed there.
         */
        private HashMap<String, Object> additionalHeaders;
        private HttpServletResponse response;
        private Boolean isSchedule;
        private String exportFormat;
        private String exportReportName;
        private String exportAnnotation;
        private String exportFileName;
        private String exportAbsFilePath;
        public String export_formatted_file_name;
        /**
         * The only field with an initial value, so getUniqueIDVisible returns false rather than
         * null until set; every other field starts null.
         */
        public Boolean isUniqueIDVisible = false;
        public String password;

        public String getExport_formatted_file_name() {
            return export_formatted_file_name;
        }

        public void setExport_formatted_file_name(String export_formatted_file_name) {
            this.export_formatted_file_name = export_formatted_file_name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
        
        public Long getTableID() {
            return tableID;
        }

        public Long getUserID() {
            return userID;
        }

        public Long getViewID() {
            return viewID;
        }

        /**
         * Returns the stored map itself, so DspXlsxExporter.generateHeader's removal of the server
         * and domain entries is visible to anyone reading it afterwards.
         */
        public HashMap<String, Object> getAdditionalHeaders() {
            return additionalHeaders;
        }

        public void setAdditionalHeaders(HashMap<String, Object> additionalHeaders) {
            this.additionalHeaders = additionalHeaders;
        }

        public HttpServletResponse getResponse() {
            return response;
        }

        public Boolean getIsSchedule() {
            return isSchedule;
        }

        public String getExportFormat() {
            return exportFormat;
        }

        public String getExportReportName() {
            return exportReportName;
        }

        public String getExportAnnotation() {
            return exportAnnotation;
        }

        public String getExportFileName() {
            return exportFileName;
        }

        public String getExportAbsFilePath() {
            return exportAbsFilePath;
        }

        public void setTableID(Long tableID) {
            this.tableID = tableID;
        }

        public void setUserID(Long userID) {
            this.userID = userID;
        }

        public void setViewID(Long viewID) {
            this.viewID = viewID;
        }
        /**
         * The getter drops the "is" prefix of its field, unlike getIsSchedule and setIsSchedule.
         */
        public Boolean getUniqueIDVisible() {
            return isUniqueIDVisible;
        }

        public void setUniqueIDVisible(Boolean isUniqueIDVisible) {
            this.isUniqueIDVisible = isUniqueIDVisible;
        }

        public void setResponse(HttpServletResponse response) {
            this.response = response;
        }

        public void setIsSchedule(Boolean isSchedule) {
            this.isSchedule = isSchedule;
        }

        public void setExportFormat(String exportFormat) {
            this.exportFormat = exportFormat;
        }

        public void setExportReportName(String exportReportName) {
            this.exportReportName = exportReportName;
        }

        public void setExportAnnotation(String exportAnnotation) {
            this.exportAnnotation = exportAnnotation;
        }

        public void setExportFileName(String exportFileName) {
            this.exportFileName = exportFileName;
        }

        public void setExportAbsFilePath(String exportAbsFilePath) {
            this.exportAbsFilePath = exportAbsFilePath;
        }



}
