package com.calvodex.dsp.framework.component.base;

/**
 * 
 * 
 * Interface to be implemented that wants to get notification of Source deletion.
 *
 */
public interface SourceDeletionNotifier {
	/**
	 * Deletes the corresponding source related entry.
	 * 
	 * @param sourceID
	 * @return
	 */
	SourceDeletionResult deleteSourceReference(Long sourceID);
}
