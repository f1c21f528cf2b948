/*
 * Disables the alert profiles used for log forwarding once the forwarder stops. It collects the
 * NOTIFID of every NotificationType row whose TYPE equals -1005 and passes them as LIST with the
 * DISABLEALERT action to the alert profile handler, acting as the default admin user.
 */
package com.calvodex.ela.server.ueba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBALogForwarderUtil
{
    private static final Logger LOGGER = Logger.getLogger(UEBALogForwarderUtil.class.getName());

    /**
     * Package-private and called by the forwarder handler; any exception is logged and swallowed
     * so the handler's shutdown path still completes.
     */
    static void disableUEBALogForwarderProfiles()
    {
        try
        {

            JSONObject reqObject = new JSONObject();
            reqObject.put("ACTION", "DISABLEALERT");
            // If no rows match, LIST is an empty array.
            reqObject.put("LIST", getUEBALogForwarderNotifIds());

            ResponseBuilder responseBuilder = new ResponseBuilder();
            // The result written into the response builder is not inspected afterwards.
            AlertProfileActionHandler.getInstance().enableOrDisableAlert(reqObject, responseBuilder, TechnicianUtil.getDefaultAdminUserID(), true, null);
        }
        catch ( Exception e )
        {
            LOGGER.log(Level.SEVERE, "Exception while disableUEBALogForwarderProfiles ", e);
        }
    }

    private static JSONArray getUEBALogForwarderNotifIds() throws Exception
    {
        JSONArray notifIds = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationType"));
        query.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID"));
        query.setCriteria(new Criteria(Column.getColumn("NotificationType", "TYPE"), -1005L, QueryConstants.EQUAL));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        // Each matching row adds one NOTIFID value to the array, in the order the data object
        // returns them.
        Iterator<?> itr = dataObject.getRows("NotificationType");
        while (itr.hasNext())
        {
            notifIds.put(((Row)itr.next()).get("NOTIFID"));
        }
        return notifIds;
    }
}
