/*
 * Decides whether the current hour of the week falls within a stored set of chosen hours for a
 * conditional access factor. The configuration JSON is kept in
 * IDMFConditionalAccessFactorsConfiguration under the factor tag id; createCondition writes it and
 * getConditionDetails reads it. isMatches reads CHOSEN_HOURS, a 168-character string of '0' and
 * '1', and checks the character at the index getBitPosition computes. That index comes from the
 * current time in the zone the CAP data provider gives for the thread's current request.
 * getTimeZoneInfo formats that zone for getConfigurationDetails.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CAPTimeAnalyzer implements CAPFactorAnalyzerInterface
{
	private static Logger logger = Logger.getLogger(CAPDeviceAnalyzer.class.getName());
	private Integer factorTagId;

	public CAPTimeAnalyzer(Integer factorTagId)
	{
		this.factorTagId = factorTagId;
	}

	/**
	 * The zone comes from the request held in IDMThreadLocal, so it is looked up on each call
	 * rather than kept.
	 */
	private TimeZone getTimeZone()
	{
		return IDMAPIFactory.getInstance().getCAPDataProvider().getTimeZone(IDMThreadLocal.getCurrentRequest());
	}

	@Override
	public JSONObject getConfigurationDetails()
	{
		JSONObject details = new JSONObject();
		try
		{
			details.put(TIME_CONSTANTS.TIME_ZONE_VALUE.toString(), getTimeZoneInfo());
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception", e);
		}
		return details;

	}

	private Calendar getCurrentTime()
	{
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date(System.currentTimeMillis()));
		// Setting the zone after the time keeps the same instant and makes the day and hour fields
		// read in the provider's zone.
		calendar.setTimeZone(getTimeZone());
		return calendar;
	}

	private int getBitPosition()
	{
		Calendar calendar = getCurrentTime();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so days map to 0..6 and the index to
		// 0..167. Example: Tuesday 14:00 gives 24*2+14 = 62.
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK)-1;
		int currentDayBitStart = 24 * currentDay;
		return currentDayBitStart + calendar.get(Calendar.HOUR_OF_DAY);

	}

	/**
	 * @return JSONObject {"FACTOR_VALUES":{"IS_TRUSTED":true, "CHOSEN_HOURS": "110000"}}
	 *         null in error case CHOSEN_HOURS is a binary string consisting of 168 0's(for every false) and 1's(for every true)
	 */
	@Override
	public JSONObject getConditionDetails()
	{
		try
		{
			Criteria criteria = new Criteria(new Column("IDMFConditionalAccessFactorsConfiguration", "FACTOR_TAG_ID"), factorTagId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessFactorsConfiguration", criteria);
			Row row = dob.getFirstRow("IDMFConditionalAccessFactorsConfiguration");
			if (row == null)
			{
				return null;
			}
			JSONObject conditionDetails = new JSONObject();

			conditionDetails.put("FACTOR_VALUES", new JSONObject((String) row.get("FACTOR_VALUES")));
			return conditionDetails;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception", e);
		}
		return null;
	}

	@Override
	public Object createCondition(DataObject dataObject, JSONObject details) throws DataAccessException
	{
		Row row = new Row("IDMFConditionalAccessFactorsConfiguration");
		row.set("FACTOR_VALUES", details.toString());
		dataObject.addRow(row);
		return row.get("FACTOR_TAG_ID");
	}

	@Override
	public boolean isMatches()
	{
		try
		{
			JSONObject conditionDetails = getConditionDetails();
			if (conditionDetails == null)
			{
				return false;
			}
			JSONObject timeFactors = conditionDetails.optJSONObject("FACTOR_VALUES");
			if (timeFactors == null)
			{
				return false;
			}
			// A missing key yields "", and any string shorter than the index makes charAt throw;
			// both cases end in the catch and return false.
			String binaryTime = timeFactors.optString(TIME_CONSTANTS.CHOSEN_HOURS.toString());
			return binaryTime.charAt(getBitPosition()) == '1';
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception", e);
		}
		return false;
	}

	@Override
	public Integer getFactorTagId()
	{
		return factorTagId;
	}

	public String getTimeZoneInfo()
	{
		try
		{
			TimeZone zone = getTimeZone();
			// Example: a raw offset of +5:30 (19800000 ms) gives hours 5 and minutes 330-300 = 30,
			// so "(GMT +5:30) name(id)". For -5:30 the minutes come out -30 and abs makes them 30,
			// so "(GMT -5:30)". The raw offset ignores daylight saving, though the display name
			// takes its daylight form when the zone is in daylight time now.
			long hours = TimeUnit.MILLISECONDS.toHours(zone.getRawOffset());
			long minutes = TimeUnit.MILLISECONDS.toMinutes(zone.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
			minutes = Math.abs(minutes);
			String timeZoneValue = "";
			String tzName = zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG);
			if (hours > 0)
			{
				timeZoneValue = String.format("(GMT +%d:%02d) %s", hours, minutes, tzName + "(" + zone.getID() + ")");
			}
			else if (hours < 0)
			{
				timeZoneValue = String.format("(GMT %d:%02d) %s", hours, minutes, tzName + "(" + zone.getID() + ")");
			}
			else
			{
				timeZoneValue = String.format("(GMT 00:00) %s", zone.getID() + "(" + zone.getID() + ")");
			}
			return timeZoneValue;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return "";
	}
	
	@Override
	public void setUsageStatisticsData(Properties usageProp)
	{
		// Reports the flag as true whatever the stored configuration holds.
		usageProp.put("BUSINESS_HRS_ENABLED", true);
	}
	
	enum TIME_CONSTANTS {
		CHOSEN_HOURS , IS_TRUSTED , TIME_ZONE_VALUE
	}
}
