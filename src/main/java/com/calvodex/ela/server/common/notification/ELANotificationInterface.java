/*
 * Supplies the role IDs delegated to a technician, read from the ADSRoles rows of that user's
 * details.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.TechnicianInterface;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class ELANotificationInterface implements TechnicianInterface {
    @Override
    public JSONArray getDelegatedRoles(Long userId) {
        JSONArray roles = new JSONArray();
        try{
            DataObject technicianObject = TechnicianUtil.getTechinicianDetailsDO(userId);
            // An empty result, or one with no ADSRoles table, yields an empty array. On any
            // exception the trace is printed and the roles collected so far are returned.
            if(!technicianObject.isEmpty() && technicianObject.containsTable("ADSRoles")){
                Iterator<?> roleIterator = technicianObject.getRows("ADSRoles"); // No I18N
                while(roleIterator.hasNext()) {
                    Row r = (Row) roleIterator.next();
                    // ROLE_ID is cast to Long, so each array entry is a number.
                    roles.put((Long) r.get("ROLE_ID"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return roles;
    }
}
