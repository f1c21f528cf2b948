/*
 * Run-once frequency option; its bundle key is the simple class name "Runonce".
 */
package com.calvodex.dsp.schedule.objects.frequency;

public class Runonce extends Frequency {

	public Runonce() {
        super(Runonce.class.getSimpleName(), Runonce.class.getSimpleName());
    }
	
}
