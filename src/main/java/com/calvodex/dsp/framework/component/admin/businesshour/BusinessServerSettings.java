/*
 * Keeps business hours (a from hour, a to hour and a set of weekday names) in three
 * DspSystemParams rows named FromTime, ToTime and Days, and mirrors them in the static map
 * businessAlertValues. The static block fills the day table and then loads the map once when the
 * class loads. getBusinessHourSettings reads the database only while the map is empty, and
 * saveBusinessHourSettings writes the rows and then refreshes the map. getQueryDays turns the
 * cached Days string into a parenthesised list of day numbers.
 */
package com.calvodex.dsp.framework.component.admin.businesshour;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class BusinessServerSettings {
	/**
	 * Shared cache holding FromTime and ToTime as Integer, Days as the comma-joined string,
	 * "selected" as Boolean, and one Boolean per lowercased day name.
	 */
	public static HashMap<Object , Object> businessAlertValues=new HashMap<Object, Object>();	
	/**
	 * Day name to number, with sunday as 1 through saturday as 7; its keys are also the JSON flags
	 * read on save.
	 */
	public static HashMap<String, Integer> days = new HashMap<String, Integer>();
	public static HashMap numberString = new HashMap();

	static {
		days.put("monday",2);
		days.put("tuesday",3);
		days.put("wednesday",4);
		days.put("thursday",5);
		days.put("friday",6);
		days.put("saturday",7);
		days.put("sunday",1);		
		// Runs after the day table is filled, so the map is populated before any caller uses it.
		getBusinessHourSettings();
	}

	public static boolean saveBusinessHourSettings(JSONObject businessConfig) {
		boolean b = true;
		try {
			HashMap<String, String> columnMap=new HashMap<String, String>();
			int fromTime = businessConfig.getInt("FromTime");
			int toTime = businessConfig.getInt("ToTime");
			String businessDays = "";
			boolean selected = businessConfig.getBoolean("selected");
			// Days are visited in HashMap key order, so the saved Days string follows that order
			// rather than the order of the week.
			Iterator iter = days.keySet().iterator();
			while ((selected) && (iter.hasNext())) {
				String key = (String) iter.next();
				if ((!businessConfig.isNull(key)) && (businessConfig.getBoolean(key))) {
					businessDays = businessDays + key;
					businessAlertValues.put(key, true);
					// hasNext can be true while every remaining day is unselected, which leaves a
					// trailing comma that the check below strips.
					if (iter.hasNext()) {
						businessDays = businessDays + ",";
					}
				} else {
					businessAlertValues.put(key, false);
				}
			}
			if ((businessDays.length() > 0) && (businessDays.charAt(businessDays.length() - 1) == ',')) {
				businessDays = businessDays.substring(0, businessDays.length() - 1);
			}
			// A to hour of 0 is kept as 24, so 9 to 0 is saved and cached as 9 to 24.
			if (toTime == 0) {
				toTime = 24;
			}
			// With selected false the loop never runs, so both hours become "-" and Days stays
			// empty.
			columnMap.put("FromTime", selected ? Integer.toString(fromTime) : "-");
			columnMap.put("ToTime", selected ? Integer.toString(toTime) : "-");
			columnMap.put("Days", businessDays);
			Criteria criteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"),new String[]{"FromTime","ToTime","Days"},8);
			DataObject dataObject = CommonUtil.getPersistence().get("DspSystemParams", criteria);
			Iterator<Row> iterator = dataObject.getRows("DspSystemParams");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				// Each fetched row takes the value whose key equals its own PARAM_NAME.
				row.set("PARAM_VALUE", columnMap.get((String) row.get("PARAM_NAME")));
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
			businessAlertValues.put("FromTime",fromTime);
			businessAlertValues.put("ToTime",toTime);
			businessAlertValues.put("Days",businessDays);
			businessAlertValues.put("selected",selected);
		} catch (Exception ex) {
			ex.printStackTrace();
			b = false;
		}
		return b;
	}

	public static HashMap<Object , Object> getBusinessHourSettings()
	{
		try{
			// Once the map holds anything it is returned as it is, without reading the database
			// again.
			if(businessAlertValues.isEmpty()){
				int i=0;
				Criteria criteria = new Criteria(Column.getColumn("DspSystemParams","PARAM_NAME"),new String[]{"FromTime","ToTime","Days"},8);
				// Adds a condition comparing PARAM_VALUE with "-" to the criteria on the three
				// names.
				Criteria criteria2=criteria.and(new Criteria(Column.getColumn("DspSystemParams","PARAM_VALUE"), "-", 1));
				DataObject dataObject=CommonUtil.getPersistence().get("DspSystemParams", criteria2);
				Iterator<Row> iterator=dataObject.getRows("DspSystemParams");
				while(iterator.hasNext()){
					Row row=(Row) iterator.next();
					businessAlertValues.put((String)row.get("PARAM_NAME"), (String)row.get("PARAM_VALUE"));
				}
				String fromTime=(String)businessAlertValues.get("FromTime");
				String[] selectedDays=((String)businessAlertValues.get("Days")).split(",");
				// selected is true unless the stored from hour is "-".
				businessAlertValues.put("selected",!fromTime.equals("-"));
				for(String day: selectedDays){
					businessAlertValues.put(day.toLowerCase(),true);
				}
				businessAlertValues.put("FromTime",Integer.parseInt(fromTime));
				businessAlertValues.put("ToTime", Integer.parseInt((String)businessAlertValues.get("ToTime")));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return businessAlertValues;
	}

	/**
	 * Example: cached Days "monday,friday" gives "(2,6)".
	 */
	public static String getQueryDays(){
		String s="(";
		try{
			if(!businessAlertValues.isEmpty()){
				String[] dayOfWeek=((String)businessAlertValues.get("Days")).split(",");
				for(int i=0;i<dayOfWeek.length;i++){
					String currentDay=dayOfWeek[i].toLowerCase();
					s=s+days.get(currentDay);
					if(i!=dayOfWeek.length-1){
						s=s+",";
					}
				}
				s=s+")";
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return s;
	}

}
