/*
 * Builds a lookup object of the actions that the signed-in technician's roles authorise, read from
 * the ADSActions rows returned for the session's role ids.
 */
package com.calvodex.rmp.technician;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RMPTechnicianHandler {

    /**
     * The names of the actions the session's roles grant, each mapped to true.
     */
    public static JSONObject getActions(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject actions = new JSONObject();
        // The session attribute userRoles is cast unchecked to a list of role ids, and the request
        // and response are not used. A duplicate action name collapses into one key.
        DataObject dataObject = ADSAuthHandler.getAuthorizedActionsDO((List<Long>) session.getAttribute("userRoles"));
        for (Iterator<?> rows = dataObject.getRows("ADSActions"); rows.hasNext();) {
            Row row = (Row) rows.next();
            actions.put(String.valueOf(row.get("ACTION_NAME")), true);
        }
        return actions;
    }
}
