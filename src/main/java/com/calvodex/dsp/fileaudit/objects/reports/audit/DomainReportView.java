/*
 * Builds audit report criteria over two fixed crunched-data tables, grouped by the GROUP_BY column
 * read at construction. When the input carries a SOURCE_ID, it is turned into the list of file
 * server ids configured in DspServerConfig. That lookup goes through the persistence layer and
 * uses that one source, or all workgroup sources when the id is 0. Graph criteria come from the
 * parent unchanged, and export parameters gain the audit server's name and domain id.
 */
package com.calvodex.dsp.fileaudit.objects.reports.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DomainReportView extends DspReportView{
    protected static Logger logger = Logger.getLogger(CumulativeReport.class.getName());
    public String selectColumn; 
    
    public DomainReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
        this.setSelectColumn(dataMap.get("GROUP_BY").toString());
    }

    public String getSelectColumn() {
        return selectColumn;
    }

    public void setSelectColumn(String selectColumn) {
        this.selectColumn = selectColumn;
    }
    
    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
       
         // The table list is fixed and does not depend on the time period, unlike the other audit
         // views.
         ArrayList tableNames = new ArrayList<>();  
         tableNames.add("DspFileAuditMetaTableCrunchedData");
         tableNames.add("DspFileAuditMainTableCrunchedData");
         customQueryHashMap.put("TABLE_LIST", tableNames);
        // Without SOURCE_ID no server criterion is put by this view.
        if(inputParamsJSON.has("SOURCE_ID"))
            customQueryHashMap.put("${serverIdCriteria}", getServerIdFromSourceId(inputParamsJSON.getLong("SOURCE_ID")));
        customQueryHashMap.put("${SELECT_COLUMN}", getSelectColumn());
        return customQueryHashMap;
    }
    
    /**
     * Example: a source whose config rows list servers 3 and 7 gives [3, 7]; a source with no rows
     * gives [0].
     */
    public ArrayList<Long> getServerIdFromSourceId(Long sourceId)throws Exception{
        ArrayList<Long> serverIds = new ArrayList<Long>();
        Criteria criteria = null;
        if(sourceId != null && !sourceId.equals(0l)) {
        criteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"),sourceId,0);
        }
        else if(sourceId != null) {
        // source id 0 selects the servers of all workgroup sources
        ArrayList<Long> workgroupIds = DspSourceManager.getInstance().getAllWorkgroupSource();
        // With no workgroup sources the lookup still runs, on the id 0, so the criteria are never
        // built from an empty array.
        if(workgroupIds == null || workgroupIds.size()<1) {
        workgroupIds=  new ArrayList<Long>();
        workgroupIds.add(0l);
        }
        criteria =  new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"),workgroupIds.toArray(),8);
        }
        DataObject dObj = CommonUtil.getPersistence().get("DspServerConfig", criteria); 
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspServerConfig");
            while(iter.hasNext()){
            Row row = (Row) iter.next();
            serverIds.add((Long) row.get("FILE_SERVER_ID"));
            }
        }
        // An empty result becomes [0], so callers always get at least one id to place in their
        // criterion.
        if(serverIds.size()<  1) {
                serverIds.add(0l);
        }
        return serverIds;
    }
    @Override
    protected HashMap<String, Object> constructCriteriaForGraph(HashMap<String, Object> criteriaHM) throws Exception {

        return super.constructCriteriaForGraph(criteriaHM);
    }

    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        exportParamsMap = super.setExportParamsMap(exportParamsMap, jsonData, userID);
        AuditServerObject auditServerObj = getAuditServerObject();
        exportParamsMap.put("SERVER_NAME", auditServerObj.getAuditServerName());
        exportParamsMap.put("DOMAIN_ID", auditServerObj.getDomainID());
        return exportParamsMap;
    }
}
