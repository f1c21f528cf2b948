/*
 * Subclass of ViolationRecordsSet whose updateRecordsToDB only asks the persistence layer to
 * construct a data object and prints any exception.
 */
package com.calvodex.fap.common.server.dlp;

import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Timestamp;

class FileViolationRecordsSet extends ViolationRecordsSet{

	public FileViolationRecordsSet(){
	}

	public void updateRecordsToDB(Timestamp scanTime)
	{
		try {
			CommonUtil.getPersistence().constructDataObject();			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
