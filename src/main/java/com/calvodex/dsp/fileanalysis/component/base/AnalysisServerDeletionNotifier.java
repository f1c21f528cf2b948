/*
 * Blocks deletion of a source while any file-analysis server still refers to it.
 * deleteSourceReference walks every server id from FileAnalysisServerManager and fetches each
 * server object. It returns FAILURE at the first server whose source id equals the one being
 * deleted, and SUCCESS otherwise. Nothing is removed here. One lazily created instance serves all
 * callers.
 */
package com.calvodex.dsp.fileanalysis.component.base;

import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.component.base.SourceDeletionNotifier;
import com.calvodex.dsp.framework.component.base.SourceDeletionResult;

import java.util.logging.Logger;

public class AnalysisServerDeletionNotifier implements SourceDeletionNotifier {

	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	private static volatile AnalysisServerDeletionNotifier INSTANCE = null;

	/**
	 * Double-checked locking on the volatile field builds a single instance even when the first
	 * calls arrive concurrently.
	 */
	public static AnalysisServerDeletionNotifier getInstance() {
		if (INSTANCE == null) {
			synchronized (AnalysisServerDeletionNotifier.class) {
				if (INSTANCE == null) {
					INSTANCE = new AnalysisServerDeletionNotifier();
				}
			}
		}
		return INSTANCE;
	}

	private AnalysisServerDeletionNotifier() {

	}

	@Override
	public SourceDeletionResult deleteSourceReference(Long sourceID) {
        Long[] serverIds = FileAnalysisServerManager.getInstance().getServerIds();
        for(Long index: serverIds) {
            FileAnalysisServerObject serverObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(index);
            if(serverObj.getSourceID().equals(sourceID)) {
            	return SourceDeletionResult.FAILURE;
            }
        }  
		return SourceDeletionResult.SUCCESS;
	}

}
