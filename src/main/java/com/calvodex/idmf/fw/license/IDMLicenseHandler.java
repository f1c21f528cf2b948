/*
 * Holds static entry points for license management. Directory license operations delegate to one
 * IDMManageLicenseInterface implementation resolved at class load; each logs any exception and
 * returns null. Expiration-alert requests are validated here and wrapped in an envelope with id
 * "current" and the LICENSE_ALERT_DETAIL type around the license implementation from
 * IDMAPIFactory. That implementation calls back into jsonToRow,
 * createLicenseExpirationAlertScheduler and updateAlertScheduler. The alert scheduler is found
 * again by its fixed name, which ties the config row created here to later enable and disable
 * calls.
 */
package com.calvodex.idmf.fw.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.license.manage.IDMManageLicenseInterface;
import com.calvodex.idmf.fw.scheduler.IDMSchedulerHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMLicenseHandler 
{
	private static Logger logger = Logger.getLogger(IDMLicenseHandler.class.getName());
	
	public static final String LICENSE_EXPIRATION_ALERT_SCHEDULER_CLASS = "com.calvodex.idmf.fw.license.alert.IDMLicenseAlertSchedule";
	/**
	 * Lookup key used by updateAlertScheduler; renaming it would leave schedulers created under
	 * the old name unreachable.
	 */
	public static final String LICENSE_EXPIRATION_ALERT_SCHEDULER_NAME = "License Expiration Alert Scheduler";
	
	/**
	 * Null if the ObjectFactory lookup failed; each delegating method then catches the resulting
	 * exception and returns null.
	 */
	private static final IDMManageLicenseInterface MANAGE_LICENSE_DB_ADAPTER;
	
	/**
	 * Runs once at class load. A lookup failure is logged instead of thrown, so the class still
	 * loads without an adapter.
	 */
	static 
	{
		IDMManageLicenseInterface manageLicenseDBAdapter = null;
		try
		{
			manageLicenseDBAdapter = (IDMManageLicenseInterface) ObjectFactory.getInstance().getImpl("IDM_MANAGE_LICENSE_IMPL");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while creating object for IDMManageLicenseInterface :: ", e);
		}
		MANAGE_LICENSE_DB_ADAPTER = manageLicenseDBAdapter;
	}

	/**
	 * This and the four methods below only forward to the adapter, turning any exception into a
	 * logged null response.
	 */
	public static JSONObject getDirectoriesLicenseDetails() 
	{
		JSONObject response = null;
		try 
		{
			response = MANAGE_LICENSE_DB_ADAPTER.getDirectoriesLicenseDetails();
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;
	}
	
	public static JSONObject getManagedUsers (JSONObject request)
	{
		JSONObject response = null;
		try
		{
			response = MANAGE_LICENSE_DB_ADAPTER.getManagedUsers(request);
		}catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;
	}
	
	public static JSONObject unassignLicenseToAllUsers(Long directoryID) 
	{
		JSONObject response = null;
		try
		{
			response = MANAGE_LICENSE_DB_ADAPTER.unassignLicenseToAllUsers(directoryID);
		}catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;
	}
	
	public static JSONObject unassignLicenseToUsers(JSONArray userIDs) 
	{
		JSONObject response = null;
		try
		{
			response = MANAGE_LICENSE_DB_ADAPTER.unassignLicenseToUsers(userIDs);
		}	
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;
	}
	
	public static JSONObject updateDirectoryLicenseConfig(JSONObject request)
	{
		JSONObject response = null;
		try
		{
			response = MANAGE_LICENSE_DB_ADAPTER.updateDirectoryLicenseConfig(request);
		}catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;
	}
	
	/**
	 * Counts IDMFUsers rows matched on DIRECTORY_ID; the total is narrowed to int before boxing.
	 */
	public static Integer getManagedUsersCountForDirectory (Long directoryID)
	{
		return (int) DBUtilHandler.getTotalCount("IDMFUsers", new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, 0));
	}
	
	public static JSONObject getLicenseSchedulerConfig(Long directoryID)
	{
		JSONObject licenseSchedulerConfig = null;
		try
		{
			// Joins the generic scheduler table to the license scheduler table, matching
			// SCHEDULER_CONFIG_ID to SCHEDULE_ID, filtered by directory.
			Criteria licenseSchedulerCri = new Criteria(Column.getColumn("IDMFLicenseSchedulerConfig","DIRECTORY_ID"),directoryID,0);
			SelectQuery licenseSchedulerQuery = DBUtil.getJoinQuery("IDMFSchedulerConfig", "IDMFLicenseSchedulerConfig", "SCHEDULER_CONFIG_ID", "SCHEDULE_ID", 2, licenseSchedulerCri);
			
			licenseSchedulerQuery.addSelectColumn(Column.getColumn("IDMFSchedulerConfig","*"));   // No I18N
			licenseSchedulerQuery.addSelectColumn(Column.getColumn("IDMFLicenseSchedulerConfig","*"));   // No I18N
			
			DataObject licenseSchedulerDataObject = CommonUtil.getPersistence().get(licenseSchedulerQuery);
			
			// Both tables must be present; otherwise, or on any exception, the method returns
			// null.
			if(licenseSchedulerDataObject.containsTable("IDMFSchedulerConfig") && licenseSchedulerDataObject.containsTable("IDMFLicenseSchedulerConfig"))
			{
				Row schedulerConfigRow = licenseSchedulerDataObject.getFirstRow("IDMFSchedulerConfig");
				licenseSchedulerConfig = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(schedulerConfigRow);
				Row licenseSchedulerRow = licenseSchedulerDataObject.getFirstRow("IDMFLicenseSchedulerConfig");
				// Merges the license scheduler columns into the same JSON object built from the
				// scheduler row.
				com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(licenseSchedulerRow, licenseSchedulerConfig);
			}	
		}catch (Exception e) 
		{
			logger.log(Level.SEVERE, " Exception :: ", e);
		}
		return licenseSchedulerConfig;
	}

	/**
	 * True as soon as an alert row exists, whatever its flags; false when the table is empty or
	 * the read fails.
	 */
	public static boolean isLicenseExpirationAlertConfigured()
	{
		try
		{
			DataObject alertDetailsDO = CommonUtil.getPersistence().get("IDMFLicenseExpirationAlertDetails", (Criteria) null);
			return alertDetailsDO.containsTable("IDMFLicenseExpirationAlertDetails");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * On failure the envelope may come back empty, without data.
	 */
	public static JSONObject getLicenseExpirationAlertDetails()
	{
		String TYPE = IDMResources.ResourceType.LICENSE_ALERT_DETAIL.getResType();
		JSONObject resp = new JSONObject();
		
		try
		{
			JSONObject data = new JSONObject();			
			data.put("id", "current");
			data.put("type", TYPE);
			
			data.put("attributes", IDMAPIFactory.getLicenseImpl().getLicenseExpirationAlertDetails());
			
			resp.put("data", data);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return resp;
	}

	/**
	 * Checks run in order and only the first failure is reported, as a single entry under errors,
	 * with nothing saved. A JSON parsing failure is logged and returns whatever was put so far.
	 */
	public static JSONObject updateLicenseExpirationAlertDetails(JSONObject data)
	{		
		String TYPE = IDMResources.ResourceType.LICENSE_ALERT_DETAIL.getResType();
		JSONObject resp = new JSONObject();
		JSONArray errorsArray = new JSONArray();
		
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject attributes = data.getJSONObject("attributes");
			
			// An absent key passes; a present key must be a non-empty array, and a non-array value
			// throws.
			if(attributes.has("DAYS_TO_EXPIRE") && attributes.getJSONArray("DAYS_TO_EXPIRE").length() < 1)
			{
				errorsArray.put(JSONAPIUtil.getBaseErrorObject(rb.getString("idmf.admin.manage_license.license_alert_config.status_msg.days_to_expire_mandatory")));
				resp.put("errors", errorsArray);
				return resp;
			}
			else if(attributes.has("LICENSE_COUNTS") && attributes.getJSONArray("LICENSE_COUNTS").length() < 1)
			{
				errorsArray.put(JSONAPIUtil.getBaseErrorObject(rb.getString("idmf.admin.manage_license.license_alert_config.status_msg.license_count_mandatory")));
				resp.put("errors", errorsArray);
				return resp;
			}
			if(attributes.has("ADMIN_EMAILS")) {
				String emails = attributes.getString("ADMIN_EMAILS");
				// Strips all whitespace, so an input made only of spaces counts as empty.
				emails = emails.replaceAll("\\s+", ""); // No I18N
				if(emails.equals(""))
				{
					errorsArray.put(JSONAPIUtil.getBaseErrorObject(rb.getString("idmf.admin.manage_license.license_alert_config.status_msg.email_mandatory")));
					resp.put("errors", errorsArray);
					return resp;
				}
				emails = Stream.of(emails.split(",")).distinct().collect(Collectors.joining(",")); // No I18N
				String emailIds[] = emails.split(",");
				for(String emailId:emailIds) {
					if(!StringUtil.isValidEmail(emailId)) {
						errorsArray.put(JSONAPIUtil.getBaseErrorObject(rb.getString("idmf.admin.manage_license.license_alert_config.status_msg.invalid_email")));
						resp.put("errors", errorsArray);
						return resp;
					}
				}
				
				// Writes the normalised list back into the request's attributes, so the stored
				// value is the cleaned one.
				attributes.put("ADMIN_EMAILS", emails);
			}
			JSONObject respData = new JSONObject();
			respData.put("id", "current");
			respData.put("type", TYPE);
			
			respData.put("attributes", IDMAPIFactory.getLicenseImpl().updateLicenseExpirationAlertDetails(data));
			
			resp.put("data", respData);
			}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return resp;
	}
	
	/**
	 * Builds a daily schedule at 00:00 that does not start at once, inserts its
	 * IDMFSchedulerConfig row, then registers the calendar schedule.
	 */
	public static JSONObject createLicenseExpirationAlertScheduler() throws DataAccessException, JSONException
	{
		JSONObject schedulerConfig = new JSONObject();
		schedulerConfig.put("SCHEDULER_NAME",LICENSE_EXPIRATION_ALERT_SCHEDULER_NAME );
		schedulerConfig.put("SCHEDULER_CLASS_NAME",LICENSE_EXPIRATION_ALERT_SCHEDULER_CLASS);
		schedulerConfig.put("SCHEDULER_TYPE",IDMSchedulerHandler.SCHEDULER_TYPE.DAILY.getSchedulerTypeId());
		schedulerConfig.put("HOURS", 0);
	    schedulerConfig.put("MINUTES", 0);
	    schedulerConfig.put("SCHEDULE_FREQUENCY", "DAILY");
	    schedulerConfig.put("START_INSTANTLY", false);
	    
		Persistence persistence = CommonUtil.getPersistence();
		DataObject schedulerDO = persistence.constructDataObject();
		Row schedulerConfigRow = new Row("IDMFSchedulerConfig");
		schedulerConfigRow.set("SCHEDULER_NAME", schedulerConfig.getString("SCHEDULER_NAME"));
		schedulerConfigRow.set("SCHEDULER_CLASS_NAME", schedulerConfig.getString("SCHEDULER_CLASS_NAME"));
		schedulerConfigRow.set("SCHEDULER_TYPE", schedulerConfig.getLong("SCHEDULER_TYPE"));
		schedulerDO.addRow(schedulerConfigRow);
		// The row is added before its SCHEDULER_CONFIG_ID is read, because the calendar schedule
		// needs that ID.
		persistence.add(schedulerDO);
		
		schedulerConfig.put("SCHEDULER_CONFIG_ID", schedulerConfigRow.get("SCHEDULER_CONFIG_ID"));
		
		IDMSchedulerHandler.createCalendarScheduler(schedulerConfig);
 		
		// The returned row JSON is what postUpdate receives.
		return com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(schedulerConfigRow);
	}

	/**
	 * Enables the named scheduler when either alert flag is true and disables it otherwise; a null
	 * flag counts as false.
	 */
	public static void updateAlertScheduler(Row expirationAlertRow) throws DataAccessException
	{
		boolean isCountAlertEnabled = expirationAlertRow.get("IS_COUNT_ALERT_ENABLED") == null ? false : (boolean) expirationAlertRow.get("IS_COUNT_ALERT_ENABLED");
		boolean isExpirationAlertEnabled = expirationAlertRow.get("IS_EXPIRATION_ALERT_ENABLED") == null ? false : (boolean) expirationAlertRow.get("IS_EXPIRATION_ALERT_ENABLED");
		
		// Relies on the scheduler having been created when the alert row was first saved.
		Row scheduleRow = (Row) DBUtil.getRowFromTable("IDMFSchedulerConfig", "SCHEDULER_NAME", LICENSE_EXPIRATION_ALERT_SCHEDULER_NAME);
		IDMSchedulerHandler.enableDisableScheduler((Long)scheduleRow.get("SCHEDULER_CONFIG_ID"), isCountAlertEnabled || isExpirationAlertEnabled);
		
	}

	/**
	 * Copies each attribute into the column of the same name. DAYS_TO_EXPIRE and LICENSE_COUNTS
	 * are stored as text, so [30,7,1] becomes "[30,7,1]", which is parsed back on read. An
	 * exception on any key stops the remaining keys and is only logged.
	 */
	public static void jsonToRow(Row alertDetailsRow, JSONObject alertDetailsAttrs) 
	{
		try 
		{
			Iterator<String> keys =  alertDetailsAttrs.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				alertDetailsRow.set(key, alertDetailsAttrs.get(key));	
				
				if(key.equals("DAYS_TO_EXPIRE")) {				
					alertDetailsRow.set(key, String.valueOf(alertDetailsAttrs.get(key)));
					
				}
				else if(key.equals("LICENSE_COUNTS")) {
					alertDetailsRow.set(key, String.valueOf(alertDetailsAttrs.get(key)));
				}
			}
		}

		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
