/*
 * Wraps one row of the FwMSSPClientStatus table as a value object, found by its STATUS string, and
 * lists the STATUS_ID values that share one STATUS_CODE. The static getters that take a status
 * string each call getClientStatusDetails afresh, so every call runs its own query. A caller
 * needing several fields should call getClientStatusDetails once and use the instance getters.
 * Queries go through DBHandler.getPersistenceObject, and DataAccessException propagates to the
 * caller.
 */
package com.calvodex.ads.fw.common.mssp.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MSSPClientStatus {
    /**
     * String values for the status argument of the lookups below; a lookup finds a row only when
     * its STATUS column holds exactly this text.
     */
    public static final String ENABLED= "ENABLED";
    public static final String DISABLED= "DISABLED";

    public static final String SUCCESS= "SUCCESS";
    public static final String UNREACHABLE= "UNREACHABLE";
    public static final String PARTIALLY_REACHABLE  = "PARTIALLY_REACHABLE";
    public static final String INCOMPATIBLE = "INCOMPATIBLE";

    /**
     * These package-private fields are set only by the constructor, so instances built in this
     * class come from getClientStatusDetails.
     */
    long statusId;
    String statusMessage;
    int statusCode;
    String displayName;

    MSSPClientStatus(long statusId,int statusCode,String statusMessage,String displayName){
        this.statusId=statusId;
        this.statusCode =statusCode;
        this.statusMessage=statusMessage;
        this.displayName=displayName;

    }

    /**
     * Selects the four columns for rows whose STATUS equals status, then builds an instance from
     * the first FwMSSPClientStatus row of the result.
     */
    public static MSSPClientStatus getClientStatusDetails(String status) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE));
        selectQuery.addSelectColumn(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS_ID));
        selectQuery.addSelectColumn(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS_CODE));
        selectQuery.addSelectColumn(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS));
        selectQuery.addSelectColumn(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTSTATUS.DISPLAY_NAME));

        Criteria statusCriteria = new Criteria(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS), status, QueryConstants.EQUAL);
        selectQuery.setCriteria(statusCriteria);

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Row clientStatusRow = dataObject.getRow(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE);

        // Casting the Object to long unboxes it as a Long, so any other boxed type here throws
        // ClassCastException; likewise STATUS_CODE must come back as an Integer.
        long statusId = (long) clientStatusRow.get(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS_ID);
        int statusCode = (int)clientStatusRow.get(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS_CODE);
        String statusMessage = (String)clientStatusRow.get(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS);
        String displayName = (String)clientStatusRow.get(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.DISPLAY_NAME);

        return new MSSPClientStatus(statusId,statusCode,statusMessage,displayName);
    }
    /**
     * Several status rows may share one code, so the ids of all matches are collected in iteration
     * order; when none match, an empty list is returned.
     */
    public static List<Long> getStatusIdsByStatusCode(int statusCode) throws DataAccessException {
        List<Long> statusIds = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE));
        selectQuery.addSelectColumn(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS_ID));

        Criteria statusCriteria = new Criteria(Column.getColumn(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE, MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS_CODE), statusCode, QueryConstants.EQUAL);
        selectQuery.setCriteria(statusCriteria);

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        // Only STATUS_ID was selected, so each row carries just that column.
        Iterator clientStatusIterator = dataObject.getRows(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.TABLE);
        while(clientStatusIterator.hasNext()) {
            Row clientStatusRow = (Row)clientStatusIterator.next();
            long statusId = (long) clientStatusRow.get(MSSPTableNameConstants.FWMSSPCLIENTSTATUS.STATUS_ID);
            statusIds.add(statusId);
        }

        return statusIds;
    }

    /**
     * Each of these three convenience getters runs a full query through getClientStatusDetails and
     * keeps only one field of the result.
     */
    public static long getStatusId(String status) throws DataAccessException {
        return getClientStatusDetails(status).getStatusId();
    }

    public static int getStatusCode(String status) throws DataAccessException {
        return getClientStatusDetails(status).getStatusCode();
    }

    public static String getStatusMessage(String status) throws DataAccessException {
        return getClientStatusDetails(status).getStatusMessage();
    }

    public long getStatusId() {
        return statusId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
