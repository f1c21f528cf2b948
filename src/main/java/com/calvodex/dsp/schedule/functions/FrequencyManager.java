/*
 * Singleton that assembles the frequency choices for a schedule: the four standard ones from
 * FrequencyHandler, followed by the custom ones from CustomFrequencyHandler.
 * handleFrequencies(Schedule) also loads the stored selection of an existing schedule, while
 * createFrequencies sets defaults for a new one. Both treat the first custom entry as a Custom
 * template and set its selected repeat frequency before the combined list is stored on the
 * schedule.
 */
package com.calvodex.dsp.schedule.functions;

import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.custom.Custom;

import java.util.List;

public class FrequencyManager {
    private static volatile FrequencyManager instance;

    private FrequencyManager() {}

    public static FrequencyManager getInstance() {
        if (instance == null) {
            synchronized (FrequencyManager.class) {
                if (instance == null) {
                    instance = new FrequencyManager();
                }
            }
        }
        return instance;
    }

    public void handleFrequencies() throws Exception {

    }

    public void handleFrequencies(Schedule schedule) throws Exception {
        Frequency selectedFrequency = null;
        List<Frequency> frequencies = (List<Frequency>) FrequencyHandler.getInstance().createObject(null);
        List<Frequency> customFrequencies = (List<Frequency>) CustomFrequencyHandler.getInstance().createObject(null);
        // The first custom entry must be a Custom, or this cast fails.
        Custom custom=(Custom)customFrequencies.get(0);
        if (schedule.isCustomFrequency()) {
            // The stored custom frequency is loaded by schedule id, and its skip frequency and the
            // frequency itself are copied onto the Custom template.
            selectedFrequency = (Frequency) CustomFrequencyHandler.getInstance().getObject(schedule.getSchedule_id());
            custom.setSkipFrequency(selectedFrequency.getSkipFrequency());
            custom.setCustomSelectedFrequency(selectedFrequency);
            // Replace the matching repeat frequency with the stored one and copy its timing values
            for (Frequency frequency : ((Custom) customFrequencies.get(0)).getRepeatFrequencies()) {
                if (frequency.getName() == selectedFrequency.getName()) {
                	((Custom) customFrequencies.get(0)).getRepeatFrequencies().remove(frequency);
                	((Custom) customFrequencies.get(0)).getRepeatFrequencies().add(selectedFrequency);
                	customFrequencies.get(0).setSelectedDate(selectedFrequency.getSelectedDate());
                	customFrequencies.get(0).setSelectedHour(selectedFrequency.getSelectedHour());
                	customFrequencies.get(0).setSelectedMinute(selectedFrequency.getSelectedMinute());
                	customFrequencies.get(0).setStartHour(selectedFrequency.getStartHour());
                	customFrequencies.get(0).setStartMinute(selectedFrequency.getStartMinute());
                    // The break is required because the list was just modified inside a for-each
                    // loop; continuing the iteration would throw ConcurrentModificationException
                    // on standard java.util lists.
                    break;
                }
            }

        }else {
        	// For a non-custom schedule, the Custom template defaults to its first repeat
        	// frequency, and the selection comes from FrequencyHandler, which falls back to Hourly
        	// when no Calendar row exists.
        	custom.setCustomSelectedFrequency(((Custom) customFrequencies.get(0)).getRepeatFrequencies().get(0));
            selectedFrequency = (Frequency) FrequencyHandler.getInstance().getObject(schedule.getSchedule_id());
        }
        // The custom entries are appended, so the standard frequencies keep indices 0 to 3.
        frequencies.addAll(customFrequencies);
        schedule.setFrequencies(frequencies);
        schedule.setSelectedFrequency(selectedFrequency);
    }
    
    public void createFrequencies(Schedule schedule) throws Exception {
        List<Frequency> frequencies = (List<Frequency>) FrequencyHandler.getInstance().createObject(null);
        List<Frequency> customFrequencies = (List<Frequency>) CustomFrequencyHandler.getInstance().createObject(null);
        Custom custom=(Custom)customFrequencies.get(0);
        custom.setCustomSelectedFrequency(custom.getRepeatFrequencies().get(0));
        frequencies.addAll(customFrequencies);
        schedule.setFrequencies(frequencies);
        // Index 0 is Daily, because FrequencyHandler always lists Daily first.
        schedule.setSelectedFrequency(frequencies.get(0));
    }
}
