/*
 * Runs the domain-user sync as one daily report run through ObjectUpdateHandler and returns
 * whether that run finished without throwing. The handler's startup method uses this result to
 * decide whether to register servers for security scans.
 */
package com.calvodex.dsp.framework.tasks.ppmtasks;

import com.calvodex.dsp.framework.component.adobjects.ObjectUpdateHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMStartupTaskHelper {

	public static final Logger LOGGER = Logger.getLogger(PPMStartupTaskHelper.class.getName());

	public static boolean syncAllDomainUsers() {

		// Starts as true, and only an exception from the report run sets it to false.
		boolean syncSuccess = true;

		// report to run for the domain user sync
		ArrayList<Hashtable<String, Integer>> reportIDS = new ArrayList<>();
		// One input table maps report_id to 15, and the list holds only this table, so exactly one
		// report is requested.
		Hashtable<String, Integer> inputs = new Hashtable<>();
		inputs.put("report_id", 15);
		reportIDS.add(inputs);

		try{
			ObjectUpdateHandler.runDailyReport(null, 1L, reportIDS, false, null, null, null, null);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "PPM startup task: Error in domain sync");
			exception.printStackTrace();
			syncSuccess = false;
		}

		return syncSuccess;
	}
}
