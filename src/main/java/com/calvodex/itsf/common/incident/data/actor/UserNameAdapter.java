/*
 * Builds the user name shown in an incident's actor data: it qualifies the raw name with the
 * event's domain or host, records the incident UUID and a dropdown component for that name in the
 * given JSON, and returns the qualified name.
 */
package com.calvodex.itsf.common.incident.data.actor;

import com.calvodex.ads.fw.common.incident.adapter.IncidentParticipantAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The UserNameAdapter implements the IncidentParticipantAdapter to update data in the actor tab of UserName
 */
public class UserNameAdapter implements IncidentParticipantAdapter {

    @Override
    public Object getValuesFromDataStore(Long userId, JSONArray activeTabArray, String fieldName) {
        return null;
    }

    @Override
    public Object formatParticipantData(Long userId, Locale locale, String fieldName,  Object fieldValue,  JSONObject userData,  JSONObject eventDataObject, Object valueFromDataSource) throws BaseStatusCode {
        String userName = (String) fieldValue;
        // The upper-case key is checked first, and the lower-case key is read only when the
        // upper-case one is absent.
        String hostName = (String) (eventDataObject.has("HOSTNAME") ? eventDataObject.opt("HOSTNAME") : eventDataObject.opt("hostname"));
        String domainName = (String) (eventDataObject.has("DOMAIN") ? eventDataObject.opt("DOMAIN") : eventDataObject.opt("domain"));
        // Domain wins over host, so user admin with domain CORP and host WS1 becomes CORP\admin,
        // while a dash or null yields null.
        if (userName == null || userName.equals("-")) {
            userName = null;
        } else if (domainName != null && domainName.trim().length() > 0) {
            userName = domainName + "\\" + userName;
        } else if (hostName != null && hostName.trim().length() > 0) {
            userName = hostName + "\\" + userName;
        }
        userData.put("UUID", eventDataObject.opt("INCIDENT_UUID"));
        Object componentData = AnalysisFieldDropdownUtil.getComponentData(fieldName, userName, false, ".fw [data-page-id='alerts-tab'][data-tab-id='incident-view']", null, null);
        userData.put("COMPONENT", componentData);
        return userName;
    }
}
