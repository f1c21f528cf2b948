/*
 * Resolves the SID in the event into an account name through the object cache. It writes that name
 * to the configured column, prefixed with a domain when one applies. It also copies the cached
 * user id into USER_ID. The prefix depends on the row's SOURCE_ID. With no source, the endpoint
 * name is used for endpoint audit rows. With a source, a domain is looked up only when the cached
 * object belongs to a different source.
 */
package com.calvodex.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;
import com.calvodex.fap.common.server.DomainDetailsAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class UserNameProcessor extends DefaultEventVariableProcessor {

    public UserNameProcessor(Row row) {
        super(row);
    }

    @Override
    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        try {
            // SOURCE_ID comes from the event row itself, so it must already be set before this
            // processor runs.
            Long sourceID = (Long)eventRow.get("SOURCE_ID");
            String sidString = eventObject.get(eventKey).toString();
            if(sidString != null) {
                // userObj holds {account name, user id, source id}
                Object[] userObj = FAPObjectCacheAPI.getInstance().getObjectNameFromSID(sourceID, sidString, null);
                // Empty unless the row is an endpoint audit row, so a null source on another table
                // gives "\jdoe".
                String domainName="";
                if("DSPEndpointAuditReport".equals(eventRow.getTableName())) {										//No I18N
                    domainName = (String)eventRow.get("ENDPOINT_NAME");											//No I18N
                }
                // Example: a null source on a DSPEndpointAuditReport row with ENDPOINT_NAME "PC01"
                // and account "jdoe" stores "PC01\jdoe".
                if(sourceID==null) {
                    eventRow.set(columnName, domainName+"\\"+userObj[0]);	//No I18N
                } else {
                    // Source 3 against a cached source of 5 looks up the domain of source 5; equal
                    // sources or a null cached source store the bare name.
                    if (userObj[2] != null && !sourceID.equals(userObj[2])) {									//No I18N
                        domainName = DomainDetailsAPI.getDomainName(userObj[2]);								//No I18N
                        // With no known domain name, the bare account name is stored instead of a
                        // prefixed one.
                        if (domainName != null) {
                            eventRow.set(columnName, domainName+"\\"+userObj[0]);										//No I18N
                        } else {
                            eventRow.set(columnName, userObj[0]);						//No I18N
                        }
                    } else {
                        eventRow.set(columnName, userObj[0]);							//No I18N
                    }
                }

                //set USER_ID from the cached directory object
                eventRow.set("USER_ID", userObj[1]);
            }

            // Only JSON errors give false; other exceptions propagate to the caller.
            return Boolean.TRUE;
        } catch (JSONException e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }
}
