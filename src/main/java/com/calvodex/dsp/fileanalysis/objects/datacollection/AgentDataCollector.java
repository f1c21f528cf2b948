/*
 * Sends a file analysis request to a server's agent over RPC, then takes in the data batches the
 * agent sends back. collect builds the request from the schedule input, settles the report
 * generation key, reads the server's agent id, name and stored credentials, registers for the
 * completion callback and notifies the agent. Later batches go through process, which updates the
 * shared CollectionProgress and takes the agent's own total count. Status, count, expected count
 * and progress are returned as fixed zeros here rather than read from that progress object.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.constants.CollectionType;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.fap.common.server.rpc.FsRpcHandler;
import com.calvodex.fap.common.server.rpc.FsRpcMsgType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class AgentDataCollector extends  DefaultDataCollector {

    /**
     * Carries over only the server and collector ids through the two-id parent constructor;
     * display name, table prefix, storage type, generation key and collectionProgress stay unset.
     */
    public AgentDataCollector(AgentDataCollector defaultCollector) {
        super(defaultCollector.serverID, defaultCollector.collectorID);
    }

    public AgentDataCollector(Long tempServerId,Row row, Long tempReportGenUniqueKey) {
        super(tempServerId,row,tempReportGenUniqueKey);
    }

    public AgentDataCollector(Long tempServerId,Row row) {
        super(tempServerId,row);
    }
    /**
     * Stopping is not supported for agent collections; callers get an
     * UnsupportedOperationException instead of the parent's status change.
     */
    @Override
    public void stopCollection() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports 0 whatever the agent has sent; the status and count it sends are kept in
     * collectionProgress.
     */
    @Override
    public Long getStatus() {
        return 0L;
    }

    @Override
    public Long getCount() { return 0L; }

    /**
     * Runs the parent's progress update first. When DATA_COUNT is present it then sets the count
     * straight to that value, so the count can go down as well as up, unlike the larger-value rule
     * in CollectionProgress.update. A non-numeric DATA_COUNT is logged and turns the result to
     * false.
     */
    @Override
    public Boolean process(ArrayList<Row> dataList,JSONObject metaData) {
        Boolean status = super.process(dataList,metaData);
        try {
            if (metaData.has("DATA_COUNT")) {
                collectionProgress.count = metaData.getLong("DATA_COUNT");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while processing data from collector.",e);
            status = false;
        }
        return status;
    }



    @Override
    public CollectionType getCollectionType() throws Exception{
        return CollectionType.AGENT_SCHEDULE;
    }

    /**
     * This overload returns null without contacting the agent.
     */
    @Override
    public Long collect(JSONObject jsonData, AnalysisReportView report) throws Exception {
        return null;
    }

    @Override
    public long getExpectedCount() {
        return 0;
    }

    @Override
    public int calculateProgress() {
        return 0;
    }

	/**
	 * Builds the agent request and returns the generation key with the RPC result, for example
	 * {"ReportGenerationID": key, "isSuccess": true}. jsonData must hold SCHEDULE_ID,
	 * SCHEDULE_NAME and an INPUT_MAP object, or org.json throws before anything is sent.
	 */
	@Override
	public JSONObject collect(JSONObject jsonData) {
		JSONObject inputJson=new JSONObject();
		JSONObject returnObj=new JSONObject();
        inputJson.put("COLLECTOR_ID",collectorID);
        inputJson.put("SCHEDULE_ID",jsonData.getLong("SCHEDULE_ID"));
        inputJson.put("TRIGGER_SCAN",jsonData.getString("SCHEDULE_NAME"));
        // The INPUT_MAP object is used by reference, so a newly generated REPORT_GENERATION_ID is
        // also written into the caller's jsonData and reaches the agent inside the request.
        JSONObject inputMap =(JSONObject)jsonData.get("INPUT_MAP");
        if(inputMap.has("REPORT_GENERATION_ID"))
        	reportGenUniqueKey=inputMap.getLong("REPORT_GENERATION_ID");
        else {
        	reportGenUniqueKey=CollectorManager.getInstance().getNewReportGenerationId();
            inputMap.put("REPORT_GENERATION_ID",reportGenUniqueKey);
        }
        inputJson.put("INPUT_MAP",inputMap);
        HashMap<String,Object> serverObj = FileAnalysisServerManager.getServerInfo(serverID);
        inputJson.put("AGENT_UID", serverObj.get("AGENT_UID"));
        inputJson.put("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
        FileAnalysisServerObject cObj=FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
        Properties credentialsMap = cObj.getCredentialsMapFromDB();
        String userName=null;
        String password=null;
        // With no stored credentials, user name and password stay null and are passed to
        // notifyAgent as such.
        if(credentialsMap!=null)
        {
            userName=credentialsMap.getProperty("USER_NAME");
            password=credentialsMap.getProperty("PASSWORD");
        }
        logger.info("registering for callback. serverId: "+serverID+" collector ID "+collectorID+" reportgenid "+reportGenUniqueKey);
        
        // Registration comes before notifyAgent, so this collector, with the generation key just
        // set, is already registered with DumpFileToDE when the agent is asked to start.
        registerCallBack();
        Boolean isSuccess =FsRpcHandler.notifyAgent(serverID, cObj.getServerName(), userName,password, cObj.getDomainName(), FsRpcMsgType.FILE_ANALYSIS, inputJson.toString(),false);
        returnObj.put("ReportGenerationID", reportGenUniqueKey);
        returnObj.put("isSuccess", isSuccess);
		return returnObj;
	}
}
