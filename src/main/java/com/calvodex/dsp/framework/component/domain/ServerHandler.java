/*
 * Turns a server refresh request into an "update" action, stored under a time-based key and handed
 * to ServerProcess. Helpers here also read a server's stored credentials, reshape submitted login
 * data into Properties, and check a server's role. The JSON array form is converted to a String
 * array, then to an ArrayList stored in props under "actionList".
 */
package com.calvodex.dsp.framework.component.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerHandler {

    /**
     * Elements are cast to String, so a non-string entry throws ClassCastException; the login ID
     * passed on is fixed at 1L.
     */
    public static void updateServer(JSONObject serverDetail, JSONArray jsonArray) throws Exception {

        //Copy to an array
        String[] selectedUpdates = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            selectedUpdates[i] = (String) jsonArray.get(i);
        }
        updateServer(serverDetail, 1L, selectedUpdates);
    }
    
    public static void updateServer(JSONObject serverDetail,Long loginId, String[] selectedUpdates) throws Exception {

        Hashtable props = new Hashtable();
        ArrayList updates = new ArrayList();
        Long sourceId = 0L;
        //Copy to the arrayList
        for (int j = 0; j < selectedUpdates.length; j++) {
            updates.add(selectedUpdates[j]);
        }
        props.put("actionList", updates);
        // A domain server uses its DOMAIN_ID as the source ID and passes DOMAIN_ID and SERVER_NAME
        // in props; any other server is resolved from SERVER_ID through DspSourceManager.
        if(serverDetail.has("isDomainServer") && serverDetail.getBoolean("isDomainServer")){
            props.put("DOMAIN_ID",serverDetail.getLong("DOMAIN_ID"));
            props.put("SERVER_NAME",serverDetail.get("SERVER_NAME").toString());
            sourceId = serverDetail.getLong("DOMAIN_ID");
        }else{
            sourceId = DspSourceManager.getInstance().getSourceIDFromWorkgroupID(serverDetail.getLong("SERVER_ID"));
        }
        // The key is the current time in milliseconds as a string, so two calls within the same
        // millisecond produce the same key.
        ServerProcess.getInstance().process(Long.valueOf(System.currentTimeMillis()).toString(), sourceId, loginId, "update", props);
    }

    public static Properties getConfiguredValues(JSONObject serverObject, Long loginId) throws Exception {
        // Looks up the audit server by SERVER_ID, then its source, and returns that source's
        // credentials; loginId plays no part.
        AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(Long.parseLong(serverObject.get("SERVER_ID").toString()));
        DspSource source = DspSourceManager.getInstance().getSource(cObj.getSourceID());
        Properties credentialsMap = source.getCredentialAsProp();
        return credentialsMap;
    }

    public static Properties convertserverDataToProperties(JSONObject serverData) throws JSONException {
        Properties p = new Properties();
        String username = serverData.get("USER_NAME").toString();
        // The regex "\\\\" matches one backslash, so "EXAMPLE\admin" becomes "admin"; a name with
        // no backslash is kept whole.
        String []tokenizedUsername = username.split("\\\\");
        if(tokenizedUsername.length>1){
            //get the username alone as login id
            p.put("USER_NAME", tokenizedUsername[tokenizedUsername.length-1]);
        }else{
             p.put("USER_NAME", serverData.get("USER_NAME").toString());
        }
        p.put("PASSWORD", serverData.get("PASSWORD").toString());
        p.put("IS_AUTHENTICATION_REQUIRED", "true");
        // SERVER_NAME fills both domain-name keys, and authentication is always flagged as
        // required.
        p.put("DOMAIN_NAME", serverData.get("SERVER_NAME").toString());
        p.put("USER_DOMAIN_NAME",serverData.get("SERVER_NAME").toString());
        return p;
    }

    public static Boolean isDomainController(String serverName) throws DataAccessException{
        Boolean isDC = Boolean.FALSE;
        // Returns true only when some DspComputerGeneralDetails row meets both the NAME and the
        // ROLE criteria; otherwise it returns false.
        Criteria crit = new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"),serverName,0);
        crit = crit.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "ROLE"),"DomainController",2));
        DataObject obj = CommonUtil.getPersistence().get("DspComputerGeneralDetails",crit);
        if(!obj.isEmpty()){
            Row row = obj.getRow("DspComputerGeneralDetails");
            if(row!=null){
                isDC = true;
            }
        }
        return isDC;
    }
}
