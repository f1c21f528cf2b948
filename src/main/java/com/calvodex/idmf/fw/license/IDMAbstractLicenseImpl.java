/*
 * Supplies default license behaviour on which subclasses build. License details and user counts
 * return null or zero, and the mail senders do nothing. The user-limit check and the reading and
 * writing of expiration-alert settings are built on those methods and on the first row of
 * IDMFLicenseExpirationAlertDetails. allowAddUsers needs getCurrentLicenseDetails to return a
 * non-null object. Saving alert settings updates or adds that row, adjusts or creates the alert
 * scheduler through IDMLicenseHandler, commits, and then re-reads the row so callers get the
 * stored form.
 */
package com.calvodex.idmf.fw.license;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.directory.IDMAbstractDirectoryImpl;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IDMAbstractLicenseImpl implements IDMLicenseInterface
{
	/**
	 * Static and shared by all subclasses; its name is taken from IDMAbstractDirectoryImpl, so
	 * records from this class appear under that name.
	 */
	public static Logger logger = Logger.getLogger(IDMAbstractDirectoryImpl.class.getName());
	
	public JSONObject getCurrentLicenseDetails()
	{
		return null;
	}

	public int getTotalUsersCount()
	{
		return 0;
	}

	public int getActiveUsersCount()
	{
		return 0;
	}

	public boolean allowAddUsers(int count)
	{
		return allowAddUsers(count, false);
	}

	/**
	 * Returns false, or throws USER_LIMIT_REACHED when throwEx is set, if count users would exceed
	 * NO_OF_USERS.
	 */
	public boolean allowAddUsers(int count, boolean throwEx)
	{
		long maxUsers = getCurrentLicenseDetails().optLong("NO_OF_USERS", -1);
		int totalUsersCount = getTotalUsersCount();
		// A missing NO_OF_USERS becomes -1 and means no limit. For example, with 100 allowed and
		// 95 existing, count 5 gives 5 < 5 false and passes, while count 6 is refused.
		if(maxUsers != -1 && (maxUsers - totalUsersCount) < count)
		{
			if(throwEx)
			{
				throw new IDMException(IDMErrorCode.USER_LIMIT_REACHED);
			}
			return false;
		}
		return true;
	}

	@Override
	public JSONObject getLicenseExpirationAlertDetails()
	{
		JSONObject alertDetails = new JSONObject();
		try
		{
			// A null Criteria fetches the whole table, but only its first row is read, so the
			// alert settings are treated as a single record.
			DataObject alertDetailsDO = CommonUtil.getPersistence().get("IDMFLicenseExpirationAlertDetails", (Criteria) null);
			if (alertDetailsDO.containsTable("IDMFLicenseExpirationAlertDetails"))
			{
				DBUtil.getRowAsJSON(alertDetailsDO.getFirstRow("IDMFLicenseExpirationAlertDetails"), alertDetails);
				
				// optBoolean treats a missing or null flag as false, so IS_CONFIGURED is true only
				// when at least one alert type is switched on.
				boolean isConfigured = alertDetails.optBoolean("IS_COUNT_ALERT_ENABLED") 
					|| alertDetails.optBoolean("IS_EXPIRATION_ALERT_ENABLED");
				alertDetails.put("IS_CONFIGURED", isConfigured);
				
				// These columns are read as an InputStream of UTF-8 text holding the array text
				// written by jsonToRow, and are parsed back into a JSONArray. An absent column is
				// still returned as an explicit null key.
				alertDetails.put("DAYS_TO_EXPIRE", alertDetails.has("DAYS_TO_EXPIRE") ? new JSONArray (IOUtils.toString( (InputStream) alertDetails.get("DAYS_TO_EXPIRE"), String.valueOf(StandardCharsets.UTF_8))): JSONObject.NULL);
				alertDetails.put("LICENSE_COUNTS", alertDetails.has("LICENSE_COUNTS") ? new JSONArray (IOUtils.toString( (InputStream) alertDetails.get("LICENSE_COUNTS"), String.valueOf(StandardCharsets.UTF_8))): JSONObject.NULL);
			}
			else
			{
				// With no stored row, only IS_CONFIGURED is returned.
				alertDetails.put("IS_CONFIGURED", false);  // No I18N
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the object filled so far, possibly empty, is returned.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return alertDetails;
	}

	public void postUpdate(JSONObject data)
	{
		// Hook for subclasses, called with the newly created alert scheduler
	}
	
	@Override
	public JSONObject updateLicenseExpirationAlertDetails(JSONObject data)
	{
		JSONObject alertDetails = new JSONObject();
		try 
		{
			// A request without an attributes object throws here, is logged below, and yields an
			// empty result.
			JSONObject alertDetailsAttrs = data.getJSONObject("attributes");
			DataObject alertDetailsDO = CommonUtil.getPersistence().get("IDMFLicenseExpirationAlertDetails", (Criteria) null);
			if (alertDetailsDO.containsTable("IDMFLicenseExpirationAlertDetails"))
			{
				Row alertDetailsRow = alertDetailsDO.getFirstRow("IDMFLicenseExpirationAlertDetails");
				IDMLicenseHandler.jsonToRow(alertDetailsRow, alertDetailsAttrs);
				alertDetailsDO.updateRow(alertDetailsRow);
				// On an existing row, the scheduler is switched on or off to match the new alert
				// flags.
				IDMLicenseHandler.updateAlertScheduler(alertDetailsRow);

			}
			else
			{
				Row alertDetailsRow = new Row("IDMFLicenseExpirationAlertDetails");
				IDMLicenseHandler.jsonToRow(alertDetailsRow, alertDetailsAttrs);
				alertDetailsDO.addRow(alertDetailsRow);
				
				// Creating the first alert row also creates its daily scheduler, whose config row
				// is passed to postUpdate.
				JSONObject schedulerConfig = IDMLicenseHandler.createLicenseExpirationAlertScheduler();
				postUpdate(schedulerConfig);
			}
			// Commits either the updated or the added row.
			CommonUtil.getPersistence().update(alertDetailsDO);
			// Re-reads the stored row so the response carries IS_CONFIGURED and the arrays in
			// parsed form.
			alertDetails = getLicenseExpirationAlertDetails();
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return alertDetails;
	}

	/**
	 * Default does nothing; subclasses that send alert mail override this and the three methods
	 * below.
	 */
	@Override
	public void sendLicenseAboutToExpireMail(JSONObject details)
	{
			
	}

	@Override
	public void sendLicenseExpiringTodayMail(JSONObject details)
	{
		
	}

	@Override
	public void sendLicenseExpiredMail(JSONObject details)
	{
		
	}

	@Override
	public void sendRemainingLicenseCountMail(JSONObject details)
	{
		
	}
	
}
