package com.calvodex.itsf.common.incident.workbench.tab.handler;

import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.util.AnalysisTabDataUtil;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * <p>
 *     It handles AnalysisTab data
 * </p>
 *
 * */
public class ITSUserActivityOverviewDataHandler implements AnalysisTabDataInterface {
    /**
     * <p>
     *     Get analysis tab criteria
     *     <br>
     *         It returns the analysis tab criteria taken from the given criteria
     * </p>
     **/
    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName,JSONObject criteria, TimeZone clientTimeZone, Locale dateLocale, JSONObject customParams) {
        // Only the ANALYSIS_TAB_CRITERIA entry is passed through. If criteria lacks it, opt yields
        // null and org.json's put then drops the key, so an empty object is returned.
        JSONObject analysisTabCriteria = new JSONObject();
        analysisTabCriteria.put("ANALYSIS_TAB_CRITERIA",criteria.opt("ANALYSIS_TAB_CRITERIA"));
        return analysisTabCriteria;
    }

    /**
     * <p>
     *     Process analysis tab criteria
     *     <br>
     *         Returns the tab criteria unchanged
     * </p>
     **/
    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject fetchedData, JSONObject criteria) throws Exception {
        // Returns fetchedData untouched and never reads criteria.
        return fetchedData;
    }

    /**
     * This tab has no export handling of its own; the shared utility builds its widget items.
     */
    @Override
    public List<ExportItem> getExportItemData(JSONObject additionData, Long tabID, Long analysisID, List<ExportItem> tabExportItemList) throws Exception {
        return AnalysisTabDataUtil.getTabWidgetsExportDataList(additionData,tabID,analysisID,tabExportItemList);
    }
}
