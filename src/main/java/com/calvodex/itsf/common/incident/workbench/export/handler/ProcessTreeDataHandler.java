/*
 * Supplies the process-tree tab of an incident workbench analysis, both for live requests and for
 * export. getData asks the adapter registered as PROCESS_TREE_IMPL for graph tree details.
 * getExportItemData rebuilds the tree for export: it loads the analysed process, its children and
 * the stored analysis criteria, then builds a root node. It lets the adapter attach the initial
 * parent and any expanded parents, stores either a flattened form for CSV or the node tree for
 * other formats in additionalData, and registers the result with a new data source.
 */
package com.calvodex.itsf.common.incident.workbench.export.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.incident.workbench.adapter.ProcessHuntingTreeAdapter;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataHandler;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportHandler;
import com.calvodex.itsf.common.incident.workbench.export.constants.WorkbenchExportConstants;
import com.calvodex.itsf.common.incident.workbench.export.util.ProcessHuntingExportUtil;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProcessTreeDataHandler implements AnalysisTabDataInterface {

    private static final Logger LOGGER = Logger.getLogger(ProcessTreeDataHandler.class.getName());

    @Override
    public JSONObject getData(Long analysisID, Long tabID, String tabName, JSONObject criteria, TimeZone timeZone, Locale locale, JSONObject customParams) throws Exception {
        try {
            JSONObject requestParams = customParams.optJSONObject("REQUEST_PARAMS");

            // Without REQUEST_PARAMS there is nothing to query, so the criteria are returned
            // unchanged.
            if (requestParams == null) {
                return criteria;
            }
            ProcessHuntingTreeAdapter process = (ProcessHuntingTreeAdapter) ObjectFactory.getInstance().getImpl("PROCESS_TREE_IMPL");
            JSONObject response = process.getGraphTreeDetails(requestParams);
            return response;
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in ProcessTreeDataHandler ", e);
            JSONObject resultNode = new JSONObject();
            resultNode.put("PROCESS_DATA_AVAILABLE", Boolean.FALSE);
            resultNode.put("CHILDREN", new ArrayList<>());
            return resultNode;

        }
    }

    @Override
    public JSONObject processTabCriteria(Long tabID, String tabName, JSONObject tabCriteria, JSONObject criteria) {
        // Makes no tab-specific changes and passes the tab criteria through as given.
        return tabCriteria;
    }

    @Override
    public List<ExportItem> getExportItemData(JSONObject additionalData, Long tabID, Long analysisID, List<ExportItem> results) throws Exception {
        ProcessHuntingTreeAdapter process = (ProcessHuntingTreeAdapter) ObjectFactory.getInstance().getImpl("PROCESS_TREE_IMPL");
        // This process data supplies the DOMAIN, IDs and times used through the rest of the
        // method; the getString and getLong calls on it throw if a required key is missing.
        JSONObject data = ProcessHuntingExportUtil.getProcessData(analysisID);
        Boolean isSingleLevelProcess = Boolean.TRUE;
        Boolean childCountNeeded = Boolean.FALSE;
        ArrayList<HashMap<String, Object>> childNodes = process.getProcessTree(data, analysisID, Boolean.TRUE, data.getString("DOMAIN"), isSingleLevelProcess, isSingleLevelProcess);
        Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysisCriteria", "ANALYSIS_ID"), analysisID, 0);
        // Loads the saved criteria row for this analysis; its CRITERIA_VALUE column holds a JSON
        // string, which is parsed below.
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSFAnalysisCriteria", criteria);
        Row row = dataObject.getFirstRow("ITSFAnalysisCriteria");
        String criteriaValue = (String) row.get("CRITERIA_VALUE");
        JSONObject jsonObject = new JSONObject(criteriaValue);
        JSONObject maxChildLimit = (JSONObject) jsonObject.get("MAXCHILDLIMIT");
        // Root node for the analysed process: PROCESSID is always set, while name, command line
        // and time are added only when present in the process data.
        JSONObject resultNode = new JSONObject();
        resultNode.put("PROCESSID", data.getString("PROCESSID"));
        if (data.has("PROCESSNAME")) {
            resultNode.put("PROCESSNAME", data.getString("PROCESSNAME"));
        }
        if (data.has("COMMANDLINE")) {
            resultNode.put("COMMANDLINE", data.getString("COMMANDLINE"));
        }
        if (data.has("TIME"))
            resultNode.put("TIME", data.getLong("TIME"));
        HashMap<String, Object> childCountMap = new HashMap<>();
        // The last element returned by getProcessTree is taken as the map of child counts and
        // removed, so only process nodes remain in CHILDREN; an empty list leaves the map empty.
        if (childNodes.size() != 0) {
            childCountMap = childNodes.get(childNodes.size() - 1);
            childNodes.remove(childNodes.size() - 1);
        }

        if (childCountNeeded && !childCountMap.isEmpty()) {
            int childCount = (int) childCountMap.get(data.optString("ID"));
            int maxChildCount = 50;
            if (maxChildLimit.has(data.optString("ID")))
                maxChildCount = (int) maxChildLimit.get(data.optString("ID")) + 50;
            if (childCount > (maxChildCount))
                childCount = childCount - maxChildCount;
            else
                childCount = 0;
            if (childCount != 0) {
                resultNode.put("CHILDREN_COUNT", childCount);
            }
        }

        resultNode.put("CHILDREN", childNodes);
        // optString with a null default skips the parent step when PARENTPROCESSID is absent;
        // otherwise getInitialParent's result replaces resultNode.
        String parentProcessID = data.optString("PARENTPROCESSID", null);
        if (parentProcessID != null) {
            resultNode = process.getInitialParent(parentProcessID, data, resultNode, true);
        }

        // The keys of the expanded-parent map are copied into a list, and the map itself is also
        // passed to getParentDetails.
        HashMap<String, Long> parentList = process.getExpandedCriteria(analysisID, "PARENT");
        String key;
        ArrayList<String> expandedProcessList = new ArrayList<>();
        for (Object o : parentList.keySet()) {
            key = (String) o;
            expandedProcessList.add(key);
        }

        // Parent details are fetched only when some parents were expanded, and merged through
        // getLastElement only when the adapter returns a non-empty object.
        if (!parentList.isEmpty()) {
            JSONObject parent = process.getParentDetails(expandedProcessList, data.getLong("START_TIME"), data.getLong("TIME"), data.getLong("HOSTID"), data.getString("LOGTYPE"), data.getString("DOMAIN"), parentList, Boolean.FALSE);
            if (!JSONUtil.isEmpty(parent)) {
                resultNode = process.getLastElement(parent, resultNode);
            }
        }

        additionalData.put(WorkbenchExportConstants.Export.WIDGET_TYPE, WorkbenchExportConstants.Export.TREE);
        // CSV output gets the tree flattened by processNode, called with an empty second argument,
        // under the lower-case data key; PDF and other types get the nested node as is.
        if (WorkbenchExportConstants.ExportType.CSV.equals(additionalData.getString(WorkbenchExportConstants.Export.EXPORT_TYPE))) {
            JSONObject response = new JSONObject();
            response.put(WorkbenchExportConstants.CSVFile.DATA, ProcessHuntingExportUtil.processNode(resultNode, ""));
            additionalData.put(WorkbenchExportConstants.Export.ANALYSIS_DATA, response);
        } else {
            additionalData.put(WorkbenchExportConstants.Export.ANALYSIS_DATA, resultNode);
        }

        // Unlike the timeline handler, this builds the item through
        // IncidentWorkbenchExportHandler.addDataSource from a new
        // IncidentWorkbenchExportDataHandler and the prepared additionalData.
        ExportDataList tabDataList = new IncidentWorkbenchExportDataHandler();
        IncidentWorkbenchExportHandler exportHandler = new IncidentWorkbenchExportHandler();
        ExportItem exportItem = exportHandler.addDataSource(tabDataList, additionalData);
        results.add(exportItem);
        return results;
    }
}
