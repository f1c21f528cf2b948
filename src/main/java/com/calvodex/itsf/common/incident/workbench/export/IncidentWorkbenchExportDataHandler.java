/*
 * Turns incident workbench analysis data into export rows, one export item at a time. getNextList
 * reads the request stored by setExportParams and picks a branch by WIDGET_TYPE. Each branch sends
 * the data through helpers that build a chart image, table rows or CSV text. Table results go
 * through formatTableData, which keeps structured rows for pdf and otherwise flattens them to CSV
 * text with handleCSVExport and fillSingleData. Each call ends by replacing the stored request
 * with an empty object, so the next call finds no widget type and returns an empty array.
 */
package com.calvodex.itsf.common.incident.workbench.export;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.itsf.common.incident.workbench.export.chart.ChartDetails;
import com.calvodex.itsf.common.incident.workbench.export.chart.IncidentWorkbenchChartGenerator;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.awt.Image;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class implements the ExportDataList, which contain a implemented method #getNextList, this will returns
 * the necessary data as per the requested type. If any additional information required means, it can get via the additionalData JSON
 *
 */
public class IncidentWorkbenchExportDataHandler implements ExportDataList {
	
	/**
	 * Running total of elements handed out; setTotalCount adds to it rather than replacing it, so
	 * it sums every getNextList call.
	 */
	long totalCount = 0;
	
	/**
	 * Set once an image has been produced and never reset here, so getImage gives at most one
	 * chart image per handler.
	 */
	boolean isDataFillCompleted;
	/**
	 * Request for the current item, read by getNextList and the table helpers; getNextList swaps
	 * it for an empty object before returning.
	 */
	public JSONObject additionalData;
	/**
	 * Loaded lazily from LOCALE on the first getNextList call and kept, so later calls work after
	 * the request has been emptied.
	 */
	protected ADSResourceBundle resourceBundle;
	
	/* Holds the details of params to be exported. */
	public JSONObject getExportParams() {
            return additionalData;
        }

        @Override
        public void setExportParams(JSONObject additionalData) {
            this.additionalData = additionalData;
        }

        public boolean isDataFillCompleted(){
            return isDataFillCompleted;
        }
        
        public void setDataFillCompleted() {
            this.isDataFillCompleted = true;
        }
        
        public long getTotalCount() {
            return totalCount;
        }

