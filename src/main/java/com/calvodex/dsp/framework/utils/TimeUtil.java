/*
 * Converts between epoch times, Windows time encodings, configured display patterns and named
 * reporting ranges, and builds localized duration text. Class loading fills a map from time-period
 * ids to aliases, then sets the date and time patterns, which rebuilds the combined date-time
 * pattern held in the nested DspTimeFormat, and records the default zone ID. Most formatting
 * methods build a GMT or recorded-zone calendar, create a new SimpleDateFormat in the shared
 * static sdf field and format through that calendar. getTimePeriod(Long) resolves an id to an
 * alias and hands it to getTimePeriod(String), which returns FROM/TO bounds in epoch seconds.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TimeUtil {

	
	private static SimpleDateFormat sdf = null;
	private static DspTimeFormat dspTimeFormat = new DspTimeFormat();
	/**
	 * One day in 100-nanosecond ticks: 86400 seconds × 10,000,000 ticks per second. The following
	 * tick constants are derived the same way.
	 */
	private static final Long DAY_IN_HUNDRED_NANO_SECONDS = 864000000000L;
	private static final Long HOUR_IN_HUNDRED_NANO_SECONDS = 36000000000L;
	private static final Long MINUTE_IN_HUNDRED_NANO_SECONDS = 600000000L;
	/**
	 * Holds 10,000,000, the number of 100-nanosecond ticks in one second, so getPSODuration
	 * divides by it to get seconds.
	 */
	private static final Long HUNDRED_NANO_SECONDS = 10000000L;
	private static final Long DAY_IN_SECONDS = 86400L;
	private static final Long HOUR_IN_SECONDS = 3600L;
	private static final Long MINUTE_IN_SECONDS = 60L;

	private static final Logger LOGGER = Logger.getLogger(TimeUtil.class.getName());	
	/**
	 * Filled once while the class loads; a second call to loadTimePeriodMap adds rows again, and a
	 * repeated TIME_PERIOD_ID overwrites the earlier alias.
	 */
	private static HashMap<Long,String> timePeriodMap = new HashMap<> ();
	private static String timeZoneId = "-";

	static {
		// Loaded first because its own exceptions are caught inside, so a missing system parameter
		// below cannot leave the map empty.
		loadTimePeriodMap();
		try{
			// setDate then setTime each rebuild the combined pattern as date + " " + time, so
			// after both calls it reflects both configured parts.
			setDate((String)(CommonUtil.getSystemParam("DATE_FORMAT").get()));
			setTime((String)(CommonUtil.getSystemParam("TIME_FORMAT").get()));
			timeZoneId = TimeZone.getDefault().getID();
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "TimeUtil - Exception", e);
		}
	}

	/**
	 * Reads the DspTimePeriod rows matched by the criteria and maps each TIME_PERIOD_ID to its
	 * ALIAS_NAME; any failure is printed and leaves whatever was already loaded.
	 */
	public static void loadTimePeriodMap() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspTimePeriod", "TIME_PERIOD_ID"), null, 1);
			DataObject dataObject = CommonUtil.getPersistence().get("DspTimePeriod", criteria);
			Iterator iter = dataObject.getRows("DspTimePeriod");
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				timePeriodMap.put(((Long)row.get("TIME_PERIOD_ID")),(String)row.get("ALIAS_NAME"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does not change the running JVM's default zone; it writes a -Duser.timezone option through
	 * WrapperUtil, so the new zone applies on a later start. ZoneId.of throws for an unknown or
	 * malformed ID, which lands in the catch and yields status false with the message key.
	 */
	public static JSONObject setTimeZoneId(String newTimeZoneId) {
		JSONObject obj = new JSONObject();
		try {
			ZoneId zid = ZoneId.of(newTimeZoneId);
			if (zid != null) {
				String tzid = "-Duser.timezone=\"" + newTimeZoneId + "\"";
				String awcheck = "-Duser.timezone";
				WrapperUtil.updateAdditionalConfiguration(awcheck, tzid);
				LOGGER.log(Level.INFO,
						"Timezone changed from " + TimeZone.getDefault().getID() + " to " + newTimeZoneId);
				obj.put("status", true);
			} else {
				obj.put("status", false);
				obj.put("MESSAGE", "fap.timezone.invalid");
			}
		} catch (Exception ex) {
			obj.put("status", false);
			obj.put("MESSAGE", "fap.timezone.invalid");
			LOGGER.log(Level.SEVERE, "Exception while setting timezone", ex);
		}
		return obj;
	}

	public static void setDateFormat(String newFormat){
		dspTimeFormat.setDateFormat(newFormat);
	}

	public static String getDateFormat(){
		return dspTimeFormat.getDateFormat();
	}

	public static String getXLSXDateTimeFormat() { return dspTimeFormat.getXlsxDateTimeFormat(); }

	public static String getXLSXDateFormat() { return dspTimeFormat.getXlsxDateFormat(); }

	public static String getTimeZoneStr(){
		return getTimeZone().getID();
	}

	public static TimeZone getTimeZone(){
		return TimeZone.getDefault();
	}


	/**
	 * Changing only the date part still rebuilds the full pattern, because the combined pattern is
	 * what getDateFormat and most formatters use.
	 */
	public static void setDate(String newFormat){
		dspTimeFormat.setDate(newFormat);
		setDateFormat(dspTimeFormat.getDate()+" "+dspTimeFormat.getTime());
	}

	public static String getDate(){
		return dspTimeFormat.getDate();
	}

	public static void setTime(String newFormat){
		dspTimeFormat.setTime(newFormat);
		setDateFormat(dspTimeFormat.getDate()+" "+dspTimeFormat.getTime());
	}

	public static String getTime(){
		return dspTimeFormat.getTime();
	}	

	/**
	 * Return time in format yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ
	 * This is for Windows Event Log WQL query
	 * @param timeGenerated
	 * @return
	 */
	public static String getEVTQueryEventTime(Long timeGenerated){
		// The calendar is fixed to GMT and the literal "Z" appended, so the text always describes
		// UTC regardless of the machine zone; the input is in milliseconds.
		GregorianCalendar calendar = new GregorianCalendar( );
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(timeGenerated);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
		sdf.setCalendar(calendar);
		String formatedDate = sdf.format(calendar.getTime());
		// Append the UTC designator after the fractional seconds
		formatedDate = formatedDate + "Z";
		return formatedDate;
	}

	/**
	 * An id with no entry yields a null alias, and getTimePeriod(String) then returns FROM 0 and
	 * TO as the current time.
	 */
	public static HashMap getTimePeriod(Long timePeriodId){
		return getTimePeriod(timePeriodMap.get(timePeriodId));
	}

	/**
	 * Returns FROM and TO in epoch seconds computed in the JVM default zone. The alias is matched
	 * ignoring case; null or an unmatched alias leaves FROM 0 and TO now. Calendar ranges snap to
	 * midnight and 23:59:59, while the hour and day-count ranges slide back from the current
	 * instant.
	 */
	public static HashMap getTimePeriod(String inputParams)//Used when requirement calls for a two values one for key FROM with long timeperiod value
	{                                                       //and another for key TO with long value
		Date dt1=new Date();
		Date dt2=new Date(); 
		HashMap periodMap=new HashMap();
		// Defaults reached when no branch matches: FROM 0 and TO the current second.
		Long startTime= 0L,endTime=System.currentTimeMillis()/1000;
		int day=0;
		Long temp=0L;
		long currTime=System.currentTimeMillis();
		if(inputParams != null) {
			if(inputParams.equalsIgnoreCase("onehour"))
			{
				startTime=(currTime-60*60*1000)/1000;
				endTime=(currTime)/1000;
			}
			else if(inputParams.equalsIgnoreCase("twohours"))
			{
				startTime=(currTime-120*60*1000)/1000;
				endTime=(currTime)/1000;
			}
			else if(inputParams.equalsIgnoreCase("sixhours"))
			{
				startTime=(currTime-360*60*1000)/1000;
				endTime=(currTime)/1000;
			}
			else if(inputParams.equalsIgnoreCase("eighthours"))
			{
				startTime=(currTime-480*60*1000)/1000;
				endTime=(currTime)/1000;
			}
			else if(inputParams.equalsIgnoreCase("twelvehours"))
			{
				startTime=(currTime-720*60*1000)/1000;
				endTime=(currTime)/1000;
			}
			else if(inputParams.equalsIgnoreCase("24HOURS"))
			{
				startTime=(currTime-24L*60*60*1000)/1000;
				endTime=(currTime)/1000;
			}
			else if(inputParams.equalsIgnoreCase("48HOURS"))
			{
				startTime=(currTime-24L*60*60*1000-24L*60*60*1000)/1000;
				endTime=(currTime)/1000;
			}
			else if(inputParams.equalsIgnoreCase("Yesterday"))
			{
				// Both dates step back one day of the month; Date normalizes day 0 into the last
				// day of the previous month, so this works on the 1st.
				day=dt1.getDate();
				dt1.setDate(day-1);
				dt1=setZero(dt1);
				startTime=Long.valueOf(dt1.getTime())/1000;
				dt2.setDate(day-1);
				dt2=setDate(dt2,23,59,59);
				endTime=Long.valueOf(dt2.getTime())/1000;		              
			}
			else if(inputParams.equalsIgnoreCase("Today"))
			{
				dt1=setZero(dt1);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("thisWeek"))
			{
				// getDay is 0 for Sunday, so subtracting that many whole days and zeroing the time
				// gives the start of the current Sunday-based week; on a Wednesday it steps back
				// three days.
				Long temp1=(long)dt1.getDay();
				Long stop=dt2.getTime();
				temp=temp1*24*60*60*1000;
				dt1=new Date(stop-temp);
				dt1=setZero(dt1);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=stop/1000;
			}
			else if(inputParams.equalsIgnoreCase("thisMonth"))
			{
				dt1.setDate(1);
				dt1=setZero(dt1);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("current_year"))
			{
				// Month 0 and day 1 with zeroed time give midnight at the start of the current
				// year.
				dt1.setMonth(0);
				dt1.setDate(1);
				dt1=setZero(dt1);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("Last_year"))
			{
				// getYear counts from 1900, so y-1 is simply the previous year in the same offset;
				// both ends are then pinned to its first and last day.
				int y=dt1.getYear();
				dt1.setYear(y-1);
				dt1.setMonth(0);
				dt1.setDate(1);
				dt1=setZero(dt1);
				dt2.setYear(y-1);
				dt2.setMonth(11);
				dt2.setDate(31);
				dt2=setDate(dt2,23,59,59);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("Last_Month"))
			{
				int mon;
				// setMonth(mon-1) with mon 0 gives -1, which Date normalizes to December of the
				// previous year.
				mon=dt1.getMonth();
				int[] month={31,28,31,30,31,30,31,31,30,31,30,31};  //monthwise date count
				// day 1 first so the month change cannot roll over into the next month
				dt1.setDate(1);
				dt1.setMonth(mon-1);
				dt1.setDate(1);
				dt1=setZero(dt1);
				dt2.setDate(1);
				dt2.setMonth(mon-1);
				// The end date is moved to the last day of the target month: February gets 29 or
				// 28 from this test on getYear, other months come from the table.
				if(((dt2.getYear()%4==0&&dt2.getYear()%100!=0)||dt2.getYear()==0)&&dt2.getMonth()==1)
					dt2.setDate(29);
				else if(dt2.getMonth()==1)
					dt2.setDate(28);
				else
					dt2.setDate(month[dt2.getMonth()]);
				dt2=setDate(dt2,23,59,59);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("Last_6_Months"))
			{
				int mon;
				// FROM is the first day of the month six months back and TO the last day of the
				// previous month, so the current month is excluded; with mon 7 FROM falls in month
				// 1 and TO at the end of month 6.
				mon=dt1.getMonth();
				int[] month={31,28,31,30,31,30,31,31,30,31,30,31};  //monthwise date count
				// day 1 first so the month change cannot roll over into the next month
				dt1.setDate(1);
				dt1.setMonth(mon-6);
				dt1.setDate(1);
				dt1=setZero(dt1);
				dt2.setDate(1);
				dt2.setMonth(mon-1);
				if(((dt2.getYear()%4==0&&dt2.getYear()%100!=0)||dt2.getYear()==0)&&dt2.getMonth()==1)
					dt2.setDate(29);
				else if(dt2.getMonth()==1)
					dt2.setDate(28);
				else
					dt2.setDate(month[dt2.getMonth()]);
				dt2=setDate(dt2,23,59,59);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("7DAYS"))
			{
				temp=dt2.getTime();
				// This int product is 604,800,000 ms and fits in an int; the longer spans below
				// use a 24L factor so their products are computed in long.
				dt1=new Date(temp-24*7*60*60*1000);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=temp/1000;
			}
			else if(inputParams.equalsIgnoreCase("15DAYS"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24*15*60*60*1000);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("30DAYS"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*30*60*60*1000);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("60DAYS"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*60*60*60*1000);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("90DAYS"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*90*60*60*1000);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("365DAYS"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*365*60*60*1000);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("Before_7_Days"))
			{
				temp=dt2.getTime();
				dt1=new Date(temp-24*7*60*60*1000);
				// The Before_ ranges run from the epoch up to the moment N days before now.
				startTime=0L;
				endTime=Long.valueOf(dt1.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("Before_30_Days"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*30*60*60*1000);
				startTime=0L;
				endTime=Long.valueOf(dt1.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("Before_60_Days"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*60*60*60*1000);
				startTime=0L;
				endTime=Long.valueOf(dt1.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("Before_90_Days"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*90*60*60*1000);
				startTime=0L;
				endTime=Long.valueOf(dt1.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("lastWeek"))
			{
				day=dt1.getDate();
				// day-7-getDay() lands on the Sunday that starts the previous week and
				// day-getDay()-1 on the Saturday before the current week's Sunday, both normalized
				// across month ends by Date.
				dt1.setDate(day-7-dt1.getDay());
				dt1=setZero(dt1);
				day=dt2.getDate();
				dt2.setDate(day-dt2.getDay()-1);
				dt2=setDate(dt2,23,59,59);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("lastHour"))
			{
				int hour;
				// On a 14:25 clock this gives 13:00:00 to 14:00:00; at hour 0, setHours(-1) rolls
				// dt1 back to 23:00 of the previous day.
				hour=dt1.getHours();
				dt1=setDate(dt1,hour-1,0,0);
				dt2=setDate(dt2,hour,0,0);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}

			else if(inputParams.equalsIgnoreCase("allData"))
			{
				startTime= 0L;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}
			else if(inputParams.equalsIgnoreCase("180DAYS"))
			{
				Long stop=dt2.getTime();
				dt1=new Date(stop-24L*180*60*60*1000);
				startTime=Long.valueOf(dt1.getTime())/1000;
				endTime=Long.valueOf(dt2.getTime())/1000;
			}

		}
		periodMap.put("FROM", startTime);
		periodMap.put("TO", endTime);
		return periodMap;	
	}

	private static Date setZero(Date dt)
	{
		return(setDate(dt,0,0,0));
	}


	/**
	 * Mutates and returns the same Date, so callers reassigning the result still refer to the
	 * original object.
	 */
	private static Date setDate(Date dt,int hr, int min, int sec)
	{
		dt.setHours(hr);
		dt.setMinutes(min);
		dt.setSeconds(sec);
		return(dt);
	}

	/**
	 *	This method returns Long time from date and hour inputs
	 *		E.g. Long time = TimeUtil.getTimePeriod("2013-12-02", "10");
	 */	
	public static Long getTimePeriod(String time, String hour)//Used when requirement calls for conversion of date to long
	{
		Long date;
		// The date must be yyyy-MM-dd with a one-based month, which is shifted to the zero-based
		// Calendar month; the result is epoch seconds in the default zone at minute 0.
		String[] timeArray = time.split("-");
		int year=Integer.parseInt(timeArray[0]);                    
		int month=Integer.parseInt(timeArray[1])-1;
		int day=Integer.parseInt(timeArray[2]);          
		int hr = Integer.parseInt(hour);
		int min=0;               
		Calendar dt=new GregorianCalendar(year, month, day, hr, min);
		date=dt.getTimeInMillis()/1000;	
		return date;
	}

	/**
	 * Null returns 0 and a non-numeric string is printed and also returns 0; division truncates,
	 * so 172799 seconds is 1 day.
	 */
	public static Long getDaysFromSeconds(String seconds) 
	{   	
		Long days = 0L;
		try
		{
			if(seconds != null) {
				Long secondsLong = Long.parseLong(seconds);
				days = getDaysFromSeconds(secondsLong);
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		return days;
	}

	public static Long getDaysFromSeconds(Long seconds) 
	{   	
		return seconds/86400;
	}


	public static Long getMinutesFromSeconds(String seconds) 
	{   	
		Long minutes = 0L;
		try
		{
			if(seconds != null) {
				Long secondsLong = Long.parseLong(seconds);
				minutes = getMinutesFromSeconds(secondsLong);
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		return minutes;
	}
	public static Long getMinutesFromSeconds(Long seconds) 
	{   	
		return seconds/60;
	}

	/**
	 * getSimpleDateFormat, getDateFormat(Date) and getTimeFormat(Date) all use the combined
	 * date-time pattern and format in the default zone, not the recorded zone.
	 */
	public static String getSimpleDateFormat(Date date) throws Exception
	{
		sdf = new SimpleDateFormat(getDateFormat());
		return sdf.format(date);
	}

	public static String getDateFormat(Date date) throws Exception
	{
		sdf = new SimpleDateFormat(getDateFormat());
		return sdf.format(date);
	}

	public static String getTimeFormat(Date date) throws Exception
	{
		sdf = new SimpleDateFormat(getDateFormat());
		return sdf.format(date);
	}

	public static String getHour(Long minutes) throws Exception
	{
		// Uses only the time pattern on today's date with the given minute count; 135 minutes
		// becomes hour 2, minute 15, second 0.
		sdf = new SimpleDateFormat(getTime());
		Date date = new Date();
		date.setHours(minutes.intValue()/60);
		date.setMinutes(minutes.intValue()%60);
		date.setSeconds(0);
		return sdf.format(date);
	}


	public static String formatDate(Long value, String argDateFormat) {
		return formatDate(( value).longValue(), argDateFormat);
	}
	
	/**
	 * Only an empty pattern falls back to the configured date-time pattern; the value is epoch
	 * milliseconds and is rendered in the recorded zone.
	 */
	public static String formatDate(long value, String argDateFormat) {
	
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		calendar.setTimeInMillis(value);
		Date date= calendar.getTime();
		if(argDateFormat != null && argDateFormat.length() <= 0) {
			argDateFormat = getDateFormat();
		}
		sdf = new SimpleDateFormat(argDateFormat);
		sdf.setCalendar(calendar);
		return sdf.format(date);
	}

	/**
	 * Formats the millisecond value with the configured date-time format.
	 */
	public static String formatDate(Long value) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		calendar.setTimeInMillis(value);
		Date date= calendar.getTime();
		sdf = new SimpleDateFormat(getDateFormat());
		sdf.setCalendar(calendar);
		return sdf.format(date);
	}

	/**
	 * Always uses the fixed pattern that matches the built-in default of DspTimeFormat, whatever
	 * pattern is configured.
	 */
	public static String formatStandardDate(Long value) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		calendar.setTimeInMillis(value);
		Date date= calendar.getTime();
		sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
		sdf.setCalendar(calendar);
		return sdf.format(date);
	}
	
	public static String  formatedDateFromTimeinSeconds(Long value)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		// The input is epoch seconds, scaled to milliseconds for the calendar.
		calendar.setTimeInMillis(value * 1000);
		Date date= calendar.getTime();
		sdf = new SimpleDateFormat(getDateFormat());
		sdf.setCalendar(calendar);
		return sdf.format(date);
	}
	
	

	/**
	 * Formats the current moment, since a new calendar starts at the present time.
	 */
	public static String formatDate(){
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		Date date= calendar.getTime();
		sdf = new SimpleDateFormat(getDateFormat());
		sdf.setCalendar(calendar);
		return sdf.format(date);
	}

	/**
	 * Date format is "MMM dd,yyyy"; today's and yesterday's dates are shown as "Today" and "Yesterday"
	 * @param value
	 * @return "End of " followed by the formatted date
	 */
	public static String formatAccountExpiresDate(Long value) {
		// Both dates are formatted in the default zone with the same pattern, so a prefix match
		// means the same calendar day; the value is epoch milliseconds.
		long   time = value;		
		Date date = new Date(time);
		String xdateFormat = "MMM dd,yyyy";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(xdateFormat);
		String formattedDate =simpleDateFormat.format(date);
		time = System.currentTimeMillis();
		date = new Date(time);
		xdateFormat = "MMM dd,yyyy";
		simpleDateFormat = new SimpleDateFormat(xdateFormat);
		String formattedCurrentDate = simpleDateFormat.format(date);
		if (formattedDate.startsWith(formattedCurrentDate)) {
			formattedDate = formattedDate.replaceFirst(formattedCurrentDate, "Today");
		}else {
			// Steps back exactly 24 hours to get yesterday's formatted date for the second
			// comparison.
			time -= 24*3600*1000L;
			date = new Date(time);
			formattedCurrentDate = simpleDateFormat.format(date);			
			if (formattedDate.startsWith(formattedCurrentDate)) {
				formattedDate = formattedDate.replaceFirst(formattedCurrentDate, "Yesterday");
			}
		}
		return  "End of " + formattedDate;
	}

	/**
	 * Return date time in format yyyyMMddHHmmss.SSSSSS-TimeZoneOffset. 
	 * Returning TimeZone is different for different TimeZone of the machine.
	 * Currently it will return value for only zero time zone offset. i.e "GMT".
	 * @return
	 */
	public static String getWMIEventTime(Long timeGenerated){
		// The input is epoch seconds; the suffix fixes microseconds at zero and the UTC offset at
		// -000 minutes, matching the GMT calendar.
		GregorianCalendar calendar = new GregorianCalendar( );
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(timeGenerated * 1000);
		Date date= calendar.getTime();
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setCalendar(calendar);
		String formatedDate = sdf.format(date);
		// Fixed microseconds and zero UTC offset
		formatedDate = formatedDate + ".000000-000";
		return formatedDate;
	}

	/**
	 * Takes a CIM datetime whose fractional part holds six digits, a sign and an offset in
	 * minutes, and turns that offset into the ±HHMM form the Z pattern parses. For a fraction of
	 * 000000+330 the sign is +, 330 minutes gives hours 5 and minutes 30, so +0530 is appended to
	 * the part before the dot; the result is epoch seconds narrowed to int.
	 */
	public static int getEventTime(String timeGenerated) throws Exception{

		DateFormat cimDateTime = new SimpleDateFormat("yyyyMMddHHmmssZ");
		String[] timeInfo = timeGenerated.split("\\.");
		String zoneOffset = timeInfo[1].substring(6, 7);
		String zone = timeInfo[1].substring(7);
		int zoneInt = Integer.parseInt(zone);
		int hours = zoneInt/60;
		if(hours < 10)
			zoneOffset=zoneOffset+"0";
		zoneOffset=zoneOffset+hours;
		int minutes = zoneInt%60;
		if(minutes < 10)
			zoneOffset=zoneOffset+"0";
		zoneOffset=zoneOffset+minutes;
		timeGenerated = timeInfo[0] + zoneOffset;
		Date date = cimDateTime.parse(timeGenerated);
		int time = (int)(date.getTime()/1000);
		return time;
	}

	/**
	 * Both values are in seconds: 7 days moves toTime back by 604,800.
	 */
	public static Long getFromTime(Long noOfDays,Long toTime) {
		Long fromTime = toTime - (noOfDays * 24 * 60 * 60);
		return fromTime;
	}


	/**
	 * Treats timeStamp as hours since the start of 1601, converts it to milliseconds and adds the
	 * calendar's epoch-millisecond value for that base, which is negative, so the result is epoch
	 * milliseconds.
	 */
	public static Long getTimeFromdwTimeStamp(Long timeStamp){
		Long systemTime = timeStamp * 3600L * 1000L;
		Calendar calendar = Calendar.getInstance();
		calendar.set(1601,0,1,0,0,0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		Long millis = calendar.getTimeInMillis();
		systemTime = systemTime + millis;
		return systemTime;
	}


	/**
	 * fileTime is in 100-nanosecond ticks since the start of 1601; dividing by 10,000 gives
	 * milliseconds, the 1601 base shifts them to the Unix epoch and the last division returns
	 * seconds.
	 */
	public static Long getUnixTimeFromFileTime(Long fileTime){
		Long systemTime = fileTime/ 10000;
		Calendar calendar = Calendar.getInstance();
		calendar.set(1601,0,1,0,0,0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		Long millis = calendar.getTimeInMillis();
		systemTime = systemTime+millis;		
		return systemTime/1000;
	}

	/**
	 * This method converts human readable XML date format to other date format
	 * @param dateString
	 * @param outputFormatString
	 * @param suffix : used to concatenate string at the end of the format
	 * @return
	 */
	public static String getGPOModifiedTime(String dateString,String outputFormatString,String suffix,Long offset,boolean isNegativeOffset){
		String formatedDate = null;
		try{
			// Anything from the first dot on, such as fractional seconds, is dropped before
			// parsing; parsing uses the default zone, and offset is in milliseconds, added or
			// subtracted by the flag.
			String[] dateStringArray = dateString.split("\\.");
			dateString = dateStringArray[0];
			DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date date = inputDateFormat.parse(dateString);

			DateFormat outputSDF = new SimpleDateFormat(outputFormatString);
			if(!isNegativeOffset){
				Long time = date.getTime();
				time = time + offset;
				date.setTime(time);
			}
			else{
				Long time = date.getTime();
				time = time - offset;
				date.setTime(time);
			}
			formatedDate =outputSDF.format(date);
			formatedDate=  formatedDate + suffix;
		}catch(ParseException e){
			e.printStackTrace();
		}
		return formatedDate;
	}

	/**
	 * This method converts human readable XML date format to Long UNIX time
	 * @param dateString
	 * @return
	 */
	public static Long getTimeFromGPOXMLTime(String dateString){
		// The string is parsed as GMT and returned as epoch seconds; any failure leaves 0.
		Long modifiedTime = 0L;
		try{
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = dateFormat.parse(dateString);
			modifiedTime = date.getTime()/1000;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return modifiedTime;
	}

	/**
	 * Splits seconds into days, hours, minutes and seconds, skipping zero parts and separating the
	 * rest with ", "; 90061 gives 1 day, 1 hour, 1 minute and 1 second, and 0 gives an empty
	 * string.
	 */
	public static String getDuration(Long time){
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		StringBuilder duration = new StringBuilder();
		int days = new Long(time/DAY_IN_SECONDS).intValue();
		if(days>0)
		{
			duration.append(days);
			duration.append(RB.getString("adap.admin.administration.clear_alerts.text.days"));
		}
		time = time%DAY_IN_SECONDS;
		int hours = new Long(time/HOUR_IN_SECONDS).intValue();
		if(hours>0)
		{
			if( ! duration.toString().equals(""))
				duration.append(", ");
			duration.append(hours);
			duration.append(RB.getString("adap.common.text.hours"));
		}
		time = time%HOUR_IN_SECONDS;
		int minutes = new Long(time/MINUTE_IN_SECONDS).intValue();
		if(minutes>0)
		{
			if( ! duration.toString().equals(""))
				duration.append(", ");
			duration.append(minutes);
			duration.append(RB.getString("adap.common.text.minutes"));
		}
		time = time%MINUTE_IN_SECONDS;
		int seconds = new Long(time).intValue();
		if(seconds>0)
		{
			if( ! duration.toString().equals(""))
				duration.append(", ");
			duration.append(seconds);
			duration.append(RB.getString("adap.common.text.seconds"));
		}
		return duration.toString();
	}

	public static String getPSODuration(String timeinLong){
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		StringBuilder psoDuration = new StringBuilder();
		// Everything up to the first "-" is dropped, so a negative tick count is read as its
		// magnitude; without a "-", indexOf gives -1 and the whole string is kept. 864000000000
		// ticks gives exactly one day.
		timeinLong=timeinLong.substring(timeinLong.indexOf("-")+1);
		Long time=Long.parseLong(timeinLong);
		int days = new Long(time/DAY_IN_HUNDRED_NANO_SECONDS).intValue();
		if(days>0)
		{
			psoDuration.append(days);
			psoDuration.append(RB.getString("adap.admin.administration.clear_alerts.text.days"));
		}
		time = time % DAY_IN_HUNDRED_NANO_SECONDS;
		int hours = new Long(time/HOUR_IN_HUNDRED_NANO_SECONDS).intValue();
		if(hours>0)
		{
			if( ! psoDuration.toString().equals(""))
				psoDuration.append(", ");
			psoDuration.append(hours);
			psoDuration.append(RB.getString("adap.common.text.hours"));
		}
		time = time %HOUR_IN_HUNDRED_NANO_SECONDS;
		int minutes = new Long(time/MINUTE_IN_HUNDRED_NANO_SECONDS).intValue();
		if(minutes>0)
		{
			if( ! psoDuration.toString().equals(""))
				psoDuration.append(", ");
			psoDuration.append(minutes);
			psoDuration.append(RB.getString("adap.common.text.minutes"));
		}
		time = time % MINUTE_IN_HUNDRED_NANO_SECONDS;
		int seconds = new Long(time/HUNDRED_NANO_SECONDS).intValue();
		if(seconds>0)
		{
			if( ! psoDuration.toString().equals(""))
				psoDuration.append(", ");
			psoDuration.append(seconds);
			psoDuration.append(RB.getString("adap.common.text.seconds"));
		}
		return psoDuration.toString();
	}

	/**
	 * The pattern is applied as given, in the recorded zone; the timestamp is epoch milliseconds.
	 */
	public static String formatDateByPattern(Long timeStamp,String datePattern){
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		calendar.setTimeInMillis(timeStamp);
		Date date= calendar.getTime();
		sdf = new SimpleDateFormat(datePattern);
		sdf.setCalendar(calendar);
		return sdf.format(date);
	}
	
	/**
	 * The ZonedDateTime's own zone is discarded: only its instant is kept and it is shown in the
	 * recorded zone.
	 */
	public static String formatDateTimeByDefaultDateTimePattern(ZonedDateTime dateTime) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		long value = dateTime.toInstant().toEpochMilli();
		calendar.setTimeInMillis(value);
		Date date = calendar.getTime();
		sdf = new SimpleDateFormat(getDateFormat());
		sdf.setCalendar(calendar);
		return sdf.format(date);	
	}
	
	/**
	 * The date-only pattern is interpreted by java.time rules here, not by SimpleDateFormat.
	 */
	public static String formatDateByDefaultDatePattern(LocalDate date) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(getDate());
        return date.format(formatter);
	}

	/**
	 * Holds the active patterns; the defaults apply until the static block replaces the date and
	 * time parts. dateFormat is kept equal to date + " " + time only through TimeUtil.setDate and
	 * setTime, while setDateFormat can override it directly. The xlsx strings use spreadsheet
	 * format codes, not Java patterns.
	 */
	private static class DspTimeFormat {

		private String dateFormat = "MMM dd,yyyy hh:mm:ss a";
		private String date = "MMM dd,yyyy";
		private String time = "hh:mm:ss a";
		private String xlsxDateTimeFormat = "MMM DD,YYYY HH:MM AM/PM";
		private String xlsxDateFormat = "MMM DD,YYYY";

		private String getDateFormat() 
		{
			return dateFormat;
		}

		private void setDateFormat(String dateFormat) 
		{
			this.dateFormat = dateFormat;
		}

		private String getDate() 
		{
			return date;
		}

		private void setDate(String date) 
		{
			this.date = date;
		}

		private String getTime() 
		{
			return time;
		}

		private void setTime(String time) 
		{
			this.time = time;
		}

        public String getXlsxDateTimeFormat() {
            return xlsxDateTimeFormat;
        }

        public void setXlsxDateTimeFormat(String xlsxDateTimeFormat) {
            this.xlsxDateTimeFormat = xlsxDateTimeFormat;
        }

        public String getXlsxDateFormat() {
            return xlsxDateFormat;
        }

        public void setXlsxDateFormat(String xlsxDateFormat) {
            this.xlsxDateFormat = xlsxDateFormat;
        }
    }		
}
