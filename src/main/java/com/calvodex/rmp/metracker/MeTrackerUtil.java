/*
 * Sends usage data to the METrack library through one wrapper per MeTrackFormName form, and writes
 * operation, login and recovery rows to local tables through CommonUtil.getPersistence(). Most
 * wrappers catch every exception, log it and return null, false or nothing, so callers do not see
 * the failure. insertOperationInfo and updateOperationInfo instead throw DataAccessException.
 * updateOperationInfo only changes RMPMETrackData rows that insertOperationInfo already wrote with
 * the same operation id, module id and operation type. Proxy settings are read only for the
 * exchange branch that uses multi-form upload.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.util.GeneralUtil;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class MeTrackerUtil
{
	/**
	 * Returns null rather than false when METrack.isEnable throws, so a null result means the
	 * state is unknown.
	 */
	public static Boolean getMeTrackerStatus() {
		try
		{
			return METrack.isEnable();
		}
		catch(Exception e) {
			LogWriter.general.severe("MeTrackerUtil.getMeTrackerStatus : " + e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Changes state only when the current state differs from the request: enabled with false calls
	 * disable, disabled with true calls enable, and any other pair does nothing. It returns true
	 * in all three cases. A null argument or a null status fails on unboxing, and the catch turns
	 * that into false.
	 */
	public static Boolean enableMeTracker(Boolean isMeTrackerEnable) {
		try
		{
			if (MeTrackerUtil.getMeTrackerStatus() && !isMeTrackerEnable) {
				METrack.disable();
			}
			else if (!MeTrackerUtil.getMeTrackerStatus() && isMeTrackerEnable) {
			METrack.enable();
			}
			return true;
		}
		catch (Exception e) {
			LogWriter.general.severe("MeTrackerUtil.enableMeTracker: " + e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the string from METrack.updateRecord for the recovery form, or null if the call
	 * threw.
	 */
	public static String updateRecoveryDataToMetracker(Properties data) {
		String result=null;
		try {
			result=METrack.updateRecord(data, MeTrackFormName.recovery, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateRecoveryDataToMetracker: " + e);
			e.printStackTrace();
		}
		return result;
	}
	
	public static String updateAzureRecoveryDataToMetracker(Properties data) {
		String result=null;
		try {
			result=METrack.updateRecord(data, MeTrackFormName.azureRecoveryDetails, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateAzureRecoveryDataToMetracker: " + e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Backup data goes to the inputload form. The backupArchive form is reached only through
	 * module id 5 of updateOperationsInfoToMeTracker.
	 */
	public static void updateBackupDataToMetracker(Properties data) {
		try {
			METrack.updateRecord(data, MeTrackFormName.inputload, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateBackupDataToMetracker: " + e);
			e.printStackTrace();
		}
	}
	
	public static void updateAzureBackupDataToMetracker(Properties data) {
		try {
			METrack.updateRecord(data, MeTrackFormName.azureBackupDetails, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateAzureBackupDataToMetracker: " + e);
			e.printStackTrace();
		}
	}

	public static void updateLicenseDataToMeTracker(Properties data){

		try {
			METrack.updateRecord(data, MeTrackFormName.licenseDetails, null);
		}
		catch (Exception e) {
			LogWriter.general.severe("Error in updateLicenseDataToMetracker: " + e);
			e.printStackTrace();
		}

	}

	public static void updateDataMigrationToMeTracker(Properties data) {
		try {
			METrack.updateRecord(data, MeTrackFormName.input_configurations, null);
		} catch (Exception e) {
			LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
			e.printStackTrace();
		}
	}
	/**
	 * Returns the updateRecord result for the login form, or null on failure.
	 */
	public static String updateAccountDetailsToMeTracker(Properties data) {
		String result=null;
		try {
			result=METrack.updateRecord(data, MeTrackFormName.login, null);
		} catch (Exception e) {
			LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Adds one RMPRecoveryTrackInfo row holding the operation type, today's date string and the
	 * count. Failures are logged without a stack trace.
	 */
	public static void insertRecoveryInfo(OperationType operationType,int count) {
		try {
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPRecoveryTrackInfo");
			row.set("OPERATION_TYPE", operationType);
			row.set("OPERATION_DATE", getCurrentDateToString());
			row.set("COUNTS", count);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			LogWriter.general.severe(String.format("MeTrackerUtil InsertRecoveryInfo %s", e));
		}
		
	}
	/**
	 * Adds one RMPLoginTrackInfo row per call, with no check for an earlier row. The date is
	 * stored only to the day, so two logins on one day give two rows with the same date.
	 */
	public static void updateLoginTrackInfo(Long accountId, boolean isDefaultAdmin) {
		
		try {
			String dateToStr = getCurrentDateToString();
			DataObject dobj = (DataObject) CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPLoginTrackInfo");
			row.set("LOGIN_DATE",dateToStr);
			row.set("ACCOUNT_ID", accountId);
			// The flag is stored as the text "true" or "false", not as a boolean.
			row.set("IS_DEFAULT_ADMIN", (isDefaultAdmin==true?"true":"false"));
			dobj.addRow(row);
			CommonUtil.getPersistence().add(dobj);
		}
		catch(Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("MeTrackerUtil updateLoginTrackInfo %s", e));
		}
		
	}
	/**
	 * Builds a fresh SimpleDateFormat on each call because that class is not thread-safe. The
	 * result is the day, the abbreviated month name and the four-digit year, using the JVM's
	 * default time zone and locale.
	 */
	private static String getCurrentDateToString() {
		Date curDate = new Date();
	    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
	    return format.format(curDate);
		
	}

	public static void updateVirtualEnvironmentDataToMetracker(Properties data) {
		try {
			METrack.updateRecord(data, MeTrackFormName.virtualEnvironment, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateVirtualEnvironmentDataToMetracker: " + e);
			e.printStackTrace();
		}
		
	}

	public static void updateFailedExchangeDataToMetracker(Properties data) {
		
		try {
			METrack.updateRecord(data, MeTrackFormName.failedEexchangeConfiguration, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateExchangeDataToMetracker: " + e);
			e.printStackTrace();
		}
		
	}
	

	public static void updateExchangeDataToMetracker(Properties data) {
		
		try {
			METrack.updateRecord(data, MeTrackFormName.exchange, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateExchangeDataToMetracker: " + e);
			e.printStackTrace();
		}
		
	}
	
	public static void updateGoogleDataToMetracker(Properties data) {
		try {
			METrack.updateRecord(data, MeTrackFormName.inputGoogleDetails, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateGoogleDataToMetracker: " + e);
			e.printStackTrace();
		}
	}
	
	public static void updateSharePointDataToMetracker(Properties data) {
		try {
			METrack.updateRecord(data, MeTrackFormName.sharepoint, null);
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in updateSharePointDataToMetracker: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * The ordinals run from ACTIVE_DIRECTORY as 0 to GSUITE as 4, matching cases 0 to 4 of
	 * updateOperationsInfoToMeTracker. Case 5 has no constant here.
	 */
	public enum Module
	{
		ACTIVE_DIRECTORY,
		AZURE_ACTIVE_DIRECTORY,
		EXCHANGE,
		SHAREPOINT_ONLINE,
		GSUITE;
	}
	
	/**
	 * Chooses the form from moduleId: 0 active directory, 1 azure, 2 exchange, 3 sharepoint, 4
	 * gsuite and 5 backupArchive. Any other value sends nothing and logs nothing. Exceptions are
	 * logged without a stack trace.
	 */
	public static void updateOperationsInfoToMeTracker(Properties data, int moduleId) {
		try {
			switch(moduleId) {
			case 0:
				METrack.updateRecord(data, MeTrackFormName.activeDirectoryOperationsInfo, null);
				break;
			case 1:
				METrack.updateRecord(data, MeTrackFormName.azureOperationsInfo, null);
				break;
			case 2:
				// When RMP is integrated with OMP, exchange data is wrapped in ApplicationData and
				// sent with updateMultiFormdData together with getProxySettings(). That value is
				// null when no proxy is configured. Otherwise exchange data uses the single-form
				// call like the other cases.
				if(GeneralUtil.isRMPIntegratedToOMP()){
					ApplicationData appData = new ApplicationData();
					appData.addRecord(MeTrackFormName.exchangeOperationsInfo, data);
					METrack.updateMultiFormdData(appData, getProxySettings());
				}
				else{
					METrack.updateRecord(data, MeTrackFormName.exchangeOperationsInfo, null);
				}
				break;
			case 3:
				METrack.updateRecord(data, MeTrackFormName.sharePointOperationsInfo, null);
				break;
			case 4:
				METrack.updateRecord(data, MeTrackFormName.gSuiteOperationsInfo, null);
				break;
			case 5:
				METrack.updateRecord(data, MeTrackFormName.backupArchive, null);
				break;

			default:
				break;
			}
		} 
		catch (Exception e) {
			LogWriter.general.severe("Error in update Operations Info: "+ e);
		}
		
	}
	
	/**
	 * Writes one RMPMETrackData row from the map and lets DataAccessException reach the caller.
	 * Keys read with a plain get become null when absent. A key that is present with a null value
	 * is stored as null, because only absence triggers the defaults below.
	 */
	public static void insertOperationInfo(HashMap<String, Object> meTrackerInfo) throws DataAccessException {
		Persistence persistence = CommonUtil.getPersistence();
		Row insertRow = new Row("RMPMETrackData");
		insertRow.set("ACCOUNT_ID", meTrackerInfo.get("ACCOUNT_ID"));
		insertRow.set("OPERATION_ID", meTrackerInfo.get("OPERATION_ID"));
		insertRow.set("MODULE_ID", meTrackerInfo.get("MODULE_ID"));
		insertRow.set("OPERATION_TYPE", meTrackerInfo.get("OPERATION_TYPE"));
		insertRow.set("REPOSITORY_ID", meTrackerInfo.get("REPOSITORY_ID"));
		insertRow.set("START_TIME", meTrackerInfo.get("START_TIME"));
		// The input key DURATION feeds the OPERATION_DURATION column and defaults to Integer 0.
		// STATUS_ID and ITEMS_COUNT default to Long 0, and both object fields default to the text
		// "[]".
		insertRow.set("OPERATION_DURATION", meTrackerInfo.containsKey("DURATION") ? meTrackerInfo.get("DURATION") : 0);
		insertRow.set("OBJECTS_ARRAY", !meTrackerInfo.containsKey("OBJECTS_ARRAY") ? "[]" : meTrackerInfo.get("OBJECTS_ARRAY"));
		insertRow.set("OBJECTS_COUNT", !meTrackerInfo.containsKey("OBJECTS_COUNT") ? "[]" : meTrackerInfo.get("OBJECTS_COUNT"));
		insertRow.set("INITIATOR", meTrackerInfo.get("INITIATOR"));
		insertRow.set("STATUS_ID", meTrackerInfo.containsKey("STATUS_ID") ? meTrackerInfo.get("STATUS_ID") : 0l);
		insertRow.set("STATUS", meTrackerInfo.get("STATUS"));
		insertRow.set("STATUS_MESSAGE", meTrackerInfo.get("STATUS_MESSAGE"));
		insertRow.set("ITEMS_COUNT", meTrackerInfo.containsKey("ITEMS_COUNT") ? meTrackerInfo.get("ITEMS_COUNT") : 0l);
		DataObject dataObject = new WritableDataObject(); 
		dataObject.addRow(insertRow);
		persistence.add(dataObject);
	}
	
	/**
	 * Updates every RMPMETrackData row matching all three of operation id, module id and operation
	 * type. If insertOperationInfo wrote no such row, nothing changes. Only keys present in the
	 * map are set. For example, a map holding STATUS and DURATION changes STATUS and
	 * OPERATION_DURATION and nothing else. BACKUP_SIZE, SUCCESS_COUNT, WARNING_COUNT,
	 * FAILURE_COUNT and MORE_INFO are set only here, never by the insert.
	 */
	public static void updateOperationInfo(long operationId, long moduleId, int operationType, HashMap<String, Object> meTrackerInfo) throws DataAccessException {
		Persistence persistence = CommonUtil.getPersistence();
		Criteria criteria = new Criteria(new Column("RMPMETrackData", "OPERATION_ID"), Long.valueOf(operationId),QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), Long.valueOf(moduleId),QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), Integer.valueOf(operationType),QueryConstants.EQUAL));
		UpdateQuery updateQuery = new UpdateQueryImpl("RMPMETrackData");
		updateQuery.setCriteria(criteria);
		if(meTrackerInfo.containsKey("STATUS")){
			updateQuery.setUpdateColumn("STATUS", meTrackerInfo.get("STATUS"));
		}
		if(meTrackerInfo.containsKey("DURATION")){
			updateQuery.setUpdateColumn("OPERATION_DURATION", meTrackerInfo.get("DURATION"));
		}
		if(meTrackerInfo.containsKey("OBJECTS_COUNT")){
			updateQuery.setUpdateColumn("OBJECTS_COUNT", meTrackerInfo.get("OBJECTS_COUNT"));
		}
		if(meTrackerInfo.containsKey("ITEMS_COUNT")){
			updateQuery.setUpdateColumn("ITEMS_COUNT", meTrackerInfo.get("ITEMS_COUNT"));
		}
		if(meTrackerInfo.containsKey("BACKUP_SIZE")){
			updateQuery.setUpdateColumn("BACKUP_SIZE", meTrackerInfo.get("BACKUP_SIZE"));
		}
		if(meTrackerInfo.containsKey("SUCCESS_COUNT")){
			updateQuery.setUpdateColumn("SUCCESS_COUNT", meTrackerInfo.get("SUCCESS_COUNT"));
		}
		if(meTrackerInfo.containsKey("WARNING_COUNT")){
			updateQuery.setUpdateColumn("WARNING_COUNT", meTrackerInfo.get("WARNING_COUNT"));
		}
		if(meTrackerInfo.containsKey("FAILURE_COUNT")){
			updateQuery.setUpdateColumn("FAILURE_COUNT", meTrackerInfo.get("FAILURE_COUNT"));
		}
		if(meTrackerInfo.containsKey("STATUS_ID")){
			updateQuery.setUpdateColumn("STATUS_ID", meTrackerInfo.get("STATUS_ID"));
		}
		if(meTrackerInfo.containsKey("STATUS_MESSAGE")){
			updateQuery.setUpdateColumn("STATUS_MESSAGE", meTrackerInfo.get("STATUS_MESSAGE"));
		}
		if(meTrackerInfo.containsKey("MORE_INFO")){
			updateQuery.setUpdateColumn("MORE_INFO", meTrackerInfo.get("MORE_INFO"));
		}
		persistence.update(updateQuery);
	}
	
	/**
	 * Returns null when the proxy JSON is empty, or when ProxyHandler returns null, since length()
	 * then throws inside the try. Otherwise it maps SERVER_NAME, PORT, USER_NAME and PASSWORD to
	 * host, port, username and password.
	 */
	public static Properties getProxySettings()
    {
    	JSONObject proxy = ProxyHandler.getProxySettings();
    	Properties proxySettings = null;
    	try
    	{
    	if(proxy.length() > 0)
    	  {
    		// The Properties object exists before the puts, so a missing key that makes
    		// JSONObject.get throw still returns the entries put so far. For example, if USER_NAME
    		// is missing, only host and port are returned.
    		proxySettings = new Properties();
    		proxySettings.put("host",proxy.get("SERVER_NAME"));
    		proxySettings.put("port",proxy.get("PORT"));
    		proxySettings.put("username",proxy.get("USER_NAME"));
    		proxySettings.put("password",proxy.get("PASSWORD"));
    	  }
    	}
    	catch(Exception e)
    	{
    		LogWriter.general.severe("Error in getProxy: "+ e);
    		e.printStackTrace();
    	}
    	return proxySettings;
    }
}