        /**
         * Adds instead of assigning, e.g. calls with 3 then 0 leave totalCount at 3.
         */
        public void setTotalCount(long totalCount) {
            this.totalCount += totalCount;
        }
        
        
        /*
        * Returns the required JSONObject on every request
        */
        public JSONArray getNextList() throws Exception {
        JSONArray resultArray = new JSONArray();
        Object exportedObject = null;

        // Null when the key is absent, which is the state after an earlier call emptied
        // additionalData.
        String widgetType = additionalData.optString("WIDGET_TYPE", null);
        

        if (resourceBundle == null) {
            Locale locale = (Locale) additionalData.get("LOCALE");
            resourceBundle = I18N.getInstance().getBundle(locale);
        }

        if(widgetType == null) {
            // No widget type, nothing to export
        }else if(widgetType.equalsIgnoreCase("TREE")) {
            // TREE data is passed through unchanged as one element; this match ignores case,
            // unlike the other branches.
            resultArray.put(additionalData.get("ANALYSIS_DATA"));

            
        }else if("ANALYSIS_DETAILS".equals(widgetType)) {
            JSONArray analysisDetails = additionalData.getJSONArray("ANALYSIS_DETAILS");
            JSONArray column = new JSONArray();
            
            // An empty details array gives an empty result, with no header or formatting.
            if(analysisDetails.length() > 0) {
                
                column.put(IncidentWorkbenchExportHandler.getI18KeyValue("its.incident.workbench.analysis_type", resourceBundle));
                column.put(IncidentWorkbenchExportHandler.getI18KeyValue("its.incident.workbench.analysis", resourceBundle));

                // The link header is computed for every export type but added as a column only for
                // pdf; formatTableData also uses it only on the pdf path.
                String linkColumn = IncidentWorkbenchExportHandler.getI18KeyValue("its.incident.workbench.export.link", resourceBundle);

                if (additionalData.getString("EXPORT_TYPE").equals("pdf")) {
                    column.put(linkColumn);
                }

                //Format the Details
                exportedObject = formatTableData(getTranslatedFormatTableTabName("analysis_details"), analysisDetails, column,
                        additionalData.getString("EXPORT_TYPE"),linkColumn);

                resultArray.put(exportedObject);

            }
        }else if("ITEM_IMAGE".equals(widgetType) || "TABLE".equals(widgetType)){
            
            //Get Analysis Tab Component DATA
            JSONObject response = AnalysisDataHandler.getAnalysisTabComponentData(additionalData.getJSONObject("ANALYSIS_DATA").getLong("ANALYSIS_ID"), additionalData.getJSONObject("ANALYSIS_DATA").getLong("TAB_ID"), additionalData.getJSONObject("ANALYSIS_DATA").getLong("TAB_COMPONENT_ID"), (TimeZone) additionalData.get("TIME_ZONE"), (Locale) additionalData.get("LOCALE"));

            // valueOf throws IllegalArgumentException when TAB_COMPONENT_NAME is not the exact
            // name of an enum constant.
            WidgetConstants.Widgets widgets = WidgetConstants.Widgets.valueOf(additionalData.getString("TAB_COMPONENT_NAME"));

            // The response is enriched with the request's analysis data, locale, widget and custom
            // data, so getChartDetails and getChartTableDetails can read everything from one
            // object.
            response.put("ANALYSIS_DATA", additionalData.getJSONObject("ANALYSIS_DATA"));
            response.put("LOCALE", additionalData.get("LOCALE"));
            response.put("WIDGETS",widgets);
            response.put("CUSTOM_DATA", widgets.getCustomData());

            String chartType = widgets.getChartType().getChartName();

            //If Data is available, export it as per the chart type
            if (response.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA").getBoolean("IS_DATA_AVAILABLE")) {

                //Render to export data
                if (chartType.equals(WidgetConstants.ChartType.COLUMN.getChartName())) {

                    // Column and line charts are handled alike; only the CHART_TYPE tag differs,
                    // which sets the rendered chart type and which getChartTableDetails uses to
                    // choose columns.
                    response.put("CHART_TYPE",ChartDetails.ChartType.COLUMN);
                    if(additionalData.getString("WIDGET_TYPE").equals("ITEM_IMAGE")) {
                        // getImage replaces the result array, so its single Image, or nothing when
                        // an image was already made, becomes the whole result.
                        resultArray = (getImage(response));
                    }else {
                        resultArray.put(getChartTableDetails(response));
                    }


                    /**
                     * Used for Line Chart type Data
                     */
                } else if (chartType.equals(WidgetConstants.ChartType.LINE.getChartName())) {

                    response.put("CHART_TYPE",ChartDetails.ChartType.LINE);
                    
                    if(additionalData.getString("WIDGET_TYPE").equals("ITEM_IMAGE")) {
                        resultArray = getImage(response);
                    }else {
                        resultArray.put(getChartTableDetails(response));
                    }

                } else {
                    //Returns the Table Data Handler
                    resultArray.put(getTableData(response.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA")));
                }
            }
            
        }else if(additionalData.getString("WIDGET_TYPE").equalsIgnoreCase("CSV_HEADING_PAGE") || additionalData.getString("WIDGET_TYPE").equalsIgnoreCase("CSV_TAB_HEADING_PAGE")){
            // Both heading pages produce the same text; only CSV_HEADING_PAGE also advances the
            // export's completed count inside getAnalysisImageDataForCSV.
            resultArray.put(getAnalysisImageDataForCSV(additionalData.getString("ANALYSIS_TAB_HEADING"), additionalData.getJSONArray("ANALYSIS_DETAILS"), additionalData.getJSONArray("COLUMN_DATA")));
        }

        // Counts elements of the returned array, so one image or one formatted table counts as
        // one.
        setTotalCount(resultArray.length());
        // An emptied request sends the next call down the null widget branch to an empty array,
        // and the cached bundle spares that call from reading LOCALE.
        setExportParams(new JSONObject());
        return resultArray;
    }
        
        
        
        /**
         * To get the table data as per required format
         */
        public JSONObject getTableData(JSONObject getJSonData) throws Exception{
            JSONArray result = new JSONArray();          
            JSONObject data = getJSonData;
            JSONArray column = new JSONArray();

            // Without a DATA object the columns and rows stay empty, so pdf gets an empty table
            // and CSV gets no data.
            if(data.has("DATA")){

                data = data.getJSONObject("DATA");

                column = data.getJSONArray("COLUMNS");
                JSONArray row = data.getJSONArray("ROWS");

                String displayDateFormat = ImplProvider.getDateFormatAdapter().getDisplayDateFormat();
                TimeZone timeZone = (TimeZone) additionalData.get("TIME_ZONE");

                for(int i = 0;i<row.length();i++){
                    JSONObject values = new JSONObject();
                    for(int j = 0; j < column.length(); j++){
                        // Each row is an array of cell objects in column order; every column index
                        // needs a cell, or getJSONObject throws.
                        JSONObject rowColumn = row.getJSONArray(i).getJSONObject(j);
                        Object rowValue = rowColumn.get("VALUE");

                        // Cells of the column titled exactly Duration are cast to Long and
                        // subtracted from the current time in milliseconds, and the difference is
                        // formatted with the display date format in the export's time zone.
                        if(column.getString(j).equals("Duration")){
                            rowValue = CommonUtil.millisecondsToDate(TimeUtil.getcurrentTimeInMilliSec() - (Long) rowValue, displayDateFormat, timeZone);
                        }

                        // Row objects are keyed by column title, which is how fillSingleData later
                        // looks the values up.
                        values.put(column.getString(j), rowValue);
                    }

                    result.put(values);
                }

            }

            // The tab title key is built from the lowercased component name, e.g. SUMMARY gives
            // its.analysis.tabs.component.summary.
            return formatTableData(getTranslatedFormatTableTabName(additionalData.getString("TAB_COMPONENT_NAME").toLowerCase()), result, column, additionalData.getString("EXPORT_TYPE"),null);
        }
        
        private String getTranslatedFormatTableTabName(String tabName){
            return IncidentWorkbenchExportHandler.getI18KeyValue("its.analysis.tabs.component."+(tabName),resourceBundle);
        }

        /**
         * To send the Formatted Table data for the export
         */
        public static JSONObject formatTableData(String tab, JSONArray data, JSONArray column,String exportType,String linkColumn) throws Exception{
            JSONObject formatData = new JSONObject();
            

            // The comparison is case-sensitive, so any other type, PDF included, takes the CSV
            // path.
            if (exportType.equals("pdf")) { //NO I18N
                formatData.put("tab", tab);
                formatData.put("data", data);
                formatData.put("PARAM_COLUMN", column);
                
                if(null != linkColumn ){
                    formatData.put("LINK_COLUMN",linkColumn);
                } 
            }else {
                // The CSV path keeps only the text, with tab and column names embedded; with no
                // rows handleCSVExport returns null, and org.json drops the key on a null put.
                formatData.put("data", IncidentWorkbenchExportDataHandler.handleCSVExport(tab, data,column));
            }
            return formatData;
        }


        public JSONArray getImage(JSONObject response) throws Exception {
            Image image = null;

            //Image already exported
            if(isDataFillCompleted()){
                return new JSONArray();
            }
            //Get Chart Details
            JSONArray data = new JSONArray();

            // The details carry chart type, axis labels and a dataset built from response, and the
            // generator renders them to an AWT image.
            ChartDetails cd = getChartDetails(response);
            IncidentWorkbenchChartGenerator cg = new IncidentWorkbenchChartGenerator(cd);
            image = cg.createImage();
            data.put(image);

            setDataFillCompleted();

            //Get the image as per the data
            return data;
        }
        
        private ChartDetails getChartDetails(JSONObject data) {
            ChartDetails cd = new ChartDetails();

            //Set the Chart type
            cd.setChartType((ChartDetails.ChartType) data.get("CHART_TYPE"));

            //Set the CUSTOM DATA
            String xLabel = "SOURCE";
            String yLabel = "COUNT";
            boolean tickLabelsVisible = false;
            // Labels default to SOURCE and COUNT with tick labels hidden; CUSTOM_DATA overrides
            // each of these keys it contains.
            JSONObject customData = data.optJSONObject("CUSTOM_DATA");
            if(customData != null){
                xLabel = customData.optString("xLabel", xLabel);
                yLabel = customData.optString("yLabel", yLabel);
                tickLabelsVisible = customData.optBoolean("tickLabelsVisible", false);
            }
            cd.setXLabel(xLabel);
            cd.setYLabel(yLabel);
            cd.setTickLabelsVisible(tickLabelsVisible);

            //Set the XAxis Titles
            Locale locale = (Locale) data.get("LOCALE");
            // Series names come from the widget for the locale and match series by index, so there
            // must be at least as many titles as series.
            JSONArray xTitle = ((WidgetConstants.Widgets) data.get("WIDGETS")).getXTitle(locale);

            // From here data is the inner component data holding xAxis and series.
            data = data.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA");

            // Without both keys no dataset is set on the chart details.
            if(data.has("xAxis") && data.has("series")){
                //Process the series
                DefaultCategoryDataset ds = new DefaultCategoryDataset();

                JSONArray source = data.getJSONObject("xAxis").getJSONArray("categories");
                JSONArray series = data.getJSONArray("series");

                for(int s = 0; s < series.length(); s++) {
                    JSONArray count = series.getJSONObject(s).getJSONArray("data");

                    for(int i = 0; i < source.length(); i++) {

                        // Empty series are skipped; a non-empty one needs at least as many points
                        // as there are categories, since getLong(i) throws past its end.
                        if(count.length() > 0) {

                            Comparable<?> xColumn = (Comparable) source.get(i);
                            Number yColumn = count.getLong(i);

                            // Example: categories [A, B], series 0 data [3, 5] and title Open add
                            // 3 at (Open, A) and 5 at (Open, B).
                            ds.addValue(yColumn,xTitle.getString(s),xColumn);
                        }

                    }
                    // The same dataset is set after each series, so the last call carries all of
                    // them.
                    cd.setDataSet(ds);
                }
            }

            return cd;
        }
        
        protected JSONObject getChartTableDetails(JSONObject getJsonData) throws Exception{
            JSONObject data = getJsonData;

            JSONArray result = new JSONArray();         
            JSONArray column = new JSONArray();
            Locale locale = (Locale) data.get("LOCALE");
            // baseColumn names the first column, which holds the categories.
            String baseColumn = ((WidgetConstants.Widgets) data.get("WIDGETS")).getDataSource(locale);

            JSONArray rows = new JSONArray();

            data = data.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA");


            if(data.has("xAxis") && data.has("series")){


                JSONArray source = data.getJSONObject("xAxis").getJSONArray("categories");
                JSONArray series = data.getJSONArray("series");


                //Holds the data for the Table
                rows.put(source);

                //Holds the Data for the seroesData
                for(int i = 0; i < series.length(); i++) {
                    // rows is column-major: entry 0 holds the categories and entry k the data of
                    // series k-1.
                    rows.put(series.getJSONObject(i).getJSONArray("data"));
                }

                JSONArray columnData = new JSONArray();
                /**
                 * If it is a line chart type, need to check the series, then fill the columns
                 */
                if(getJsonData.get("CHART_TYPE") == ChartDetails.ChartType.LINE){
                    columnData = ((WidgetConstants.Widgets) getJsonData.get("WIDGETS")).getColumns(locale);
                }else{
                    columnData.put("Count");
                }

                column.put(baseColumn);
                for(int i = 0; i < columnData.length(); i++){
                    column.put(columnData.getString(i));
                }

                //Parse the details
                for(int i = 0; i < rows.getJSONArray(1).length(); i++){
                    JSONObject values = new JSONObject();
                    for(int j = 0; j < column.length(); j++){
                        // Example: categories [A, B], one series [3, 5] and columns [base, Count]
                        // give {base: A, Count: 3} and {base: B, Count: 5}.
                        values.put(column.getString(j),rows.getJSONArray(j).get(i));
                    }
                    result.put(values);
                }
            }

            return formatTableData(getTranslatedFormatTableTabName(additionalData.getString("TAB_COMPONENT_NAME").toLowerCase()), result, column, additionalData.getString("EXPORT_TYPE"),null);
        }
        
        /**
         * To handle the Analysis tab details CSV Export
         */
        public JSONObject getAnalysisImageDataForCSV(String tab,JSONArray detailsObj,JSONArray columnObject) throws Exception {
            
            StringBuilder exportStr = new StringBuilder();
            // The text starts with a blank line, then the quoted tab heading on its own line.
            exportStr.append("\n\"").append(tab).append("\"\n");

            JSONArray column = columnObject;
            
            for(int i = 0; i < column.length(); i++) {
                // The i-th column name is paired with the value stored under that name in the i-th
                // details object, so detailsObj needs at least as many objects as there are
                // columns; e.g. column Name with {Name: X} writes "Name" : "X".
                exportStr.append("\"").append(column.optString(i)).append("\" : \"").append(detailsObj.getJSONObject(i).getString(column.getString(i))).append("\"");
                // Lines are joined by newlines, with none after the last.
                if(i < (column.length() - 1)) {
                    exportStr.append("\n");
                }
            }
            // Only the main heading page advances the export's completed count, reading it and
            // writing it back plus one.
            if(additionalData.getString("WIDGET_TYPE").equalsIgnoreCase("CSV_HEADING_PAGE")) {
                long exportID = additionalData.getLong("EXPORT_ID");
                long exportCount = ObjectFactory.getInstance().getExportAdapter().getCompletedCount(exportID) + 1;
                ObjectFactory.getInstance().getExportAdapter().updateExportedEntries(exportID, exportCount);
            }

            return new JSONObject().put("data",exportStr.toString());
        }
        
        public static String handleCSVExport(String tab, JSONArray resultArr, JSONArray params) throws Exception {
            StringBuilder exportStr = new StringBuilder();

            // No rows gives null, with not even the heading written.
            if ((resultArr == null) || (resultArr.length() < 1)) {
                return null;
            }

            // The heading block, tab title and a quoted header row that starts with #, is written
            // only when column names are given.
            if(params != null) {
                exportStr.append("\n\"").append(tab).append("\"\n\"#\", ");
                for (int i = 0; i < params.length(); i++) {
                    exportStr.append("\"").append(params.optString(i)).append("\", ");
                }
                // Drops the comma and space left after the last header cell.
                exportStr.delete(exportStr.length() - 2, exportStr.length()).append("\n");
            }

            JSONObject data;
            for (int i = 0; i < resultArr.length(); i++) {  //No I18N
                data = resultArr.getJSONObject(i);
                // Rows are numbered from 1, since fillSingleData writes docCount plus one.
                exportStr.append(fillSingleData(data, params, i));
            }
            return exportStr.toString();

        }
        
        /**
         * Builds one CSV line: the row number, then each column's value looked up by name, with
         * missing or empty values written as " - "; e.g. params [Name, Count], data {Name: A} and
         * docCount 0 give "1", "A", " - " and a newline.
         */
        public static String fillSingleData(JSONObject data, JSONArray params, int docCount) {
            StringBuilder exportStr = new StringBuilder();

            exportStr.append("\"").append(docCount + 1).append("\", "); //No I18N

            if(params != null) {
                for (int j = 0; j < params.length(); j++) {
                    exportStr.append("\"");  //No I18N
                    String value = data.optString(params.optString(j));
                    if ((value == null) || (value.isEmpty())) { //No I18N
                        value = " - ";  //No I18N
                    }
                    exportStr.append(value).append("\", ");  //No I18N
                }
            }
            // Removes the comma and space after the last cell; with no params this trims the one
            // after the row number.
            exportStr.delete(exportStr.length() - 2, exportStr.length()).append("\n");

            return exportStr.toString();
        }

}
