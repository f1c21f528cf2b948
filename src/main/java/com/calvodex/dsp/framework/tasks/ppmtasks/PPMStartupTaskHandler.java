package com.calvodex.dsp.framework.tasks.ppmtasks;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.scan.ScanManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.CollectorTypeEnum;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMStartupTaskHandler {

	private static final Logger LOGGER = Logger.getLogger(PPMStartupTaskHandler.class.getName());

	@Target({ElementType.METHOD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface StartupTaskVersion {
		long startUpTaskForVersion();
	}

	private final ArrayList<Long> startupVersionsToRun = new ArrayList<>();
	private final HashMap<Long, ArrayList<Method>> startupMethodMap = new HashMap<>();

	/**
	 * Queues every version newer than the last completed one. The stored version falls back to
	 * 6082 when no value exists, so a 6180 method is queued.
	 */
	public PPMStartupTaskHandler() {

		// read last completed startup task version from DB
		long prevStartupTaskVersion = Long.parseLong(CommonUtil.getSystemParam("LAST_STARTUP_TASK_VERSION").orElse("6082"));

		// getMethods returns only public methods, in no fixed order, so annotated non-public
		// methods are never run.
		for (Method method : this.getClass().getMethods()) {
			if (method.isAnnotationPresent(StartupTaskVersion.class)) {

				// getting annotation for startup method
				StartupTaskVersion methodAnnotation = method.getAnnotation(StartupTaskVersion.class);

				// fetching version that corresponds to the method
				long taskVersion = methodAnnotation.startUpTaskForVersion();

				// adding to method map
				ArrayList<Method> startupMethodArr = startupMethodMap.getOrDefault(taskVersion, new ArrayList<>());
				startupMethodArr.add(method);
				startupMethodMap.put(taskVersion, startupMethodArr);

				// only add version to the list if it's not been executed yet
				if(taskVersion > prevStartupTaskVersion) {
					startupVersionsToRun.add(taskVersion);
				}
			}
		}

		// sorting the versions
		Collections.sort(startupVersionsToRun);
	}

	public void runStartupTasks() throws Exception {

		LOGGER.log(Level.INFO, "Number of startup task versions: " + startupVersionsToRun.size());

		for (long startupVersion : startupVersionsToRun) {

			// invoke the startupTasks if method for the version exists
			if (startupMethodMap.containsKey(startupVersion)) {

				// Methods sharing a version run in the order getMethods returned them.
				ArrayList<Method> startupMethodList = startupMethodMap.getOrDefault(startupVersion, null);

				for (Method method : startupMethodList) {
					try {
						LOGGER.log(Level.INFO, String.format("Invoking startupTask - %s of version %d", method.getName(), startupVersion));
						// A failing method is only logged. Its version is still recorded as
						// completed below, so it is not retried on the next start.
						method.invoke(this);
					} catch (Exception exception) {
						LOGGER.log(Level.SEVERE, String.format("Exception in startupTask method - %s for version %d", method.getName(), startupVersion));
						exception.printStackTrace();
					}
				}

				// update the startup version in DB
				updateCompletedStartupTaskVersion(startupVersion);
			}
		}
	}

	/**
	 * Upserts the row keyed by PARAM_NAME. If this fails, the stored version stays behind and
	 * those versions run again on the next start.
	 */
	private static void updateCompletedStartupTaskVersion(long version) {

		LOGGER.log(Level.INFO, String.format("Startup tasks initiated for version %d, updating in system params", version));
		try {

			// update the system params for last executed startup task version
			Row versionRow = new Row("DspSystemParams");
			versionRow.set("PARAM_NAME", "LAST_STARTUP_TASK_VERSION");
			versionRow.set("PARAM_VALUE", version);

			// replace if row already exists
			com.calvodex.fap.common.server.util.CommonUtil.addOrUpdateRow("PARAM_NAME", "LAST_STARTUP_TASK_VERSION", versionRow, "DspSystemParams");

		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception in updating completed startup task version -> " + version);
			exception.printStackTrace();
		}
	}


	@StartupTaskVersion(startUpTaskForVersion = 6180)
	public void setupOwnerDepartmentColumn() throws Exception {

		LOGGER.log(Level.INFO, "Initiating post-PPM startup task - Owner Department sync");

		// DB transaction for updating domain user details
		boolean domainSync = PPMStartupTaskHelper.syncAllDomainUsers();

		// only start the security scans if domain user sync was successful
		if (domainSync) {

			ArrayList<long[]> serverMap = new ArrayList<>();

			Long[] serverIds = FileAnalysisServerManager.getInstance().getServerIds();
			for (long serverID : serverIds) {

				// register server for security scan
				LOGGER.log(Level.INFO, "Initiating security scan for server: " + serverID);
				ScanManager.registerForScan(serverID, CollectorTypeEnum.SECURITY_COLLECTOR.scheduleID, true);
			}

		}
	}

}
