/*
 * Maintains the FwMSSPClientTechnicianMapping rows that link one user id to client ids, and
 * fetches the technician adapter that ObjectFactory supplies. modifyClientsMapping first
 * bulk-deletes the given client ids for that user. It then inserts one mapping row per new client
 * id, and these two steps are separate persistence calls.
 */
package com.calvodex.ads.fw.common.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.mssp.adapter.MSSPTechnicianAdapter;
import com.calvodex.ads.fw.common.mssp.constants.MSSPConstants;
import com.calvodex.ads.fw.common.mssp.constants.MSSPTableNameConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONArray;

public class MSSPTechnicianUtil {

    public static MSSPTechnicianAdapter getTechnicianAdapter() throws Exception {
        return (MSSPTechnicianAdapter) ObjectFactory.getInstance().getImpl(MSSPConstants.TECHNICIAN_ADAPTER_NAME);
    }

    public static void modifyClientsMapping(long aaaUserId, JSONArray deleteList, JSONArray newList) throws DataAccessException {
        // Deleting before inserting means a client id present in both lists ends up mapped.
        removeClientsMapping(aaaUserId, deleteList);
        mapNewClients(aaaUserId, newList);
    }

    public static void removeClientsMapping(long aaaUserId, JSONArray deleteList) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTTECHNICIANMAPPING.TABLE, MSSPTableNameConstants.FWMSSPCLIENTTECHNICIANMAPPING.USER_ID), aaaUserId, QueryConstants.EQUAL);
        // The IN criterion takes the JSON array converted to a plain Object array, and the AND
        // limits the delete to this user's rows.
        criteria = criteria.and(new Criteria(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTTECHNICIANMAPPING.TABLE, MSSPTableNameConstants.FWMSSPCLIENTTECHNICIANMAPPING.CLIENT_ID), deleteList.toList().toArray(), QueryConstants.IN));
        CommonUtil.getPersistence().delete(criteria);
    }

    public static void mapNewClients(long aaaUserId, JSONArray clientList) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        Row row;
        // getLong reads each entry as a number, and an entry that cannot be read that way throws
        // JSONException.
        for(int i=0;i<clientList.length();i++) {
            row = new Row(MSSPTableNameConstants.FWMSSPCLIENTTECHNICIANMAPPING.TABLE);
            row.set(MSSPTableNameConstants.FWMSSPCLIENTTECHNICIANMAPPING.USER_ID, aaaUserId);
            row.set(MSSPTableNameConstants.FWMSSPCLIENTTECHNICIANMAPPING.CLIENT_ID, clientList.getLong(i));
            dataObject.addRow(row);
        }
        // All the built rows are added in a single call to the persistence layer.
        DBHandler.getPersistenceObject().add(dataObject);
    }
}
