/*
 * Keeps each domain's object-audit configuration status in the ITSObjectLevelAuditStatus table.
 * setObjectAuditStatus upserts one row per domain id in a single write, and getObjectAuditStatus
 * reads a domain's row back, reporting NOT_CONFIGURED when none exists. configureDomain and
 * setProcessFailedInCache are not implemented here, so concrete subclasses must supply them.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.constants.ObjectAuditConfigStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *******************************************************************************************************************
 * Base implementation of ObjectAuditHandler which reads/updates the status in the Database. Other methods in the
 * interface are left to subclasses.
 *******************************************************************************************************************
 */
public abstract class ObjectAuditHandlerBaseImpl implements ObjectAuditHandler {
    /**
     * Sets the Object Level Audit Configuration Status in the Database.
     *
     * @param domainIDs
     * @param auditStatus
     * @param errorCode
     * @throws DataAccessException
     */
    @Override
    public void setObjectAuditStatus (Long [] domainIDs, ObjectAuditConfigStatus auditStatus, String errorCode) throws DataAccessException {
        // One query loads the existing rows for all requested ids at once, and they are indexed by
        // DOMAIN_ID so each id can be matched without another lookup.
        Criteria criteria = new Criteria(Column.getColumn("ITSObjectLevelAuditStatus","DOMAIN_ID"),domainIDs,8);
        Persistence persistence = DBHandler.getPersistenceObject();
        DataObject dataObject = persistence.get("ITSObjectLevelAuditStatus",criteria);
        Map<Long,Row> domainVsRow = new HashMap<>();
        for (Iterator it = dataObject.getRows("ITSObjectLevelAuditStatus"); it.hasNext();) {
            Row row = (Row) it.next();
            Long domainId = (Long)row.get("DOMAIN_ID");
            domainVsRow.put(domainId,row);
        }
        // Each id either has its existing row overwritten with the new status, error code and
        // time, or gets a fresh row. SET_TIME is epoch milliseconds read once per row, so rows in
        // one call can differ by a few milliseconds.
        for (Long domainId: domainIDs) {
            if(domainVsRow.containsKey(domainId)){
                Row row = domainVsRow.get(domainId);
                row.set("STATUS",auditStatus.getStatus());
                row.set("ERROR_CODE",errorCode);
                row.set("SET_TIME",System.currentTimeMillis());
                dataObject.updateRow(row);
            }else {
                Row row = new Row("ITSObjectLevelAuditStatus");
                row.set("DOMAIN_ID",domainId);
                row.set("STATUS",auditStatus.getStatus());
                row.set("ERROR_CODE",errorCode);
                row.set("SET_TIME",System.currentTimeMillis());
                dataObject.addRow(row);
            }
        }
        // Updates and inserts are written together in one persistence call.
        persistence.update(dataObject);
    }

    /**
     * Gets the Object Level Audit Configuration status from the Database.
     *
     * @param domainID
     * @return status
     * @throws DataAccessException
     */
    @Override
    public ObjectAuditConfigStatus getObjectAuditStatus (long domainID) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("ITSObjectLevelAuditStatus","DOMAIN_ID"),domainID,0);
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSObjectLevelAuditStatus",criteria);
        // NOT_CONFIGURED is returned when the domain has no status row.
        ObjectAuditConfigStatus toReturn = ObjectAuditConfigStatus.NOT_CONFIGURED;
        if(!dataObject.isEmpty()){
            // The stored STATUS integer is handed to ObjectAuditConfigStatus.getStatus together
            // with NOT_CONFIGURED; only the first matching row is read.
            int status = (Integer) dataObject.getFirstRow("ITSObjectLevelAuditStatus").get("STATUS");
            toReturn = ObjectAuditConfigStatus.getStatus(status,toReturn);
        }
        return toReturn;
    }
}
