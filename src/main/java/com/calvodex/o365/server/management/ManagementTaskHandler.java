package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recorded executions of management tasks (O365MgmtTaskExecution: EXEC_ID, TASK_ID, DETAILS
 * JSON with OBJECTS, each {NAME, STATUS, MESSAGE}).
 */
public class ManagementTaskHandler {

    /**
     * The execution's details; null when it is not recorded.
     */
    public static JSONObject getTaskExecutionDetails(Long execId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("O365MgmtTaskExecution",
                new Criteria(Column.getColumn("O365MgmtTaskExecution", "EXEC_ID"), execId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return null;
        }
        Object details = dataObject.getFirstRow("O365MgmtTaskExecution").get("DETAILS");
        return new JSONObject(details == null ? "{}" : details.toString());
    }

    /**
     * The objects of the execution grouped by status: {status: [objects], "COUNTS": {status: n}}.
     */
    public static JSONObject getExecutionSummaryByStatus(JSONObject details, Long userId, Long accountId) {
        JSONObject summary = new JSONObject();
        JSONObject counts = new JSONObject();
        JSONArray objects = details.optJSONArray("OBJECTS");
        for (int i = 0; objects != null && i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            String status = object.optString("STATUS", TaskStatus.FAILURE.name());
            if (!summary.has(status)) {
                summary.put(status, new JSONArray());
            }
            summary.getJSONArray(status).put(object);
            counts.put(status, counts.optInt(status, 0) + 1);
        }
        return summary.put("COUNTS", counts).put("USER_ID", userId == null ? JSONObject.NULL : userId).put("ACCOUNT_ID", accountId == null ? JSONObject.NULL : accountId);
    }
}
