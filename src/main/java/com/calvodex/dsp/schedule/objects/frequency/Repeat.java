/*
 * Frequency that offers a list of repeat units and remembers which one is chosen. The default
 * constructor lists Years, Days, Weeks, Months and Minutes in that order and selects the Days
 * entry. The two-argument form takes both the list and the chosen unit from the caller.
 */
package com.calvodex.dsp.schedule.objects.frequency;

import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Days;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Minutes;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.Months;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years.Years;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.Weeks;

import java.util.ArrayList;
import java.util.List;

public class Repeat extends Frequency{

	private List<Frequency> repeatFrequencies = new ArrayList<Frequency>();
	/**
	 * After the default constructor this is the same Days object stored in the list, so a change
	 * made through either reference shows in both.
	 */
	private Frequency customSelectedFrequency;
	public Repeat() {
		super(Repeat.class.getSimpleName(), Repeat.class.getSimpleName());
		Days days = new Days();
		customSelectedFrequency = days;
		this.getRepeatFrequencies().add(new Years());
		this.getRepeatFrequencies().add(days);
		this.getRepeatFrequencies().add(new Weeks());
		this.getRepeatFrequencies().add(new Months());
		this.getRepeatFrequencies().add(new Minutes());
    }
	
	public List<Frequency> getRepeatFrequencies() {
		return repeatFrequencies;
	}

	public Frequency getCustomSelectedFrequency() {
		return customSelectedFrequency;
	}	
	
	public void setRepeatFrequencies(List<Frequency> repeatFrequencies) {
		this.repeatFrequencies = repeatFrequencies;
	}
	public void setCustomSelectedFrequency(Frequency customSelectedFrequency) {
		this.customSelectedFrequency = customSelectedFrequency;
	}
	/**
	 * Uses the bare Frequency constructor, so name stays "unnamed" and the hour and minute lists
	 * stay null; the given list is stored, not copied.
	 */
	public Repeat(List<Frequency> repeatFrequencies, Frequency customSelectedFrequency) {
		super();
		this.repeatFrequencies = repeatFrequencies;
		this.customSelectedFrequency = customSelectedFrequency;
	}
	

}
