/*
 * An empty subclass of Frequency that adds no fields or behaviour of its own.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;

public class Minutes extends Frequency
{
}
