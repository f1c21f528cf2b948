/*
 * Builds workbench tab content for display and export. getNoDataContent returns a fixed
 * placeholder payload that carries only the caller's message. getTabWidgetsExportDataList walks a
 * tab's component rows and writes each component's identity and chart type into the shared
 * additionData. It then hands that object to IncidentWorkbenchExportHandler.addDataSource to get
 * export items for the caller's list.
 */
package com.calvodex.itsf.common.incident.workbench.tab.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataHandler;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AnalysisTabDataUtil {
    /**
     * Only TITLE depends on the input; IS_DATA_AVAILABLE false marks the payload as empty.
     */
    public static JSONObject getNoDataContent(String message) throws Exception {
        JSONObject data = new JSONObject();
        data.put("IS_DATA_AVAILABLE", false);
        data.put("componentName", "ads-no-device-alert");
        data.put("TITLE", message);
        data.put("NO_BORDER", true);
        data.put("CUSTOM_HEIGHT", "fw-mh-250");
        return data;
    }
    /**
     * Appends to the caller's result list and returns that same list. additionData is overwritten
     * for each component, so afterwards it holds the last component's values with WIDGET_TYPE set
     * to TABLE.
     */
    public static List<ExportItem> getTabWidgetsExportDataList(JSONObject additionData, Long tabID,Long analysisID,List<ExportItem> result)throws Exception{
        DataObject dataObject=AnalysisDBDataHandler.getAnalysisTabDetailsDO(tabID);
        Iterator<?> analysisTabComponents = dataObject.getRows("ITSFAnalysisTabComponents");
        while(analysisTabComponents.hasNext()) {
            Row analysisTabComponentRow = (Row) analysisTabComponents.next();
            Long componentTabID=(Long) analysisTabComponentRow.get("TAB_COMPONENT_ID");
            JSONObject analysisData=new JSONObject();
            analysisData.put("ANALYSIS_ID",analysisID);
            analysisData.put("TAB_ID",tabID);
            analysisData.put("TAB_COMPONENT_ID",componentTabID);
            // The component's stored name selects a Widgets constant, and its chart name decides
            // below whether an image item is also built.
            String chartType= WidgetConstants.Widgets.valueOf(AnalysisDBDataHandler.getAnalysisTabComponentName(componentTabID)).getChartType().getChartName();
            additionData.put("CHART_TYPE",chartType);
            additionData.put("TAB_COMPONENT_NAME",AnalysisDBDataHandler.getAnalysisTabComponentName(componentTabID));
            additionData.put("ANALYSIS_DATA",analysisData);
            ExportDataList tabDataList=new IncidentWorkbenchExportDataHandler();
            IncidentWorkbenchExportHandler exportHandler=new IncidentWorkbenchExportHandler();
            // EXPORT_TYPE is read only for non-table charts, because && stops early. In a PDF
            // export, one chart widget and one table widget give up to three items: the chart
            // image, the chart table and the table.
            if(!chartType.equalsIgnoreCase(WidgetConstants.ChartType.TABLE.getChartName()) && additionData.getString("EXPORT_TYPE").equals("pdf") ){
                additionData.put("WIDGET_TYPE","ITEM_IMAGE");
                ExportItem tabExportItem=exportHandler.addDataSource(tabDataList,additionData);
                // Items with isIndexNeeded true are built but never added.
                if(!tabExportItem.isIndexNeeded()) {
                    result.add(tabExportItem);
                }
            }
            additionData.put("WIDGET_TYPE","TABLE");
            ExportItem tabExportItem=exportHandler.addDataSource(tabDataList,additionData);
            if(!tabExportItem.isIndexNeeded()) {
                result.add(tabExportItem);
            }
        }
        return result;
    }
}
