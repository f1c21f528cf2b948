package com.calvodex.dsp.fileanalysis.objects.datacollection;

/**
 * This exception thrown when expected count empty for some folder(Some folder expected count empty or all folder expected count empty)
 */
public class MaxCountUnknownException extends Exception {

	/**
	 * ALL: no expected count is usable. SOME: at least one folder lacks one.
	 */
	public static enum FailureType {ALL, SOME};
	
	public FailureType failureType = FailureType.ALL;
	public MaxCountUnknownException(FailureType failureType)
	{
		this.failureType = failureType;
	}
}
