/*
 * A per-server time period record: days, size, and the owning schedule's id.
 */
package com.calvodex.dsp.schedule.objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TimePeriodInput {
    private Object timeperiod_id;
    private Object dsp_schedule_id;
    private long days;
    private long size;
    private long serverId;
}
