/*
 * Decides whether a scheduled scan may run at a given moment by checking it against a list of
 * exclusion windows. Each window is a HashMap whose FREQUENCY is MONTHLY (a DATE plus a MONTHS
 * list), WEEKLY (WEEK_DAYS plus FROM_TIME and TO_TIME hours) or DAILY (hours only). The same map
 * shape passes through every method. processExclusionTimingFromJSON builds it from an incoming
 * JSONObject, the update methods store each map as a row with its details serialized into
 * DETAILS_JSON, and the read methods rebuild the maps from those rows.
 * getNextAvailableExecutionTime walks a Calendar forward past matching windows, and
 * updateNextExecutionTime writes a chosen time into Task_Input through the scheduler bean.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleExclusionTimingHandler {
	
	public static void getNextScheduleTime(){}
	
	/**
	 * Checks the current system time; true means no exclusion window covers this moment.
	 */
	public static boolean isExecutionAllowed(ArrayList<HashMap> exclusionDetails){
		Long currentTime = Long.valueOf(System.currentTimeMillis());
		return isExecutionAllowed(currentTime, exclusionDetails);
	}
	
	/**
	 * True when no entry matches. A null list also yields true because the lookup returns null for
	 * it, and an empty list yields true as well.
	 */
	public static boolean isExecutionAllowed(Long currentTime, ArrayList<HashMap> exclusionDetails){
		
		if(getExclusionTimingObject(currentTime, exclusionDetails) != null)
			return false;
		return true;
	}
	
	private static HashMap getExclusionTimingObject(Long currentTime, ArrayList<HashMap> exclusionDetails){
		// Calendar.getInstance() uses the default time zone, so hours, days and months are read in
		// the server's local time.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(currentTime));
		return getExclusionTimingObject(cal, exclusionDetails);
	}
	
	/**
	 * Returns the first entry, in list order, that covers the Calendar's moment, or null if none
	 * does; later entries that would also match are never examined.
	 */
	private static HashMap getExclusionTimingObject(Calendar cal, ArrayList<HashMap> exclusionDetails){
		// Checking whether the given time falls in the exclude details
		 if(exclusionDetails == null){
			return null;
		 }
			
		 for(HashMap exclusionTiming : exclusionDetails){
			 
			 // If current date and months match excludeTiming details
			 if(exclusionTiming.get("FREQUENCY").equals("MONTHLY")){
				 // MONTHS is compared with Calendar.MONTH, which counts from 0 for January; a
				 // MONTHLY match blocks the whole day regardless of hour.
				 ArrayList months = (ArrayList) exclusionTiming.get("MONTHS");
				 int currentMonth = cal.get(Calendar.MONTH);
				 // contains relies on Integer.equals, so the list must hold Integer values for the
				 // boxed current month to be found.
				 if(months.contains(currentMonth)){
					 Integer currentDate = cal.get(Calendar.DATE);
					 Integer excludeDate =  (Integer) exclusionTiming.get("DATE");
					 if(excludeDate.intValue() == currentDate.intValue()){
						 return exclusionTiming;
					 }
				 }
				 // continue keeps a MONTHLY entry from also being tested by the hour-based
				 // branches below.
				 continue;
				 
			 }

			 // If current day and time match excludeTiming details
			 if(exclusionTiming.get("FREQUENCY").equals("WEEKLY")){
				 ArrayList<Integer> weekDays = (ArrayList<Integer>) exclusionTiming.get("WEEK_DAYS");
				 // WEEK_DAYS is compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday
				 // is 7.
				 Integer currentDay = cal.get(Calendar.DAY_OF_WEEK);
				 if(weekDays.contains(currentDay)){
					 Integer currentHour = cal.get(Calendar.HOUR_OF_DAY);
					 Integer fromTime = (Integer)exclusionTiming.get("FROM_TIME");
					 Integer toTime = (Integer)exclusionTiming.get("TO_TIME");
					 // FROM_TIME is inclusive and TO_TIME exclusive on HOUR_OF_DAY 0 to 23. For
					 // example, FROM_TIME 9 and TO_TIME 12 match 9:00 through 11:59, and TO_TIME
					 // 24 reaches midnight. With FROM_TIME not below TO_TIME the test never holds.
					 if(currentHour >= fromTime && currentHour < toTime){
						 return exclusionTiming; 
					 }
				 }
				 continue;
			 }
				 
			 
			 // If currentTime matches with to and from hours of exclusonTiming
			 if(exclusionTiming.get("FREQUENCY").equals("DAILY")){
				 Integer currentHour = cal.get(Calendar.HOUR_OF_DAY);
				 Integer fromTime = (Integer)exclusionTiming.get("FROM_TIME");
				 Integer toTime = (Integer)exclusionTiming.get("TO_TIME");
				 // Same half-open hour test as WEEKLY, applied on every day of the week.
				 if(currentHour >= fromTime && currentHour < toTime){
					 return exclusionTiming; 
				 }
			 }
		 }
		 
		 // If not found returns null.
		return null;
	}
	
	/**
	 * Returns the earliest moment, found by stepping forward from currentTime, that no entry
	 * matches, or null if the search gives up. A null list returns currentTime unchanged.
	 */
	public static Date getNextAvailableExecutionTime(Long currentTime,ArrayList<HashMap> exclusionDetails){
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(currentTime));
		
		// if exclusion details is null. returns the current Time itself without doing anything.
		if(exclusionDetails == null){
			return new Date(currentTime);
		}
		
		
		Integer noOfTrials = 0;
		Integer trialsLimit = 50; // Maximum no of tries is 50. If no allowed time is found within these trials it returns null.
		HashMap exclusionObject = null;
		do{
			
			// Each pass re-checks the adjusted Calendar, so stepping past one window can land
			// inside another, which the next pass then skips.
			exclusionObject = getExclusionTimingObject(cal, exclusionDetails);
			if(exclusionObject != null){
				 if(exclusionObject.get("FREQUENCY").equals("MONTHLY")){ // in Monthly increase currentTime by one day.
					 // MONTHLY keeps the time of day and moves one day ahead; for example, 10:30
					 // on an excluded 5th becomes 10:30 on the 6th, which the next pass checks.
					 cal.add(Calendar.DATE, 1);
				 }
				 else if((exclusionObject.get("FREQUENCY").equals("WEEKLY")) || (exclusionObject.get("FREQUENCY").equals("DAILY"))){ //  in weekly and daily move currentTime to the end of the excluded period.
					 Integer toTime = (Integer)exclusionObject.get("TO_TIME");
					 // Example: at Monday 10:30 with a window from 9 to 12, the hour becomes 12
					 // and the minute 1, giving Monday 12:01. The next pass finds that time free
					 // because 12 is not below 12.
					 if(toTime == 24){
						 // 24th hour is 0 in Calendar class. So incrasing date and changing time to 0
						 cal.add(Calendar.DATE, 1);
						 toTime = 0;
					 }
					 cal.set(Calendar.HOUR_OF_DAY,toTime);
					 // Minute 1 places the result just past the window's end hour; seconds and
					 // milliseconds are kept from the original time.
					 cal.set(Calendar.MINUTE, 1);
				 }
			}
			
			noOfTrials++;
			
			// First check currentTime with excludeDetails. If result is not null and noOfTries is less than or equal to trialsLimit repeats the loop.
		}while((exclusionObject != null) && (noOfTrials <= trialsLimit));
		
		// noOfTrials reaches 51 only when the loop ran out of passes, and then null is returned
		// even if that last pass found no match.
		if(noOfTrials > trialsLimit){
			return null;
		}
		
		// An empty list ends the loop on its first pass, so currentTime comes back unchanged.
		return cal.getTime();
		
	}
		
	/**
	 * Sets SCHEDULE_TIME on the Task_Input rows with this SCHEDULE_ID through the
	 * ScheduleExecutorWT Scheduler bean. Errors, including a null date such as
	 * getNextAvailableExecutionTime can return, are caught and printed here, so callers never see
	 * a failure.
	 */
	public static void updateNextExecutionTime(Date nextScheduleTime, Long scheduleID){
		
		try{
	      UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");	
	      Column col = Column.getColumn("Task_Input","SCHEDULE_ID");
	      Criteria cri = new Criteria(col,scheduleID, QueryConstants.EQUAL);
	      updateQuery.setCriteria(cri);
	      // A date of exactly 0 ms, the epoch, is written as SQL null instead of a timestamp.
	      updateQuery.setUpdateColumn("SCHEDULE_TIME",nextScheduleTime.getTime()!=0?new Timestamp(nextScheduleTime.getTime()):null);

	      Scheduler executorBean = (Scheduler) BeanUtil.lookup("ScheduleExecutorWT");
	      executorBean.updateNextScheduleTime(updateQuery);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces every stored exclusion row for scheduleId with one row per map. Returns true even
	 * when an exception was caught and printed, so the result does not signal success.
	 */
	public static boolean updateExclusionTimingObject(Long scheduleId, ArrayList<HashMap> exclusionTimingList){
		
		// Updating already existing objects if exists for same scheduleId. This is to prevent storing duplicate values in database. Removes all the values related to specific scheduleId.
		try{
			 	Criteria criteria = new Criteria(Column.getColumn("RAScanExclusionDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		        DataObject scheduleDO=CommonUtil.getPersistence().get("RAScanExclusionDetails",criteria);
		        if(!scheduleDO.isEmpty()){
		            // The delete is saved before the new rows are added, and the same DataObject
		            // is then reused to insert them with a second update.
		            scheduleDO.deleteRows("RAScanExclusionDetails", criteria);
		            CommonUtil.getPersistence().update(scheduleDO); 
		        }
		        
		    // in excludeTimingObject, one object represents one set of details like monthly or weekly at a time
			for(HashMap timingObject:exclusionTimingList){
				// Each map becomes one row; a FREQUENCY other than the three known values gets a
				// row with no DETAILS_JSON.
				Row row = new Row("RAScanExclusionDetails");
				String frequency = (String) timingObject.get("FREQUENCY");
				row.set("FREQUENCY",frequency);
				row.set("SCHEDULE_ID",scheduleId);
				
				// Adding each frequency values individually
				if(frequency.equals("MONTHLY")){
					// DETAILS_JSON holds only the fields of this frequency, for example a DATE of
					// 5 with MONTHS [0, 6].
					JSONObject detailsJson = new JSONObject();
					detailsJson.put("DATE",(Integer) timingObject.get("DATE"));
					JSONArray monthsJsonArr = new JSONArray();
					ArrayList<Integer> monthsArray = (ArrayList<Integer>) timingObject.get("MONTHS");
					for(Integer monthVal : monthsArray){
						monthsJsonArr.put(monthVal);
					}
					detailsJson.put("MONTHS",monthsJsonArr);
					row.set("DETAILS_JSON",detailsJson.toString());
					
				// Adding weekly values	
				}else if(frequency.equals("WEEKLY")){
					JSONObject detailsJson = new JSONObject();
					detailsJson.put("FROM_TIME",(Integer) timingObject.get("FROM_TIME"));
					detailsJson.put("TO_TIME",(Integer) timingObject.get("TO_TIME"));
					JSONArray weeksJsonArr = new JSONArray();
					ArrayList<Integer> weeksArray = (ArrayList<Integer>) timingObject.get("WEEK_DAYS");
					for(Integer weekVal : weeksArray){
						weeksJsonArr.put(weekVal);
					}
					detailsJson.put("WEEK_DAYS",weeksJsonArr);
					row.set("DETAILS_JSON",detailsJson.toString());
				
				// Adding Daily values
				}else if(frequency.equals("DAILY")){
					JSONObject detailsJson = new JSONObject();
					detailsJson.put("FROM_TIME",(Integer) timingObject.get("FROM_TIME"));
					detailsJson.put("TO_TIME",(Integer) timingObject.get("TO_TIME"));
					row.set("DETAILS_JSON",detailsJson.toString());
				}
				
				
				scheduleDO.addRow(row);
			}
			
			CommonUtil.getPersistence().update(scheduleDO);
			
		}catch(Exception e){
			e.printStackTrace();
		}		
		
		return true;
	}
	
	
	/**
	 * Same replace-all flow as updateExclusionTimingObject, but on RAScanTimeExclusion, whose rows
	 * carry no SCHEDULE_ID; always returns true.
	 */
	public static boolean updateGlobalExclusionTimingObject(ArrayList<HashMap> exclusionTimingList){
		
		// Removes all the existing global exclusion values before storing the new ones, to prevent duplicate values in database.
		try{
		   	// RECORD_ID not equal to -1 serves as a match-all filter, so every row with any other
		   	// RECORD_ID is loaded and removed.
		   	Criteria criteria = new Criteria(Column.getColumn("RAScanTimeExclusion", "RECORD_ID"), -1, QueryConstants.NOT_EQUAL);
		        DataObject scheduleDO=CommonUtil.getPersistence().get("RAScanTimeExclusion",criteria);
		        if(!scheduleDO.isEmpty()){
		            scheduleDO.deleteRows("RAScanTimeExclusion", criteria);
		            CommonUtil.getPersistence().update(scheduleDO); 
		        }
		        
		    // in excludeTimingObject, one object represents one set of details like monthly or weekly at a time
			for(HashMap timingObject:exclusionTimingList){
				Row row = new Row("RAScanTimeExclusion");
				String frequency = (String) timingObject.get("FREQUENCY");
				row.set("FREQUENCY",frequency);
				
				// Adding each frequency values individually
				if(frequency.equals("MONTHLY")){
					JSONObject detailsJson = new JSONObject();
					detailsJson.put("DATE",(Integer) timingObject.get("DATE"));
					JSONArray monthsJsonArr = new JSONArray();
					ArrayList<Integer> monthsArray = (ArrayList<Integer>) timingObject.get("MONTHS");
					for(Integer monthVal : monthsArray){
						monthsJsonArr.put(monthVal);
					}
					detailsJson.put("MONTHS",monthsJsonArr);
					row.set("DETAILS_JSON",detailsJson.toString());
					
				// Adding weekly values	
				}else if(frequency.equals("WEEKLY")){
					JSONObject detailsJson = new JSONObject();
					detailsJson.put("FROM_TIME",(Integer) timingObject.get("FROM_TIME"));
					detailsJson.put("TO_TIME",(Integer) timingObject.get("TO_TIME"));
					JSONArray weeksJsonArr = new JSONArray();
					ArrayList<Integer> weeksArray = (ArrayList<Integer>) timingObject.get("WEEK_DAYS");
					for(Integer weekVal : weeksArray){
						weeksJsonArr.put(weekVal);
					}
					detailsJson.put("WEEK_DAYS",weeksJsonArr);
					row.set("DETAILS_JSON",detailsJson.toString());
				
				// Adding Daily values
				}else if(frequency.equals("DAILY")){
					JSONObject detailsJson = new JSONObject();
					detailsJson.put("FROM_TIME",(Integer) timingObject.get("FROM_TIME"));
					detailsJson.put("TO_TIME",(Integer) timingObject.get("TO_TIME"));
					row.set("DETAILS_JSON",detailsJson.toString());
				}
				
				
				scheduleDO.addRow(row);
			}
			
			CommonUtil.getPersistence().update(scheduleDO);
			
		}catch(Exception e){
			e.printStackTrace();
		}		
		
		return true;
	}

	/**
	 * Never returns null. With no rows, or on any error, the empty list comes back, which
	 * isExecutionAllowed treats as no exclusions.
	 */
	public static ArrayList<HashMap> getExclusionTimingFromDB(Long scheduleId){
		
		ArrayList<HashMap> exclusionTimingList = new ArrayList<HashMap>();
		try{
		 	Criteria criteria = new Criteria(Column.getColumn("RAScanExclusionDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
	        DataObject scheduleDO=CommonUtil.getPersistence().get("RAScanExclusionDetails",criteria); 
	        if(!scheduleDO.isEmpty()){
		        java.util.Iterator iterator = scheduleDO.getRows("RAScanExclusionDetails");
		        exclusionTimingList = processExclusionTimingFromDB(iterator);
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		return exclusionTimingList;
	}
	
	/**
	 * Loads the RAScanTimeExclusion rows through the same match-all RECORD_ID filter and follows
	 * the same empty-list rule.
	 */
	public static ArrayList<HashMap> getGlobalExclusionTimingFromDB(){

		ArrayList<HashMap> exclusionTimingList = new ArrayList<HashMap>();
		try{
		 	Criteria criteria = new Criteria(Column.getColumn("RAScanTimeExclusion", "RECORD_ID"), -1, QueryConstants.NOT_EQUAL);
	        DataObject scheduleDO=CommonUtil.getPersistence().get("RAScanTimeExclusion",criteria); 
	        if(!scheduleDO.isEmpty()){
		        java.util.Iterator iterator = scheduleDO.getRows("RAScanTimeExclusion");
		        exclusionTimingList = processExclusionTimingFromDB(iterator);
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		return exclusionTimingList;
	}

	/**
	 * Rebuilds the in-memory maps from rows whose DETAILS_JSON was written by the update methods.
	 * The try wraps the whole loop, so the first bad row stops parsing and the maps built so far
	 * are returned.
	 */
	public static ArrayList<HashMap> processExclusionTimingFromDB(java.util.Iterator iterator){
		
		ArrayList<HashMap> exclusionTimingList = new ArrayList<HashMap>();
		
		try{
        while(iterator.hasNext()){
        	HashMap map = new HashMap();
        	Row timingRow = (Row) iterator.next();
        	String freq = (String) timingRow.get("FREQUENCY");
        	map.put("FREQUENCY", freq);
        	
        	String detailsJsonStr =  (String)timingRow.get("DETAILS_JSON");
        	JSONObject jsonObj = new JSONObject(detailsJsonStr);
        	
        	// Adding Monthly details
        	if(freq.equals("MONTHLY")){
        		// The Integer casts need org.json to yield Integer values; any other number type
        		// throws ClassCastException and ends the loop.
        		map.put("DATE", (Integer)jsonObj.get("DATE"));
        		JSONArray monthsJson = (JSONArray)jsonObj.get("MONTHS");
        		ArrayList<Integer> monthsArray = new ArrayList();
        		for(int j=0; j<monthsJson.length(); j++){
        			Integer monthDigit = (Integer)(monthsJson.get(j));
        			monthsArray.add(monthDigit);
        		}
        		map.put("MONTHS", monthsArray);
        		
        	// Adding weekly details
        	}else if(freq.equals("WEEKLY")){
        		JSONArray weeksJson = (JSONArray)jsonObj.get("WEEK_DAYS");
        		ArrayList<Integer> weeksArray = new ArrayList();
        		for(int j=0; j<weeksJson.length(); j++){
        			Integer monthDigit = (Integer)(weeksJson.get(j));
        			weeksArray.add(monthDigit);
        		}
        		map.put("WEEK_DAYS", weeksArray);
        		map.put("FROM_TIME", (Integer)jsonObj.get("FROM_TIME"));
        		map.put("TO_TIME", (Integer)jsonObj.get("TO_TIME"));
        		
        	// Adding daily details
        	}else if(freq.equals("DAILY")){
        		map.put("FROM_TIME", (Integer)jsonObj.get("FROM_TIME"));
        		map.put("TO_TIME", (Integer)jsonObj.get("TO_TIME"));
        	}
        	
        	exclusionTimingList.add(map);
        }
        
		}catch(Exception e){
			e.printStackTrace();
		}
        return exclusionTimingList;
	}
	
	/**
	 * Converts EXCLUDE_TIME_DETAILS entries, whose scheduleType is Monthly, Weekly or Daily, into
	 * the upper-case FREQUENCY maps used elsewhere. Month and weekday lists arrive as
	 * space-separated strings; for example, selectedMonths "0 5 11" becomes [0, 5, 11].
	 */
	public static ArrayList<HashMap> processExclusionTimingFromJSON(JSONObject scheduleObj){
		
		ArrayList<HashMap> exclusionTimingList = new ArrayList<HashMap>();
		
		try{
		        JSONArray excludeTimeArr = (JSONArray)scheduleObj.get("EXCLUDE_TIME_DETAILS");
		        for(int i=0; i<excludeTimeArr.length(); i++){
		        	JSONObject excludeTimeObj = (JSONObject)excludeTimeArr.get(i);
		        	HashMap map = new HashMap();
		        	
		        	//Monthly
		        	if(excludeTimeObj.getString("scheduleType").equals("Monthly")){
		        		map.put("FREQUENCY", "MONTHLY");
		        		Integer date = (Integer)excludeTimeObj.get("selectedDay");
		        		map.put("DATE", date);
		        		// The split is on a single space, so a doubled or leading space yields an
		        		// empty token. Integer.parseInt then throws, and the remaining entries are
		        		// dropped.
		        		String[] selectedMonthsArray = (excludeTimeObj.getString("selectedMonths")).split(" ");
		        		ArrayList<Integer> monthsArray = new ArrayList();
		        		for(int j=0; j<selectedMonthsArray.length; j++){
		        			Integer monthVal =	Integer.parseInt(selectedMonthsArray[j]);
		        			monthsArray.add(monthVal);
		        		}
		        		map.put("MONTHS", monthsArray);
		        		
		        	// Weekly	
		        	}else if(excludeTimeObj.getString("scheduleType").equals("Weekly"))	
		        	{
		        		map.put("FREQUENCY", "WEEKLY");
		        		map.put("FROM_TIME", (Integer)excludeTimeObj.get("fromTime"));
		        		map.put("TO_TIME", (Integer)excludeTimeObj.get("toTime"));
		        		String[] selectedDaysArray = (excludeTimeObj.getString("selectedWeekdays")).split(" ");
		        		ArrayList<Integer> daysArray = new ArrayList();
		        		for(int j=0; j<selectedDaysArray.length; j++){
		        			Integer dayVal =	Integer.parseInt(selectedDaysArray[j]);
		        			daysArray.add(dayVal);
		        		}
		        		map.put("WEEK_DAYS", daysArray);
		        	
		        	// Daily
		        	}else if(excludeTimeObj.getString("scheduleType").equals("Daily")){
		        		map.put("FREQUENCY", "DAILY");
		        		map.put("FROM_TIME", (Integer)excludeTimeObj.get("fromTime"));
		        		map.put("TO_TIME", (Integer)excludeTimeObj.get("toTime"));
		        	}
		        	
		        	// An unknown scheduleType still adds an empty map with no FREQUENCY key.
		        	exclusionTimingList.add(map);
		        }
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return exclusionTimingList;
	}

}
