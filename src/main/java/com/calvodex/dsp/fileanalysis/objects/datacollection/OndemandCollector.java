package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.constants.CollectionType;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.OndemandUtil;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.fap.common.server.rpc.FsRpcHandler;
import com.calvodex.fap.common.server.rpc.FsRpcMsgType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Starts and stops an on-demand file analysis on a remote agent over RPC. collect resolves the
 * server ID, gathers the agent UID, server name and stored credentials, stamps the request with a
 * fresh collection key, converts the inputs with OndemandUtil into reportInputs and sends them
 * with FsRpcHandler.notifyAgent. stopCollection later sends a stop message carrying the same key,
 * so collect must run first. Status and count come from collectionProgress, and the default
 * progress hooks report an unknown expected count.
 */
public class OndemandCollector extends DefaultDataCollector {
    protected AnalysisReportView report;
    /**
     * Filled by collect with the converted request; FolderBasedOdCollector reads its REPORT_INPUT
     * section to work out per-folder expected counts.
     */
    protected JSONObject reportInputs;
    
    public OndemandCollector(Long serverId, Long collectorId) {
        super(serverId, collectorId);
    }

    public OndemandCollector(Long serverId, Row collectorRow) {
        super(serverId, collectorRow);
    }
    public OndemandCollector(Long serverId, Row collectorRow, Long reportGenerationId) {
        super(serverId, collectorRow, reportGenerationId);
    }


    @Override
    public Long collect(JSONObject jsonData,AnalysisReportView report) throws Exception {

        
        // An ID given at construction wins; otherwise the request's serverIdList value, read as a
        // single long, is used, and only then the report's server ID.
        if (serverID == null) {
            if (jsonData.has("serverIdList")) {
                serverID = jsonData.getLong("serverIdList");
            } else {
                serverID = report.getServerID();
            }
        }

        if (serverID == null) {
            throw new Exception("Server Id not present in params on report object");
        }

        HashMap<String, Object> serverObj = FileAnalysisServerManager.getServerInfo(serverID);
        jsonData.put("AGENT_UID", serverObj.get("AGENT_UID"));
        jsonData.put("ONDEMAND_REPORT", true);

        FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
        jsonData.put("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
        Properties credentialsMap = cObj.getCredentialsMapFromDB();
        String userName = null;
        String password = null;
        if (credentialsMap != null) {
            userName = (String) credentialsMap.getProperty("USER_NAME");
            password = (String) credentialsMap.getProperty("PASSWORD");
        }
        
        // Milliseconds times 1000 plus a random 0 to 999 part, truncated to a long: at 5 ms the
        // key falls between 5000 and 5999.
        reportGenUniqueKey =  (long) (System.currentTimeMillis()*1000+Math.random()*1000);
        jsonData.put("COLLECTION_UNIQUE_ID", reportGenUniqueKey);
        
        // The converted object, not jsonData, is what the agent receives.
        reportInputs = OndemandUtil.convertIdtoName(jsonData);
        // The callback is registered before the agent is notified, so it is in place when the
        // request goes out.
        registerCallBack();
        Boolean status = FsRpcHandler.notifyAgent(serverID, cObj.getServerName(), userName, password, cObj.getDomainName(), FsRpcMsgType.FILE_ANALYSIS, reportInputs.toString(), false);
        // The key is returned whatever notifyAgent reports.
        return reportGenUniqueKey;
    }
    @Override
    public JSONObject collect(JSONObject jsonData) {
        return null;
    }

    @Override
    public void stopCollection() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("stop", true);
            jsonData.put("COLLECTION_UNIQUE_ID", reportGenUniqueKey);
            jsonData.put("COLLECTOR_ID", collectorID);
            // Any failure while building or sending the stop message is printed and swallowed, so
            // callers never see it.
            stopReport(jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds the agent UID and the ONDEMAND_REPORT and stop flags to the given message, sends it
     * with the server's stored credentials, marks collectionProgress stopped, and returns true
     * whenever nothing throws.
     */
    public boolean stopReport(JSONObject jsonData)throws Exception{
        jsonData.put("AGENT_UID", FileAnalysisServerManager.getServerInfo(serverID).get("AGENT_UID"));
        FileAnalysisServerObject  cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);

        Properties credentialsMap = getComputerObject().getCredentialsMapFromDB();
        String userName = null;
        String password = null;
        if (credentialsMap != null) {
            userName = (String) credentialsMap.getProperty("USER_NAME");
            password = (String) credentialsMap.getProperty("PASSWORD");
        }
        jsonData.put("ONDEMAND_REPORT", true);
        jsonData.put("stop", true);
        Boolean status = FsRpcHandler.notifyAgent(serverID,cObj.getServerName(), userName, password, cObj.getDomainName(), FsRpcMsgType.FILE_ANALYSIS, jsonData.toString(), false);
        collectionProgress.collectionStopped();
        return true;
    }
    
    
    @Override
    public Long getStatus() {
        return collectionProgress.getStatus();
    }
    @Override
    public Long getCount() {
       return collectionProgress.count;
    }
    /**
     * Base processing runs and true is returned regardless of its result.
     */
    @Override
    public Boolean process(ArrayList<Row> dataList, JSONObject metaData) {
    	super.process(dataList, metaData); 
    	return true;
    }
    
    protected FileAnalysisServerObject getComputerObject(){
        return FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
    }
    
	@Override
	public CollectionType getCollectionType() throws Exception {
		return CollectionType.ONDEMAND;
	}
	@Override
	public long getExpectedCount() {
		return 0;
	}
	/**
	 * Always reports the expected count as wholly unknown; FolderBasedOdCollector overrides this
	 * with a real figure.
	 */
	@Override
	public int calculateProgress() throws MaxCountUnknownException {
		throw new MaxCountUnknownException(MaxCountUnknownException.FailureType.ALL);
	}
}
