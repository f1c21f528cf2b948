/*
 * Carries out collector management actions for the admin server: deleting a collector, reading and
 * saving its logon settings, and checking credentials against the collector's own web server.
 * Deletion stops the collector task and marks collection IN_PROGRESS. It then removes the
 * collector's synced rows and deletes the managed server. Only if that succeeds does it remove the
 * Collectors row, the cache entry and possibly the session's "CID". Failures mark collection
 * FAILED. Saving logon data verifies the submitted credentials first and writes only the columns
 * that differ from the current ManagedServerProperties. Any change then reinitializes those
 * properties, resets the session and syncs with the managed server.
 */
package com.calvodex.ela.server.distributed;

import HTTPClient.ModuleException;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.dc.DCManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorHomePageServletHandler {
	
	/**
	 * The result is whatever deleteManagedServer returned, or code 1 when the managed server is
	 * not found, a DataAccessException occurs, or the collector count cannot be read. The audit
	 * log line naming the technician is written on every path except the early return after a
	 * failed count.
	 */
	public static BaseStatusCode deleteCollector(Long userID, HttpSession httpSession,Long collectorID){
		BaseStatusCode deleteStatusCode;
		try{
			DCManager.getInstance().stopCollectorTask(collectorID, true, false);
			DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS,"Collector.Setting.Delete.Trig");
			// Synced data is deleted before the managed server, so a DataAccessException here
			// leaves the managed server and its Collectors row in place.
			deleteSyncData(collectorID);
			deleteStatusCode = DistributedSystemServletHandler.deleteManagedServer(collectorID);
			// A non-zero org status means the managed server was not deleted; the Collectors row,
			// cache and session stay untouched and that code is returned.
			if(deleteStatusCode.getOrgStatusCode() == 0L)
			{
				try
				{
					// A DataAccessException from this delete escapes the inner catch and is
					// handled by the outer one, so the cache is then not cleared and the status
					// becomes FAILED.
					deleteCollectorFromDB(collectorID);
					AdminServerUtil.getInstance().clearCollectorCache(collectorID);
				}
				catch(EnterpriseException eex)
				{
					DistributedSystemProperties.LOGGER.log(Level.SEVERE, "EnterpriseException occurred while clearing collector cache for collectorID = {0} : {1}", new Object[] {collectorID, eex.getMessage()});
				}
				
				try{
					long collectorCount = DistributedSystemUtil.AdminServerUtil.getCollectorCount();
					Long sessionCollectorID =(Long) httpSession.getAttribute("CID");
					// The count is read after the row was deleted, and && binds tighter than ||.
					// So with 1 collector left, "CID" is cleared whatever it holds; with 3 left,
					// it is cleared only if the session held this collectorID.
					boolean clearSession = collectorCount == 1 || (sessionCollectorID != null) && sessionCollectorID.equals(collectorID);
					if(clearSession){
						httpSession.removeAttribute("CID");
						DistributedSystemProperties.LOGGER.log(Level.INFO,"CollectorID - {0} removed from session",collectorID);
					}	
				}catch (SQLException | QueryConstructionException e){
					DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SQLException or QueryConstructionException occurred while getting collector count : {0}",e.getMessage());
					// This path returns code 1 at once, skipping the technician lookup and the
					// audit log below.
					DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED, "Collector.Setting.Delete.Failed,"+BaseStatusCode.getBaseStatusCode(7429).getDisplayTextKey());
					return BaseStatusCode.getBaseStatusCode(1);  
				}
			} 
		}
		catch (DistributedSystemException.ManagedServerNotFoundException me)
		{
			DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Managed Server to be deleted is not found : {0}", me.getMessage());
			DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED, "Collector.Setting.Delete.Failed,"+BaseStatusCode.getBaseStatusCode(60005).getDisplayTextKey());
			deleteStatusCode = BaseStatusCode.getBaseStatusCode(1);
		}
		catch(DataAccessException dae)
		{
			DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Exception occurred while deleting sync data from DB for collectorID = {0} : {1}", new Object[] {collectorID, dae.getMessage()});
			DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED, "Collector.Setting.Delete.Failed, "+BaseStatusCode.getBaseStatusCode(7429).getDisplayTextKey());
			deleteStatusCode = BaseStatusCode.getBaseStatusCode(1);
		} 
		// A failed lookup only warns, and the audit line then logs the technician as null.
		String technicianName = null;
		try
		{
			technicianName = TechnicianUtil.getTechinicianDetailsJSON(userID).getString("TECHNICIAN_NAME");
		}
		catch(Exception e)
		{
			DistributedSystemProperties.LOGGER.log(Level.WARNING, "Exception occurred while getting technician name : {0}", e.getMessage());
		}
		DistributedSystemProperties.LOGGER.log(Level.INFO, "ASTA : Delete has been triggered for the collector with collectorID - {0} by the technician - {1}", new Object[]{collectorID, technicianName});
		return deleteStatusCode;
	}

	/**
	 * Removes every Collectors row whose CID matches collectorID, using the same criteria form
	 * that saveLogonData uses to load the row.
	 */
	private static void deleteCollectorFromDB(long  collectorID) throws DataAccessException{
		Criteria collectorIDCriteria = new Criteria(Column.getColumn("Collectors", "CID"), collectorID, 0);
		DataAccess.delete("Collectors", collectorIDCriteria);
	}

	/**
	 * Walks the sync table list in its stored order, takes each table's column from the map, and
	 * deletes the range of rows that getRangeCriteria builds for this collector. SysArchivedFiles
	 * is kept while central archive is enabled. The first exception ends the loop, so later tables
	 * keep their rows.
	 */
	private static void deleteSyncData(Long collectorID) throws DataAccessException, DistributedSystemException.ManagedServerNotFoundException{
		LinkedHashMap<String, String>  tablesToSyncMap = DistributedSystemProperties.getInstance().getTablesToSyncMap();
		ArrayList<String> tablesToSyncList = DistributedSystemProperties.getInstance().getTablesToSyncList();
		Criteria deleteCriteria;
		for(String tableName : tablesToSyncList)
		{
			if(DistributedSystemUtil.AdminServerUtil.isCentralArchiveEnabled() && "SysArchivedFiles".equals(tableName))
			{
				continue;
			}
			String columnName = tablesToSyncMap.get(tableName);
			deleteCriteria = DistributedSystemUtil.AdminServerUtil.getRangeCriteria(collectorID, tableName, columnName);
			DataAccess.delete(tableName, deleteCriteria);
		}
	}

	/**
	 * Reads the current logon settings from ManagedServerProperties for prefilling an edit form.
	 * The access key is not included, and PROTOCOL is sent as the isHttps boolean.
	 */
	public static JSONObject getEditLogonData(Long collectorID) throws JSONException, DistributedSystemException.ManagedServerNotFoundException {
		ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
		JSONObject editLogonData = new JSONObject();
		editLogonData.put("HOSTNAME", msProperties.getHostName());
		editLogonData.put("DISPLAYNAME", msProperties.getDisplayName());
		editLogonData.put("WEBSERVERPORT", msProperties.getPortNumber());
		editLogonData.put("PROTOCOL", msProperties.isHttps());
		editLogonData.put("USERNAME", msProperties.getUserName());
		return editLogonData;
	}

	/**
	 * Every field is read before anything else, so a missing key throws JSONException before any
	 * check. Returns the failed verification code, 56587 or 56586 for a hostname or display name
	 * already used, resetSession's code after an update, or null when no field differed. Returning
	 * a duplicate code happens before the row is written, so changes set on the row earlier are
	 * not persisted.
	 */
	public static BaseStatusCode saveLogonData(long collectorID, JSONObject reqJSONObject) throws JSONException, DistributedSystemException.ManagedServerNotFoundException, DataAccessException, IOException, 
	ModuleException, QueryConstructionException, SQLException {

		String username = reqJSONObject.getString("USERNAME");
		String accessKey = reqJSONObject.getString("ACCESSKEY");
		String hostName = reqJSONObject.getString("HOSTNAME");
		String displayName = reqJSONObject.getString("DISPLAYNAME");
		// Any PROTOCOL value other than exactly "https" is treated as HTTP.
		boolean useHttps = "https".equals(reqJSONObject.getString("PROTOCOL"));
		int port = reqJSONObject.getInt("PORT");
		
		BaseStatusCode verifyCredentialsStatus = verifyCredential(reqJSONObject, collectorID);
		if(verifyCredentialsStatus.getOrgStatusCode() != 0L) 
		{
			return verifyCredentialsStatus;
		}

		ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(collectorID);
		Criteria collectorIDCriteria = new Criteria(Column.getColumn("Collectors", "CID"), collectorID, 0);

		DataObject collectorDetailsDO = DistributedSystemUtil.AdminServerUtil.getCollectorDetailsDO(collectorIDCriteria, null, null);
		Row collectorRow = collectorDetailsDO.getFirstRow("Collectors");
		boolean shouldUpdate = false;
		// Each field is compared with the cached properties, and only differing ones are set on
		// the row.
		if(!accessKey.equals(msProperties.getAccessKey())) 
		{
			collectorRow.set("ACCESS_KEY", accessKey);
			shouldUpdate = true;
			DistributedSystemProperties.LOGGER.log(Level.INFO, "AccessKey of Collector with collectorID : {0} has been changed", collectorID);
		}
		if(!username.equals(msProperties.getUserName())) 
		{
			collectorRow.set("USERNAME", username);
			shouldUpdate = true;
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Username of Collector with collectorID : {0} has been changed to {1}", new Object[] {collectorID, username});
		}
		if(!hostName.equals(msProperties.getHostName())) 
		{
			Criteria criteria = new Criteria(Column.getColumn("Collectors","HOSTNAME"), hostName, 0);
			// The new hostname differs from this collector's own, so any matching row belongs to
			// another collector.
			long count = DBUtil.getCount("Collectors", "HOSTNAME", null, criteria);
			if(count > 0)
			{
				return BaseStatusCode.getBaseStatusCode(56587);
			}
			collectorRow.set("HOSTNAME", hostName);
			shouldUpdate = true;
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Hostname of Collector with collectorID : {0} has been changed to {1}", new Object[] {collectorID, hostName});
		}
		// XOR is true only when the requested and current protocol differ.
		if(useHttps ^ msProperties.isHttps()) 
		{
			collectorRow.set("USEHTTPS", useHttps);
			shouldUpdate = true;
			DistributedSystemProperties.LOGGER.log(Level.INFO, "HTTP status of Collector with collectorID : {0} has been changed to {1}", new Object[] {collectorID, useHttps});
		}
		if(port!=msProperties.getPortNumber()) 
		{
			collectorRow.set("WEBSERVERPORT", port);
			shouldUpdate = true;
			DistributedSystemProperties.LOGGER.log(Level.INFO, "WebServerPort of Collector with collectorID : {0} has been changed to {1}", new Object[] {collectorID, port});
		}
		if(!displayName.equals(msProperties.getDisplayName())) 
		{
			Criteria criteria = new Criteria(Column.getColumn("Collectors","DISPLAYNAME"), displayName, 0);
			long count = DBUtil.getCount("Collectors", "DISPLAYNAME", null, criteria);
			if(count > 0)
			{
				return BaseStatusCode.getBaseStatusCode(56586);
			}
			collectorRow.set("DISPLAYNAME", displayName);
			shouldUpdate = DistributedSystemUtil.AdminServerUtil.updateCollectorDisplayName(collectorID, displayName);
			DistributedSystemProperties.LOGGER.log(Level.INFO, "DisplayName of Collector with collectorID : {0} has been changed to {1}", new Object[] {collectorID, displayName});
		}

		if(shouldUpdate)
		{
			// The row change is registered on the data object, and DataAccess.update then writes
			// it to the database.
			collectorDetailsDO.updateRow(collectorRow);
			DataAccess.update(collectorDetailsDO);
			DistributedSystemProperties.LOGGER.log(Level.INFO, "ASTA : Properties of collector with collectorID : {0}, has been updated by the user : {1}", new Object[] {collectorID, username});
			
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server properties changed, calling ManagedServerProperties.reinitialize for collectorID = {0}", collectorID);
			// Reinitializing after the write lets the session reset and sync below use the new
			// host, port and credentials.
			ManagedServerProperties.reinitialize(collectorID);
			BaseStatusCode resetSessionStatusCode = DistributedSystemUtil.AdminServerUtil.resetSession(collectorID);
			
			// Sync is skipped only for status 56579. The reset code is returned either way, and a
			// sync failure is only logged.
			if(resetSessionStatusCode.getOrgStatusCode() != 56579L)
			{
				try
				{
					DistributedSystemUtil.AdminServerUtil.syncWithManagedServer(collectorID);
				}
				catch(EnterpriseException eex)
				{
					DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Enterprise exception occurred while restarting collector task for collector ID = {0} : {1}", new Object[] {collectorID, eex.getMessage()});
				}
			}
			return resetSessionStatusCode;
		}
		return null;
	}
	
	
	public static BaseStatusCode verifyCredential(JSONObject reqJSONObject, Long collectorID) throws JSONException, IOException,
	ModuleException {
		String username = reqJSONObject.getString("USERNAME");
		String accessKey = reqJSONObject.getString("ACCESSKEY");
		String hostName = reqJSONObject.getString("HOSTNAME");
		boolean useHttps = "https".equals(reqJSONObject.getString("PROTOCOL"));
		int port = reqJSONObject.getInt("PORT");
		String baseURL = (useHttps ? "https://" : "http://") + hostName + ":"
		+ port + "/"
		+ DistributedSystemProperties.getInstance().getApplicationContext();

		return DistributedSystemUtil.AdminServerUtil.verifyCredential(collectorID, username, accessKey, baseURL);

	}
}
