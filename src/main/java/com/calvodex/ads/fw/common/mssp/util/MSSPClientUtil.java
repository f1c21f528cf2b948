/*
 * Reads the FwMSSPClients table through CommonUtil.getPersistenceLite and returns either the
 * CLIENT_ID values as a list or the NAME values as a JSONArray. It also hands out the client
 * adapter that ObjectFactory supplies. Each reader comes as a pair: the no-argument form builds
 * and runs the query, and the DataObject form only extracts the column. A caller already holding a
 * fetched result can use the second form and skip another query.
 */
package com.calvodex.ads.fw.common.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.mssp.adapter.MSSPClientAdapter;
import com.calvodex.ads.fw.common.mssp.constants.MSSPConstants;
import com.calvodex.ads.fw.common.mssp.constants.MSSPTableNameConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class MSSPClientUtil {
    /**
     * Casts whatever ObjectFactory returns for CLIENT_ADAPTER_NAME; an object that does not
     * implement MSSPClientAdapter fails here with ClassCastException.
     */
    public static MSSPClientAdapter getClientAdapter() throws Exception {
        return (MSSPClientAdapter) ObjectFactory.getInstance().getImpl(MSSPConstants.CLIENT_ADAPTER_NAME);
    }

    /**
     * @return List of Client IDs
     */
    public static List<Long> getClientsIDList() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(MSSPTableNameConstants.FWMSSPCLIENTS.TABLE));
        // The wildcard selects every column, so this DataObject also carries NAME and can be
        // passed to getClientsList(DataObject) as well.
        selectQuery.addSelectColumn(new Column(MSSPTableNameConstants.FWMSSPCLIENTS.TABLE, "*"));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        return getClientsIDList(dataObject);
    }

    /**
     * @param dataObject Persistence Data Object containing Clients Details
     * @return List of Client IDs
     */
    public static List<Long> getClientsIDList(DataObject dataObject) throws DataAccessException {
        List<Long> clientList = new ArrayList<>();
        // An empty DataObject yields an empty list without asking it for rows.
        if (!dataObject.isEmpty()) {
            Row row;
            Iterator<?> rows = dataObject.getRows(MSSPTableNameConstants.FWMSSPCLIENTS.TABLE);
            while (rows.hasNext()) {
                row = (Row) rows.next();
                // CLIENT_ID must come back as a Long or the cast throws ClassCastException.
                clientList.add((Long) row.get(MSSPTableNameConstants.FWMSSPCLIENTS.CLIENT_ID));
            }
        }
        return clientList;
    }

    /**
     * @return List of Client names
     */
    public static JSONArray getClientsList() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(MSSPTableNameConstants.FWMSSPCLIENTS.TABLE));
        // Only NAME is selected, because getClientsList(DataObject) reads no other column.
        selectQuery.addSelectColumn(new Column(MSSPTableNameConstants.FWMSSPCLIENTS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTS.NAME));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        return getClientsList(dataObject);
    }

    /**
     * @param dataObject Persistence Data Object containing Clients Details
     * @return List of Client names
     */
    public static JSONArray getClientsList(DataObject dataObject) throws DataAccessException {
        JSONArray clientList = new JSONArray();
        if (!dataObject.isEmpty()) {
            Row row;
            Iterator<?> rows = dataObject.getRows(MSSPTableNameConstants.FWMSSPCLIENTS.TABLE);
            while (rows.hasNext()) {
                row = (Row) rows.next();
                String clientName = (String) row.get(MSSPTableNameConstants.FWMSSPCLIENTS.NAME);
                clientList.put(clientName);
            }
        }
        return clientList;
    }
}
