package com.calvodex.dsp.framework.objects.impersonation;

public interface Impersonatable
{
	public boolean doAction();

	/**
	 * Function to get sourceId of impersonate user
	 */
	public Long getSourceId() throws Exception;
}
