/*
 * Supplies the process-timeline tab of an incident workbench analysis, both for live tab requests
 * and for export. getData fetches timeline details through the adapter registered as
 * PROCESS_TREE_IMPL. Export runs in two steps: getExportItemData loads the process data, builds
 * the columns and timeline, stores them in additionalData and keeps the locale's resource bundle
 * in a field. getNextList later reads those keys and that bundle to produce a single table, so it
 * depends on getExportItemData having run first on the same instance.
 */
package com.calvodex.itsf.common.incident.workbench.export.handler;

import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.incident.workbench.adapter.ProcessHuntingTreeAdapter;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataHandler;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataList;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportHandler;
import com.calvodex.itsf.common.incident.workbench.export.chart.ChartDetails;
import com.calvodex.itsf.common.incident.workbench.export.constants.WorkbenchExportConstants;
import com.calvodex.itsf.common.incident.workbench.export.util.ProcessHuntingExportUtil;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessTimelineDataHandler extends IncidentWorkbenchExportDataList implements AnalysisTabDataInterface {

    /**
     * Set by getExportItemData and read by getNextList; it stays null until getExportItemData
     * runs.
     */
    private ADSResourceBundle resourceBundle = null;
    private static final Logger LOGGER = Logger.getLogger(ProcessTimelineDataHandler.class.getName());

    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName, JSONObject criteria, TimeZone timeZone, Locale locale, JSONObject customParams) throws Exception {
        try {
            // Without REQUEST_PARAMS there is nothing to look up, so the incoming criteria are
            // returned unchanged.
            JSONObject requestParams = customParams.optJSONObject("REQUEST_PARAMS");

            if (requestParams == null) {
                return criteria;
            }
            ProcessHuntingTreeAdapter process = (ProcessHuntingTreeAdapter) ObjectFactory.getInstance().getImpl("PROCESS_TREE_IMPL");
            JSONObject response = process.getTimeLineDetails(requestParams);
            return response;
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in ProcessTimelineDataHandler ", e);
            // Gives the caller a usable object on failure: PROCESS_DATA_AVAILABLE false and an
            // empty DATA array.
            JSONObject processDetails = new JSONObject();
            processDetails.put("PROCESS_DATA_AVAILABLE", Boolean.FALSE);
            processDetails.put("DATA", new JSONArray());
            return processDetails;

        }
    }

    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject tabCriteria, JSONObject criteria) {
        // Makes no tab-specific changes and passes the tab criteria through as given.
        return tabCriteria;
    }

    @Override
    public List<ExportItem> getExportItemData(JSONObject additionalData, Long tabID, Long analysisID, List<ExportItem> results) throws Exception {
        // The locale is cast from additionalData, so the caller must have stored a Locale object
        // under LOCALE.
        resourceBundle = I18N.getInstance().getBundle((Locale) additionalData.get(WorkbenchExportConstants.Export.LOCALE));
        ProcessHuntingTreeAdapter process = (ProcessHuntingTreeAdapter) ObjectFactory.getInstance().getImpl("PROCESS_TREE_IMPL");
        JSONObject data = ProcessHuntingExportUtil.getProcessData(analysisID);
        JSONArray columns = new JSONArray();
        // Two localized table columns: event time and event details.
        columns.put(IncidentWorkbenchExportHandler.getI18KeyValue("its.incident.workbench.process_analysis.time", resourceBundle));
        columns.put(IncidentWorkbenchExportHandler.getI18KeyValue("its.incident.workbench.process_analysis.event_details", resourceBundle));
        // The timeline is limited by the LIMIT value stored with the process data and scoped to
        // its DOMAIN; getLong and getString throw if either key is missing.
        JSONObject childNodes = process.getProcessTimeLine(data, data.getLong("LIMIT"), true, data.getString("DOMAIN"));
        // The keys set here are read back by getNextList: WIDGET_TYPE selects the widget constant,
        // COLUMNS and TAB_COMPONENT_NAME head the table, and ANALYSIS_DATA carries the timeline.
        additionalData.put(WorkbenchExportConstants.Export.WIDGET_TYPE, WorkbenchExportConstants.Export.PROCESS_TIMELINE);
        additionalData.put(WorkbenchExportConstants.Table.COLUMNS, columns);
        additionalData.put(WorkbenchExportConstants.Export.ANALYSIS_DATA, childNodes);
        additionalData.put("TAB_COMPONENT_NAME", IncidentWorkbenchExportHandler.getI18KeyValue("its.incident.workbench.process_analysis.process_timeline", resourceBundle));
        ExportItem exportItem = getExportItem(additionalData, columns, null);
        results.add(exportItem);
        return results;
    }

    /**
     * Produces the whole timeline in one batch: it reports a total of one entry and marks the fill
     * complete before returning.
     */
    public JSONArray getNextList() throws Exception {
        JSONArray resultArray = new JSONArray();
        JSONObject additionalData = getExportParams();
        // Uses the bundle left by getExportItemData to build the timeline rows, then attaches the
        // raw timeline, the locale, the widget and a line chart type to the response.
        JSONObject response = ProcessHuntingExportUtil.getTimeLine(additionalData, resourceBundle);
        setTotalCount(1L);
        // valueOf needs the stored WIDGET_TYPE string to match a Widgets constant name exactly,
        // here PROCESS_TIMELINE, and throws otherwise.
        WidgetConstants.Widgets widgets = WidgetConstants.Widgets.valueOf(additionalData.getString(WorkbenchExportConstants.Export.WIDGET_TYPE));
        response.put(WorkbenchExportConstants.Export.ANALYSIS_DATA, additionalData.getJSONObject(WorkbenchExportConstants.Export.ANALYSIS_DATA));
        response.put(WorkbenchExportConstants.Export.LOCALE, additionalData.get(WorkbenchExportConstants.Export.LOCALE));
        response.put(WorkbenchExportConstants.Export.WIDGETS, widgets);
        response.put(WorkbenchExportConstants.Export.CHART_TYPE, ChartDetails.ChartType.LINE);
        // Builds the table from the response's DATA array, titles it with the localized component
        // name and formats it for the requested export type; getString throws if EXPORT_TYPE is
        // absent.
        resultArray.put(IncidentWorkbenchExportDataHandler.formatTableData(additionalData.getString("TAB_COMPONENT_NAME"), response.getJSONArray("DATA"), additionalData.optJSONArray(WorkbenchExportConstants.Table.COLUMNS), additionalData.getString(WorkbenchExportConstants.Export.EXPORT_TYPE), null));
        setDataFillCompleted();
        return resultArray;
    }

}
