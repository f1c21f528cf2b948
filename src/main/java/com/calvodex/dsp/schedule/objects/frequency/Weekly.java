/*
 * Weekly frequency option holding seven localized weekday names and the chosen day, which starts
 * as the first name in the list, Sunday's label.
 */
package com.calvodex.dsp.schedule.objects.frequency;

import java.util.ArrayList;
import java.util.List;

public class Weekly extends Frequency {
	

	private List<String> weekdays;
	private String selectedWeekday;
	/**
	 * These shadow Frequency's protected fields of the same names. The overridden accessors below
	 * read and write these fields, which start at 0, while Frequency's own selectedHour keeps its
	 * default of 1.
	 */
	private int selectedHour;
	private int selectedMinute;

	/**
	 * super runs first and assigns rb, which setWeekdays needs for its seven lookups. The list
	 * must be filled before its first entry is read as the default day.
	 */
	public Weekly() {
		super("fap.ReportSchedulerHandler.Weekly", "fap.ReportSchedulerHandler.Weekly");
		setWeekdays();
		setSelectedWeekday(getWeekdays().get(0).toString());
	}

	private void setWeekdays() {
		weekdays = new ArrayList<String>();
		weekdays.add(rb.getString("fap.audit.schedule.Sunday"));
		weekdays.add(rb.getString("fap.audit.schedule.Monday"));
		weekdays.add(rb.getString("fap.audit.schedule.Tuesday"));
		weekdays.add(rb.getString("fap.audit.schedule.Wednesday"));
		weekdays.add(rb.getString("fap.audit.schedule.Thursday"));
		weekdays.add(rb.getString("fap.audit.schedule.Friday"));
		weekdays.add(rb.getString("fap.audit.schedule.Saturday"));
	}

	public List<String> getWeekdays() {
		return weekdays;
	}

	public String getSelectedWeekday() {
		return selectedWeekday;
	}
	
	@Override
	public int getSelectedHour() {
		return selectedHour;
	}

	@Override
	public int getSelectedMinute() {
		return selectedMinute;
	}


	public void setWeekdays(List<String> weekdays) {
		this.weekdays = weekdays;
	}

	public void setSelectedWeekday(String selectedWeekday) {
		this.selectedWeekday = selectedWeekday;
	}


	@Override
	public void setSelectedHour(int selectedHour) {
		this.selectedHour=selectedHour;
	}
	
	@Override
	public void setSelectedMinute(int selectedMinute) {
		this.selectedMinute=selectedMinute;
	}
}
