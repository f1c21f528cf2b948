/*
 * Checked exception that carries only a message, for schedule validation failures.
 */
package com.calvodex.dsp.schedule.objects.exceptions;

public class ScheduleValidationException extends Exception {

    public ScheduleValidationException(String message) {
        super(message);
    }
}
