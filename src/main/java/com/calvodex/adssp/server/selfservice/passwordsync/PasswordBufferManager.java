/*
 * Keeps a short-lived table of password hashes. Each row is stamped with the time it was written
 * and an expiry six minutes later. addOrUpdatePasswordInBuffer writes or refreshes a row by id
 * through setBufferRecord and returns that row's id. clearPasswordHashesInBuffer deletes rows
 * older than the same window. Every method is synchronized on the class, so writes and purges do
 * not interleave.
 */
package com.calvodex.adssp.server.selfservice.passwordsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordBufferManager {

	private static Logger logger = Logger.getLogger(PasswordBufferManager.class.getName());
	
	public static final String BUFFER_TABLE = "SSPTmpPasswordBuffer";
	public static final String BUFFER_ID = "BUFFER_ID";										//No I18N
	public static final String PASSWORD_HASH = "PASSWORD_HASH";								//No I18N
	public static final String PASSWORD_HASH_TIME = "PASSWORD_HASH_TIME";					//No I18N
	public static final String PASSWORD_HASH_EXPIRY_TIME = "PASSWORD_HASH_EXPIRY_TIME";		//No I18N
	public static final String MODULE = "MODULE";											//No I18N
	
	
	/**
	 * Looks up the row by bufferId, and a null or unknown id falls to the insert branch. On any
	 * exception it logs and returns the given bufferId, which is null when a new entry was
	 * requested.
	 */
	public static synchronized Object addOrUpdatePasswordInBuffer(Long bufferId, String passwordHash, String module){
		try {
			Criteria criteria = new Criteria(Column.getColumn(BUFFER_TABLE, BUFFER_ID), bufferId, QueryConstants.EQUAL);
			DataObject dataObject = DBUtil.getDataObject(BUFFER_TABLE, criteria);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(BUFFER_TABLE);
				setBufferRecord(row, passwordHash, module);
				dataObject.updateRow(row);
				DBUtil.getPersistence().update(dataObject);
				return row.get(BUFFER_ID);
			}
			else {
				Row row = new Row(BUFFER_TABLE);
				setBufferRecord(row, passwordHash, module);
				dataObject.addRow(row);
				DBUtil.getPersistence().add(dataObject);
				return row.get(BUFFER_ID);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while add/updating passwordBuffer details in DB", e);
		}
		return bufferId;
	}
	
	private static synchronized void setBufferRecord(Row row, String passwordHash, String module){
		row.set(PASSWORD_HASH, passwordHash);
		row.set(MODULE, module);
		row.set(PASSWORD_HASH_TIME, System.currentTimeMillis());
		// The six-minute expiry matches the window clearPasswordHashesInBuffer uses, so a row
		// becomes eligible for deletion at about the time it expires.
		row.set(PASSWORD_HASH_EXPIRY_TIME, System.currentTimeMillis()+TimeUnit.MINUTES.toMillis(6L));
	}
	
	public static synchronized void clearPasswordHashesInBuffer(){
		try {
			// Time at which password in buffer should be cleared
			Long minTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(6L);
			Criteria criteria = new Criteria(Column.getColumn(BUFFER_TABLE, PASSWORD_HASH_TIME), minTime, QueryConstants.LESS_THAN);
			DBUtil.getPersistence().delete(criteria);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while clear PasswordHashes In Buffer details in DB", e);
		}
	}
	
}
