/*
 * Handles a user's deletion by reloading every file audit report view, then reports success to the
 * framework.
 */
package com.calvodex.dsp.fileaudit.component.base;

import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.framework.component.base.UserDeletionNotifier;
import com.calvodex.dsp.framework.component.base.UserDeletionResult;

import java.util.logging.Logger;

public class FileAuditUserDeletionNotifier implements UserDeletionNotifier {
	private static Logger logger = Logger.getLogger("com.adventnet");

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance.
	 */
	private static volatile FileAuditUserDeletionNotifier instance = null;

	public static FileAuditUserDeletionNotifier getInstance() {
		if (instance == null) {
			synchronized (FileAuditUserDeletionNotifier.class) {
				if (instance == null) {
					instance = new FileAuditUserDeletionNotifier();
				}
			}
		}
		return instance;
	}

	private FileAuditUserDeletionNotifier() {

	}

	@Override
	public UserDeletionResult deleteUserReference(Long userID) {
		// The whole view set is reloaded whatever userID is given; SUCCESS is returned once the
		// reload finishes, and an unchecked exception from it propagates.
		FileAuditReportViewManager.getInstance().loadAllFileAuditViews();
		return UserDeletionResult.SUCCESS;
	}

}
