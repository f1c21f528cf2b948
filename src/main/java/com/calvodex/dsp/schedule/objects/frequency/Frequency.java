/*
 * Base model for schedule frequency options. The key-based constructor looks both labels up in the
 * shared resource bundle and keeps the raw display key. It also stamps the current time as the
 * selected date with a 10:12 start and fills the hour and minute pick lists. Subclasses then add
 * their own lists or state. When reading JSON, Jackson picks the concrete subclass from a "type"
 * property, and most other members are plain accessors over the state held here.
 */
package com.calvodex.dsp.schedule.objects.frequency;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Days;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.Months;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years.Years;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.Weeks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * When reading, the value of the "type" property selects one of the subclasses listed below; when
 * writing, Jackson emits the name registered for the object's class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // The "custom" and "repeat" names map to classes in the custom packages, not to the Custom
        // and Repeat classes in this package.
        @JsonSubTypes.Type(value = com.calvodex.dsp.schedule.objects.frequency.custom.Custom.class, name = "custom"),
        @JsonSubTypes.Type(value = Weekly.class, name = "weekly"),
        @JsonSubTypes.Type(value = Hourly.class, name = "hourly"),
        @JsonSubTypes.Type(value = Monthly.class, name = "monthly"),
        @JsonSubTypes.Type(value = Daily.class, name = "daily"),
        @JsonSubTypes.Type(value = com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Repeat.class, name = "repeat"),
        @JsonSubTypes.Type(value = Runonce.class, name = "runonce"),
        @JsonSubTypes.Type(value = Weeks.class, name = "weeks"),
        @JsonSubTypes.Type(value = Years.class, name = "years"),
        @JsonSubTypes.Type(value = Days.class, name = "days"),
        @JsonSubTypes.Type(value = Months.class, name = "months")
})

public abstract class Frequency {

    // Holds the untranslated display key given to the key-based constructor, while name and
    // displayName hold the translated text.
    private String object_Name;
    // Keeps the value "unnamed" only for objects built by the no-argument constructor and never
    // given a name.
    private String name="unnamed";
    private String displayName;
    private int skipFrequency=1;
    // Left null here; Monthly fills it with the days 1 to 31.
    protected List<Integer> monthDays;
    protected int selectedHour=1 ;
    protected int selectedMinute;
    protected int selectedMonthDay=1;
    private Schedule schedule;
    protected List<Integer> hours;
    private List<Integer> minutes ;
    private long selectedDate;
    private int startHour;
    private int startMinute;

    private boolean isSelected;
    // Fetched from ResourceBundleMgr in the key-based and no-argument constructors; the all-fields
    // constructor takes it as passed, so it can be null there.
    public AdventNetResourceBundle rb = null;

    // Both arguments are bundle keys, and rb must be assigned first because both lookups read it.
    // For Daily, all three label fields start from the same key.
    public Frequency(String name, String displayName) {
        rb = ResourceBundleMgr.getInstance().getBundle();
        this.name=rb.getString(name);
        this.displayName=rb.getString(displayName);
        this.object_Name = displayName;
        setDefaultSelectedDate();
        setHoursMinutes();
    }

    // Only loads the bundle: name stays "unnamed", hours, minutes and monthDays stay null,
    // selectedDate is 0 and the start time is 00:00.
    public Frequency() {
        rb = ResourceBundleMgr.getInstance().getBundle();
    }

    // selectedDate becomes the current time in epoch milliseconds; the start time is fixed at
    // 10:12 whatever that date is.
    private void setDefaultSelectedDate() {
        Calendar c = Calendar.getInstance();
        selectedDate = c.getTimeInMillis();
        startHour = 10;
        startMinute = 12;
    }

    // Replaces any existing lists with new ones: hours 0 to 23 (24 entries) and minutes 0 to 59
    // (60 entries). Because it is public, a caller can rebuild both lists after setHours or
    // setMinutes has replaced them.
    public void setHoursMinutes() {
        hours = new ArrayList<Integer>();
        minutes = new ArrayList<Integer>();
        for (int i = 0; i < 24; i++) {
            hours.add(i);
        }
        for (int i = 0; i < 60; i++) {
            minutes.add(i);
        }

    }

    public String getObject_Name() {
        return object_Name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getSkipFrequency() {
        return skipFrequency;
    }

    public List<Integer> getMonthDays() {
        return monthDays;
    }

    public int getSelectedHour() {
        return selectedHour;
    }

    public int getSelectedMinute() {
        return selectedMinute;
    }

    public int getSelectedMonthDay() {
        return selectedMonthDay;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public List<Integer> getHours() {
        return hours;
    }

    public List<Integer> getMinutes() {
        return minutes;
    }

    public long getSelectedDate() {
        return selectedDate;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public AdventNetResourceBundle getRb() {
        return rb;
    }

    public void setObject_Name(String object_Name) {
        this.object_Name = object_Name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSkipFrequency(int skipFrequency) {
        this.skipFrequency = skipFrequency;
    }

    public void setMonthDays(List<Integer> monthDays) {
        this.monthDays = monthDays;
    }

    public void setSelectedHour(int selectedHour) {
        this.selectedHour = selectedHour;
    }

    public void setSelectedMinute(int selectedMinute) {
        this.selectedMinute = selectedMinute;
    }

    public void setSelectedMonthDay(int selectedMonthDay) {
        this.selectedMonthDay = selectedMonthDay;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public void setHours(List<Integer> hours) {
        this.hours = hours;
    }

    public void setMinutes(List<Integer> minutes) {
        this.minutes = minutes;
    }

    public void setSelectedDate(long selectedDate) {
        this.selectedDate = selectedDate;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setRb(AdventNetResourceBundle rb) {
        this.rb = rb;
    }

    // Assigns every argument straight to its field with no bundle lookups, so name and displayName
    // are stored as given rather than translated, and list arguments are kept by reference.
    public Frequency(String object_Name, String name, String displayName, int skipFrequency, List<Integer> monthDays, int selectedHour, int selectedMinute, int selectedMonthDay, Schedule schedule, List<Integer> hours, List<Integer> minutes, long selectedDate, int startHour, int startMinute, boolean isSelected, AdventNetResourceBundle rb) {
        this.object_Name = object_Name;
        this.name = name;
        this.displayName = displayName;
        this.skipFrequency = skipFrequency;
        this.monthDays = monthDays;
        this.selectedHour = selectedHour;
        this.selectedMinute = selectedMinute;
        this.selectedMonthDay = selectedMonthDay;
        this.schedule = schedule;
        this.hours = hours;
        this.minutes = minutes;
        this.selectedDate = selectedDate;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.isSelected = isSelected;
        this.rb = rb;
    }
}
