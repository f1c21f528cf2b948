/*
 * Holds the options for an agent health request and turns them into a JSON request body. Callers
 * start from builder(agentID), because the empty builder method name stops Lombok from generating
 * its own static builder() and the all-args constructor is private.
 */
package com.calvodex.dsp.fileaudit.objects.search.query;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.json.JSONObject;

@Builder(builderMethodName = "")
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AuditAgentHealthQuery {
    /**
     * Because of Lombok's null check in the generated constructor, build() throws
     * NullPointerException when agentID was passed as null.
     */
    @NonNull
    private  Long agentID;
    private  Boolean troubleshoot;
    private  Boolean collectScheduleInfo;
    private  Boolean collectDetailedSyncInfo;
    private  Boolean collectGeneralInfo;

    /**
     * Flags that are null are left out, so setting only troubleshoot to true gives
     * {"FileAuditAgent":{"troubleshoot":true}}, and agentID never appears in the body.
     */
    public JSONObject getAsJSON(){
        JSONObject fileAuditQuery = new JSONObject();
        JSONObject query = new JSONObject();
        if (getTroubleshoot() != null){
            query.put("troubleshoot", getTroubleshoot());
        }
        if (getCollectScheduleInfo() != null){
            query.put("collectScheduleInfo", getCollectScheduleInfo());
        }
        if (getCollectDetailedSyncInfo() != null) {
            query.put("collectDetailedSyncInfo", getCollectDetailedSyncInfo());
        }
        if (getCollectGeneralInfo() != null) {
            query.put("collectGeneralInfo", getCollectGeneralInfo());
        }
        fileAuditQuery.put("FileAuditAgent", query);
        return fileAuditQuery;
    }

    public static AuditAgentHealthQueryBuilder builder(Long agentID){
        return  new AuditAgentHealthQueryBuilder().agentID(agentID);

    }
}
