/*
 * Holds one StorageAnalyzerAdapter for the whole process and looks up file-analysis servers
 * through static methods. The adapter lives in a static field that every constructor call
 * overwrites. getAdapter therefore returns the adapter passed most recently, or null before the
 * first construction. getDefaultFileServer is the one method that reads stored data: it queries
 * DspFileAnalysisServerConfig for an enabled server in a domain and returns that server's id and
 * name as JSON.
 */
package com.calvodex.dsp.fileanalysis.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageAnalyzer {
    private static StorageAnalyzerAdapter saAdapter = null;
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    public StorageAnalyzer(StorageAnalyzerAdapter adapter) {
        saAdapter = adapter;
    }

    public static boolean updateFileServerLicense() {
        return true;
    }

    public static void deleteServer(Long serverId) {

    }

    public static StorageAnalyzerAdapter getAdapter() {
        return saAdapter;
    }

    public static List<Row> getConfiguredServers() {
        return null;
    }

    public static JSONArray getFileInfo(String filePath) {
        JSONArray returnJson = new JSONArray();
        return returnJson;
    }

    public static JSONArray getFileInfo(List<String> filePaths) {
        JSONArray returnJson = new JSONArray();
        return returnJson;
    }

    /**
     * Builds one criterion chosen by domainId and adds an IS_ENABLED filter, then loads the
     * matching rows. From those rows it keeps one whose MACHINE_TYPE is outside the cluster node
     * types, so a node-only entry is not returned as the default.
     */
    public static JSONObject getDefaultFileServer(Object domainId) {
        JSONObject returnObj = new JSONObject();
        Long fileserverid = null;
        Criteria domaincriteria = null;
        // The value 0 selects rows by machine type, while any other domainId is matched against
        // SOURCE_ID.
        if (domainId == Integer.valueOf(0)) {
            //Local Domain alone
            domaincriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "MACHINE_TYPE"), Integer.valueOf(7), QueryConstants.EQUAL);
        }
        else {
            //All domains other than local domain
            domaincriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "SOURCE_ID"), domainId, QueryConstants.EQUAL);
        }
        domaincriteria.and(new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", domaincriteria);
            // No matching rows gives an empty JSONObject, not null; null comes back only when the
            // lookup throws, after the error is logged.
            if (!dataObject.isEmpty()) {
                Criteria notOnlyClusterNode = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleNodeMachineTypes(), QueryConstants.NOT_IN);
                Row fileserverRow = dataObject.getRow("DspFileAnalysisServerConfig", notOnlyClusterNode);
                returnObj.put("OBJECT_ID", (Long)fileserverRow.get("FILE_SERVER_ID"));
                returnObj.put("OBJECT_NAME", (Object)fileserverRow.get("SERVER_NAME"));
            }
            return returnObj;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Get default server exception", e);
        }
        return null;
    }

}
