/*
 * Describes a whole schedule: name, module, servers, frequencies with the selected one, storage
 * and mail settings, plus flags for custom frequency, test run and update.
 */
package com.calvodex.dsp.schedule.objects;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Schedule {

    private Object dsp_schedule_id;
    private Object schedule_id;
    private boolean customFrequency;
    private Long moduleId;
    private String scheduleName;
    private String description;
    /**
     * Each server carries its own category choices.
     */
    private List<Server> server;
    private List<Frequency> frequencies;
    private Frequency selectedFrequency;
    private Storage storage;
    private boolean testNow;
    private boolean update;
    private Mail mail;

}
