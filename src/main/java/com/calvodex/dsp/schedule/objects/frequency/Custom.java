/*
 * Frequency with no additions of its own; its implicit constructor calls Frequency() and so only
 * loads the bundle.
 */
package com.calvodex.dsp.schedule.objects.frequency;

public class Custom extends Frequency{
}
