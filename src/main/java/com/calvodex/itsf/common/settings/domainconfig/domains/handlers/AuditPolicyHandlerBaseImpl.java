/*
 * Stores and reads each domain's audit configuration status in the ITSAuditPolicyStatus table,
 * keyed by domain id. setAuditStatus upserts rows for a batch of domains in one persistence
 * update. getAuditStatus maps the stored integer back to an AuditConfigStatus. configureDomain and
 * setProcessFailedInCache are left to subclasses.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.constants.AuditConfigStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AuditPolicyHandlerBaseImpl implements AuditPolicyHandler {

	protected static final int AUDITPOL_LEGACY_KEY = 1;
	protected static final int AUDITPOL_ADV_KEY = 2;

	private static final String TABLE_AUDITPOLICYSTATUS = "ITSAuditPolicyStatus";
	private static final String COL_DOMAINID = "DOMAIN_ID";
	private static final String COL_STATUS = "STATUS";
	private static final String COL_ERRORCODE = "ERROR_CODE";
	private static final String COL_SETTIME = "SET_TIME";

	private static final Logger LOGGER = Logger.getLogger(AuditPolicyHandlerBaseImpl.class.getName());

	@Override
	public void setAuditStatus(Long[] domainIds, AuditConfigStatus status, String errorCode) throws DataAccessException{
		// Loads all existing rows for the given ids in one IN query, so the loop below can tell
		// updates from inserts without a query per domain.
		Criteria criteria = new Criteria(
				Column.getColumn(TABLE_AUDITPOLICYSTATUS, COL_DOMAINID),
				domainIds, 
				QueryConstants.IN
				);

		Persistence persistence = DBHandler.getPersistenceObject();
		DataObject dataObject = persistence.get(TABLE_AUDITPOLICYSTATUS, criteria);
		
		Map<Long,Row> domainVsRow = new HashMap<Long, Row>();
		
		for(Iterator<?> it = dataObject.getRows(TABLE_AUDITPOLICYSTATUS); it.hasNext();) {
			Row row = (Row)it.next();
			Long domainId = (Long) row.get(COL_DOMAINID);
			domainVsRow.put(domainId, row);
		}
		
		// Each id gets the status, the error code and the current time in milliseconds. An
		// existing row is updated in place and a missing one is added. For example, ids [7, 9]
		// with only 7 stored update 7's row and add a new row for 9.
		for(Long domainId :domainIds ) {
			if (domainVsRow.containsKey(domainId)) {
				Row row = domainVsRow.get(domainId);
				row.set(COL_STATUS, status.getStatus());
				row.set(COL_ERRORCODE,errorCode);
				row.set(COL_SETTIME, System.currentTimeMillis());
				dataObject.updateRow(row);
			}
			else {
				Row row = new Row(TABLE_AUDITPOLICYSTATUS);
				row.set(COL_DOMAINID,domainId);
				row.set(COL_STATUS, status.getStatus());
				row.set(COL_ERRORCODE,errorCode);
				row.set(COL_SETTIME, System.currentTimeMillis());
				dataObject.addRow(row);
			}			
		}
		
		// Nothing reaches the database until this single update writes every changed and added
		// row.
		persistence.update(dataObject);		
	}
		
	@Override
	public AuditConfigStatus getAuditStatus(long domainId) throws DataAccessException {

		AuditConfigStatus toReturn;

		Criteria criteria = new Criteria(
				Column.getColumn(TABLE_AUDITPOLICYSTATUS, COL_DOMAINID),
				domainId, 
				QueryConstants.EQUAL
				);

		Persistence persistence = DBHandler.getPersistenceObject();

		DataObject dataObject = persistence.get(TABLE_AUDITPOLICYSTATUS, criteria);

		// Defaults to NOT_CONFIGURED when no row exists, and also, through getStatus's fallback,
		// when the stored number matches no constant, for example 9.
		toReturn = AuditConfigStatus.NOT_CONFIGURED;

		if (!dataObject.isEmpty()) {
			// Only the first row is read, and the cast expects STATUS to come back as an Integer.
			int status = (int)dataObject.getFirstRow(TABLE_AUDITPOLICYSTATUS).get(COL_STATUS);
			toReturn = AuditConfigStatus.getStatus(status, toReturn);
		}

		
		return toReturn;
	}

	
}
