/*
 * Turns a process analysis request into process-tree criteria. getAnalysisCriteria strips the
 * request fields and fetches the referenced log record through the ProcessHuntingTreeAdapter that
 * ObjectFactory supplies. It then maps the requested process name to a process or parent
 * identifier and adds fixed limits. getAnalysisName builds a display name from the ID,
 * PROCESSNAME, DOMAIN, HOSTNAME and LOGTIME keys that getAnalysisCriteria writes.
 */
package com.calvodex.itsf.common.incident.workbench.type.handler;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.itsf.common.incident.workbench.adapter.ProcessHuntingTreeAdapter;
import com.calvodex.itsf.common.incident.workbench.type.AnalysisDataHandlerInterface;
import com.calvodex.itsf.common.incident.workbench.type.constants.ProcessHuntingConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.AgentLogFormats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.json.JSONObject;

public class ProcessAnalysisDataHandler implements AnalysisDataHandlerInterface {

    @Override
    public JSONObject getAnalysisCriteria(JSONObject analysisCriteria) throws Exception {
        JSONObject criteria = new JSONObject();
        HashMap<String, Integer> haspMapObj = new HashMap<String, Integer>();
        HashMap<String, Integer> maxChildLimit = new HashMap<String, Integer>();
        // These removals change the caller's object in place; whatever remains, including TIME and
        // LOG_TIME, is later nested under ANALYSIS_TAB_CRITERIA.
        String processCriteria = (String) analysisCriteria.remove("ANALYSIS_CRITERIA");
        String logUUID = (String) analysisCriteria.remove("LOG_UUID");
        String moduleName = analysisCriteria.optString("MODULE");

        analysisCriteria.remove("MODULE");
        JSONObject timeData = analysisCriteria.optJSONObject("TIME");
        Long logTime=null;

        if(analysisCriteria.has("LOG_TIME")){
            logTime=(Long) analysisCriteria.get("LOG_TIME");
        }
        // Without a TIME object the search window runs from 0 to now, and each bound inside TIME
        // overrides its default separately.
        long startTime = 0L;
        long endTime = System.currentTimeMillis();
        if (timeData != null) {
            startTime = timeData.optLong("START_TIME", startTime);
            endTime = timeData.optLong("END_TIME", endTime);
        }
        ProcessHuntingTreeAdapter process = (ProcessHuntingTreeAdapter) ObjectFactory.getInstance().getImpl(ProcessHuntingConstants.PROCESS_TREE_IMPL);
        Map<String, Object> data = process.getLogDataForUuid(moduleName, startTime, endTime, logUUID,logTime);
        // No record for the UUID within the window ends the request with status 3001.
        if (data == null || data.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(3001);
        }
        // Lookups from here ignore case, so a record keyed EventId still answers EVENTID.
        Map<String, Object> caseInsensitiveMapData = new CaseInsensitiveMap(data);
        Object eventIDObj = caseInsensitiveMapData.get(ProcessHuntingConstants.EVENT_ID);
        Integer eventId = null;
        // A present EVENTID is parsed from its text, so a non-numeric value throws
        // NumberFormatException.
        if(eventIDObj != null){
            eventId = Integer.parseInt(eventIDObj.toString());
        }
        Long sysmonFormatID = AgentLogFormats.SYSMON.getFormatId();
        Object formatID = caseInsensitiveMapData.get(ProcessHuntingConstants.FORMAT_ID);
        Boolean isSysmonLog = Boolean.FALSE;
        if (formatID != null && sysmonFormatID.equals(Long.parseLong(formatID.toString()))) {
            isSysmonLog = Boolean.TRUE;
        }
        Object processName = caseInsensitiveMapData.get(ProcessHuntingConstants.PROCESS_NAME);
        Object parentProcessName = caseInsensitiveMapData.get(ProcessHuntingConstants.PARENT_PROCESS_NAME);
        String pName=null;
        // A requested value equal to the record's process name or parent name is replaced by the
        // matching identifier: a GUID for Sysmon records, otherwise a process ID. A missing
        // identifier becomes an empty string, which is rejected later with 3001. If neither name
        // matches, the value is kept as given and pName stays null.
        if (processName != null && processName.equals(processCriteria)) {
            pName = (String) processName;
            Object idObj;
            if (isSysmonLog) {
                idObj = caseInsensitiveMapData.get(ProcessHuntingConstants.PROCESSGUID);
            } else {
                idObj = caseInsensitiveMapData.get(ProcessHuntingConstants.PROCESS_ID);
            }
            if(idObj!=null){
                processCriteria = (String) idObj;
            }
            else{
                processCriteria = "";
            }
        } else if (parentProcessName != null && parentProcessName.equals(processCriteria)) {
            pName = (String) parentProcessName;
            Object idObj;
            if (isSysmonLog) {
                idObj = caseInsensitiveMapData.get(ProcessHuntingConstants.PARENT_PROCESS_GUID);
            } else {
                idObj = caseInsensitiveMapData.get(ProcessHuntingConstants.PARENT_PROCESS_ID);
            }
            if(idObj!=null){
                processCriteria = (String) idObj;
            }
            else {
                processCriteria = "";
            }
        }
        Object hostType = caseInsensitiveMapData.get(ProcessHuntingConstants.HOSTTYPE);
        // The Windows check runs first, so a Sysmon record whose HOSTTYPE is Windows takes this
        // path. Here the value is used directly as ID, and the name is the process name when the
        // value equals PROCESSID, otherwise the parent name.
        if (hostType != null && hostType.toString().toLowerCase().equals(ProcessHuntingConstants.LOGTYPE_WINDOWS.toLowerCase())) {
            criteria.put(ProcessHuntingConstants.ID, processCriteria);
            criteria.put(ProcessHuntingConstants.LOGTYPE, ProcessHuntingConstants.LOGTYPE_WINDOWS);
            if(processCriteria.equals(caseInsensitiveMapData.get(ProcessHuntingConstants.PROCESS_ID))){
                pName = (String) processName;
            }
            else {
                pName = (String) parentProcessName;
            }
        } else if (isSysmonLog) {
            // Sysmon criteria always store a GUID as ID. For example, a value equal to
            // PARENTPROCESSID stores PARENTPROCESSGUID and takes the parent's name.
            if (processCriteria.equals(caseInsensitiveMapData.get(ProcessHuntingConstants.PROCESS_ID)) || processCriteria.equals(caseInsensitiveMapData.get(ProcessHuntingConstants.PROCESSGUID))) {
                criteria.put(ProcessHuntingConstants.ID, caseInsensitiveMapData.get(ProcessHuntingConstants.PROCESSGUID));
                criteria.put(ProcessHuntingConstants.LOGTYPE, ProcessHuntingConstants.LOGTYPE_SYSMON);
                pName = (String) processName;
            } else if (processCriteria.equals(caseInsensitiveMapData.get(ProcessHuntingConstants.PARENT_PROCESS_ID)) || processCriteria.equals(caseInsensitiveMapData.get(ProcessHuntingConstants.PARENT_PROCESS_GUID))) {
                criteria.put(ProcessHuntingConstants.ID, caseInsensitiveMapData.get(ProcessHuntingConstants.PARENT_PROCESS_GUID));
                criteria.put(ProcessHuntingConstants.LOGTYPE, ProcessHuntingConstants.LOGTYPE_SYSMON);
                pName = (String) parentProcessName;
            } else {
                // A Sysmon value that matches neither the process nor its parent fails with
                // 1130001, as does a record that is neither a Windows host nor Sysmon.
                throw BaseStatusCode.getBaseStatusCode(1130001);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(1130001);
        }
        // An empty ID, left by the name mapping when the identifier was missing, fails with 3001.
        if(criteria.get(ProcessHuntingConstants.ID).equals("")){
            throw BaseStatusCode.getBaseStatusCode(3001);
        }
        criteria.put(ProcessHuntingConstants.EVENT_ID, eventId);
        // LOGTIME comes from the record's TIME field, not from the request's LOG_TIME.
        criteria.put(ProcessHuntingConstants.LOGTIME, caseInsensitiveMapData.get(ProcessHuntingConstants.TIME));
        criteria.put(ProcessHuntingConstants.HOSTNAME, caseInsensitiveMapData.get(ProcessHuntingConstants.HOSTNAME));
        criteria.put(ProcessHuntingConstants.HOSTID, caseInsensitiveMapData.get(ProcessHuntingConstants.HOSTID));
        criteria.put(ProcessHuntingConstants.DOMAIN, caseInsensitiveMapData.get(ProcessHuntingConstants.DOMAIN));
        criteria.put(ProcessHuntingConstants.CHILDREN, haspMapObj);
        criteria.put(ProcessHuntingConstants.TIMELINE_LIMIT, ProcessHuntingConstants.MINIMUM_TIMELINE_LIMIT);
        criteria.put(ProcessHuntingConstants.BEFORETIME, ProcessHuntingConstants.LOGTIMESPAN);
        criteria.put(ProcessHuntingConstants.AFTERTIME, ProcessHuntingConstants.LOGTIMESPAN);
        criteria.put("ANALYSIS_TAB_CRITERIA", analysisCriteria);
        criteria.put(ProcessHuntingConstants.MAXCHILDLIMIT, maxChildLimit);
        criteria.put(ProcessHuntingConstants.PARENT,haspMapObj);
        criteria.put(ProcessHuntingConstants.PARENT_END_REACHED,false);
        // LOG_UUID, removed from the request above, is put back at the top level.
        criteria.put("LOG_UUID", logUUID);
        criteria.put(ProcessHuntingConstants.PROCESS_NAME,pName);
        return criteria;
    }

    @Override
    public String getAnalysisName(String analysisName, JSONObject analysisCriteria) {
        // ID must be present, because getString throws on a missing key. The name part becomes
        // PROCESSNAME - ID.
        String id = analysisCriteria.getString(ProcessHuntingConstants.ID);
        Object name=analysisCriteria.optString(ProcessHuntingConstants.PROCESS_NAME);
        if (name!=null) {
            analysisName = name + " - " + id;
        }
        String finalName="";
        // DOMAIN, HOSTNAME and the formatted LOGTIME are each skipped when blank or a single dash.
        // For example, DOMAIN corp, HOSTNAME ws1, no LOGTIME, PROCESSNAME cmd.exe and ID 42 give
        // corp - ws1 - cmd.exe - 42.
        String temp = analysisCriteria.optString(ProcessHuntingConstants.DOMAIN);
        if(temp != null && temp.trim().length()!=0&& !temp.equals("-")){
            finalName=temp;
        }
        temp = analysisCriteria.optString(ProcessHuntingConstants.HOSTNAME);
        Long time = analysisCriteria.optLong(ProcessHuntingConstants.LOGTIME);
        String logtime="";
        // A LOGTIME of 0, which optLong also returns for an absent key, adds no time. Otherwise
        // the user's TIME_FORMAT pattern is used, defaulting to HH:mm:ss dd-MM-yyyy.
        if(time != 0) {
            java.util.Date date = new Date(time);
            String format = PersonalizeUtil.getDateTimeFormat(UserHandler.getUserId()).optString("TIME_FORMAT","HH:mm:ss dd-MM-yyyy");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(format);
            logtime = outputDateFormat.format(date);
        }
        if(temp != null && temp.trim().length()!=0&& !temp.equals("-")) {
            finalName = finalName + " - " + temp;
        }
        if(logtime != null && logtime.trim().length()!=0&& !logtime.equals("-")) {
            finalName = finalName + " - " + logtime;
        }
        if(finalName != null && !finalName.isEmpty()) {
            analysisName = finalName + " - " +analysisName;
        }
        return analysisName;
    }

    /**
     * Returns the requested type ID unchanged, the same as the interface default.
     */
    @Override
    public Long getResolvedAnalysisTypeID(Long analysisTypeID, String analysisName, JSONObject analysisCriteria) throws BaseStatusCode, DataAccessException {
        return analysisTypeID;
    }


}
