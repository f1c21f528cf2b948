/*
 * Decides whether a source may be deleted by checking every audit server that FileServerManager
 * holds. Deletion is refused while any server still refers to that source ID; otherwise it is
 * allowed.
 */
package com.calvodex.dsp.fileaudit.component.base;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.base.SourceDeletionNotifier;
import com.calvodex.dsp.framework.component.base.SourceDeletionResult;

import java.util.logging.Logger;

public class AuditServerDeletionNotifier implements SourceDeletionNotifier {
	private static Logger logger = Logger.getLogger("com.adventnet");

	/**
	 * Volatile so that the double-checked locking in getInstance never gives another thread a
	 * reference to a half-built notifier.
	 */
	private static volatile AuditServerDeletionNotifier instance = null;

	public static AuditServerDeletionNotifier getInstance() {
		if (instance == null) {
			synchronized (AuditServerDeletionNotifier.class) {
				if (instance == null) {
					instance = new AuditServerDeletionNotifier();
				}
			}
		}
		return instance;
	}

	private AuditServerDeletionNotifier() {
	}

	@Override
	public SourceDeletionResult deleteSourceReference(Long sourceID) {
		// Each call reads a fresh list of IDs, so servers added since the last call are included.
		Long[] serverIds = FileServerManager.getInstance().getAuditServerIds();
		for (Long index : serverIds) {
			AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(index);
			// getSourceID is dereferenced, so each server object is expected to carry a non-null
			// source ID.
			if (serverObj.getSourceID().equals(sourceID)) {
				return SourceDeletionResult.FAILURE;
			}
		}
		// An empty server list reaches here at once and allows the deletion.
		return SourceDeletionResult.SUCCESS;
	}
}
