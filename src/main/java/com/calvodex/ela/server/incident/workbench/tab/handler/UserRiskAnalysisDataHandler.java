/*
 * Builds the user risk analysis tab from anomaly data and exports it as a chart and tables.
 * getData sends a USER anomaly request with the tab's time window, the domain or, if the domain is
 * blank, the host name, and the user name, and passes chart size hints to
 * UEBAIntegrationUtil.getAnomalyDetails. For export, getExportItemData reloads the saved tab data.
 * When the data is integrated and its graph has data, it adds a chart item for PDF only, then a
 * risk trend table, then peak-risk and risk-score tables when CARD_DATA exists. Each item gets its
 * content through GRAPH_DATA, TABLE_DATA and COMPONENT_TITLE in additionData before getExportItem
 * runs. getNextList formats TABLE_DATA if present and otherwise draws the chart from GRAPH_DATA.
 */
package com.calvodex.ela.server.incident.workbench.tab.handler;

import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.incident.workbench.data.util.UEBAIntegrationUtil;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataHandler;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataList;
import com.calvodex.itsf.common.incident.workbench.export.chart.ChartDetails;
import com.calvodex.itsf.common.incident.workbench.export.chart.IncidentWorkbenchChartGenerator;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.awt.Image;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserRiskAnalysisDataHandler extends IncidentWorkbenchExportDataList implements AnalysisTabDataInterface {

    /**
     * Locale bundle for column titles, card names and component titles; getExportItemData sets it,
     * and every private helper reads it.
     */
    private ResourceBundle resourceBundle = null;

    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName, JSONObject criteria, TimeZone timeZone, Locale locale, JSONObject customParams) throws Exception {

        JSONObject requestCriteria = new JSONObject();

        // remove takes the tab criteria out of the caller's criteria object, and getData puts it
        // back only on the returned result; it must contain TIME with START_TIME and END_TIME, or
        // the getters throw.
        JSONObject tabCriteria = (JSONObject) criteria.remove("ANALYSIS_TAB_CRITERIA");
        requestCriteria.put("TYPE", "USER");
        requestCriteria.put("START_TIME", tabCriteria.getJSONObject("TIME").getLong("START_TIME"));
        requestCriteria.put("END_TIME", tabCriteria.getJSONObject("TIME").getLong("END_TIME"));

        String domain = criteria.optString("DOMAIN");

        //fall back to the host name when no domain is present
        if(domain == null || domain.trim().length() == 0){

            domain = criteria.optString("HOSTNAME");
        }

        requestCriteria.put("DOMAIN", domain);
        requestCriteria.put("USERNAME", criteria.optString("USERNAME"));

        // Size hints of 500 by 300 passed to the anomaly lookup for its chart data.
        JSONObject chartDisplayCustomization = new JSONObject();
        chartDisplayCustomization.put("HEIGHT",300L);
        chartDisplayCustomization.put("WIDTH",500L);

        JSONObject riskData = UEBAIntegrationUtil.getAnomalyDetails(requestCriteria, locale,chartDisplayCustomization);
        riskData.put("ANALYSIS_TAB_CRITERIA", tabCriteria);

        return riskData;
    }
    /**
     * The risk tab needs no resolution step, so the criteria is passed through unchanged.
     */
    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject tabCriteria, JSONObject criteria) {
        return tabCriteria;
    }

    /**
     * Returns the same results list with this tab's items appended, or null when the data is not
     * integrated or the graph has no data.
     */
    @Override
    public List<ExportItem> getExportItemData(JSONObject additionData, Long tabID, Long analysisID, List<ExportItem> results) throws Exception {

        int initialResultSize = results.size();
        resourceBundle = I18N.getInstance().getBundle((Locale) additionData.get("LOCALE"));
        // Clears keys left by an earlier export. getNextList prefers TABLE_DATA over GRAPH_DATA,
        // so a stale table would hide the chart.
        additionData.remove("GRAPH_DATA");
        additionData.remove("TABLE_DATA");
        JSONObject responseData = AnalysisDataHandler.getAnalysisTabData(analysisID, tabID, (TimeZone) additionData.get("TIME_ZONE"), (Locale) additionData.get("LOCALE"), null);
        JSONObject analysisTabData = responseData.optJSONObject("ANALYSIS_TAB_DATA");

        if(analysisTabData != null && analysisTabData.optBoolean("IS_INTEGRATED")) {

            JSONObject graphData = analysisTabData.optJSONObject("GRAPH_DATA");
            ExportItem exportItem;

            if(graphData != null && graphData.optBoolean("IS_DATA_AVAILABLE")) {

                // Only PDF output gets the chart image; other export types get only the tables.
                if ("pdf".equals(additionData.optString("EXPORT_TYPE"))) {

                    additionData.put("GRAPH_DATA", graphData);
                    exportItem = getExportItem(additionData, null, resourceBundle.getString("its.incident.workbench.risk_trend"));
                    results.add(exportItem);
                    // Removing GRAPH_DATA here keeps the later table items from carrying the graph
                    // along.
                    additionData.remove("GRAPH_DATA");
                }

                // getRiskTrendTableData also sets COMPONENT_TITLE in additionData, so it has to
                // run before getExportItem reads the parameters.
                JSONObject riskTrendTableData = getRiskTrendTableData(graphData, additionData);
                additionData.put("TABLE_DATA", riskTrendTableData);
                exportItem = getExportItem(additionData, riskTrendTableData.optJSONArray("COLUMNS"), null);
                results.add(exportItem);

                JSONObject cardData = analysisTabData.optJSONObject("CARD_DATA");

                if(cardData != null) {

                    // The card's DOMAIN feeds the titles of both tables below; optString stores ""
                    // when it is absent, so their getString("DOMAIN") calls still succeed.
                    String domain = cardData.optString("DOMAIN");
                    additionData.put("DOMAIN", domain);

                    JSONObject peakRiskData = getPeakRiskData(cardData, additionData);
                    additionData.put("TABLE_DATA", peakRiskData);
                    exportItem = getExportItem(additionData, peakRiskData.optJSONArray("COLUMNS"), null);
                    results.add(exportItem);

                    JSONObject riskScoreData = getRiskScoreData(cardData, additionData);
                    additionData.put("TABLE_DATA", riskScoreData);
                    exportItem = getExportItem(additionData, riskScoreData.optJSONArray("COLUMNS"), null);
                    results.add(exportItem);
                }

                if(results.size() != initialResultSize) {

                    return results;
                }
            }
        }

        return null;
    }

    /**
     * Builds a two-column table with one row per RISK_SCORE_DATA entry: the localized card name
     * and its VALUE, or "-" when VALUE is missing.
     */
    private JSONObject getRiskScoreData(JSONObject cardData, JSONObject additionalData) {

        JSONObject riskScoreData = new JSONObject();

        String cardNameColumn = resourceBundle.getString("its.incident.workbench.risk_card_name");
        String valueColumn = resourceBundle.getString("its.incident.workbench.risk_value");

        JSONArray columnData = new JSONArray();
        columnData.put(cardNameColumn);
        columnData.put(valueColumn);
        riskScoreData.put("COLUMNS", columnData);

        JSONArray rowData = new JSONArray();
        JSONArray riskScores = cardData.getJSONArray("RISK_SCORE_DATA");

        for (int i = 0; i < riskScores.length(); i++) {

            JSONObject riskScore = riskScores.getJSONObject(i);
            JSONObject rowJSon = new JSONObject();

            // CARD_DISPLAY_NAME is a bundle key, not display text, and a key missing from the
            // bundle throws MissingResourceException.
            rowJSon.put(cardNameColumn,resourceBundle.getString(riskScore.getString("CARD_DISPLAY_NAME")));
            rowJSon.put(valueColumn,riskScore.optString("VALUE","-"));
            rowData.put(rowJSon);
        }

        // The domain is passed as argument {0} when the bundle pattern is formatted.
        additionalData.put("COMPONENT_TITLE", MessageFormat.format(resourceBundle.getString("its.incident.workbench.risk_score_data"), additionalData.getString("DOMAIN")));
        riskScoreData.put("ROWS", rowData);

        return riskScoreData;
    }

    /**
     * Builds a three-column table of card name, last updated time and risk value from
     * CARDS_BASED_PEAK_RISK_SCORES, and sets a domain-based title.
     */
    private JSONObject getPeakRiskData(JSONObject cardData, JSONObject additionalData) {

        JSONObject peakRiskData = new JSONObject();

        String cardNameColumn = resourceBundle.getString("its.incident.workbench.risk_card_name");
        String lastUpdateTimeColumn = resourceBundle.getString("its.incident.workbench.last_updated_time");
        String riskValueColumn = resourceBundle.getString("its.incident.workbench.risk_value");

        JSONArray columnData = new JSONArray();
        columnData.put(cardNameColumn);
        columnData.put(lastUpdateTimeColumn);
        columnData.put(riskValueColumn);
        peakRiskData.put("COLUMNS", columnData);

        JSONArray rowData = new JSONArray();
        JSONArray cardBasedPeakScores = cardData.getJSONArray("CARDS_BASED_PEAK_RISK_SCORES");

        for (int i = 0; i < cardBasedPeakScores.length(); i++) {

            JSONObject cardBasedPeakScore = cardBasedPeakScores.getJSONObject(i);
            JSONObject rowJSon = new JSONObject();

            rowJSon.put(cardNameColumn,resourceBundle.getString(cardBasedPeakScore.getString("CARD_DISPLAY_NAME")));

            Object lastUpdatedTime = cardBasedPeakScore.get("LAST_UPDATED_TIME");

            // A Long is treated as epoch milliseconds and formatted in the display date format and
            // the export time zone; any other value is written as it is.
            if(lastUpdatedTime instanceof Long){

                lastUpdatedTime = CommonUtil.millisecondsToDate((Long) lastUpdatedTime, ImplProvider.getDateFormatAdapter().getDisplayDateFormat(),(TimeZone) additionalData.get("TIME_ZONE"));
            }

            rowJSon.put(lastUpdateTimeColumn, lastUpdatedTime);
            rowJSon.put(riskValueColumn,cardBasedPeakScore.optString("VALUE","-"));
            rowData.put(rowJSon);
        }

        additionalData.put("COMPONENT_TITLE", MessageFormat.format(resourceBundle.getString("its.incident.workbench.card_based_peak_risk_score"), additionalData.getString("DOMAIN")));
        peakRiskData.put("ROWS", rowData);

        return peakRiskData;
    }

    /**
     * Draws the risk trend chart and returns it as a one-element array holding the Image.
     */
    public JSONArray getRiskTrendImageData(JSONObject graphData) throws Exception {

        JSONArray data = new JSONArray();
        ChartDetails cd = getChartDetails(graphData);
        IncidentWorkbenchChartGenerator cg = new IncidentWorkbenchChartGenerator(cd);
        Image image = cg.createImage();
        data.put(image);

        setDataFillCompleted();
        return data;
    }

    /**
     * Turns the first series into a line chart: the xAxis type becomes the x label and series key,
     * and the yAxis title key is localized for the y label.
     */
    private ChartDetails getChartDetails(JSONObject data) {
        String xTitle = data.getJSONObject("xAxis").getString("type");
        String yTitle = resourceBundle.getString(data.getJSONObject("yAxis").getJSONObject("title").getString("text"));

        ChartDetails cd = new ChartDetails();
        cd.setChartType(ChartDetails.ChartType.LINE);
        cd.setXLabel(xTitle);
        cd.setYLabel(yTitle);

        DefaultCategoryDataset ds = new DefaultCategoryDataset();
        JSONArray rowData = data.getJSONArray("series").getJSONObject(0).getJSONArray("data");

        for (int i = 0; i < rowData.length(); i++) {

            JSONObject rowJson = rowData.getJSONObject(i);

            // The time zone is read from the export parameters, so this only works once they are
            // in place, as they are when getNextList runs.
            String xValue = CommonUtil.millisecondsToDate(rowJson.getLong("x"), ImplProvider.getDateFormatAdapter().getDisplayDateFormat(),(TimeZone) getExportParams().get("TIME_ZONE"));
            Long yValue = rowJson.optLong("y",0L);
            // Each category is a formatted date, so points whose formatted dates are equal share
            // one column, and the later value replaces the earlier one.
            ds.addValue(yValue, xTitle, xValue);
        }
        cd.setDataSet(ds);
        return cd;
    }

    /**
     * Adds a formatted-date column and a y column to each point of the first series in place,
     * keeping x and y, so getChartDetails can still read the same points.
     */
    private JSONObject getRiskTrendTableData(JSONObject graphData, JSONObject additionalData) {

        JSONObject riskTrendTableData = new JSONObject();
        String xTitle = graphData.getJSONObject("xAxis").getString("type");
        String yTitle = resourceBundle.getString(graphData.getJSONObject("yAxis").getJSONObject("title").getString("text"));

        JSONArray columnData = new JSONArray();
        columnData.put(xTitle);
        columnData.put(yTitle);
        riskTrendTableData.put("COLUMNS", columnData);

        JSONArray rowData = graphData.getJSONArray("series").getJSONObject(0).getJSONArray("data");

        for (int i = 0; i < rowData.length(); i++) {

            JSONObject rowJson = rowData.getJSONObject(i);

            rowJson.put(xTitle, CommonUtil.millisecondsToDate(rowJson.getLong("x"), ImplProvider.getDateFormatAdapter().getDisplayDateFormat(),(TimeZone) additionalData.get("TIME_ZONE")));
            // A point without y gets 0; for example {"x":1700000000000} gains the date text under
            // xTitle and 0 under yTitle.
            rowJson.put(yTitle, rowJson.optLong("y",0L));
        }

        additionalData.put("COMPONENT_TITLE", resourceBundle.getString("its.incident.workbench.risk_trend"));
        riskTrendTableData.put("ROWS", rowData);

        return riskTrendTableData;
    }

    /**
     * Table data takes precedence over graph data. The fill is marked complete in every case, even
     * when neither is present and the array is empty.
     */
    @Override
    public JSONArray getNextList() throws Exception {

        JSONArray listArray = new JSONArray();
        JSONObject tableData = getExportParams().optJSONObject("TABLE_DATA");

        if (tableData != null)
        {
            JSONArray rows = tableData.getJSONArray("ROWS");
            setTotalCount(rows.length());
            listArray.put(IncidentWorkbenchExportDataHandler.formatTableData(getExportParams().getString("COMPONENT_TITLE"), rows, tableData.optJSONArray("COLUMNS"), getExportParams().getString("EXPORT_TYPE"), null));
        }
        else{

            JSONObject graphData = getExportParams().optJSONObject("GRAPH_DATA");
            if(graphData != null){

                listArray = getRiskTrendImageData(graphData);
                setTotalCount(listArray.length());
            }
        }

        setDataFillCompleted();
        return listArray;
    }
}
